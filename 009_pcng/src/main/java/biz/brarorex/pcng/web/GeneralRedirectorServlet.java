/*
 * Sends each GET to one fixed target set by the "redirect-url" init parameter. It forwards inside
 * the web application when the servlet context supplies a dispatcher, and otherwise tells the
 * browser to redirect.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeneralRedirectorServlet extends HttpServlet {

  private static final Log logger = LogFactory.getLog(GeneralRedirectorServlet.class);

  /**
   * Written once in init and only read afterwards; volatile makes the value set in init visible to
   * request threads.
   */
  private volatile String _redirectURL;


  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    _redirectURL = config.getInitParameter("redirect-url");
    if (StringUtils.isBlank(_redirectURL)) {
      throw new ServletException("Missing 'redirect-url' init parameter for servlet: " + getServletName());
    }
    logger.debug("Initialise redirector: " + getServletName() + " URL: " + _redirectURL);
  }


  /**
   * Only GET is overridden, so other methods get HttpServlet's default handling.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    if (logger.isDebugEnabled()) {
      logger.debug(getServletName() + " redirect. URL: " + _redirectURL + ", Request headers: "
          + WebUtils.getHeadersString(request));
    }

    final ServletContext context = getServletContext();
    // A path starting with "/" is resolved against the context root; when no dispatcher is
    // returned, the same string is sent to the client as a redirect.
    final RequestDispatcher dispatcher = context.getRequestDispatcher(_redirectURL);
    if (dispatcher != null) {
      dispatcher.forward(request, response);
    } else {
      response.sendRedirect(_redirectURL);
    }
  }
}
