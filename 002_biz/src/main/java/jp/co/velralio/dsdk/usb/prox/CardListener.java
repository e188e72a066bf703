package jp.co.velralio.dsdk.usb.prox;

/*
 * -- Card reader listener interface --
 */

public interface CardListener {

	/**
	 * Called with the bytes of one report read from the card reader.
	 * @param data the bytes read.
	 */
	public void readByte(byte[] data);

	/**
	 * Called when the card reader device is disconnected.
	 */
	public void disconnect();

}
