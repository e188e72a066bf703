/*
 * An OkHttp interceptor that re-sends a request when the call throws an exception of the
 * configured class or a subclass, sleeping a random delay before each retry. Other exceptions
 * propagate to the caller, as does the last failure once the retries run out.
 */
package biz.brarorex.pcng.service.scan;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectionRetryingInterceptor implements Interceptor {

  private static final Logger logger =
      LoggerFactory.getLogger(ConnectionRetryingInterceptor.class);
  private final int maxRetries;
  /**
   * The exception type that counts as retryable; it is matched with isAssignableFrom, so
   * subclasses also qualify.
   */
  private final Class<?> ex;

  public ConnectionRetryingInterceptor(int maxRetries, @NotNull Class<?> ex) {
    this.maxRetries = maxRetries;
    this.ex = ex;
  }

  @Override
  public Response intercept(Chain chain) {
    Request request = chain.request();
    Response response = null;
    boolean success = false;
    int tryCount = 0;

    do {
      if (tryCount > 0) {
        // Random delay from 500 to 9999 ms, since the upper bound is exclusive. The sleep carries
        // on through interrupts, so a retry is not cut short.
        long sleepFor = ThreadLocalRandom.current().nextLong(500, 10000);
        logger.info("Retrying in {} ms: {}", sleepFor, request);
        Uninterruptibles.sleepUninterruptibly(sleepFor, TimeUnit.MILLISECONDS);
      }

      tryCount++;

      try {
        response = chain.proceed(request);
        success = true;
      } catch (Exception e) {

        // Any other exception is rethrown at once: an IOException as is, others wrapped in a
        // RuntimeException.
        if (ex.isAssignableFrom(e.getClass())) {
          if (canRetry(tryCount)) {
            logger.warn("Failed on attempt {} for request '{}', error: {}.", tryCount,
                request.url(), e);
          } else {
            logger.error("Request failed after {} tries: {}, error: {}", tryCount, request.url(), e);
            throw ConnectionRetryingInterceptor.<RuntimeException>rethrow(e);
          }
        } else {
          logger.debug("Not retrying request '{}' as {} is not related to {}", request.url(), e, ex);
          throw ConnectionRetryingInterceptor.<RuntimeException>rethrow(e);
        }

      }
    } while (!success);

    if (tryCount > 1) {
      logger.info("Recovered request and completed after {} tries: {}", tryCount, request.url());
    }

    return response;
  }

  /**
   * A failed attempt number n may be retried while n <= maxRetries, so there are maxRetries + 1
   * attempts in total. With maxRetries 2, attempts 1 and 2 are retried and a failure on attempt 3
   * is rethrown; with 0 there is a single attempt.
   */
  private boolean canRetry(int tryCount) {
    return tryCount <= maxRetries;
  }

  /**
   * T is inferred as RuntimeException at the call sites, so an IOException is thrown as itself
   * without a throws clause. Any other exception comes back wrapped, for the caller to throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Exception e) throws T {
    if (e instanceof IOException) {
      throw (T) e;
    }
    return new RuntimeException(e);
  }
}
