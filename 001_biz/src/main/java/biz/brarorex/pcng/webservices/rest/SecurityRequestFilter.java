/*
 * Rejects REST calls from client IP addresses that the authentication manager does not accept,
 * logging a warning and answering 403 Forbidden, while accepted calls are logged at info level and
 * passed on unchanged. Both managers are looked up lazily from the Spring web application context
 * through the injected servlet context, then cached in fields.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SecurityRequestFilter implements ContainerRequestFilter {
  private static final Log logger = LogFactory.getLog(SecurityRequestFilter.class);

  @Context
  private ServletContext _servletCtx;

  @Context
  private HttpServletRequest _httpRequest;

  /**
   * Stays null until the getter below first fetches it.
   */
  private AuthenticationManager _authManager;
  private ApplicationLogManager _appLogManager;

  @Override
  public ContainerRequest filter(final ContainerRequest request) {
    // Only the remote address decides access; method, path and headers play no part.
    AuthenticationResponse ar = getAuthenticationManager().authenticateWebServicesApiAddress(_httpRequest.getRemoteAddr());
    if (!ar.isValid()) {
      getApplicationLogManager().logWarn(getClass(),
                                         "SecurityRequestFilter.access-denied",
                                         new String[] { _httpRequest.getRemoteAddr(), _httpRequest.getRequestURI() });
      // Throwing ends filtering, so the resource method never runs and the client gets HTTP 403.
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    logger.info("REST API called: " + request.getMethod() + " " + _httpRequest.getRequestURI() + " RemoteAddr: " +
                _httpRequest.getRemoteAddr());

    return request;
  }

  /**
   * Synchronized so concurrent first requests do not race on the null check; a missing Spring
   * context throws IllegalStateException.
   */
  private synchronized AuthenticationManager getAuthenticationManager() {
    if (_authManager == null) {
      WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(_servletCtx);
      _authManager = (AuthenticationManager)ctx.getBean("authenticationManager");
    }
    return _authManager;
  }

  /**
   * Same lazy, synchronized lookup as the authentication manager.
   */
  private synchronized ApplicationLogManager getApplicationLogManager() {
    if (_appLogManager == null) {
      WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(_servletCtx);
      _appLogManager = (ApplicationLogManager)ctx.getBean("applicationLogManager");
    }
    return _appLogManager;
  }
}
