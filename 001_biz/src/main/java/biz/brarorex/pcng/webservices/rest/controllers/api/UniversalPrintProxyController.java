/*
 * Forwards every request under /universal-print to a separately configured HTTP server and copies
 * that server's response back to the servlet response. Timeout and TLS settings are read once,
 * when the OkHttpClient is built in the constructor. The upstream URL is read again on each
 * request. Each request must first pass the admin UI security check, and it carries the internal
 * API key as an Authorization header when one is available.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.InternalAPIKey;
import biz.brarorex.pcng.service.proxy.HttpProxyRequestFactory;
import biz.brarorex.pcng.service.proxy.HttpResponseCopier;
import biz.brarorex.pcng.service.proxy.ProxyClientFactory;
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

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UniversalPrintProxyController {

    private static final Logger logger = LoggerFactory.getLogger(UniversalPrintProxyController.class);

    private final ConfigManager configManager;
    private final OkHttpClient httpClient;
    private final InternalAPIKey internalAPIKey;
    private final HttpResponseCopier proxyResponseCopier;
    private final HttpProxyRequestFactory proxyRequestFactory;
    @Autowired
    public UniversalPrintProxyController(ConfigManager configManager, InternalAPIKey internalAPIKey,
                                         HttpProxyRequestFactory proxyRequestFactory,
                                         ProxyClientFactory proxyClientFactory,
                                         HttpResponseCopier proxyResponseCopier)
        throws NoSuchAlgorithmException, KeyManagementException {

        this.configManager = configManager;
        this.internalAPIKey = internalAPIKey;
        this.proxyRequestFactory = proxyRequestFactory;
        this.proxyResponseCopier = proxyResponseCopier;

        // Both values are read only here, so changing them takes effect only when the controller
        // is rebuilt.
        long timeout = configManager.getLong("universal-print.proxy.timeout-seconds");
        boolean verifyTLSCert = configManager.getBoolean("universal-print.server.trusted-cert");
        this.httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
    }

    /**
     * Handles any HTTP method on the base path and on every sub-path.
     */
    @RequestMapping({"/universal-print", "/universal-print/**"})
    public void proxy(HttpServletRequest req, HttpServletResponse response)
        throws IOException {

        try {
            // A failed security check ends the request with 401 before anything is sent upstream.
            WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false);
        } catch (WebApplicationException e) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        logger.debug("Proxy request {} {}", req.getMethod(), req.getRequestURL());

        Headers.Builder additionalHeadersBuilder = new Headers.Builder();
        // The Authorization header is added only when the key source yields a value; otherwise the
        // request goes upstream with no extra headers.
        internalAPIKey.get().ifPresent(s -> {
            final String AUTH_HEADER_NAME = "Authorization";
            additionalHeadersBuilder.add(AUTH_HEADER_NAME, s);
        });

        // The factory receives the original request, the current upstream URL, the path prefix
        // this controller is mapped under and the extra headers.
        Request proxyReq = proxyRequestFactory.createProxyRequest(req, getProxyServerURL(),
            "/universal-print/", additionalHeadersBuilder.build());

        // Try-with-resources closes the upstream response, and with it its body, once copying is
        // finished or has failed.
        try (Response proxyResp = this.httpClient.newCall(proxyReq).execute()) {
            proxyResponseCopier.copy(proxyResp, response);
        } catch (Exception e) {
            logger.error("fail to make request to {}, error {}",
                req.getRequestURL(), e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }

    /**
     * Reads the URL setting on each call. A blank or missing value falls back to a fixed local
     * HTTPS address.
     */
    private String getProxyServerURL() {
        String proxyServerUrl = configManager.getString("universal-print.server.url");
        if (StringUtil.isBlank(proxyServerUrl)) {
            String defaultProxyUrl = "https://localhost:9151";
            logger.debug("Use default Universal Print URL: {}", defaultProxyUrl);
            return defaultProxyUrl;
        }

        return proxyServerUrl;
    }
}
