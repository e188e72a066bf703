/*
 * Runtime exception for a failed activation, built either around a GatewayServiceException or from
 * a bare message. Only the first form keeps the gateway exception, and getErrorResponseBody takes
 * its body from it. With the message-only form, both accessors return null.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class ActivationFailureException extends RuntimeException {

    private GatewayServiceException gatewayServiceException;

    public ActivationFailureException(GatewayServiceException cause) {
        super(cause);
        this.gatewayServiceException = cause;
    }

    public ActivationFailureException(String message) {
        super(message);
    }

    public ErrorMessageResponse getErrorResponseBody() {
        return hasServiceException() ? gatewayServiceException.getErrorResponseBody() : null;
    }

    public boolean hasServiceException() {
        return gatewayServiceException != null;
    }

    public GatewayServiceException getServiceException() {
        return gatewayServiceException;
    }
}
