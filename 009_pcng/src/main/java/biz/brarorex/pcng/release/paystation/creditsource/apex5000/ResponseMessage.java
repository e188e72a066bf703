/*
 * Interprets an 11-byte reply frame: parseResponse validates the raw bytes, and the accessors
 * decode fields from the 6-byte data block that starts at frame offset 3. Status flags are
 * separate bits, so one reply can report several at once.
 */
package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;

import java.util.HashSet;
import java.util.Set;

public class ResponseMessage extends Message {

    /**
     * Each status is one bit, addressed by a data byte index and a bit number within that byte.
     */
    public enum Status {
        Idling(0, 0), 
        Accepting(0, 1), 
        Escrowed(0, 2), 
        Stacking(0, 3), 
        Stacked(0, 4), 
        Returning(0, 5), 
        Returned(0, 6), 
        Cheated(1, 0), 
        Rejected(1, 1), 
        Jammed(1, 2), 
        Full(1, 3), 
        CassettePresent(1, 4), 
        PoweringUp(2, 0), 
        InvalidCommand(2, 1), 
        Failure(2, 2);

        private int _byteIndex;
        private int _bitIndex;

        Status(int byteIndex, int bitIndex) {
            _byteIndex = byteIndex;
            _bitIndex = bitIndex;
        }

        public int getByteIndex() {
            return _byteIndex;
        }

        public int getBitIndex() {
            return _bitIndex;
        }

        /**
         * Tests every status bit independently, and a reply with none set yields an empty set.
         * Example: data[0] = 0x12 has bits 1 and 4 set, giving Accepting and Stacked. The data
         * must hold at least three bytes.
         */
        public static Set<Status> parseStatus(byte[] data) {
            Set<Status> status = new HashSet<Status>();
            for (Status s : Status.values()) {
                byte bitMask = (byte)(0x01 << s.getBitIndex());
                byte value = (byte) ((data[s.getByteIndex()] & bitMask) >> s.getBitIndex());
                if (value > 0) {
                    status.add(s);
                }
            }
            return status;
        }
    }

    private static final int BYTE_INDEX_BILL_VALUE = 2;
    private static final int BYTE_INDEX_MODEL_NUMBER = 4;
    private static final int BYTE_INDEX_FIRMWARE_REVISION = 5;

    public ResponseMessage() {
        super(true);
    }

    /**
     * Replaces the empty buffer with the received array and validates it, throwing
     * ProtocolException if the length, markers or checksum are wrong.
     */
    public static ResponseMessage parseResponse(byte[] rawMessage) throws ProtocolException {

        ResponseMessage response = new ResponseMessage();
        response.setRawMessage(rawMessage);

        response.validate();
        return response;
    }

    public Set<Status> getStatus() {
        return Status.parseStatus(getData());
    }

    /**
     * Takes bits 3 to 5 of data byte 2, a value from 0 to 7; for example, 0x18 masked with 0x38
     * and shifted right by 3 gives 3.
     */
    public int getBillIndex() {
        byte bitMask = Byte.valueOf("111000", 2);
        return (getData()[BYTE_INDEX_BILL_VALUE] & bitMask) >> 3;
    }

    /**
     * Hex without padding, so 0x0A gives "a".
     */
    public String getModelNumber() {
        return Integer.toHexString(getData()[BYTE_INDEX_MODEL_NUMBER]);
    }

    public String getFirmwareRevision() {
        return Integer.toHexString(getData()[BYTE_INDEX_FIRMWARE_REVISION]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ");
        // getStatus returns a HashSet, so statuses appear in no fixed order, each followed by a
        // comma.
        for (Status s : getStatus()) {
            sb.append(s + ", ");
        }
        return sb.toString() + super.toString();
    }

}
