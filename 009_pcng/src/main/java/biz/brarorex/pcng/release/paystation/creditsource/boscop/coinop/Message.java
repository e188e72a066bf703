package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedBytes;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

/**
 * A base class for the protocol messages. Messages sent to the device have the following format:
 * 1 byte with 0x02 (STX)
 * 1 byte with command
 * 1 byte with data length
 * N bytes with n length
 * 1 byte with 0x03 (ETX)
 * 1 byte with checksum
 */
public abstract class Message
{
    protected static final byte CODE_STX = 2;
    protected static final byte CODE_ETX = 3;
    
    /** The number of bytes in a protocol message that are not data. */
    protected static final int NON_DATA_BYTES = 5;

    // byte index in message
    protected static final int INDEX_STX = 0;
    protected static final int INDEX_COMMAND = 1;
    protected static final int INDEX_LENGTH = 2;
    protected static final int INDEX_DATA_START = 3;
    
    /** The minimum length any message can be. */
    protected static final int MIN_MESSAGE_LENGTH = NON_DATA_BYTES;

    private final byte[] _message;

    protected Message(byte[] message)
    {
        // Only checks that the first byte is STX. An empty array
        // fails here with an index error. The array is kept as given, not copied.
        Preconditions.checkArgument(UnsignedBytes.compare(message[INDEX_STX], CODE_STX) == 0);
        _message = message;        
    }

    public byte[] getMessage()
    {
        // Returns the internal array itself, so changes made by a caller show up in this message.
        return _message;
    }
    
    public byte getCommandByte()
    {
        return _message[INDEX_COMMAND];
    }

    public byte[] getData()
    {
        // Data runs from index 3 up to, but not including, the last two bytes. For example, a
        // 7-byte message yields the bytes at indices 3 and 4. If the array is too short, the
        // result is empty.
        return ArrayUtils.subarray(_message, INDEX_DATA_START, _message.length - 2);
    }

    @Override
    public String toString()
    {
        return "[" + String.valueOf(Hex.encodeHex(_message)) + "]";
    }
}
