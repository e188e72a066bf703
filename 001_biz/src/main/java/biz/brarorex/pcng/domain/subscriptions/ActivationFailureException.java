/*
 * Unchecked activation failure, built either from a gateway service exception, whose error
 * response body it exposes, or from a plain message with no service exception.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class ActivationFailureException extends RuntimeException {

    private static final long serialVersionUID = 8029797779232489140L;
    private GatewayServiceException gatewayServiceException;

    public ActivationFailureException(GatewayServiceException cause) {
        super(cause);
        this.gatewayServiceException = cause;
    }

    public ActivationFailureException(String message) {
        super(message);
    }

    /**
     * Returns null for the message-only form, because no service exception is stored then.
     */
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
