/*
 * Answers GET requests for paths ending in .html with a 404, extending Jetty's static-content
 * servlet.
 */
package biz.brarorex.pcng.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serial;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DenyStaticHtmlServlet extends DefaultServlet {
  private static final Logger logger = LoggerFactory.getLogger(DenyStaticHtmlServlet.class);

  @Serial
  private static final long serialVersionUID = -7791650434515288222L;

  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    final String uri = request.getRequestURI();
    // The check ignores letter case, so page.HTML is refused too, and a null URI skips it. The
    // request URI excludes the query string, so page.html?x=1 is still refused.
    if (uri != null && uri.toLowerCase().endsWith(".html")) {
      logger.debug("Request denied because we don't allow users to access raw html templates directly.");
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
