/*
 * Callback with no arguments that SubscriptionsConfig runs when a watched configuration key
 * changes.
 */
package biz.brarorex.pcng.service.subscriptions;

public interface SubscriptionsConfigObserver {

    void update();

}
