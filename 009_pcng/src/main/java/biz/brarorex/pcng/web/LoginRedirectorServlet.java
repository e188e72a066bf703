/*
 * Turns a login entry URL into a forward to the main application's home service. It adds a
 * security-path parameter for the first login type whose URL suffix appears in the lower-cased
 * servlet path. It adds another for the username request parameter when one is given.
 */
package biz.brarorex.pcng.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class LoginRedirectorServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    StringBuffer redirectURL = new StringBuffer("/app?service=external/Home");

    final String servletPath = StringUtils.trimToEmpty(request.getServletPath()).toLowerCase();

    // Set the securityPath for the Webtier
    final LoginType[] loginTypes = LoginType.values();
    // Declaration order decides which suffix wins. For example, servlet path "/admin" gives
    // "/app?service=external/Home&sp=Sadmin", and a path with no match adds nothing.
    for (int i = 0; i < loginTypes.length; i++) {
      if (servletPath.indexOf(loginTypes[i].getLoginURLSuffix()) >= 0) {
        redirectURL.append("&sp=S").append(loginTypes[i].getLoginURLSuffix());
        break;
      }

    }

    // Set securityPath for Web tier with username if available
    final String username = request.getParameter("username");
    if (StringUtils.isNotBlank(username)) {

      String usernameEncoded = null;
      try {
        // The name is trimmed and URL-encoded so it fits in the query string, for example "jo
        // smith" becomes "&sp=Sjo+smith".
        usernameEncoded = URLEncoder.encode(username.trim(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // should be impossible
        usernameEncoded = username.trim();
      }
      redirectURL.append("&sp=S").append(usernameEncoded);
    }

    final ServletContext context = getServletContext();
    RequestDispatcher dispatcher = context.getRequestDispatcher(redirectURL.toString());
    // If the context supplies no dispatcher for the built URL, the client is redirected to the
    // same URL instead.
    if (dispatcher != null) {
      dispatcher.forward(request, response);
    } else {
      response.sendRedirect(redirectURL.toString());
    }

  }

}
