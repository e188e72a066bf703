package biz.brarorex.pcng.release.paystation.creditsource.boscop.coinop;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import com.google.common.base.Preconditions;

/**
 * A class for messages returned from a device. The byte after STX holds the response
 * (0x06 ACK, 0x15 NAK, 0xFD Incomplete, 0xFE Unknown Command or 0xFF Bad Checksum),
 * followed by any response data for the command and a trailing checksum byte.
 */
public class ResponseMessage extends Message
{
    private final Result _result;
    
    public ResponseMessage(RequestCommand command, byte[] message)
    {
        // Checks run in this order: data length range, then checksum, then response byte. A length
        // failure throws IllegalArgumentException, while the other two throw ProtocolException.
        super(message);

        Preconditions.checkArgument(getData().length >= command.getMinResponseDataLength(), "Response data length ("
          + getData().length + ") shorter than expected (" + command.getMinResponseDataLength() + ").");
        Preconditions.checkArgument(getData().length <= command.getMaxResponseDataLength(), "Response data length ("
              + getData().length + ") longer than expected (" + command.getMaxResponseDataLength() + ").");
        
        if (!validateChecksum(message))
        {
            throw new ProtocolException("Message corrupted (bad checksum): " + UnsignedByteUtils.toHexString(message));
        }

        // In a reply, the slot after STX holds the result code, not an echo of the command.
        Result result = Result.valueOf(message[INDEX_COMMAND]);
        
        // A response byte that matches no known result is rejected, so a ResponseMessage never has
        // a null result.
        if (result == null)
        {
            throw new ProtocolException("Unable to read response byte from message: " + UnsignedByteUtils.toHexString(message));
        }
        
        _result = result;
    }

    public Result getResult()
    {
        return _result;
    }
    
    /**
     * Compares the trailing checksum byte with the XOR computed over the rest of the message.
     */
    private static boolean validateChecksum(byte[] message)
    {
        // Both values are compared as ints. toInt gives the checksum byte as 0 to 255, so the
        // computed XOR must use the same unsigned range to match.
        int calcChecksum = UnsignedByteUtils.xor(message, 0, message.length - 1) & 0xFF;
        int actualChecksum = UnsignedByteUtils.toInt(message[message.length - 1]);
        
        return calcChecksum == actualChecksum;
    }
    
    /**
     * An enum of possible responses.
     */
    public enum Result
    {
        /**
         * ACK is the only success. NAK is neither success nor error, so it is what isFailure
         * reports. The other three are errors. Exactly one of isSuccess, isFailure or isError is
         * true for any result.
         */
        ACK(              (byte) 0x06, true,  false),
        NAK(              (byte) 0x15, false, false),
        Incomplete(       (byte) 0xFD, false, true),
        UnknownCommand(   (byte) 0xFE, false, true),
        BadChecksum(      (byte) 0xFF, false, true);
        
        private final byte _responseByte;
        private final boolean _success;
        private final boolean _error;
        
        private Result(byte responseByte, boolean success, boolean error)
        {
            _responseByte = responseByte;
            _success = success;
            _error = error;
        }
        
        /**
         * @param responseByte the byte
         * @return the enum, or null if no response matches the byte
         */
        public static Result valueOf(byte responseByte)
        {
            // Linear scan over the five codes. An unmatched byte returns null, which the
            // constructor turns into a ProtocolException.
            for (Result result : Result.values())
            {
                if (result._responseByte == responseByte) return result;
            }
            return null;
        }
        
        /**
         * @return true if the enum is success
         */
        public boolean isSuccess() { return _success; }
        
        /**
         * @return true if the enum is failure
         */
        public boolean isFailure() { return !_success && !_error; }
        
        /**
         * @return true if the enum is error
         */
        public boolean isError() { return _error; }
    }
}
