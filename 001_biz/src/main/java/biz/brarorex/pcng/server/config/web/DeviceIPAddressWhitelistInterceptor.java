/*
 * Restricts device endpoints to addresses accepted by
 * AuthenticationManager.authenticateDeviceAddress. preHandle logs the request at debug level and
 * asks isResourceAccessAllowed. A rejected address is written to the application log, and
 * UnauthorizedAccessException then becomes a 403. Both collaborators arrive through @Resource
 * setters and must be set before the first request.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.webservices.rest.resources.SecurityRequestFilter;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class DeviceIPAddressWhitelistInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(DeviceIPAddressWhitelistInterceptor.class);

  private AuthenticationManager authenticationManager;

  private ApplicationLogManager applicationLogManager;

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

    logger.debug("Check request permissions: {} {} {} {}", request.getRemoteHost(), request.getProtocol(), request.getMethod(),
        request.getRequestURI());

    if (!isResourceAccessAllowed(request)) {
      logger.debug("Access to resource {} denied from {}", request.getRequestURL(), request.getRemoteHost());
      throw new UnauthorizedAccessException();
    }

    return true;
  }

  private boolean isResourceAccessAllowed(final HttpServletRequest request) {

    // Uses getRemoteAddr, the direct peer of the connection, so behind a proxy it is the proxy's
    // address that gets checked.
    final AuthenticationResponse ar = authenticationManager.authenticateDeviceAddress(request.getRemoteAddr());

    if (!ar.isValid()) {
      // The warning is logged against SecurityRequestFilter under its access-denied message key;
      // the array supplies the address and the URI, in that order, as message arguments.
      applicationLogManager.logWarn(SecurityRequestFilter.class, "SecurityRequestFilter.access-denied",
          new String[] {request.getRemoteAddr(), request.getRequestURI()});
      return false;
    }

    return true;
  }

  @Resource
  public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Resource
  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Access to device REST API is denied by configuration")
  public static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -228586442775829710L;
  }


}
