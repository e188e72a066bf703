package biz.brarorex.pcng.server.config.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class EnforceLocalhostOnlyInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(EnforceLocalhostOnlyInterceptor.class);

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    // HttpServletRequest.getLocalAddr():
    // the Internet Protocol (IP) address of the interface
    // on which the request was received.

    // HttpServletRequest.getRemoteAddr():
    // the Internet Protocol (IP) address of the client or last proxy
    // that sent the request.

    final String remoteAddr = request.getRemoteAddr();
    final String localAddr = request.getLocalAddr();

    if (!remoteAddr.equals(localAddr)) {
      logger.error("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
      // The 403 and its reason come from the @ResponseStatus on the exception.
      throw new UnauthorizedAccessException();
    }

    return true;
  }

  @ResponseStatus(value = HttpStatus.FORBIDDEN,
      reason = "Access to API is only permitted from localhost")
  static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = 1014157951381399129L;
  }
}
