package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Billing stand-in: the phone's paid text-message service, which MicroEmulator opens for "sms://".
 * It answers unpaid: every send fails. Only a test may set paid; then a send goes through and the
 * address and text it carried are kept in sentAddress and sentText.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	public static boolean paid;
	public static String sentAddress;
	public static String sentText;

	static class Message implements TextMessage {
		String address;
		String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public TextMessage newMessage(String type) {
		return new Message();
	}

	public void send(TextMessage message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
		sentAddress = ((Message) message).address;
		sentText = ((Message) message).text;
	}

	public void close() {
	}
}
