package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serial;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LoginRedirectorServlet extends HttpServlet {
  @Serial
  private static final long serialVersionUID = -2020188902356501186L;

  /**
   * Fetched on the first request. Volatile lets other threads see the reference once it is set;
   * concurrent first requests may each look it up.
   */
  private volatile ConfigManager _configManager;

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    if (_configManager == null) {
      ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      _configManager = (ConfigManager) ctx.getBean("configManager");
    }

    StringBuilder redirectURL = new StringBuilder();

    // Stays on the current scheme for loopback clients, for requests that are not plain http, or
    // when client SSL is off. Only a remote http request with SSL on goes to the SSL URL.
    if (NetworkUtils.isLoopbackAddress(request.getRemoteAddr()) ||
        !request.getScheme().equals("http") ||
        !_configManager.getBoolean("client.config.use-ssl", false)) {
      redirectURL.append("/app?service=external/Home");

      // check to see if the user requested a restricted service type
      final String servletPath = StringUtils.trimToEmpty(request.getServletPath()).toLowerCase();
      final LoginType[] loginTypes = LoginType.values();
      // When several suffixes occur in the path, enum declaration order decides which one wins;
      // only that one is appended.
      for (LoginType loginType : loginTypes) {
        if (servletPath.contains(loginType.getLoginURLSuffix())) {
          redirectURL.append("&sp=S").append(loginType.getLoginURLSuffix());
          break;
        }
      }

      // check for if we are trying to log in with a username
      final String username = request.getParameter("username");
      if (StringUtils.isNotBlank(username)) {
        // Encoding keeps characters such as '&' or '=' in a username inside this one parameter.
        final String usernameEncoded = URLEncoder.encode(username.trim(), StandardCharsets.UTF_8);
        redirectURL.append("&sp=S").append(usernameEncoded);
      }

      // This checks the request URI, not the servlet path used above.
      if (request.getRequestURI().contains("nosso")) {
        redirectURL.append("&sso=N");
      }
    } else {
      redirectURL.append(WebUtils.buildSslRedirectUrl(request));
    }

    // get request dispatcher for target resource (note that we can only do this
    // for resources in the same WAR module)
    final ServletContext context = getServletContext();
    RequestDispatcher dispatcher = context.getRequestDispatcher(redirectURL.toString());
    if (dispatcher != null) {
      // RequestDispatcher provides much nicer forwarding coz it lets the normal
      // web.xml error handling/mapping work which is quite nice (eg. send to custom
      // error pages upon certain exceptions etc.)
      dispatcher.forward(request, response);
    } else {
      // Alternatively we can simply redirect the user to the requested URL
      response.sendRedirect(redirectURL.toString());
    }
  }
}
