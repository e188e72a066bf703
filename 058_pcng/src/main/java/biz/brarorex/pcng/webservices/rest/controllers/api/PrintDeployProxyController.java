/*
 * Forwards every request under /print-deploy to a separate backend server and copies the answer
 * back. A request must first pass the canonical path check. Paths outside the public client,
 * client-setup and maintenance prefixes are treated as admin paths, which need a valid admin UI
 * session and a match of the admin URL pattern. The HTTP client is built once in the constructor
 * from the timeout and certificate-verification config keys. The target base URL is read from
 * config on every request and defaults to a local port. Admin requests also carry the internal API
 * key as an Authorization header when a key exists.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory;
import biz.brarorex.pcng.service.proxy.HttpResponseCopier;
import biz.brarorex.pcng.service.proxy.ProxyClientFactory;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ConfigManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrintDeployProxyController {

    private static final Logger logger = LoggerFactory.getLogger(PrintDeployProxyController.class);

    private final OkHttpClient httpClient;
    private final ConfigManager configManager;
    private final InternalAPIKey internalAPIKey;

    private final HttpProxyRequestFactory proxyRequestFactory;
    private final HttpResponseCopier proxyResponseCopier;
    private final ProxyClientFactory proxyClientFactory;

    private static final String DEFAULT_PRINT_DEPLOY_URL = "https://127.0.0.1:9174";

    /**
     * Matches paths that contain /print-deploy/admin/ or /print-deploy/maintenance/api/ with more
     * path after. /print-deploy/admin/users matches, but /print-deploy/other/x does not and gets a
     * 404 after authentication.
     */
    private static final Pattern adminURLPattern = Pattern.compile("^.*/print-deploy/(admin|maintenance/api)/.*$");

    /**
     * These are checked before the public prefixes, because maintenance/api also starts with the
     * public maintenance/ prefix and would otherwise count as public.
     */
    private static final Set<String> adminAPIPatterns = Set.of("/print-deploy/admin/api/", "/print-deploy/maintenance/api/");
    private static final String clientURLPattern = "/print-deploy/client/";
    private static final String clientSetupURLPattern = "/print-deploy/client-setup/";
    private static final String maintenanceSetupURLPattern = "/print-deploy/maintenance/";

    @Autowired
    public PrintDeployProxyController(ConfigManager configManager, InternalAPIKey internalAPIKey, HttpProxyRequestFactory proxyRequestFactory, HttpResponseCopier proxyResponseCopier, ProxyClientFactory proxyClientFactory) throws NoSuchAlgorithmException, KeyManagementException {
        this.configManager = configManager;
        this.internalAPIKey = internalAPIKey;
        this.proxyRequestFactory = proxyRequestFactory;
        this.proxyResponseCopier = proxyResponseCopier;
        this.proxyClientFactory = proxyClientFactory;

        long timeout = configManager.getLong("print-deploy.proxy.timeout-seconds");
        // Certificate verification is off when the key is unset.
        boolean verifyTLSCert = configManager.getBoolean("print-deploy.server.ca-signed-cert", false);

        httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
    }

    @RequestMapping(path = { "/print-deploy", "/print-deploy/**" })
    public void proxy(HttpServletRequest req, HttpServletResponse response) throws IOException {
        // Runs before any prefix test, so those tests see only canonical paths. For example,
        // /print-deploy/client/../admin/api/x gets a 400 instead of being treated as a client
        // path.
        if (!AppPaths.canonicalUrlPath(req).equals(req.getPathInfo())) {
            // reject request paths that are not in canonical form
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        boolean adminURL = !isPublicURL(req);

        if (adminURL) {  //Check authentication if admin URL is requested
            // validate admin user
            try {
                // Authentication runs before the admin pattern test, so callers without a valid
                // session get 401 rather than 404.
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false);
            } catch (WebApplicationException e) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            if (!isPrintDeployServerAdminURL(req)) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
        }

        logger.debug("proxy request {} {}", req.getMethod(), req.getRequestURL());

        // Read on every request; a blank or missing value falls back to the default.
        String targetURLString = configManager.getString("print-deploy.server.url");

        if (StringUtils.isBlank(targetURLString)) {
            logger.debug("The config key {} is null or blank will use the default value {}", "print-deploy.server.url", DEFAULT_PRINT_DEPLOY_URL);
            targetURLString = DEFAULT_PRINT_DEPLOY_URL;
        }

        Headers.Builder additionalHeadersBuilder = new Headers.Builder();
        // Only admin requests get the key; public paths never carry it.
        if (adminURL && internalAPIKey.get().isPresent()) {
            additionalHeadersBuilder.add(HttpHeaders.AUTHORIZATION, internalAPIKey.get().get());
        }

        Request proxyRequest = proxyRequestFactory.createProxyRequest(req, targetURLString, "/print-deploy/", additionalHeadersBuilder.build());
        Response proxyResponse;
        try {
            // A network or timeout failure is logged with the request URL and answered with 502.
            proxyResponse = httpClient.newCall(proxyRequest).execute();
        } catch (IOException e) {
            logger.error("Unable to call {}: {}", req.getRequestURL(), e.getMessage());
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
            return;
        }

        try {
            // Any failure while copying the backend response is logged and turned into 502.
            proxyResponseCopier.copy(proxyResponse, response);
        } catch (Exception e) {
            logger.error("Failed to translate response: ", e);
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
        }
    }

    private boolean isPrintDeployServerAdminURL(HttpServletRequest req) {
        return adminURLPattern.matcher(req.getPathInfo()).matches();
    }

    /**
     * Admin API prefixes win first, so /print-deploy/maintenance/api/status is not public.
     * /print-deploy/client/x is public. /print-deploy with no trailing slash matches no prefix, so
     * it is treated as admin and ends in 401 or 404.
     */
    private boolean isPublicURL(HttpServletRequest req) {
        String reqPath = req.getPathInfo();

        if (adminAPIPatterns.stream().anyMatch(reqPath::startsWith)) {
            return false;
        }

        return reqPath.startsWith(clientURLPattern) || reqPath.startsWith(clientSetupURLPattern) || reqPath.startsWith(maintenanceSetupURLPattern);
    }

    public final ProxyClientFactory getProxyClientFactory() {
        return proxyClientFactory;
    }

}
