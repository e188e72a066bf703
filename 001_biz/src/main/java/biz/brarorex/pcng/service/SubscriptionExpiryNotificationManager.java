package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.subscriptions.Subscription;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * This manager deals with checking for Subscriptions that are coming up to expiry or recently expired
 */
public interface SubscriptionExpiryNotificationManager {
    /**
     * Interface fields are implicitly public static final and this is a compile-time constant. Its
     * value of 30 is copied into classes that use it, so changing it takes effect only after those
     * classes are recompiled.
     */
    int EXPIRING_SOON_DAYS = 30;
    
    /**
     * Find all enabled Subscriptions that are expiring within the next daysToExpire days
     * @param daysToExpire within how many days to check for expiring Subscriptions, or null for the default
     * @return List of Subscriptions that have not expired yet and are coming up to expiry soon
     */
    List<Subscription> getExpiringSoonSubscriptions(@Nullable Integer daysToExpire);
    
    /**
     * Find all enabled Subscriptions that expired in the last 24 Hours
     * @return List of Subscriptions that have expired within the last 24 Hours
     */
    List<Subscription> getRecentlyExpiredSubscriptions();

    /**
     * Returns validated target emails that subscription expiry notifications should be sent to
     * @return A Set of email address strings
     */
    Set<String> getTargetEmails();

    /**
     * Run subscription expiry notification if enabled
     */
    void sendSubscriptionExpiryNotifications();
}
