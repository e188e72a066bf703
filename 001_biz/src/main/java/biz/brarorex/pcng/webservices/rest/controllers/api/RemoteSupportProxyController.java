package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory;
import biz.brarorex.pcng.service.proxy.HttpResponseCopier;
import biz.brarorex.pcng.service.proxy.ProxyClientFactory;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ConfigManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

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
 * Controller to handle remote support proxy requests.
 *
 * This will handle all requests to /remote-support/{...}
 *
 * This will transparently proxy the requests to remote-support web server running.
 * The remote-support web server url will be loaded from the configuration or default to
 * http://127.0.0.1:10000 if the config key is blank.
 *
 */
@RestController
public class RemoteSupportProxyController {
    private static final Logger logger = LoggerFactory.getLogger(RemoteSupportProxyController.class);

    private static final String DEFAULT_REMOTE_SUPPORT_URL = "http://127.0.0.1:10000";

    private final OkHttpClient httpClient;
    private final ApplicationInfo info;
    private final ConfigManager configManager;
    private final InternalAPIKey internalAPIKey;
    private final HttpProxyRequestFactory proxyRequestFactory;
    private final HttpResponseCopier proxyResponseCopier;
    private final ProxyClientFactory proxyClientFactory;

    private static final String publicURLPattern = "/remote-support/public/";

    @Autowired
    public RemoteSupportProxyController(ConfigManager configManager,
                                        InternalAPIKey internalAPIKey,
                                        HttpProxyRequestFactory proxyRequestFactory,
                                        HttpResponseCopier proxyResponseCopier,
                                        ProxyClientFactory proxyClientFactory) throws NoSuchAlgorithmException, KeyManagementException {
        this.configManager = configManager;
        this.internalAPIKey = internalAPIKey;
        this.proxyRequestFactory = proxyRequestFactory;
        this.proxyResponseCopier = proxyResponseCopier;
        this.proxyClientFactory = proxyClientFactory;

        this.info = ApplicationInfo.getInstance();

        long timeout = configManager.getLong("remote-support.proxy.timeout-seconds");
        // The remote-support server's TLS certificate is verified only when this key is true, and
        // it defaults to false.
        boolean verifyTLSCert = configManager.getBoolean("remote-support.web.ca-signed-cert", false);

        this.httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
    }

    /**
     * Handles any URLs that start with /remote-support/... This will proxy all URL paths to the
     * {@code remote-support.web.url} config address for the remote support web server.
     *
     * @param req The incoming request from the client
     * @param response Response to send back
     * @throws IOException if the reading the incoming request has an IO exception
     */
    @RequestMapping(path = {"/remote-support", "/remote-support/**"})
    public void proxy(final HttpServletRequest req, HttpServletResponse response) throws IOException {
        // Make sure the URL path has been canonicalised
        if (!AppPaths.canonicalUrlPath(req).equals(req.getPathInfo())) {
            // The canonical-path check keeps the public prefix test below from matching paths like
            // /remote-support/public/../admin.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Only paths under /remote-support/public/ skip the admin check.
        boolean adminURL = !isPublicURL(req);
        if (adminURL) {
            try {
                // Only authorised admin user should be able to make these requests
                WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false);
            } catch (WebApplicationException e) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return; // Should be redirected to login page at this point
            }
        }

        logger.debug("Proxy request {} {}", req.getMethod(), req.getRequestURL());

        // A different host or port for the remote-support server can be set with the
        // config key remote-support.web.url
        String targetURLString = configManager.getString("remote-support.web.url");
        // This is read per request. A null, empty or whitespace-only value uses the local default.
        if (StringUtils.isBlank(targetURLString)) {
            logger.debug("The config key {} is null or blank. Will use the default value {}", "remote-support.web.url", DEFAULT_REMOTE_SUPPORT_URL);
            targetURLString = DEFAULT_REMOTE_SUPPORT_URL;
        }

        // The version header is sent on every request, public or admin. For example, major 23,
        // minor 0, patch 4 gives 23.0.4.
        var additionalHeadersBuilder = new Headers.Builder();

        // Admin requests are still forwarded when no internal API key exists, just without
        // Authorization.
        if (adminURL && internalAPIKey.get().isPresent()) {
            // This is needed for calling the endpoints in the remote support server.
            additionalHeadersBuilder.add("Authorization", internalAPIKey.get().get());
        }
        // This is needed to allow the client from the remote support server to connect to the app-server.
        // The remote support server needs the app server version to do some version checks.
        // Put the major, minor and patch version numbers in the header.
        additionalHeadersBuilder.add("PaperCut-App-Server-Version", info.getMajorVersion() + "." + info.getMinorVersion() + "." + info.getPatchVersion());

        Request proxyRequest = proxyRequestFactory.createProxyRequest(
                req,
                targetURLString,
                "/remote-support/",
                additionalHeadersBuilder.build()
        );

        // A failed call gets 502 before anything is written. Copy failures also set 502, but a
        // response already committed keeps the status it was sent with.
        Response proxyResponse;
        try {
            proxyResponse = httpClient.newCall(proxyRequest).execute();
        } catch (IOException e) {
            logger.error("Failed to make request to {}, error {}", req.getRequestURL(), e.getMessage());
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
            return;
        }

        try {
            proxyResponseCopier.copy(proxyResponse, response);
        } catch (Exception e) {
            logger.error("Failed to translate response", e);
            response.setStatus(HttpStatus.BAD_GATEWAY.value());
        }
    }

    private boolean isPublicURL(HttpServletRequest req) {
        // The trailing slash matters: /remote-support/public without it is treated as admin.
        return req.getPathInfo().startsWith(publicURLPattern);
    }

    public final ProxyClientFactory getProxyClientFactory() {
        return proxyClientFactory;
    }
}
