package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

/**
 * Each constant holds the command code that RequestMessage writes at frame index 2.
 */
public enum RequestCommand
{
    Transaction((byte) 0x20), // start a new transaction with the device
    Balance((byte) 0x21), // read the balance currently on the device
    Status((byte) 0x24), // get device status bits (bitmask)
    DebitAndHold((byte) 0x26), // debit a certain amount off the credit
    EndSale((byte) 0x27), // end a transaction
    Audit((byte) 0x28), // get information about the device, including the firmware version
    UnlockSerialProtocol((byte) 0x40);

    private final byte _commandByte;

    private RequestCommand(byte data)
    {
        _commandByte = data;
    }

    public byte getCommandByte()
    {
        return _commandByte;
    }

}
