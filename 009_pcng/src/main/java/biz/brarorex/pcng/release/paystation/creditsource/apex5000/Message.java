/*
 * Holds one raw serial frame and the layout, validation and checksum rules shared by both
 * directions. A frame is STX, a length byte equal to the frame size, a type-and-ack byte, a data
 * block, ETX and a checksum. Requests are 8 bytes with 3 data bytes, and responses are 11 bytes
 * with 6. Subclasses fill the buffer allocated by the constructor or replace it with received
 * bytes, then use getFieldIndex to place and find each part. validate checks a frame in a fixed
 * order and throws ProtocolException at the first mismatch.
 */
package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;

class Message {

    protected static final byte CODE_STX = 0x02;
    protected static final byte CODE_ETX = 0x03;

    protected static final int REQUEST_LENGTH = 0x08;
    public static final int RESPONSE_LENGTH = 0x0B;

    protected enum MessagePart {
        STX, Length, MsgTypeAndAck, Data, ETX, CheckSum
    }

    protected boolean _response;
    protected byte _rawMessage[];

    protected Message(boolean response) {
        setResponse(response);
        // The buffer starts all zero; subclasses either write every field or replace it with a
        // received array.
        setRawMessage(new byte[(isResponse()) ? RESPONSE_LENGTH : REQUEST_LENGTH]);
    }

    /**
     * The size is checked first, so every fixed index below is in range. Example: the request 02
     * 08 10 00 11 00 03 09 passes, since 0x08 matches its length and 08^10^00^11^00 = 09.
     */
    public void validate() throws ProtocolException {

        if (getRawMessage() == null) {
            throw new ProtocolException("Message content was empty.");
        }
        if (isResponse() && getRawMessage().length != RESPONSE_LENGTH) {
            throw new ProtocolException("Response message content not of correct length ("
                    + RESPONSE_LENGTH + ").");
        }
        if (!isResponse() && getRawMessage().length != REQUEST_LENGTH) {
            throw new ProtocolException("Request message content not of correct length ("
                    + REQUEST_LENGTH + ").");
        }

        //check header
        byte stxByte = getRawMessage()[getFieldIndex(MessagePart.STX)];
        if (stxByte != CODE_STX) {
            throw new ProtocolException("Unexpected header byte: " + byteToHexString(stxByte) +
                " Response Buffer: " + byteArrToHexString(getRawMessage()));
        }

        //check length
        byte lengthByte = getRawMessage()[getFieldIndex(MessagePart.Length)];
        if (lengthByte != getRawMessage().length) {
            throw new ProtocolException("Message length doesn't match reported length ("
                    + getRawMessage().length + " != " + lengthByte);
        }

        //check trailer
        byte etxByte = getRawMessage()[getFieldIndex(MessagePart.ETX)];
        if (etxByte != CODE_ETX) {
            throw new ProtocolException("Unexpected trailer byte: " + byteToHexString(etxByte) +
                " Response Buffer: " + byteArrToHexString(getRawMessage()));
        }

        //check checksum
        byte checkSumByte = getRawMessage()[getFieldIndex(MessagePart.CheckSum)];
        byte calcCheckSum = calcCheckSum(getRawMessage());
        if (checkSumByte != calcCheckSum) {
            throw new ProtocolException("Invalid checksum: " + byteToHexString(checkSumByte) +
                ", expecting " + byteToHexString(calcCheckSum) +
                 "Response buffer: " + byteArrToHexString(getRawMessage()));
        }
    }

    /**
     * Only the ETX and checksum positions depend on direction, because a response has a longer
     * data block. All six parts have a case, so the default branch is not reached.
     */
    protected int getFieldIndex(MessagePart part) {
        switch (part) {
        case STX:
            return 0;
        case Length:
            return 1;
        case MsgTypeAndAck:
            return 2;
        case Data:
            return 3;
        case ETX:
            return (isResponse()) ? 9 : 6;
        case CheckSum:
            return (isResponse()) ? 10 : 7;
        default:
            return -1;
        }
    }

    @Override
    public String toString() {
        return "Content: " + byteArrToHexString(getRawMessage());
    }

    /**
     * Always copies from offset 3 into a new array, so changing the result does not change the
     * frame.
     */
    public byte[] getData() {
        int dataLength = (isResponse()) ? 6 : 3;
        byte[] data = new byte[dataLength];
        System.arraycopy(getRawMessage(), 3, data, 0, dataLength);
        return data;
    }

    /**
     * Writes in place from offset 3; callers pass exactly the data block size, since longer data
     * would overwrite ETX and the checksum.
     */
    public void setData(byte[] data) {
        System.arraycopy(data, 0, getRawMessage(), getFieldIndex(MessagePart.Data), data.length);
    }

    public void setMessageTypeAndAck(byte messageTypeAndAck) {
        getRawMessage()[getFieldIndex(MessagePart.MsgTypeAndAck)] = messageTypeAndAck;
    }

    public byte[] getRawMessage() {
        return _rawMessage;
    }

    public void setRawMessage(byte[] rawMessage) {
        _rawMessage = rawMessage;
    }

    public boolean isResponse() {
        return _response;
    }

    public void setResponse(boolean response) {
        _response = response;
    }

    /**
     * XOR of every byte from index 1 up to but not including ETX and the checksum. STX is left
     * out, and the stored checksum can be compared with a recomputed one; for a request this
     * covers indices 1 to 5.
     */
    protected static byte calcCheckSum(byte[] rawMessage) {
        byte checksum = 0;
        for (int i = 1; i < rawMessage.length - 2; i++) {
            checksum ^= rawMessage[i];
        }
        return checksum;
    }

    /**
     * Each byte is followed by a space, so the output ends with a space; null gives an empty
     * string.
     */
    protected static String byteArrToHexString(byte[] source) {
        if (null == source) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length; i++) {
            sb.append(byteToHexString(source[i]));
            sb.append(' ');
        }
        return sb.toString();
    }

    protected static String byteToHexString(byte b) {
        // treat the byte as unsigned so values >= 0x80 print as two hex digits
        int value = b & 0xFF;
        // Pads single-digit values, so 0x0A becomes "0a" in lowercase.
        if (value < 0x10) {
            return '0' + Integer.toHexString(value);
        } else {
            return Integer.toHexString(value);
        }
    }
}
