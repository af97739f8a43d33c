import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class StageManager implements CommandListener {
	Command exitCommand;
	Command continueCommand;
	Form form;
	public static String smsNumber = "123456";
	public static String shortCode = "1234";
	public static String channel = "West";
	public static String code = "";
	public static boolean paid = false;
	public static byte[] sharedBuffer = new byte[1];

	String smsText;
	String smsAddress;
	String channelTag;
	String versionTag;
	String buildTag;
	String stageTag;
	boolean canEnter;
	boolean sent;
	byte[] stageData;
	byte stage;
	int smsCount;

	public StageManager() {
		this.smsText = " ";
		this.smsAddress = "123456";
		this.channelTag = "YXG15 ";
		this.versionTag = "YXG15 ";
		this.buildTag = "YXG15 ";
		this.stageTag = "YXG15 ";
		this.canEnter = true;
		this.sent = false;
		this.stageData = new byte[1];
		this.stage = 0;
		this.smsCount = 0;

		String s = MainMidlet.instance.getAppProperty("MIDlet-Name");
		// A name with none of these prefixes keeps smsText as a single space.
		if (s.startsWith("幻想西游N7610"))
			this.smsText = "SMS_CODE_PLACEHOLDER_01";
		else if (s.startsWith("幻想西游V300"))
			this.smsText = "SMS_CODE_PLACEHOLDER_02";
		else if (s.startsWith("幻想西游E398"))
			this.smsText = "SMS_CODE_PLACEHOLDER_03";
		else if (s.startsWith("幻想西游K700"))
			this.smsText = "SMS_CODE_PLACEHOLDER_04";
		else if (s.startsWith("幻想西游S40"))
			this.smsText = "SMS_CODE_PLACEHOLDER_05";
		else if (s.startsWith("幻想西游N6681"))
			this.smsText = "SMS_CODE_PLACEHOLDER_06";
		else if (s.startsWith("幻想西游X800"))
			this.smsText = "SMS_CODE_PLACEHOLDER_07";
		else if (s.startsWith("幻想西游D508"))
			this.smsText = "SMS_CODE_PLACEHOLDER_08";
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this.form) {
			if (c == this.continueCommand) {
				// The stage is saved before returning to the game, and sent is cleared for the
				// next prompt.
				saveStage();
				this.sent = false;
				MainMidlet.display.setCurrent(MainMidlet.gameScreen);
			} else if (c == this.exitCommand) {
				MainMidlet.exit();
			}
		}
	}

	public boolean sendSms(String text) {
		// Returns true only when the send and the close both succeed; a failed open leaves com
		// null and returns false.
		boolean active = true;

		MessageConnection com = null;
		String addr = "sms://" + this.smsAddress;
		try {
			System.out.println(addr);
			com = (MessageConnection) Connector.open(addr);
			TextMessage tm = (TextMessage) com.newMessage("text");
			tm.setAddress(addr);
			tm.setPayloadText(text);
			com.send(tm);
		} catch (IOException e) {
			active = false;
		} catch (SecurityException ex) {
			active = false;
		}

		if (com != null) {
			try {
				com.close();
				return active;
			} catch (Exception ex) {
				System.out.println("smsconn.close() error!!!");
				return false;
			}
		}

		return false;
	}

	public void saveStage() {
		try {
			RecordStore r = RecordStore.openRecordStore("STAGE", true);

			byte[] buffer = this.stageData;
			byte b = this.stage;
			// stageData holds one byte, the stage number, kept as record 1.
			buffer[0] = b;

			// An existing record is overwritten; a new store starts at stage 1, whatever stage
			// held before.
			if (r.getNumRecords() > 0) {
				r.setRecord(1, this.stageData, 0, this.stageData.length);
			} else {
				this.stage = 1;
				byte[] buffer2 = this.stageData;
				byte b2 = this.stage;
				buffer2[0] = b2;

				r.addRecord(this.stageData, 0, this.stageData.length);
			}

			r.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadStage() {
		try {
			RecordStore r = RecordStore.openRecordStore("STAGE", true);
			if (r.getNumRecords() > 0) {
				this.stageData = r.getRecord(1);
				// A saved stage below a current stage above 2 is raised and entry is blocked until
				// the prompt is answered; for example saved 2 and current 3 store 3 and clear
				// canEnter.
				if ((this.stage > this.stageData[0]) && (this.stage > 2)) {
					byte[] buffer = this.stageData;
					byte b = this.stage;
					buffer[0] = b;
					this.canEnter = false;
					r.setRecord(1, this.stageData, 0, this.stageData.length);
				} else {
					this.canEnter = true;
				}
			} else {
				// A new store records the current stage as is.
				byte[] buffer = this.stageData;
				byte b = this.stage;
				buffer[0] = b;
				r.addRecord(this.stageData, 0, this.stageData.length);
			}

			r.closeRecordStore();
		} catch (Exception e) {
		}

		// Store errors leave canEnter unchanged, so the prompt depends on its earlier value.
		if (!this.canEnter) {
			MainMidlet.gameScreen
					.showTextPage(
							"您已经过关,想进入下一关吗？点击确定发送短信进入下一关，否则退出游戏。资费1元/条。请按确定键。",
							5);
		}
	}
}
