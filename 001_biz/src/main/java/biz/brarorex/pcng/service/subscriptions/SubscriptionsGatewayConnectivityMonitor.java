package biz.brarorex.pcng.service.subscriptions;

import java.util.Date;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether the subscriptions gateway can be reached, and keeps the gateway connectivity grace
 * period: the time a server with a license file may run on the trial license while the gateway
 * cannot be reached. When present, its expiry replaces the trial's expiry (see LicenseUtils).
 * <p>
 * The length of that grace period is the vendor's policy, which this program does not hold, so
 * the grace period granted here has no length: it ends when it starts and never extends a trial.
 * It is started once, kept until a successful sync removes it, and not moved by later starts.
 */
@Component
public class SubscriptionsGatewayConnectivityMonitor {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionsGatewayConnectivityMonitor.class);

    /**
     * Length of the grace period; see the class comment.
     */
    static final long GRACE_PERIOD_MILLIS = 0L;

    private final SubscriptionsGatewayClient subscriptionsGatewayClient;

    @Nullable
    private Date gracePeriodExpiryDate;

    @Autowired
    public SubscriptionsGatewayConnectivityMonitor(SubscriptionsGatewayClient subscriptionsGatewayClient) {
        this.subscriptionsGatewayClient = subscriptionsGatewayClient;
    }

    /**
     * Any failure of the check counts as unreachable.
     */
    public boolean isGatewayReachable() {
        try {
            return isGatewayReachableWithException();
        } catch (Exception e) {
            logger.debug("Subscriptions gateway is not reachable: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when the gateway answers, and throws what the check threw otherwise.
     */
    public boolean isGatewayReachableWithException() throws Exception {
        subscriptionsGatewayClient.checkConnectivity();
        return true;
    }

    /**
     * Starts the grace period unless one is already running.
     */
    public synchronized void initialiseConnectivityGracePeriod() {
        if (gracePeriodExpiryDate == null) {
            gracePeriodExpiryDate = new Date(System.currentTimeMillis() + GRACE_PERIOD_MILLIS);
            logger.info("Subscriptions gateway unreachable; connectivity grace period ends {}", gracePeriodExpiryDate);
        }
    }

    public synchronized void removeConnectivityGracePeriod() {
        gracePeriodExpiryDate = null;
    }

    public synchronized boolean hasGracePeriod() {
        return gracePeriodExpiryDate != null;
    }

    /**
     * Null when no grace period has been started.
     */
    @Nullable
    public synchronized Date getGatewayConnectivityGracePeriodExpiryDate() {
        return gracePeriodExpiryDate;
    }
}
