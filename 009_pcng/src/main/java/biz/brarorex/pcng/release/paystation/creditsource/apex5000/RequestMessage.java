/*
 * Builds a complete request frame in the constructor from the ack bit, the seven accepted-bill
 * flags and one command, computing the checksum after every other byte is set. With ackEven true,
 * no bills and Poll, the frame is 02 08 10 00 11 00 03 09.
 */
package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

public class RequestMessage extends Message {

    private static final int ACCEPTED_BILLS_LENGTH = 7;

    public enum RequestCommand {
        Poll, StackBill, ReturnBill
    }

    private RequestCommand _command;

    /**
     * Arguments are checked before anything is written. The checksum comes last because it covers
     * the length, type and data bytes written above.
     */
    public RequestMessage(boolean ackEven, boolean[] acceptedBills, RequestCommand command) {
        super(false);

        if (acceptedBills == null) {
            throw new IllegalArgumentException("acceptedBills must be given (was null)");
        }
        if (acceptedBills.length != ACCEPTED_BILLS_LENGTH) {
            throw new IllegalArgumentException("acceptedBills must must have length of "
                    + ACCEPTED_BILLS_LENGTH);
        }
        if (command == null) {
            throw new IllegalArgumentException("command must be given (was null)");
        }

        _command = command;
        _rawMessage[getFieldIndex(MessagePart.STX)] = CODE_STX;
        _rawMessage[getFieldIndex(MessagePart.Length)] = REQUEST_LENGTH;
        _rawMessage[getFieldIndex(MessagePart.ETX)] = CODE_ETX;
        setMessageTypeAndAck(formatMessageTypeAndAck(ackEven));
        setData(formatRequestData(acceptedBills, command));
        _rawMessage[getFieldIndex(MessagePart.CheckSum)] = calcCheckSum(_rawMessage);
    }

    /**
     * Produces binary 1000x: 0x10 when ackEven is true, 0x11 when it is false.
     */
    private byte formatMessageTypeAndAck(boolean ackEven) {
        String msgTypeBit = "1";
        String ackNumberBit = (ackEven) ? "0" : "1";
        return Byte.valueOf(msgTypeBit + "000" + ackNumberBit, 2);
    }

    /**
     * The second byte is the return bit, then the stack bit, then 10001, giving 0x11 for Poll,
     * 0x31 for StackBill and 0x51 for ReturnBill; the third byte is always zero.
     */
    private byte[] formatRequestData(boolean[] acceptedBills, RequestCommand command) {
        byte[] data = new byte[3];
        data[0] = acceptedBillsToByte(acceptedBills);
        String stackBit = (command == RequestCommand.StackBill) ? "1" : "0";
        String returnBit = (command == RequestCommand.ReturnBill) ? "1" : "0";
        data[1] = Byte.valueOf(returnBit + stackBit + "10001", 2);
        data[2] = 0;
        return data;
    }

    /**
     * Inserting at the front makes element 0 the least significant bit, so with only elements 0
     * and 6 true the result is 1000001 = 0x41. Seven bits keep the value within Byte.valueOf's
     * signed range.
     */
    private byte acceptedBillsToByte(boolean[] acceptedBills) {
        StringBuilder acceptedBillsByteAsString = new StringBuilder();
        for (int i = 0; i < ACCEPTED_BILLS_LENGTH; i++) {
            acceptedBillsByteAsString.insert(0, (acceptedBills[i]) ? '1' : '0');
        }
        return Byte.valueOf(acceptedBillsByteAsString.toString(), 2);
    }

    @Override
    public String toString() {
        return "Command: " + _command + ", " + super.toString();
    }

}
