/*
 * Throttles failed authentication attempts per remote IP, read from ThreadDetails, with a
 * per-minute allowance from config (default 20). recordRateLimitedAction consumes a permit and
 * stores the outcome for the current thread under CURRENT_REQUEST_IS_AT_RATE_LIMIT. isAtRateLimit
 * returns that stored value when present and otherwise queries the limiter. The username appears
 * only in log messages; counters are keyed by IP alone.
 */
package biz.brarorex.pcng.service.authentication

import biz.brarorex.pcng.service.ApplicationLogManager
import biz.brarorex.pcng.util.ThreadDetails
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter
import com.google.common.base.Ticker
import com.papercut.server.lang.service.ConfigManager
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class UserActivityRateLimiter(
        configManager: ConfigManager,
        private val applicationLogManager: ApplicationLogManager,
        ticker: Ticker
) {
    private val logger = KotlinLogging.logger {}

    private val rateLimit: Int
    private val securityRateLimiter: KeyedRateLimiter?
    private val securityWarningRateLimiter: KeyedRateLimiter

    init {
        rateLimit = configManager.getIntegerWithDefault("user.security.ip-rate-limit-per-min", 20)

        // One permit per five minutes per IP caps application-log entries. Exceeding the limit
        // logs an error every time, but reaches the application log at most once per five minutes
        // per address.
        securityWarningRateLimiter = KeyedRateLimiter(1, 5, TimeUnit.MINUTES, ticker)

        logger.debug { "Rate limit is set to $rateLimit attempts per minute" }
        // A limit of zero or less disables throttling: isAtRateLimit always returns false and
        // recordRateLimitedAction does nothing.
        if (rateLimit > 0) {
            securityRateLimiter = KeyedRateLimiter(rateLimit, 60, TimeUnit.SECONDS, ticker)
        } else {
            securityRateLimiter = null
            logger.debug { "Rate Limiter is disabled!" }
        }
    }

    fun isAtRateLimit(username: String): Boolean {
        if (securityRateLimiter != null) {
            // A value stored earlier by recordRateLimitedAction on this thread wins, so the
            // limiter is not queried again. A stored false is returned too.
            val currentRequestAtRateLimit : Boolean? = ThreadDetails.getValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, Boolean::class.java)
            if (currentRequestAtRateLimit != null) {
                logger.debug{
                    "Rate already applied for the current request. " +
                            "Recoded rate limit is: " +
                            " ${if(currentRequestAtRateLimit) "AT_RATE_LIMIT" else "NOT_AT_RATE_LIMIT"} "
                }

                return currentRequestAtRateLimit
            }
            val remoteIP : String = ThreadDetails.getValue("REQUEST_REMOTE_ADDRESS", "")
            // Requests with no recorded remote address are never throttled.
            if (remoteIP.isEmpty()) {
                return false
            }
            if (securityRateLimiter.isAtLimit(remoteIP)) {
                logAPILimitWarning(remoteIP, username)
                return true
            }
        }
        return false
    }

    fun recordRateLimitedAction(username: String) {
        if (securityRateLimiter != null) {
            // Once the request is marked at the limit, no further permits are consumed for it.
            val currentRequestAtRateLimit : Boolean= ThreadDetails.getValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, false)
            if (currentRequestAtRateLimit) {
                return
            }

            val remoteIP : String = ThreadDetails.getValue("REQUEST_REMOTE_ADDRESS", "")
            if (remoteIP.isEmpty()) {
                return
            }
            // With the default of 20, the 21st recorded failure from one IP within the 60-second
            // window is refused. The request is then marked as at the limit for later checks on
            // this thread.
            if (!securityRateLimiter.tryAcquire(remoteIP)) {
                logAPILimitWarning(remoteIP, username)
                ThreadDetails.setValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, true)
            } else {
                ThreadDetails.setValue(CURRENT_REQUEST_IS_AT_RATE_LIMIT, false)
            }
        }
    }

    private fun logAPILimitWarning(remoteIP: String, username: String) {
        logger.error { "User activity rate limit exceeded for call to '$username' by $remoteIP. Current rate limit is at $rateLimit" }
        if (securityWarningRateLimiter.tryAcquire(remoteIP)) {
            applicationLogManager.logError(javaClass, "UserActivityRateLimiter.security-api-limit-reached", username, remoteIP, rateLimit.toString())
        }
    }

    companion object {
        /**
         * The key is shared by both methods in ThreadDetails, so its value persists for the rest
         * of the current thread's request.
         */
        const val CURRENT_REQUEST_IS_AT_RATE_LIMIT = "is-at-rate-limit"
    }

}
