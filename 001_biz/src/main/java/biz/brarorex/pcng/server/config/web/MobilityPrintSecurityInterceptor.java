/*
 * Limits provider endpoints to caller addresses accepted by
 * AuthenticationManager.authenticateProviderAddress. Unlike the device interceptors, the caller
 * address comes from WebUtils.getRemoteIP, which is given both the request and the ConfigManager.
 * A refused address is logged at debug level and as an application-log warning, and
 * UnauthorizedAccessException then produces a 403. The three collaborators are injected through
 * setters before use.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.resources.SecurityRequestFilter;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class MobilityPrintSecurityInterceptor implements AsyncHandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(MobilityPrintSecurityInterceptor.class);

  private AuthenticationManager authenticationManager;

  private ApplicationLogManager applicationLogManager;

  private ConfigManager configManager;


  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    if (!isResourceAccessAllowed(request)) {
      // No log line here, because isResourceAccessAllowed has already logged the refusal.
      throw new UnauthorizedAccessException();
    }

    return true;
  }

  private boolean isResourceAccessAllowed(final HttpServletRequest request) {

    // The address is resolved once and reused for the debug line, the authentication call and the
    // warning, so all three report the same value even when it differs from getRemoteHost.
    final String callerAddress = WebUtils.getRemoteIP(request, configManager);
    logger.debug("Check request permissions: {} ({}) {} {} {}", request.getRemoteHost(), callerAddress, request.getProtocol(),
        request.getMethod(), request.getRequestURI());

    final AuthenticationResponse ar = authenticationManager.authenticateProviderAddress(callerAddress);

    if (!ar.isValid()) {
      logger.debug("Access to resource {} denied from {}", request.getRequestURL(), callerAddress);
      // The warning is filed under SecurityRequestFilter's access-denied key, with the resolved
      // address and the URI as its arguments.
      applicationLogManager.logWarn(SecurityRequestFilter.class, "SecurityRequestFilter.access-denied",
          new String[] {callerAddress, request.getRequestURI()});
      return false;
    }

    return true;
  }

  @Resource
  public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Autowired
  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Access to device REST API is denied by configuration")
  public static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -8993823498973152512L;
  }
}
