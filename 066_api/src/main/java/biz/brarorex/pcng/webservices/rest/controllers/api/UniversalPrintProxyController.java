/*
 * Forwards admin-authenticated requests under /universal-print to a configured Universal Print
 * server and copies the upstream reply into the servlet response. The constructor builds one
 * OkHttpClient from configuration, and both proxy and isServiceAvailable share it. Both methods
 * add the internal API key as an Authorization header when one is present, and both resolve the
 * target base URL through getProxyServerURL on each call.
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
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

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
  private static final Logger logger =
      LoggerFactory.getLogger(UniversalPrintProxyController.class);
  private static final String DEFAULT_UNIVERSAL_PRINT_URL = "https://localhost:9151";

  private final ConfigManager configManager;
  private final OkHttpClient httpClient;
  private final InternalAPIKey internalAPIKey;
  private final HttpResponseCopier proxyResponseCopier;
  private final HttpProxyRequestFactory proxyRequestFactory;

  @Autowired
  // @formatter:off
  public UniversalPrintProxyController(
      ConfigManager configManager,
      InternalAPIKey internalAPIKey,
      HttpProxyRequestFactory proxyRequestFactory,
      ProxyClientFactory proxyClientFactory,
      HttpResponseCopier proxyResponseCopier)
          throws NoSuchAlgorithmException, KeyManagementException {
    // @formatter:on
    this.configManager = configManager;
    this.internalAPIKey = internalAPIKey;
    this.proxyRequestFactory = proxyRequestFactory;
    this.proxyResponseCopier = proxyResponseCopier;
    // The timeout and certificate settings are read only here, so the client built below keeps
    // these values for the controller's lifetime.
    long timeout = configManager.getLong("universal-print.proxy.timeout-seconds");
    boolean verifyTLSCert = configManager.getBoolean("universal-print.server.trusted-cert");
    this.httpClient = proxyClientFactory.create(timeout, verifyTLSCert);
  }

  @RequestMapping({"/universal-print", "/universal-print/**"})
  public void proxy(HttpServletRequest req, HttpServletResponse response) throws IOException {
    try {
      // If validation fails, the caller gets 401 and the method returns before any upstream call
      // is made or any header is built.
      WebUtils.validateAdminUISecurityAndConfigureRequest(req, response, false);
    } catch (WebApplicationException e) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    logger.debug("Proxy request {} {}", req.getMethod(), req.getRequestURL());

    // Without a key, the header set stays empty and the request is forwarded without
    // Authorization.
    Headers.Builder additionalHeadersBuilder = new Headers.Builder();
    Optional<String> key = internalAPIKey.get();
    if (key.isPresent()) {
      additionalHeadersBuilder.add("Authorization", key.get());
    }
    Request proxyReq =
        proxyRequestFactory.createProxyRequest(req, getProxyServerURL(), "/universal-print/",
            additionalHeadersBuilder.build());

    // Try-with-resources closes the upstream response after copying. Any exception, whether from
    // the call or from the copy, becomes a 502. If the copy had already committed the servlet
    // response, that status change has no effect.
    try (Response proxyResp = httpClient.newCall(proxyReq).execute()) {
      proxyResponseCopier.copy(proxyResp, response);
    } catch (Exception e) {
      logger.error("fail to make request to {}, error {}", req.getRequestURL(), e.getMessage(), e);
      response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
    }
  }

  private String getProxyServerURL() {
    String proxyServerUrl = configManager.getString("universal-print.server.url");
    // Null, empty and whitespace-only values all fall back to the local default URL.
    if (StringUtil.isBlank(proxyServerUrl)) {
      logger.debug("Use default Universal Print URL: {}", DEFAULT_UNIVERSAL_PRINT_URL);
      return DEFAULT_UNIVERSAL_PRINT_URL;
    } else {
      return proxyServerUrl;
    }
  }

  /**
   * Reports whether the upstream server answers a GET on /api/me with a 2xx status, using the same
   * client and key header as proxy.
   */
  public boolean isServiceAvailable() {
    Headers.Builder additionalHeadersBuilder = new Headers.Builder();
    Optional<String> key = internalAPIKey.get();
    if (key.isPresent()) {
      additionalHeadersBuilder.add("Authorization", key.get());
    }
    Request req = new Request.Builder()
        .url(getProxyServerURL() + "/api/me")
        .method("GET", null)
        .headers(additionalHeadersBuilder.build())
        .build();
    // A non-2xx status and an IOException both yield false. Runtime exceptions are not caught and
    // reach the caller.
    try (Response resp = httpClient.newCall(req).execute()) {
      if (resp.isSuccessful()) {
        return true;
      } else {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
  }
}
