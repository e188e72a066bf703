/*
 * Unchecked exception signalling a deactivated installation, wrapping either an illegal state or a
 * gateway failure as its cause.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class DeactivatedInstallationException extends RuntimeException {
    private static final long serialVersionUID = 7626280354939616013L;

    public DeactivatedInstallationException(IllegalStateException cause) {
        super(cause);
    }

    public DeactivatedInstallationException(GatewayServiceException cause) {
        // Uses the text of the gateway's error body as the message and keeps the gateway exception
        // as the cause.
        super(cause.getErrorResponseBody().toString(), cause);
    }
}
