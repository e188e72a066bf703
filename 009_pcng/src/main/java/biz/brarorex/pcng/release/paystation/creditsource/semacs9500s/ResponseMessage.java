/*
 * Wraps a raw device reply and throws a ProtocolException in the constructor when the trailing
 * checksum does not match. Every instance that exists has passed the check.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

public class ResponseMessage extends Message
{
    public ResponseMessage(RequestCommand command, byte[] message)
    {
        super(message);
        if (!validateChecksum(message))
            throw new ProtocolException("Message corrupted (bad checksum)");
    }

    private boolean validateChecksum(byte[] message)
    {
        // the last two bytes hold the checksum of everything before them
        int calcChecksum = UnsignedByteUtils.sum(message, 0, message.length - 2);
        // Example: if the earlier bytes sum to 300, the final two bytes must encode 300, or the
        // constructor throws.
        int actualChecksum = UnsignedByteUtils.toInt(message, message.length - 2, message.length - 1);
        return calcChecksum == actualChecksum;
    }
}
