/*
 * Unchecked exception for a deactivated installation; the gateway form uses the error response
 * body's text as its message.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class DeactivatedInstallationException extends java.lang.RuntimeException {

    public DeactivatedInstallationException(IllegalStateException cause) {
        super(cause);
    }

    public DeactivatedInstallationException(GatewayServiceException cause) {
        super(cause.getErrorResponseBody().toString(), cause);
    }
}
