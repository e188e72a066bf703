/*
 * Spring-managed filter that admits a request only when its web visit belongs to a User login, or
 * to an Admin login that also holds the RegisteredUser right. Any other case is logged with the
 * login type and rights and answered with 401, and the chain is not continued. The visit is
 * resolved per request through the injected WebVisit.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.web.services.WebVisit;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("fileUploadAuthenticationFilter")
public class FileUploadAuthenticationFilter implements Filter {

  private static final Logger logger = LoggerFactory.getLogger(FileUploadAuthenticationFilter.class);

  private static final String PATH_UPLOAD = "/upload";
  private WebVisit webVisit;

  @Autowired
  public void setWebVisit(WebVisit webVisit) {
    this.webVisit = webVisit;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    req.getRequestURI();

    Visit visit = webVisit.getVisit(req);
    // A missing visit also fails the check; the log then shows "N/A" for both the login type and
    // the rights.
    if (!hasUploadPermission(visit)) {
      logger.warn(
          "Access denied to URL: {}. Unauthorised login type: {} with accessRights: {}",
          req.getRequestURI(),
          visit != null ? visit.getLoginType() : "N/A",
          visit != null ? visit.getAccessRights() : "N/A");
      res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    chain.doFilter(request, response);
  }

  /**
   * For example, an Admin login without RegisteredUser is refused, and a User login is admitted
   * whatever its rights.
   */
  private boolean hasUploadPermission(@Nullable Visit visit) {
    return visit != null
        && (visit.getLoginType() == LoginType.User
            || ((visit.getLoginType() == LoginType.Admin)
                && visit.getAccessRights().hasAccessRight(AccessRight.RegisteredUser)));
  }
}
