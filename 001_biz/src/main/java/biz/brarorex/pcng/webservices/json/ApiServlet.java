/*
 * Serves the web widget API over HTTP GET, answering three fixed paths with user details, server
 * print statistics or license details. Each request is first checked by client address
 * authentication. The lowercased path info is then matched against the URL patterns, and the data
 * is fetched from ApiJSONHandler. It is written either as raw JSON or as a JavaScript statement
 * assigning it to a named variable, with the path suffix picking the format. An unmatched path,
 * unknown suffix or missing user ends in a 404, signalled inside doGet by FourOhFourException. A
 * counter tracks requests currently inside the servlet for debug logging.
 */
package biz.brarorex.pcng.webservices.json;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiServlet extends AutoWiringHttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(ApiServlet.class);

  /**
   * Path segments exclude slashes, so "/user/alice/details.json" gives group 1 "alice" and group 2
   * "json", while a name containing a slash does not match. The patterns are applied with
   * matches(), so the whole path info must fit.
   */
  private static final Pattern RE_USER_DETAILS_URL =
      Pattern.compile("/user/([^\\/]+)/details\\.([^\\/]+)");
  private static final Pattern RE_PRINT_STATS_URL = Pattern.compile("/print-stats\\.([^\\/]+)");
  private static final Pattern RE_LICENSE_DETAILS_URL = Pattern.compile("/license\\.([^\\/]+)");

  private static final String ACCESS_FORBIDDEN = "Access forbidden";

  private enum OutputFormat {
    JSON,
    JavaScript
  }

  private static final long serialVersionUID = 3154933762451181148L;

  private AuthenticationManager authenticationManager;
  private ApplicationLogManager applicationLogManager;
  private ConfigManager configManager;
  private ApiJSONHandler handler;
  /**
   * Counts requests currently inside doGet's try block on this servlet instance. It is only logged
   * and never limits requests.
   */
  private final AtomicInteger _instanceThreadCount = new AtomicInteger(0);

  @Deprecated
  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse resp)
      throws IOException {
    WebUtils.setNoCacheHeaders(resp);
    // Access is checked before the path is examined, so a denied client gets 403 even for an
    // unknown path.
    if (!checkRequest(request)) {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, ACCESS_FORBIDDEN);
      return;
    }

    WebUtils.setNoCacheHeaders(resp);
    resp.setContentType("text/plain; charset=utf-8");
    final Writer writer = resp.getWriter();

    // Lowercasing happens before matching, so both the format suffix and the user name passed to
    // getUserDetails are lowercase. A null path info gets a 404 with explanatory text and never
    // reaches the counter.
    String pathInfo = StringUtils.lowerCase(request.getPathInfo());
    if (pathInfo == null) {
      // tell the caller, this is only for API use
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      writer.write(
          "The web APIs at this address are used by components such as the Web Widgets. For more information see the user manual or contact support.");
      return;
    }

    OutputFormat format = null;

    try {

      // The increment sits inside the try and the finally always decrements, including on the
      // early return for a disabled user-details API and on the 404 path.
      int servletActiveThreads = _instanceThreadCount.incrementAndGet();

      logger.debug(
          "Received web api request on servlet: {}, Address: {}, Servlet Threads: {}",
          getServletName(),
          getRemoteAddress(request),
          servletActiveThreads);

      String jsVariable = "pcResult";

      Object result = null;
      Matcher matcher;

      if ((matcher = RE_USER_DETAILS_URL.matcher(pathInfo)).matches()) {
        // Only the user-details path needs this extra config flag, which defaults to off.
        if (!configManager.getBoolean("auth.api-web.user-details.enabled", false)) {
          // this API has to be specifically enabled at the config level
          resp.sendError(HttpServletResponse.SC_FORBIDDEN, ACCESS_FORBIDDEN);
          return;
        }
        result = handler.getUserDetails(matcher.group(1));
        format = parseOutputFormat(matcher.group(2));
        jsVariable = "pcUserDetails";
      } else if ((matcher = RE_PRINT_STATS_URL.matcher(pathInfo)).matches()) {
        result = handler.getPrintStats();
        jsVariable = "pcPrintStats"; // output as JS variable if needed
        format = parseOutputFormat(matcher.group(1));
      } else if ((matcher = RE_LICENSE_DETAILS_URL.matcher(pathInfo)).matches()) {
        result = handler.getLicenseDetails();
        jsVariable = "pcLicense"; // output as JS variable if needed
        format = parseOutputFormat(matcher.group(1));
      }

      // format stays null when no pattern matched or the suffix is neither "json" nor "js", so
      // both cases give 404.
      if (format == null) {
        throw new FourOhFourException("Resource not found");
      }

      // Only getUserDetails can return null here. Example: "/user/bob/details.js" for an unknown
      // user writes "var pcUserDetails = {};", while "details.json" gives 404.
      if (result == null) {
        if (format != OutputFormat.JavaScript) {
          // if it's JS, output an empty variable. For JSON we just return
          // 404 not found
          throw new FourOhFourException("Resource not found");
        }
        resp.setContentType("application/javascript; charset=utf-8");
        writer.write("var " + jsVariable + " = {};");
      } else {
        String serializedJSON = JSON.serialize(result);
        if (format == OutputFormat.JSON) {
          resp.setContentType("application/json; charset=utf-8");
          writer.write(serializedJSON);
        } else {
          resp.setContentType("application/javascript; charset=utf-8");
          // For JavaScript output the serialized map becomes the right-hand side of a var
          // statement named after the matched endpoint, such as pcPrintStats or pcLicense.
          writer.write("var " + jsVariable + " = " + serializedJSON + ";");
        }
      }
    } catch (final FourOhFourException ex) {
      // Only FourOhFourException is caught here; any other exception propagates after the finally
      // block has decremented the counter.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
    } finally {
      _instanceThreadCount.decrementAndGet();
    }
  }

  /**
   * Returns the remote address of the client making the web request. If an address could not be
   * resolved an empty string is returned. Otherwise the trimmed address is returned.
   *
   * @param request HTTP servlet request.
   * @return Remote address of web client as string. Example: "127.0.0.1" or ""
   */
  private static String getRemoteAddress(final HttpServletRequest request) {
    try {
      return StringUtils.trimToEmpty(request.getRemoteAddr());
    } catch (Exception e) {
      return "";
    }
  }

  @Nullable
  private OutputFormat parseOutputFormat(String formatStr) {
    // Trims and compares ignoring case, so null or blank input gives null, which doGet treats as
    // not found.
    formatStr = StringUtils.trimToEmpty(formatStr);
    if ("json".equalsIgnoreCase(formatStr)) {
      return OutputFormat.JSON;
    }
    if ("js".equalsIgnoreCase(formatStr)) {
      return OutputFormat.JavaScript;
    }
    return null;
  }

  private boolean checkRequest(final HttpServletRequest request) {

    // Logged on every request, before authentication, whether or not access is granted.
    logger.warn(
        "Widgets and their API will no longer be supported. The API is deprecated and will be removed in the future.");

    // check the client IP to see if we allow them access to this
    // REST service
    final String address = request.getRemoteAddr();
    final AuthenticationResponse authResponse =
        authenticationManager.authenticateClientAddress(address);
    if (!authResponse.isValid()) {
      applicationLogManager.log(
          this.getClass(),
          ApplicationLogLevelEnum.WARNING,
          "ApiServlet.ACCESS_DENIED",
          new String[] {address});
      logger.debug("Denied access to json REST API service request from: {}", address);
      return false;
    }
    return true;
  }

  @Autowired
  public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Autowired
  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setHandler(final ApiJSONHandler handler) {
    this.handler = handler;
  }

  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  /**
   * Unchecked so it can leave the nested branches of doGet; the catch there turns it into a 404
   * carrying its message.
   */
  private static class FourOhFourException extends RuntimeException {
    private static final long serialVersionUID = -4624533900844862985L;

    FourOhFourException(String message) {
      super(message);
    }
  }
}
