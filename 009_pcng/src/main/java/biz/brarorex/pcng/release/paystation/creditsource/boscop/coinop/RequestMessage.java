package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.util.UnsignedByteUtils;

import com.google.common.primitives.UnsignedBytes;

/**
 * A class for messages sent to a device. Messages sent to the device have the following format:
 * <ul>
 * <li>1 byte with 0x02 (STX)</li>
 * <li>1 byte with command</li>
 * <li>1 byte with data length</li>
 * <li>N bytes with n length</li>
 * <li>1 byte with 0x03 (ETX)</li>
 * <li>1 byte with checksum</li>
 * </ul>
 */
public final class RequestMessage extends Message
{
    private final RequestCommand _command;

    private RequestMessage(RequestCommand command, byte[] message)
    {
        super(message);
        _command = command;
    }

    public static RequestMessage valueOf(RequestCommand command)
    {
        return valueOf(command, null);
    }

    /**
     * Null data gives an empty payload. For example, a command with no data becomes 5 bytes: STX,
     * command, 0, ETX, checksum.
     */
    public static RequestMessage valueOf(RequestCommand command, byte[] data)
    {
        if (data == null) data = new byte[0]; 
        // The data length must fit in an unsigned byte, or checkedCast throws
        // IllegalArgumentException.
        final byte dataLength = UnsignedBytes.checkedCast(data.length);
        final byte totalLength = UnsignedBytes.checkedCast(NON_DATA_BYTES + dataLength);

        final byte[] message = new byte[totalLength];
        int i = 0;

        message[i++] = CODE_STX;
        message[i++] = command.getCommandByte();
        message[i++] = dataLength;

        System.arraycopy(data, 0, message, i, dataLength);
        i += dataLength;
        
        message[i++] = CODE_ETX;

        // The checksum uses the same xor call that ResponseMessage uses to check replies, over the
        // message up to the checksum slot.
        byte checksum = UnsignedByteUtils.xor(message, 0, message.length - 1);
        message[i++] = checksum;

        return new RequestMessage(command, message);
    }

    public RequestCommand getRequestCommand()
    {
        return _command;
    }
    
    @Override
    public byte getCommandByte()
    {
        // This reads from the built array, so it matches the command's byte.
        return getMessage()[INDEX_COMMAND];
    }

    @Override
    public String toString()
    {
        return "Command: " + _command + " " + super.toString();
    }
}
