/*
 * Filter that passes a request on only when the authentication manager accepts the client's remote
 * address as a device address; otherwise it logs the URI and address and answers 403 with a
 * message. The manager is looked up once in init as the bean named "authenticationManager" from
 * the Spring web application context, so doFilter depends on init having run first.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.AuthenticationManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This filter checks that the client IP address of the incoming device request is allowed
 * access to the external device URLs.
 */
public class DeviceIpFilter implements Filter
{
  private static final Logger logger = LoggerFactory.getLogger(DeviceIpFilter.class);

  /**
   * Volatile so that the reference set in init is visible to the threads that later run doFilter.
   */
  private volatile AuthenticationManager _authMgr;

  @Override
  public void init(FilterConfig config)
  {
    ApplicationContext applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(config.getServletContext());
    _authMgr = (AuthenticationManager) applicationContext.getBean("authenticationManager");
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
  {
    // Only the remote address reported by the container is checked; the chain runs only when the
    // result is valid.
    if (!_authMgr.authenticateDeviceAddress(req.getRemoteAddr()).isValid()) {
      HttpServletResponse httpResp = (HttpServletResponse) resp;
      HttpServletRequest httpReq = (HttpServletRequest) req;
      logger.warn("Device access denied to URL: {} from IP: {}", httpReq.getRequestURI(), httpReq.getRemoteAddr());
      httpResp.sendError(403, "Access denied. Your IP address is not allowed to access the External Device URLs");
    } else {
      chain.doFilter(req, resp);
    }
  }
}
