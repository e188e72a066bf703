/*
 * Limits the web services API to remote addresses accepted by
 * AuthenticationManager.authenticateWebServicesApiAddress. preHandle logs the request at debug
 * level and asks isResourceAccessAllowed. On refusal it throws UnauthorizedAccessException, which
 * Spring answers with 403, and the refusal is also recorded as a warning in the application log.
 * Both managers come in through @Autowired setters and must be injected before requests arrive.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.webservices.rest.resources.SecurityRequestFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerInterceptor;

public class DeviceWebServiceAPISecurityInterceptor implements HandlerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(DeviceWebServiceAPISecurityInterceptor.class);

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

    // The connection's remote address is used as is, without reading forwarding headers, so the
    // address checked is that of the client or the last proxy.
    final AuthenticationResponse ar = authenticationManager.authenticateWebServicesApiAddress(request.getRemoteAddr());

    if (!ar.isValid()) {
      // Logged with SecurityRequestFilter as the source under its access-denied key; the address
      // and the URI fill the message arguments in that order.
      applicationLogManager.logWarn(SecurityRequestFilter.class, "SecurityRequestFilter.access-denied",
          new String[] {request.getRemoteAddr(), request.getRequestURI()});
      return false;
    }

    return true;
  }

  @Autowired
  public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Autowired
  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Access to device REST API is denied by configuration")
  public static class UnauthorizedAccessException extends RuntimeException {
    /**
     * serial uid
     */
    private static final long serialVersionUID = -6143502193488998020L;
  }


}
