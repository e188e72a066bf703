/*
 * Base for framed device messages held as raw bytes, with helpers that read the command byte and
 * the data section and encode two-byte values.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import org.apache.commons.codec.binary.Hex;

/**
 * Abstract definition of the message protocol implemented by this device.
 * Provides base functionality for all messages.
 * 
 */
abstract class Message {

	protected static final byte CODE_STX = 0x02;

	protected static final int NON_DATA_BYTES = 4;
	 
	private final byte[] _message;
	
	protected Message(byte[] messageData) {
		_message = messageData;
	}
	 
	public byte[] getMessage() {
		return _message;
	}
	
	/**
	 * Clears bit 0x08 of the third byte, so 0x1A and 0x12 both read as 0x12.
	 */
	public byte getCommand() {
		byte command = (byte)(getMessage()[2] & 0xFF);
		command &= (byte)~(0x08);
		return command;
	}
	
	/**
	 * Data starts at index 3 and excludes all four non-data bytes, which leaves one byte after it.
	 */
	public byte[] getData() {
		int dataLength = (getMessage().length - NON_DATA_BYTES);
		byte[] data = new byte[dataLength];
		System.arraycopy(getMessage(), 3, data, 0, dataLength);
		return data;
	}
	
	/**
	 * Big-endian encoding: 300 gives {0x01, 0x2C}.
	 */
	protected static byte[] intToWord(int i) {
		assert i < 65536;
		byte[] word = new byte[2];
		word[0] = (byte) (i >> 8);
		word[1] = (byte) i;
		return word;
	}
	
	public String toString() {
		return "[" + String.valueOf(Hex.encodeHex(_message)) + "]";
	}
}
