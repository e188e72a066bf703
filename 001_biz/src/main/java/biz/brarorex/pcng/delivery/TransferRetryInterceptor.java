/*
 * Wraps method calls in a Spring Retry interceptor that reattempts a failing call until a total
 * time limit passes, with exponentially growing pauses between attempts. The constructor builds a
 * RetryTemplate from a timeout-based retry policy, an exponential backoff policy and a logging
 * listener, then installs it as the interceptor's retry operations. The listener logs each failed
 * attempt at debug level, and logs an error when retrying ends in failure.
 */
package biz.brarorex.pcng.delivery;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.TimeoutRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class TransferRetryInterceptor extends RetryOperationsInterceptor {
    private final static Logger logger = LoggerFactory.getLogger(TransferRetryInterceptor.class);

    private static final long DEFAULT_MIN_BACKOFF_INTERVAL_MILLS = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_MAX_BACKOFF_INTERVAL_MILLS = TimeUnit.MINUTES.toMillis(10);

    public TransferRetryInterceptor(long timeoutMillis, long minBackoffIntervalMills, long maxBackoffIntervalMills) throws IllegalArgumentException {
        // Zero or negative timeouts are rejected with IllegalArgumentException before any policy
        // is built.
        Preconditions.checkArgument(timeoutMillis > 0, "timeoutMillis cannot be <= 0");
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // With the default bounds and the library's default multiplier of 2, the pauses run 10 s,
        // 20 s, 40 s and so on, capped at 600 s.
        backOffPolicy.setInitialInterval(minBackoffIntervalMills);
        backOffPolicy.setMaxInterval(maxBackoffIntervalMills);
        TimeoutRetryPolicy retryPolicy = new TimeoutRetryPolicy();
        // The number of attempts is not fixed: retrying goes on while the time since the first
        // attempt is under this limit.
        retryPolicy.setTimeout(timeoutMillis);

        RetryTemplate template = new RetryTemplate();
        template.setRetryPolicy(retryPolicy);
        template.setBackOffPolicy(backOffPolicy);
        template.registerListener(createRetryListener());
        // This template replaces the retry operations the parent interceptor would otherwise use.
        this.setRetryOperations(template);
    }

    /**
     * Uses a 10-second initial backoff and a 10-minute maximum backoff.
     */
    public TransferRetryInterceptor(long timeoutMillis) throws IllegalArgumentException {
        this(timeoutMillis, DEFAULT_MIN_BACKOFF_INTERVAL_MILLS, DEFAULT_MAX_BACKOFF_INTERVAL_MILLS);
    }

    private RetryListener createRetryListener() {
        return new RetryListenerSupport() {
            @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
            @Override
            public <T, E extends Throwable> void onError(RetryContext ctx, RetryCallback<T, E> callback, Throwable throwable) {

                // Reads the label the retry context was started with, which names the intercepted
                // method.
                Object method = ctx.getAttribute("context.name");
                // The retry count is already raised for this failure when onError runs, so the
                // first failure logs as #1.
                logger.debug("Retryable method {} failed on attempt #{} with error: {}", method, ctx.getRetryCount(),
                        throwable.toString());

            }

            @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
            @Override
            public <T, E extends Throwable> void close(RetryContext ctx, RetryCallback<T, E> callback, Throwable throwable) {
                // Logged as an error only when retrying ended without a successful attempt.
                if(throwable != null) {
                    Object method = ctx.getAttribute("context.name");
                    logger.error("No longer retrying method {}. All attempts exhausted. Consider changing config key for retry timeout to a higher value.", method);
                }
            }
       };
    }
}
