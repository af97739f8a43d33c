package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's JSR-120 messaging API, which MicroEmulator lacks: only the members that
 * StageManager.sendSms calls.
 */
public interface MessageConnection extends Connection {
	TextMessage newMessage(String type);

	void send(TextMessage message) throws IOException;
}
