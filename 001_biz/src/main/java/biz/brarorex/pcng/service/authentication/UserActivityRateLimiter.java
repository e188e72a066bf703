package biz.brarorex.pcng.service.authentication;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter;

import com.google.common.base.Ticker;
import com.papercut.server.lang.service.ConfigManager;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Attempts are counted per remote IP address, not per username. The username appears only in log
 * messages.
 */
@Service
public class UserActivityRateLimiter {
    private static final Logger logger = LoggerFactory.getLogger(UserActivityRateLimiter.class);

    public final static String CURRENT_REQUEST_IS_AT_RATE_LIMIT = "is-at-rate-limit";
    private final ConfigManager configManager;
    private final ApplicationLogManager applicationLogManager;
    private final Ticker ticker;
    /**
     * The current rate limit in calls per minute.
     */
    private final int rateLimit;
    /**
     * Rate limiter keyed by remote IP address
     */
    private final KeyedRateLimiter securityRateLimiter;
    /**
     * Rate limiter to decide whether to log a message about reaching the rate limit
     */
    private final KeyedRateLimiter securityWarningRateLimiter;

    @Autowired
    public UserActivityRateLimiter(ConfigManager configManager,
                                   ApplicationLogManager applicationLogManager,
                                   Ticker ticker) {
        this.configManager = configManager;
        this.applicationLogManager = applicationLogManager;
        this.ticker = ticker;

        // Initialise rate limit from config if present
        rateLimit = configManager.getIntegerWithDefault("user.security.ip-rate-limit-per-min", 20);

        // Allow no more than one log message per 5 minutes
        this.securityWarningRateLimiter = new KeyedRateLimiter(1, 5, TimeUnit.MINUTES, ticker);

        logger.debug("Rate limit is set to {} attempts per minute", rateLimit);

        if (rateLimit > 0) {
            // Each IP gets rateLimit permits per 60 seconds; with the default, that is 20 per
            // minute.
            this.securityRateLimiter = new KeyedRateLimiter(rateLimit, 60, TimeUnit.SECONDS, ticker);
        } else {
            // A non-positive limit disables rate limiting
            this.securityRateLimiter = null;
            logger.debug("Rate Limiter is disabled!");
        }
    }

    /**
     * Checks whether the rate limit has been exceeded for calls from the same IP address.
     * If a user has exceeded the rate limit, this will be logged.
     *
     */
    public boolean isAtRateLimit(@NotNull String username) {
        if (securityRateLimiter != null) {

            // This might be called more than once or check multiple aspects, so avoid repeated counting
            Boolean isAtRateLimit = (Boolean) ThreadDetails.getValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, boolean.class);
            if (isAtRateLimit != null) {
                logger.debug(
                        "Rate already applied for the current request. Recoded rate limit is: {}",
                        isAtRateLimit ? "AT_RATE_LIMIT" : "NOT_AT_RATE_LIMIT"
                );
                return isAtRateLimit;
            }

            String remoteIP = (String) ThreadDetails.getValue("REQUEST_REMOTE_ADDRESS", "");

            // Without a remote IP address there is nothing to limit on, so allow the call
            if (remoteIP.isEmpty()) {
                return false;
            }

            // This check calls isAtLimit; permits are taken only through tryAcquire in
            // recordRateLimitedAction.
            if (securityRateLimiter.isAtLimit(remoteIP)) {
                logAPILimitWarning(remoteIP, username);
                return true;
            }
        }
        return false;
    }

    private void logAPILimitWarning(final String remoteIP, final String username) {
        // The server log gets an error on every hit. Only the application log entry below is
        // throttled.
        logger.error(
            "User activity rate limit exceeded for call to '{}' by {}. Current rate limit is at {}",
            username,
            remoteIP,
            rateLimit
        );

        // Only show this message every 5 minutes per IP
        if (securityWarningRateLimiter.tryAcquire(remoteIP)) {
            applicationLogManager.logError(
                    this.getClass(),
                    "UserActivityRateLimiter.security-api-limit-reached",
                    new String[]{username, remoteIP, String.valueOf(rateLimit)}
            );
        }
    }

    /**
     * Called after a failed attempt to take one permit for the request's IP. When no permit is
     * left, the request is flagged so later checks in it return true.
     */
    public void recordRateLimitedAction(@NotNull String username) {
        if (securityRateLimiter != null) {
            Boolean isAtRateLimit = (Boolean) ThreadDetails.getValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, false);
            if (isAtRateLimit & isAtRateLimit!= null) {
                return;
            }

            String remoteIP = (String) ThreadDetails.getValue("REQUEST_REMOTE_ADDRESS", "");
            if (remoteIP.isEmpty()) {
                return;
            }

            if (!securityRateLimiter.tryAcquire(remoteIP)) {
                logAPILimitWarning(remoteIP, username);
                ThreadDetails.setValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, true);
            } else {
                ThreadDetails.setValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, false);
            }
        }
    }
}
