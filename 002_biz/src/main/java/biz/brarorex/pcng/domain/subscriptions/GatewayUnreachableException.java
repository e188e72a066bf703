/*
 * Unchecked exception with a fixed message, signalling the entitlements service cannot be reached.
 */
package biz.brarorex.pcng.domain.subscriptions;

public class GatewayUnreachableException extends RuntimeException {

    public GatewayUnreachableException() {
        super("The Global Entitlements Service is unreachable");
    }
}
