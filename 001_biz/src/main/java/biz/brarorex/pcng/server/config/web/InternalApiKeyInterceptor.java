/*
 * Admits a request only when it carries a key equal to either the internal API key or the
 * JarrahApiKey value. The key comes from the Authorization header or, if that header is absent,
 * from a request parameter of the same name. A missing key or a mismatch throws
 * UnauthorizedAccessException, which Spring answers with 401. Both key holders are injected
 * through @Autowired setters.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.JarrahApiKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class InternalApiKeyInterceptor implements AsyncHandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(InternalApiKeyInterceptor.class);

  public static final String AUTH_KEY_HEADER_NAME = "Authorization";
  private InternalAPIKey internalApiKey;
  private JarrahApiKey jarrahApiKey;

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    logger.debug("Check request permissions: {} {} {} {}", request.getRemoteHost(), request.getProtocol(),
        request.getMethod(), request.getRequestURI());

    if (!isResourceAccessAllowed(request)) {
      logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
      throw new UnauthorizedAccessException();
    }

    return true;
  }

  private boolean isResourceAccessAllowed(final HttpServletRequest request) {

    String authKey = getAuthKey(request);
    if (authKey == null) {
      return false;
    }
    // Each holder returns an Optional, and an unset key maps to false, so with neither key
    // configured every request is refused. The match is exact and case-sensitive: abc matches key
    // abc but not ABC.
    boolean isInternalKeyPresent = internalApiKey.get().map(key -> key.equals(authKey)).orElse(false);
    boolean isJarrahKeyPresent = jarrahApiKey.get().map(key -> key.equals(authKey)).orElse(false);

    return isInternalKeyPresent || isJarrahKeyPresent;
  }

  @Nullable
  private String getAuthKey(final HttpServletRequest request) {
    // An empty header still counts as present, so the parameter is read only when the header is
    // missing altogether. The header value is compared whole, with no scheme prefix stripped.
    return Optional.ofNullable(request.getHeader(AUTH_KEY_HEADER_NAME))
        .orElseGet(() -> request.getParameter(AUTH_KEY_HEADER_NAME));
  }

  @Autowired
  public void setInternalApiKey(final InternalAPIKey internalApiKey) {
    this.internalApiKey = internalApiKey;
  }

  @Autowired
  public void setJarrahApiKey(final JarrahApiKey jarrahApiKey) {
    this.jarrahApiKey = jarrahApiKey;
  }


  @ResponseStatus(HttpStatus.UNAUTHORIZED)
  public static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -178957616594609983L;
  }
}
