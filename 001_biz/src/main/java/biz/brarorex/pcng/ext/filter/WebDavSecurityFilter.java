/*
 * Guards a WebDAV upload endpoint as a servlet filter. Each request must use HTTPS and one of PUT,
 * OPTIONS or PROPFIND, or it gets a 403. OPTIONS and PROPFIND are answered here without
 * credentials and never reach the chain. PUT must pass Basic authentication, either as the fixed
 * "papercut-webdav" user with the configured password or as an embedded-device session, and failed
 * attempts are counted per remote address. An authenticated PUT must then name a NEW scan job by
 * UUID and an allowed file inside the WebDAV directory. init must run before doFilter, because it
 * loads the beans and builds the expected header.
 */
package biz.brarorex.pcng.ext.filter;

import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.proxy.ScanJobManagerProxy;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.papercut.server.lang.device.session.EmbeddedSessionService;
import com.papercut.server.lang.scan.ScanStatusEnum;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebDavSecurityFilter implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(WebDavSecurityFilter.class);

  /**
   * Define the 'WWW-Authenticate' Header response.
   */
  private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

  /**
   * Define the 'Allow' Header response.
   */
  private static final String ALLOW = "Allow";

  /**
   * Define the 'DAV' Header response.
   */
  private static final String DAV = "DAV";

  /**
   * Define the 'MS-Author-Via' Header response.
   */
  private static final String MS_AUTHOR_VIA = "MS-Author-Via";

  /**
   * The stored server password is checked against this length, and one of any other length is
   * replaced at init; a client password of another length is only logged.
   */
  private static final int PASSWORD_LENGTH = SecurityConfig.WEBDAV_MAX_PASS_LENGTH;

  /**
   * Matched after upper-casing the request method, so "put" is accepted as well.
   */
  private static final Set<String> ALLOWED_METHODS = new HashSet<>(Set.of("PUT", "OPTIONS", "PROPFIND"));
  /**
   * Matched case-sensitively against the text after the last dot, so "scan.PDF" fails; used for
   * PUT file names and for choosing the PROPFIND answer.
   */
  private static final Set<String> ALLOWED_FILE_EXTENSIONS = new HashSet<>(Set.of("pdf", "jpg", "tif", "kmcf", "end"));

  /**
   * Keyed by remote address and used only in authenticate, where each rejected header takes a
   * permit.
   */
  private final KeyedRateLimiter keyedRateLimiter = new KeyedRateLimiter(
      SecurityConfig.WEBDAV_MAX_AUTH_RETRIES, SecurityConfig.WEBDAV_AUTH_RETRIES_RESET_SECS, TimeUnit.SECONDS);

  /**
   * Full "Basic <base64>" value the fixed user must send, built once in init and compared by exact
   * string equality.
   */
  private String expectedAuthorizationHeader;
  private ConfigManager configManager;
  private ScanJobManager scanJobManager;
  private EmbeddedSessionService embeddedSessionService;
  private ServerStateManager serverStateManager;
  @Nullable
  private ScanJobManagerProxy scanJobManagerProxy;

  @Override
  public void init(FilterConfig filterConfig) {
    ServletContext servletContext = filterConfig.getServletContext();
    WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
    configManager = webApplicationContext.getBean("configManager", ConfigManager.class);
    scanJobManager = webApplicationContext.getBean("scanJobManager", ScanJobManager.class);
    embeddedSessionService = webApplicationContext.getBean(EmbeddedSessionService.class);
    serverStateManager = webApplicationContext.getBean(ServerStateManager.class);
    if (serverStateManager.getServerState().isSite()) {
      if (webApplicationContext.containsBean("scanJobManagerProxy")) {
        scanJobManagerProxy = webApplicationContext.getBean("scanJobManagerProxy",
            ScanJobManagerProxy.class);
      } else {
        logger.warn("Running on site server but unable to find the ScanJobManagerProxy bean");
      }
    }
    setExpectedAuthorizationHeader();
  }

  /**
   * Keeps the stored password at exactly PASSWORD_LENGTH characters, generating and saving a
   * random alphanumeric one otherwise. A blank value or one a single character short both trigger
   * this, and clients still sending the old password then stop matching the exact header.
   */
  protected void setExpectedAuthorizationHeader() {
    String webdavServerPassword = configManager.getString("webdav.server.password");
    if (
      StringUtils.isBlank(webdavServerPassword) ||
      webdavServerPassword.length() != PASSWORD_LENGTH
    ) {
      logger.info("Generating new WebDAV password to adhere to security requirements");
      webdavServerPassword = PCRandomStringUtil.randomAlphanumeric(PASSWORD_LENGTH);
      configManager.setString("webdav.server.password", webdavServerPassword);
    }
    // The username and password are joined with a colon, UTF-8 encoded and Base64'd, giving the
    // standard Basic credential form.
    expectedAuthorizationHeader = "Basic "
            + Base64.getEncoder().encodeToString(("papercut-webdav:" + webdavServerPassword).getBytes(Charsets.UTF_8));
  }

  @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    // Runs before anything else, so a plain-http OPTIONS or any DELETE gets 403 with no auth
    // challenge.
    if (!isValidRequest(httpRequest)) {
      logger.debug("Not a valid request: {}", httpRequest.getRequestURI());
      httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    String requestMethod = httpRequest.getMethod();

    // Allow OPTION to proceeding without authentication
    if ("OPTIONS".equalsIgnoreCase(requestMethod)) {
      options(httpResponse);
      return;
    }

    // Allow PROPFIND to proceeding without authentication
    if ("PROPFIND".equalsIgnoreCase(requestMethod)) {
      propfind(httpRequest, httpResponse);
      return;
    }

    // authenticate has already set a 401 or 403 status, so returning sends that response as is.
    if (!authenticate(httpRequest, httpResponse)) {
      logger.warn("Failed to authenticate webdav request: {} from IP: {}", httpRequest, getRequestAddress(httpRequest));
      return;
    }

    // Only PUT can reach this point, since isValidRequest passed and OPTIONS and PROPFIND returned
    // early.
    if ("PUT".equalsIgnoreCase(requestMethod)) {
      if (!isValidPUTRequest(httpRequest)) {
        httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      logger.debug("passing file to webdav to save it. request URI: {}", httpRequest.getRequestURI());
    }
    // Reached only after authentication and, for PUT, the path and job checks; the next handler in
    // the chain does the actual write.
    chain.doFilter(request, response);
  }

  /**
   * A missing header gets a 401 with a challenge whose realm embeds the session creation time;
   * getSession creates a session if none exists. Any other failure ends in a 403. Only a valid
   * header from an address under its limit returns true.
   */
  private boolean authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {

    boolean authenticated = false;
    // Get Authorization data from request
    String authHeader = httpRequest.getHeader("Authorization");

    if (authHeader == null) {
      logger.debug("Missing user credentials: {}", httpRequest.getRequestURI());
      // used to obtain Authorization header again from user
      httpResponse.setHeader(WWW_AUTHENTICATE, "Basic realm=\"Auth (" + httpRequest.getSession().getCreationTime() + ")\"");
      httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    } else if (keyedRateLimiter.isAtLimit(getRequestAddress(httpRequest)) || !isAuthHeaderValid(authHeader)) {
      // Records this failed attempt; the result only chooses which warning is logged, and both
      // branches end in a 403.
      if (!keyedRateLimiter.tryAcquire(getRequestAddress(httpRequest))) {
        logger.warn("Too many invalid requests from IP: {}", getRequestAddress(httpRequest));
      } else {
        logger.warn("Invalid user credentials: {}", httpRequest.getRequestURI());
      }
      httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
    } else {
      authenticated = true;
    }

    return authenticated;
  }

  /**
   * Sent without authentication so clients can discover WebDAV support before sending credentials.
   */
  private void options(HttpServletResponse httpResponse) {
    httpResponse.setHeader(ALLOW, "OPTIONS, LOCK, PUT, MKCOL");
    httpResponse.setHeader(DAV, "1, 2");
    httpResponse.setHeader(MS_AUTHOR_VIA, "DAV");
    httpResponse.setStatus(HttpServletResponse.SC_OK);
    logger.debug("Returned Header OPTIONS, LOCK, PUT, MKCOL and Body 200");
  }

  /**
   * A URI with an allowed extension gets a 404, and every other URI, including the directory
   * itself, gets the same fixed 207 body.
   */
  private void propfind(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    String requestUri = httpRequest.getRequestURI();
    // Report allowed files as missing so the client goes on to create them
    if (isFileExtensionAllowed(requestUri)) {
      httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
      httpResponse.getWriter().println("Not Found");
      logger.debug("Returned File doesn't exist so green signal to create it. It will avoid sending delete request");
    } else {
      httpResponse.setContentType("text/xml; charset=utf-8");
      // 207 Multi-Status has no named constant in HttpServletResponse, so the number is used
      // directly.
      httpResponse.setStatus(207);
      // Describes only /webdav/ as a collection, whatever URI was asked for.
      String xmlResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><D:multistatus xmlns:D=\"DAV:\"><D:response>"
              + "<D:href>/webdav/</D:href><D:propstat><D:prop><D:resourcetype><D:collection xmlns:D=\"DAV:\"/>"
              + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>";
      httpResponse.getWriter().println(xmlResponse);
      logger.debug("Returned status multi");
    }
  }

  private boolean isMethodAllowed(String method) {
    return ALLOWED_METHODS.contains(method.toUpperCase());
  }

  private boolean isFileExtensionAllowed(String fileName) {
    // FilenameUtils.getExtension returns the text after the last dot, or "" if there is none; for
    // example, "a.tar.pdf" gives "pdf".
    return ALLOWED_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(fileName));
  }

  private boolean isAuthHeaderValid(String authHeader) {
    // The embedded-app form is tried only when the fixed-credential check fails.
    return isAuthHeaderValidWithUsernamePassword(authHeader) || isAuthHeaderValidForEmbeddedApp(authHeader);
  }

  /**
   * Only an exact match with the expected header succeeds; the decoding below serves only to log a
   * password-length mismatch, and the method then returns false.
   */
  private boolean isAuthHeaderValidWithUsernamePassword(String authHeader) {
    // Exact match against the expected header
    if (authHeader.equals(expectedAuthorizationHeader)) {
      return true;
    }
    String[] usernamePassword;
    try {
      // The first six characters are skipped without being compared to "Basic ", and a shorter
      // header throws IndexOutOfBoundsException, which is caught below.
      String encodedUsernamePassword = authHeader.substring("Basic ".length());
      // split(":") drops trailing empty strings, so "user:" yields one element and is rejected by
      // the length check.
      usernamePassword = new String(Base64.getDecoder().decode(encodedUsernamePassword)).split(":");
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      return false;
    }
    if (usernamePassword.length != 2) {
      return false;
    }
    if (usernamePassword[1].length() != PASSWORD_LENGTH) {
      logger.warn("Length of the received WebDav password mismatch the one we expect. " +
              "It may happen because of an SDK issue. Received length: {}", usernamePassword[1].length());
    }
    return false;
  }

  /**
   * Expects Base64 of "papercut-webdav:<deviceId>:<sessionId>" and defers to
   * EmbeddedSessionService for whether that device is in that session. A non-numeric device id
   * throws NumberFormatException, which is caught, logged and returns false.
   */
  private boolean isAuthHeaderValidForEmbeddedApp(String authHeader) {
    try {
      String encodedUsernamePassword = authHeader.substring("Basic ".length());
      String[] usernamePassword = new String(Base64.getDecoder().decode(encodedUsernamePassword)).split(":");
      // A colon inside the session id produces more than three parts and is rejected.
      if (usernamePassword.length != 3) {
        return false;
      }
      String username = usernamePassword[0];
      String deviceId = usernamePassword[1];
      String sessionId = usernamePassword[2];
      if (
        !username.equals("papercut-webdav") || !StringUtils.isNotBlank(deviceId) ||
        !StringUtils.isNotBlank(sessionId)
      ) {
        return false;
      }
      return embeddedSessionService.hasDeviceInSession(Long.parseLong(deviceId), sessionId);
    } catch (Exception e) {
      logger.error("Unable to validate auth header for embedded app", e);
      return false;
    }
  }

  private boolean isValidRequest(HttpServletRequest request) {
    // getScheme reports the scheme as the container saw the request.
    return isMethodAllowed(request.getMethod())
      && "https".equalsIgnoreCase(request.getScheme());
  }

  /**
   * omitEmptyStrings makes "/abc//f.pdf/" split into ["abc", "f.pdf"].
   */
  private static final Splitter FORWARD_SLASH_SPLITTER = Splitter.on("/").omitEmptyStrings();

  private List<String> splitRequestPath(String requestPath) {
    return FORWARD_SLASH_SPLITTER.splitToList(requestPath);
  }

  private String getRequestAddress(HttpServletRequest request) {
    return request.getRemoteAddr();
  }

  /**
   * Missing path info or a malformed percent-escape yields "", which then fails the two-segment
   * check. Decoding happens before splitting, so an encoded "%2F" becomes a real separator.
   */
  private String getRequestPathInfo(HttpServletRequest request) {
    String pathInfo = request.getPathInfo();
    if (pathInfo == null) {
      return "";
    }
    try {
      return URLDecoder.decode(pathInfo, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  private boolean isValidPUTRequest(HttpServletRequest request) {
    List<String> split = splitRequestPath(getRequestPathInfo(request));
    if (split.size() == 2) {
      String scanJobId = split.get(0);
      String fileName = split.get(1);
      try {
        return isValidScanJobId(scanJobId)
          && isFileExtensionAllowed(fileName)
          && isValidDestinationPath(FilenameUtils.concat(scanJobId, fileName));
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Any ".." text is refused outright. The base and target are then made canonical, resolving
   * symlinks, and the target must fall under the base by path components. Any exception, such as
   * an I/O error during canonicalisation, counts as invalid.
   */
  private boolean isValidDestinationPath(String path) {
    try {
      if (path.contains("..")) {
        return false;
      }
      Path basePath = Paths.get(ScanJobUtils.getRuntimeWebDavDirectory(configManager))
        .toAbsolutePath()
        .normalize()
        .toFile()
        .getCanonicalFile()
        .toPath();
      Path resolvedPath = basePath.resolve(path)
        .normalize()
        .toFile()
        .getCanonicalFile()
        .toPath();
      return resolvedPath.startsWith(basePath + File.separator);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Anchored 8-4-4-4-12 hex form, so ids with braces, extra characters or a missing group fail.
   */
  private static final Pattern UUID_REGEX = Pattern.compile(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
  );

  private boolean isValidScanJobId(String scanJobIdPapercut) {
    if (scanJobIdPapercut != null) {
      // The regex runs first, so a malformed id never reaches the job lookup.
      if (UUID_REGEX.matcher(scanJobIdPapercut).matches() && hasPermissions(scanJobIdPapercut)) {
        return true;
      } else {
        logger.debug("Invalid scanJobIdPapercut: {}", scanJobIdPapercut);
        return false;
      }
    } else {
      logger.debug("Missing scanJobId");
      return false;
    }
  }

  /**
   * On an offline site server with a proxy, a cached job entry is enough, and its status is not
   * checked. In every other case, including offline without a proxy, only a job in NEW status
   * passes, so uploads to jobs past that stage are refused. Any exception returns false.
   */
  private boolean hasPermissions(String scanJobIdPapercut) {
    try {
      if (serverStateManager.getServerState().isSiteOffline()) {
        if (scanJobManagerProxy != null) {
          return scanJobManagerProxy.getScanJobCache(scanJobIdPapercut) != null;
        } else {
          logger.warn("Offline site server job cache does not exist to check if job is valid. Job Id: {}",
                  scanJobIdPapercut);
        }
      }
      // Also reached on an offline site server that has no proxy, after the warning above.
      ScanStatusEnum jobStatus = scanJobManager.getStatus(scanJobIdPapercut);
      return ScanStatusEnum.NEW.equals(jobStatus);
    } catch (Exception e) {
      logger.error("Unable to retrieve scan job {}", scanJobIdPapercut, e);
      return false;
    }
  }
}
