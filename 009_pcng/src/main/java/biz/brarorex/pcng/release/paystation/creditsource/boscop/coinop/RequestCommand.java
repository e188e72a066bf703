/*
 * Maps each protocol command to its command byte and the inclusive range of response data lengths;
 * RequestMessage writes the byte into outgoing frames, and ResponseMessage rejects any reply whose
 * data length falls outside the range.
 */
package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

/**
 * A list of command data for the protocol commands
 */
public enum RequestCommand
{
    /**
     * Escrow replies carry 1 to 5 ASCII digits of cents, e.g. "250" reads as 2.50.
     */
    ReadEscrow             ((byte) 0x80, 1, 5),
    /**
     * Bounds of 0 and 0 mean any reply carrying data fails the length check.
     */
    DebitEscrow            ((byte) 0x81, 0, 0),
    PayChangeNow           ((byte) 0x84, 0, 0),
    ReadFirmwareVersion    ((byte) 0x87, 4, 4),
    ReadMachineId          ((byte) 0x88, 4, 4),
    Status                 ((byte) 0x8A, 1, 3),
    SetCoinOpEnabled       ((byte) 0x8B, 0, 0),
    LoadWelcomeScreenStrings ((byte) 0x8C, 0, 0),
    LoadAddValueScreenStrings  ((byte) 0x8D, 0, 0),
    SetAddValueMode          ((byte) 0x8E, 0, 0);

    private final byte _commandByte;
    private final int _minResponseDataLength;
    private final int _maxResponseDataLength;
    
    private RequestCommand(byte data, int minResponseDataLength, int maxResponseDataLength)
    {
        _commandByte = data;
        _minResponseDataLength = minResponseDataLength;
        _maxResponseDataLength = maxResponseDataLength;
    }
    
    public byte getCommandByte()
    {
        return _commandByte;
    }
    
    public int getMinResponseDataLength()
    {
        return _minResponseDataLength;
    }
    
    public int getMaxResponseDataLength()
    {
        return _maxResponseDataLength;
    }
}
