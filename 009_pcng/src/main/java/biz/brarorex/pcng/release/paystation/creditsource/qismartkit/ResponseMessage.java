/*
 * Parses a reader reply against the RequestCommand that was sent. The reply command decides
 * success or error, error data is mapped to an ErrorType, and then the length and checksum are
 * checked. Any mismatch throws ProtocolException from the constructor, so a ResponseMessage that
 * exists has passed every check that applies to its command.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class ResponseMessage extends Message
{
  private final boolean _error;
  private final ErrorType _errorType;
  
  public ResponseMessage( RequestCommand command, byte[] message )
  {
    super( message );
    // A reply command matching neither code for this request is rejected before the length and
    // checksum checks run.
    if ( getCommand() == command.getValidResponseCommand() )
    {
      _error = false;
      _errorType = null;
    }
    else if ( getCommand() == command.getErrorResponseCommand() )
    {
      _error = true;
      // This is null when the error data matches no known code, so isError() can be true while
      // getErrorType() is null.
      _errorType = ErrorType.valueOfErrorCode( getData() );
    }
    else
    {
      throw new ProtocolException( "Unexpected response command: " +
        String.valueOf( Hex.encodeHex( new byte[] { getCommand() } ) ) + ", response: " + this );
    }
    // Only successful replies with a fixed expected length are length-checked; error replies and
    // Revision (-1) are not.
    if ( command.getResponseDataLength() >= 0 && !_error && getData().length != command.getResponseDataLength() )
    {
      throw new ProtocolException( "Unexpected response message length (" + getData().length + ", expected " +
        command.getResponseDataLength() + ")");
    }
    if ( !validateChecksum( message ) && command != RequestCommand.Revision )
    { // If getting revision, allow bad checksum
      throw new ProtocolException( "Message corrupted (bad checksum)" );
    }
  }
  
  public boolean isError()
  {
    return _error;
  }
  
  public ErrorType getErrorType()
  {
    return _errorType;
  }

  private boolean validateChecksum( byte[] message )
  {
    // The calculated value is compared with the reply's last byte; Revision replies are accepted
    // even when the two differ.
    byte calcChecksum = UnsignedByteUtils.xor( message, 1, message.length - 1 ); // Don't include STX or checksum
    byte actualChecksum = message[message.length - 1];
    return calcChecksum == actualChecksum;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "Error? " ).append( _error );
    if ( _errorType != null )
    {
      sb.append( " (" ).append( _errorType ).append( ")" );
    }
    sb.append( ", " );
    sb.append( super.toString() );
    return sb.toString();
  }
  
  /**
   * Maps the two-byte data of an error reply to a named cause; PurseNotPresent accepts two
   * different codes.
   */
  enum ErrorType
  {
    BadChecksum( new byte[][] { new byte[] { (byte)0x60, (byte)0x10 } } ),
    BadAddress( new byte[][] { new byte[] { (byte)0x60, (byte)0x20 } } ),
    BadLength( new byte[][] { new byte[] { (byte)0x60, (byte)0x30 } } ),
    BadCommand( new byte[][] { new byte[] { (byte)0x60, (byte)0x50 } } ),
    PurseTypeNotSupported( new byte[][] { new byte[] { (byte)0x62, (byte)0x10 } } ),
    PurseNotPresent( new byte[] { (byte)0x62, (byte)0x20 },
                     new byte[] { (byte)0x62, (byte)0x31 } ),
    ReaderBusy( new byte[][] { new byte[] { (byte)0x62, (byte)0x29 } } ),
    InsufficientPurseBalance( new byte[][] { new byte[] { (byte)0x62, (byte)0x30 } } ),
    KeyNotPresent( new byte[][] { new byte[] { (byte)0x64, (byte)0x10 } } ),
    AlgorithmNotSupported( new byte[][] { new byte[] { (byte)0x64, (byte)0x20 } } );
    
    private byte[][] _errorCodes;
    
    private ErrorType( byte[]... errorCodes )
    {
      _errorCodes = errorCodes;
    }
    
    /**
     * Compares the whole data array with Arrays.equals, so only data of exactly two bytes can
     * match. Any other length, an unknown code or null input returns null.
     */
    public static ErrorType valueOfErrorCode( byte[] errorCodeIn )
    {
      for ( ErrorType errorType : values() )
      {
        for ( byte[] errorCode : errorType._errorCodes )
        {
          if ( Arrays.equals( errorCode, errorCodeIn ) )
          {
            return errorType;
          }
        }
      }
      return null;
    }
  }
  
}
