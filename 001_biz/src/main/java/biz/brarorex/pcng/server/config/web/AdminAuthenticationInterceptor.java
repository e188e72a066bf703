/*
 * Gates admin requests: the request reaches its handler only when
 * WebUtils.validateAdminUISecurityAndConfigureRequest returns normally, with true passed as its
 * third argument.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class AdminAuthenticationInterceptor implements AsyncHandlerInterceptor {

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

    try {
      // NOTE: this method will throw if authentication fails
      WebUtils.validateAdminUISecurityAndConfigureRequest(request, response, true);
      return true;
    }
    catch (WebApplicationException e) {
      // On a failed check the response gets 401 and false is returned, so Spring skips the
      // handler. Exceptions of other types are not caught here and propagate.
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }
    return false;
  }
}
