/*
 * Base for a device frame kept as its raw bytes, with helpers to extract the data section and
 * encode two-byte values.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import org.apache.commons.codec.binary.Hex;

abstract class Message {

  protected static final byte CODE_STX = 0x02;
  protected static final byte CODE_ETX = 0x03;

  private static final int NON_DATA_BYTES = 5;

  private final byte[] _message;

  protected Message(byte[] message) {

    _message = message;
  }

  public byte[] getMessage() {

    return _message;
  }

  public byte[] getData() {

    // Data starts at index 2 and excludes the last three bytes, so an 8-byte frame yields 3 data
    // bytes at indices 2 to 4.
    int dataLength = getMessage().length - NON_DATA_BYTES;
    byte[] data = new byte[dataLength];
    System.arraycopy(getMessage(), 2, data, 0, dataLength);

    return data;
  }

  protected static byte[] intToWord(int i) {

    assert (i < 65536);

    // High byte first: 300 gives {0x01, 0x2C}.
    byte[] word = { (byte) (i >> 8), (byte) i };
    return word;
  }

  @Override
  public String toString() {

    return "[" + String.valueOf(Hex.encodeHex(_message)) + "]";
  }
}
