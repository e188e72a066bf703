/*
 * Unchecked exception whose message wraps the given reason as "Failed to sync entitlements.
 * <reason>."
 */
package biz.brarorex.pcng.domain.subscriptions;

public class EntitlementSyncException extends RuntimeException {

    private static final long serialVersionUID = -5635389049831021729L;

    public EntitlementSyncException(String reason) {
        super(String.format("Failed to sync entitlements. %s.", reason));
    }
}
