/*
 * Frames a request as STX, data length, command byte, data, then a one-byte XOR checksum over
 * every byte between STX and the checksum.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

public class RequestMessage extends Message
{
  private final RequestCommand _command;
  
  private RequestMessage( RequestCommand command, byte[] message )
  {
    super( message );
    _command = command;
  }

  public static RequestMessage valueOf( RequestCommand command )
  {
    return valueOf( command, null );
  }
  
  public static RequestMessage valueOf( RequestCommand command, byte[] data )
  {
    byte dataLength = 0;
    if ( data != null )
    {
      dataLength += data.length;
    }
    // Example: a BalanceRequest for purse 0x01 is five bytes, 0x02 0x01 0x21 0x01 and the checksum
    // 0x01^0x21^0x01 = 0x21. A request with no data is four bytes.
    byte totalLength = (byte)( dataLength + 4 ); // Add 4 for STX, LEN, command and CRC bytes
    byte[] message = new byte[totalLength];
    int i = 0;
    message[i++] = 0x02; // STX
    message[i++] = dataLength;
    message[i++] = command.getCommandByte();
    if ( data != null )
    {
      System.arraycopy( data, 0, message, i, data.length );
      i += data.length;
    }
    byte checksum = 0;
    // The loop stops before the last slot, so the checksum position, still zero at this point, is
    // not folded into the value.
    for ( int j = 1; j < message.length - 1; j++ ) // Leave STX and CRC out of the calculation
    {
      checksum ^= ( message[j] & 0xFF );
    }
    message[i++] = checksum;
    return new RequestMessage( command, message );
  }
  
  public RequestCommand getRequestCommand()
  {
    return _command;
  }
  
  public String toString()
  {
    return _command + " " + super.toString();
  }

}
