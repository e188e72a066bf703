/*
 * Keeps one RateLimiter per user name in a Guava cache and answers whether that user's request may
 * go ahead, allowing MAX_REQUESTS_PER_SEC per second. Entries expire after 10 seconds without
 * access or when the cache goes over 10000 users, so an idle user's limiter is rebuilt fresh on
 * the next request. The injected Ticker drives both cache expiry and the limiters, so both use the
 * same clock.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.util.concurrent.RateLimiter;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Rate limits Mobility Print authentication API calls per user name.
 */
@Service
public class MobilityPrintApiRateLimiter {

    private static final Logger logger = LoggerFactory.getLogger(MobilityPrintApiRateLimiter.class);

    public static final int MAX_REQUESTS_PER_SEC = 10;

    private static final long USER_RATE_LIMITER_MAX_INACTIVITY_SEC = 10;

    private static final long USER_RATE_LIMITER_MAX_SIZE = 10000;
    private final Ticker ticker;
    private final Cache<String, RateLimiter> userRateLimiter;

    @Autowired
    public MobilityPrintApiRateLimiter(Ticker ticker) {
        logger.debug("Enable Mobility Print authentication API rate limiter");
        this.userRateLimiter = CacheBuilder.newBuilder()
            .expireAfterAccess(USER_RATE_LIMITER_MAX_INACTIVITY_SEC, TimeUnit.SECONDS)
            .maximumSize(USER_RATE_LIMITER_MAX_SIZE).ticker(ticker).removalListener(notification -> {
                if (notification.wasEvicted()) {
                    logger.debug("Expiring per user rate limit for '{}' after {} seconds of inactivity",
                        notification.getKey(), USER_RATE_LIMITER_MAX_INACTIVITY_SEC);
                }
            }).build();
        this.ticker = ticker;
    }

    public boolean isRequestInRateLimit(final String username) {
        // getIfPresent then putIfAbsent on the map view lets two first requests racing for the
        // same user share one limiter: the thread that loses the race drops its new limiter and
        // uses the stored one.
        RateLimiter securityRateLimiter = userRateLimiter.getIfPresent(username);
        if (securityRateLimiter == null) {
            securityRateLimiter = new RateLimiter(MAX_REQUESTS_PER_SEC, 1, TimeUnit.SECONDS, this.ticker);
            RateLimiter existingRateLimiter = userRateLimiter.asMap().putIfAbsent(username, securityRateLimiter);
            if (existingRateLimiter != null) {
                securityRateLimiter = existingRateLimiter;
            }
        }
        return securityRateLimiter.tryAcquire();
    }

}
