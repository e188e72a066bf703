/*
 * Guards system health endpoints by two routes. A non-blank key in the Authorization header or
 * parameter must equal the health.api.key configuration value. When no such key is sent, the
 * request must instead pass the admin UI security check. A failure on either route throws
 * UnauthorizedAccessException from preHandle.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class SystemHealthPermissionsInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(SystemHealthPermissionsInterceptor.class);

  public static final String AUTH_KEY_HEADER_NAME = "Authorization";

  private ConfigManager configManager;

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    logger.debug("Check request permissions: {} {} {} {}", request.getRemoteHost(), request.getProtocol(),
        request.getMethod(), request.getRequestURI());

    if (!isResourceAccessAllowed(request, response)) {
      logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
      throw new UnauthorizedAccessException();
    }

    return true;
  }

  private boolean isResourceAccessAllowed(final HttpServletRequest request, final HttpServletResponse response) {

    String authKey = getAuthKey(request);

    // A non-blank key that does not match is refused outright. The admin check is tried only when
    // the key is null, empty or whitespace, for example a header of three spaces.
    if (StringUtils.isNotBlank(authKey)) {
      return authKey.equals(configManager.getString("health.api.key"));
    }

    try {
      // fall back to the admin UI security check
      WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, false);
      return true;
    } catch (WebApplicationException wae) {
      return false;
    }
  }

  @Nullable
  private String getAuthKey(final HttpServletRequest request) {
    // An empty header is present, so the parameter is not read and the blank value routes the
    // request to the admin check.
    return Optional.ofNullable(request.getHeader(AUTH_KEY_HEADER_NAME))
        .orElseGet(() -> request.getParameter(AUTH_KEY_HEADER_NAME));
  }

  public static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -7891968904676327723L;
  }

  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }
}
