/*
 * Throttles requests through one shared RateLimiter whose rate comes from the configuration key
 * auth.auth-api.rate-limit-per-sec, defaulting to 10 per second. The constructor registers a
 * config observer that rebuilds the limiter whenever that key changes. preHandle then either
 * admits the request or throws RateExceededException, which Spring answers with 429 and the
 * annotated reason.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.concurrent.RateLimiter;

import com.google.common.base.Ticker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class AuthenticationApiRateLimitingRequestInterceptor implements AsyncHandlerInterceptor {

  private static final Logger logger =
      LoggerFactory.getLogger(AuthenticationApiRateLimitingRequestInterceptor.class);

  public static final int DEFAULT_MAX_REQUESTS_PER_SEC = 10;

  /**
   * Both fields are written on the observer's thread and read on request threads, hence volatile;
   * rps is read only for the log message.
   */
  private volatile int rps;
  private volatile RateLimiter securityRateLimiter;

  public AuthenticationApiRateLimitingRequestInterceptor(final ConfigManager configManager, final Ticker ticker) {

    // Rebuild the rate limiter whenever the configured rate changes.
    configManager.addConfigUpdateObserver("auth.auth-api.rate-limit-per-sec",
        (cm, key) -> {
      rps = cm.getIntegerWithDefault("auth.auth-api.rate-limit-per-sec",
          DEFAULT_MAX_REQUESTS_PER_SEC);

      securityRateLimiter = new RateLimiter(rps, 1, TimeUnit.SECONDS, ticker);
    }, true);
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    // securityRateLimiter is assigned only in the observer callback, so this line relies on that
    // callback having run before the first request. One limiter serves all clients, not one per
    // address.
    if (!securityRateLimiter.tryAcquire()) {
      final String remoteAddr = request.getRemoteAddr();
      logger.error("Request rate '{}/s'exceeded from: {}", rps, remoteAddr);
      throw new RateExceededException(remoteAddr);
    }
    return true;
  }

  @ResponseStatus(value = HttpStatus.TOO_MANY_REQUESTS, reason = "Allowed request rate limit exceeded")
  static class RateExceededException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -46582920613234897L;

    public RateExceededException(final String remoteAddress) {
      super("Request rate exceeded from: " + remoteAddress);
    }
  }
}
