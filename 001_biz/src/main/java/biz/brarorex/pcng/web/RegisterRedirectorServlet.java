package biz.brarorex.pcng.web;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serial;

/**
 * Sends every GET to the internal-user registration page, whatever the request path or parameters.
 */
public class RegisterRedirectorServlet extends HttpServlet {
  @Serial
  private static final long serialVersionUID = -7359192092002223981L;

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // The path is context-relative, since getRequestDispatcher requires a leading slash.
    // Forwarding keeps the browser's URL unchanged.
    String redirectURL = "/app?service=page/RegisterInternalUser";

    // get request dispatcher for target resource (note that we can only do
    // this for resources in the same WAR module)
    final ServletContext context = getServletContext();
    RequestDispatcher dispatcher = context.getRequestDispatcher(redirectURL);
    if (dispatcher != null) {
      // RequestDispatcher provides much nicer forwarding coz it lets the normal
      // web.xml error handling/mapping work which is quite nice (eg. send to custom
      // error pages upon certain exceptions etc.)
      dispatcher.forward(request, response);
    } else {
      // Alternatively we can simply redirect the user to the requested URL
      response.sendRedirect(redirectURL);
    }
  }
}
