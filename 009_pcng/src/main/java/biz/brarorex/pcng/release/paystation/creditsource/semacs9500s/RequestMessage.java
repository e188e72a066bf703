package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.util.UnsignedByteUtils;

/**
 * Frame layout: STX (2), data length, command byte, payload, ETX (3), then a two-byte checksum.
 */
public final class RequestMessage extends Message
{
    /**
     * The six bytes are STX, length, command, ETX and the two checksum bytes.
     */
    private static final int NON_PAYLOAD_BYTES = 6;

    private final RequestCommand _command;

    private RequestMessage(RequestCommand command, byte[] message)
    {
        super(message);
        _command = command;
    }

    /**
     * This just links up with the other static factory method, with a null payload.
     */
    public static RequestMessage valueOf(RequestCommand command)
    {
        return valueOf(command, null);
    }

    /**
     * Creates a RequestMessage that has all the correct fields.
     *
     * @param command the RequestCommand command identifying this message
     * @param payload the payload, or null if the command has none
     * @return the RequestMessage thus created
     */
    public static RequestMessage valueOf(RequestCommand command, byte[] payload)
    {
        // The data length counts the command byte plus the payload. For example, a 3-byte debit
        // payload gives 4, and the total frame is 9 bytes.
        byte dataLength = 1; // initialize...
        if (payload != null)
            dataLength += payload.length;

        // Both lengths are bytes, so the payload must stay at or below 121 bytes to keep the total
        // at 127 or less.
        byte totalLength = (byte) (dataLength + 5);
        byte[] message = new byte[totalLength];
        int i = 0;

        message[i++] = 2; // STX
        message[i++] = dataLength;
        message[i++] = command.getCommandByte();
        if (payload != null)
        {
            System.arraycopy(payload, 0, message, i, payload.length);
            i += payload.length;
        }
        message[i++] = 3; // ETX

        // time to checksum...
        int checksumInt = UnsignedByteUtils.sum(message, 0, message.length - 2);
        byte[] checksum = UnsignedByteUtils.intToByteArray(checksumInt, 2);
        System.arraycopy(checksum, 0, message, i, checksum.length);

        return new RequestMessage(command, message);
    }


    public RequestCommand getRequestCommand()
    {
        return _command;
    }

    public byte getCommandByte()
    {
        return getMessage()[2]; // position 2...
    }

    public byte[] getPayload()
    {
        // The payload starts right after the command byte, at index 3.
        int payloadLength = getMessage().length - NON_PAYLOAD_BYTES;
        byte[] payload = new byte[payloadLength];
        System.arraycopy(getMessage(), 3, payload, 0, payloadLength);
        return payload;
    }

    @Override
    public String toString()
    {
        return "Command: " + _command + " " + super.toString();
    }

}
