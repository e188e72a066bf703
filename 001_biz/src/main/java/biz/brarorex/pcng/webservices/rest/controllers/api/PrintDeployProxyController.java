package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.printdeploy.PrintDeployAdmin;
import biz.brarorex.pcng.service.printdeploy.PrintDeployAdminRights;
import biz.brarorex.pcng.service.printdeploy.PrintDeployException;
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory;
import biz.brarorex.pcng.service.proxy.HttpResponseCopier;
import biz.brarorex.pcng.service.proxy.ProxyClientFactory;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.services.WebVisit;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.service.ConfigManager;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to handle proxying of all 'print deploy' requests authorization to and
 * from the 'print deploy' server.
 */
@RestController
public class PrintDeployProxyController {

    private static final Logger logger = LoggerFactory.getLogger(PrintDeployProxyController.class);

    private static final String ADMIN_RIGHTS_HEADER = "Admin-Rights";

    private static final String DEFAULT_PRINT_DEPLOY_URL = "https://127.0.0.1:9174";

    // Admin UI URL Pattern. Should match path: <apppath>/print-deploy/admin/....
    private static final Pattern ADMIN_URL_PATTERN = Pattern.compile("^.*/print-deploy/admin/.*$");

    // Server URL patterns for admin server API
    private static final Set<String> ADMIN_API_PATTERNS = Set.of(
            "/print-deploy/admin/api/",
            "/print-deploy/maintenance/api/"
    );

    // Paths for UI assets that can be accessed without auth
    private static final Set<String> ADMIN_UI_ASSET_PATHS = Set.of(
            "/print-deploy/admin/",
            "/print-deploy/admin/i18n",
            "/print-deploy/admin/favicon.ico"
    );
    // Prefix for accessing static UI assets
    private static final String ADMIN_UI_ASSET_PATTERN = "/print-deploy/admin/static/";

    // Client URL patterns (to access public client setup APIs on 'print-deploy' server)
    private static final String CLIENT_URL_PATTERN = "/print-deploy/client/";
    private static final String CLIENT_SETUP_URL_PATTERN = "/print-deploy/client-setup/";

    private final OkHttpClient httpClient;
    private final ConfigManager configManager;
    private final InternalAPIKey internalAPIKey;
    private final HttpProxyRequestFactory proxyRequestFactory;
    private final HttpResponseCopier proxyResponseCopier;
    private final PrintDeployAdmin printDeployAdmin;
    private final ObjectMapper objectMapper;
    private final WebVisit webVisit;
    private final LoginRedirectCookieHelper loginRedirectCookieHelper;

    @Autowired
    public PrintDeployProxyController(ConfigManager configManager,
                                      InternalAPIKey internalAPIKey,
                                      HttpProxyRequestFactory proxyRequestFactory,
                                      HttpResponseCopier proxyResponseCopier,
                                      ProxyClientFactory proxyClientFactory,
                                      PrintDeployAdmin printDeployAdmin,
                                      WebVisit webVisit,
                                      LoginRedirectCookieHelper loginRedirectCookieHelper,
                                      ObjectMapper objectMapper) throws NoSuchAlgorithmException, KeyManagementException {
        this.configManager = configManager;
        this.internalAPIKey = internalAPIKey;
        this.proxyRequestFactory = proxyRequestFactory;
        this.proxyResponseCopier = proxyResponseCopier;
        this.printDeployAdmin = printDeployAdmin;
        this.objectMapper = objectMapper;
        this.webVisit = webVisit;
        this.loginRedirectCookieHelper = loginRedirectCookieHelper;

        long timeout = configManager.getLong("print-deploy.proxy.timeout-seconds");
        // The server's TLS certificate is verified only when this key is true, and it defaults to
        // false.
        boolean verifyTLSCert = configManager.getBoolean("print-deploy.server.ca-signed-cert", false);
        this.httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
    }

    /**
     * Handle proxy request
     *
     * @param req The incoming request from the client
     * @param response Response to send back
     * @throws IOException if the reading the incoming request has an IO exception
     */
    @RequestMapping(path = {"/print-deploy", "/print-deploy/**"})
    public void proxy(final HttpServletRequest req, HttpServletResponse response) throws IOException {
        // Make sure the URL path has been canonicalised
        if (!AppPaths.canonicalUrlPath(req).equals(req.getPathInfo())) {
            // A path that differs from its canonical form is rejected before any prefix test, so a
            // path like /print-deploy/client/../admin/api/ cannot pass a public startsWith check.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Only the client, client-setup and listed UI asset paths are public, and every other path
        // is handled as an admin request.
        boolean adminURL = !isPublicURL(req);
        if (adminURL) {
            try {
                // Only authorised admin user should be able to make these requests
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false);
            } catch (WebApplicationException e) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return; // Should be redirected to login page at this point
            }

            // Even an authorised admin is only forwarded for the admin UI or the admin and
            // maintenance APIs. Any other /print-deploy path gets 404 and never reaches the
            // server.
            if (!isPrintDeployServerAdminURL(req)) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
        } else if (handleDeepLink(req, response)) {
            return;
        }

        // Public requests carry no Authorization or Admin-Rights header.
        var additionalHeadersBuilder = new Headers.Builder();
        if (adminURL) {
            // With no internal API key this throws an unchecked PrintDeployException out of proxy,
            // so the admin request is never forwarded.
            additionalHeadersBuilder = addAdminHeaders(req);
        }

        logger.debug("Proxy request {} {}", req.getMethod(), req.getRequestURL());

        // The 'print-deploy' server URL can be set with the config key "print-deploy.server.url"
        String targetURL = getTargetURL();

        Request proxyRequest = proxyRequestFactory.createProxyRequest(
                req,
                targetURL,
                "/print-deploy/",
                additionalHeadersBuilder.build());

        // Only IOException from the call or the copy becomes 502. Other exceptions propagate.
        try {
            Response proxyResponse = httpClient.newCall(proxyRequest).execute();
            proxyResponseCopier.copy(proxyResponse, response);
        } catch (IOException e) {
            logger.error("Unable to call {}: {}", req.getRequestURL(), e.toString());
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
        }
    }

    /**
     * Builds the Authorization and Admin-Rights headers that only admin requests get.
     */
    private Headers.Builder addAdminHeaders(HttpServletRequest req)
            throws PrintDeployException {
        var additionalHeadersBuilder = new Headers.Builder();

        // Use internal API key for call to 'print-deploy' server
        internalAPIKey.get().ifPresentOrElse(
                apiKey -> additionalHeadersBuilder.add("Authorization", apiKey),
                () -> { throw new PrintDeployException("Internal API key not found"); }
        );

        // Add header containing PaperCut NG admin rights in case the 'print-deploy'
        // server needs it
        additionalHeadersBuilder.add(ADMIN_RIGHTS_HEADER, createAdminRightsHeader(req));

        return additionalHeadersBuilder;
    }

    /**
     * The header value is the rights serialised as JSON, UTF-8 encoded, then standard Base64 with
     * padding, which keeps it ASCII. For example, an empty JSON object {} becomes e30=.
     */
    private String createAdminRightsHeader(HttpServletRequest req) {
        PrintDeployAdminRights adminRights = printDeployAdmin.createAdminRights(req);

        try {
            return Base64.getEncoder().encodeToString(
                objectMapper.writeValueAsString(adminRights).getBytes(StandardCharsets.UTF_8)
            );
        } catch (JsonProcessingException e) {
            throw new PrintDeployException("Failed to serialize admin rights", e);
        }
    }

    // Get 'print-deploy' server URL to which proxied calls should go to
    private String getTargetURL() {
        // This is read on every request. A null, empty or whitespace-only value falls back to the
        // local default.
        String targetURLString = configManager.getString("print-deploy.server.url");
        if (StringUtils.isBlank(targetURLString)) {
            targetURLString = DEFAULT_PRINT_DEPLOY_URL;
        }
        return targetURLString;
    }

    private boolean isPrintDeployServerAdminURL(HttpServletRequest req) {
        String reqPath = req.getPathInfo();
        // The admin pattern matches /print-deploy/admin/ anywhere in the path. The maintenance API
        // only matches as a prefix.
        return ADMIN_URL_PATTERN.matcher(reqPath).matches() || ADMIN_API_PATTERNS.stream().anyMatch(reqPath::startsWith);
    }

    private boolean isPublicURL(HttpServletRequest req) {
        String reqPath = req.getPathInfo();

        // This check runs before the public rules below, so these API prefixes stay admin-only
        // whatever those rules cover.
        if (ADMIN_API_PATTERNS.stream().anyMatch(reqPath::startsWith)) {
            // Reject API access from public interface
            return false;
        }

        return (
            reqPath.startsWith(CLIENT_URL_PATTERN)
            ||
            reqPath.startsWith(CLIENT_SETUP_URL_PATTERN)
            ||
            isPublicAdminUIAsset(reqPath)
        );
    }

    private boolean isPublicAdminUIAsset(String reqPath) {
        // Access to UI assets is OK.
        if (reqPath.startsWith(ADMIN_UI_ASSET_PATTERN)) {
            return true;
        }

        // This is an exact match, so /print-deploy/admin/i18n/en and /print-deploy/admin without
        // the trailing slash are not public.
        return ADMIN_UI_ASSET_PATHS.contains(reqPath);
    }

    /**
     * Returns true when the response has been dealt with and proxy must stop. An /app link that
     * the helper rejects still returns true, so nothing is proxied and only a warning is logged.
     */
    private boolean handleDeepLink(HttpServletRequest req, HttpServletResponse res) {
        // Only links starting with /app are turned into a redirect cookie, so that the
        // redirect always points at /print-deploy/admin/#/app and cannot be used as an
        // open redirect.
        var link = req.getParameter("link");
        if (StringUtils.startsWith(link, "/app")) {
            // For example, link=/app/printers gives /print-deploy/admin/#/app/printers. Non-/app
            // links never get here.
            String cookieLink = "/print-deploy/admin/" + "#" + link;
            loginRedirectCookieHelper.createRedirectCookie(req.getScheme(), cookieLink, true).ifPresentOrElse(
                cookie -> handleRedirectCookie(req, res, cookie),
                () -> logger.warn("Ignore invalid deep link: {}", cookieLink)
            );
            return true;
        }
        return false;
    }

    private void handleRedirectCookie(HttpServletRequest req, HttpServletResponse res, Cookie cookie) {
        var cookieLink = cookie.getValue();
        try {
            Visit visit = webVisit.getVisit(req);
            if (visit != null && visit.isLoggedIn()) {
                // Only actual redirect requires a logged in visit.
                logger.debug("Redirecting to link: {}", cookieLink);
                res.sendRedirect(cookieLink);
            }
            else {
                // Not logged in:
                //  - Save the link in a cookie
                //  - Forward to the home page
                //  - Frontend will process redirect login page.
                logger.debug("Redirecting logged out session to login page: {}", visit);
                // The cookie is added before the forward so the frontend can read the saved link
                // after login.
                res.addCookie(cookie);
                RequestDispatcher rd = req.getRequestDispatcher(WebUtils.getPageLinkRelative("Home"));
                rd.forward(req, res);
            }
        } catch (ServletException | IOException e) {
            // Servlet and IO failures are wrapped in the unchecked PrintDeployException.
            throw new PrintDeployException("Unable to redirect to:" + cookieLink, e);
        }
    }
}
