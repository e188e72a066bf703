/*
 * Handler interceptor that logs the method, URI and client address when a request arrives, and the
 * method, URI and final status once handling completes.
 */
package biz.brarorex.pcng.server.config.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Logs each request and the status of its response (used in test profiles).
 */
public class LoggingInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(LoggingInterceptor.class);

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {
    logger.info("Request: {} {} from {}", request.getMethod(), request.getRequestURI(), request.getRemoteAddr());
    // Returning true means logging never stops a request.
    return true;
  }

  @Override
  public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
      final Object handler, final Exception ex) {
    // ex is an argument beyond the three placeholders, so SLF4J logs it as a throwable with its
    // stack trace when it is not null.
    logger.info("Response: {} {} -> {}", request.getMethod(), request.getRequestURI(), response.getStatus(), ex);
  }
}
