/*
 * Rejects any request whose scheme is plain http, so the guarded endpoints answer only over other
 * schemes such as https.
 */
package biz.brarorex.pcng.server.config.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class HttpsEnforcingRequestInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(HttpsEnforcingRequestInterceptor.class);

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    // equalsIgnoreCase also catches an upper-case HTTP scheme. Any other scheme, including https,
    // passes.
    if ("http".equalsIgnoreCase(request.getScheme())) {
      logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
      throw new UnsecuredAccessException();
    }

    return true;
  }

  /**
   * Spring turns this into a 426 Upgrade Required response that carries the reason text.
   */
  @ResponseStatus(value = HttpStatus.UPGRADE_REQUIRED,
      reason = "Access to internal API is allowed for HTTPS requests only")
  public static class UnsecuredAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -5381446663729891491L;
  }
}
