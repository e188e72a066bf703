/*
 * Unchecked exception whose message wraps the reason: "timeout" yields "Failed to sync
 * entitlements. timeout.".
 */
package biz.brarorex.pcng.domain.subscriptions;

public class EntitlementSyncException extends RuntimeException {

    public EntitlementSyncException(String reason) {
        super(String.format("Failed to sync entitlements. %s.", reason));
    }

}
