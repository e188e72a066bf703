package biz.brarorex.pcng.release.paystation.creditsource;

/**
 * Thrown by a credit source's device protocol code when the device's reply is missing, malformed
 * or fails its checksum.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }
}
