/*
 * Lists the reader commands. Each entry holds the request code, the reply command for success, the
 * reply command for an error, and the expected length of successful reply data, where -1 accepts
 * any length and 0 requires none.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

public enum RequestCommand
{
  /**
   * In every entry the success code is the request code plus 0x10, and the error code is the
   * success code with its top bit set, e.g. 0x05, 0x15, 0x95.
   */
  CardPresence(      (byte)0x05, (byte)0x15, (byte)0x95, 1 ),
  BalanceRequest(    (byte)0x21, (byte)0x31, (byte)0xB1, 5 ),
  Debit(             (byte)0x22, (byte)0x32, (byte)0xB2, 5 ),
  Revision(          (byte)0x46, (byte)0x56, (byte)0xD6, -1 ),
  Reset(             (byte)0x47, (byte)0x57, (byte)0xD7, 0 );
  
  private final byte _commandByte;
  private final byte _validResponseCommand;
  private final byte _errorResponseCommand;
  private final int _responseDataLength;
  
  private RequestCommand( byte commandByte, byte validResponseCommand, byte errorResponseCommand,
                          int responseDataLength )
  {
    _commandByte = commandByte;
    _validResponseCommand = validResponseCommand;
    _errorResponseCommand = errorResponseCommand;
    _responseDataLength = responseDataLength;
  }
  
  public byte getCommandByte()
  {
    return _commandByte;
  }

  public byte getValidResponseCommand()
  {
    return _validResponseCommand;
  }

  public byte getErrorResponseCommand()
  {
    return _errorResponseCommand;
  }

  public int getResponseDataLength()
  {
    return _responseDataLength;
  }

}
