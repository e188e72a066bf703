/*
 * Short-link servlet for /mr URIs. The bare path goes to the mobile release app, /mr/install sends
 * iOS devices to the profile download and all others to the app, and any other /mr/<text> opens
 * the app's find view for that text. Every other URI gets a 404.
 */
package biz.brarorex.pcng.web.mobile.release;

import biz.brarorex.pcng.web.mobile.MobileAppUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileReleaseRedirector extends HttpServlet {

  private static final long serialVersionUID = -4033319715096189610L;

  private static final Pattern FIND_URL_PATTERN = Pattern.compile("^/mr/(.+)$");

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

    // The checks run in order, so /mr/install is handled before the catch-all pattern could treat
    // "install" as a printer ID.
    if ( "/mr".equals(req.getRequestURI()) || "/mr/".equals(req.getRequestURI()) ) {
      resp.sendRedirect("/mobile/release");
      return;
    }

    if ( "/mr/install".equals(req.getRequestURI()) || "/mr/install/".equals(req.getRequestURI()) ) {

      final String userAgent = req.getHeader("User-Agent");

      // Apple iOS devices go to the install flow, everyone else to the app itself.
      if ( MobileAppUtils.isAppleIOS(userAgent) ) {
        resp.sendRedirect("/mobile/release/install");
      } else {
        resp.sendRedirect("/mobile/release");
      }

      return;
    }

    // Finally attempt to do a search for a printer.
    final Matcher m = FIND_URL_PATTERN.matcher(req.getRequestURI());

    if ( m.matches() ) {
      final String printerID = m.group(1);
      // Everything after "/mr/", slashes included, goes into the fragment, so "/mr/p1/a" redirects
      // to "/mobile/release#find/p1/a".
      resp.sendRedirect("/mobile/release#find/" + printerID);
      return;
    }

    resp.sendError(404);

  }

}
