/*
 * Signals that the entitlements service could not be reached, always with the same fixed message.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class GatewayUnreachableException extends RuntimeException {

    private static final long serialVersionUID = 3236826718290391250L;

    public GatewayUnreachableException() {
        super("The Global Entitlements Service is unreachable");
    }
}
