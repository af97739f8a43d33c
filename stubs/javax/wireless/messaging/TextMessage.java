package javax.wireless.messaging;

/**
 * Stand-in for the phone's JSR-120 text message: only the members that StageManager.sendSms calls.
 */
public interface TextMessage {
	void setAddress(String address);

	void setPayloadText(String text);
}
