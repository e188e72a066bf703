/*
 * Builds an OkHttp request that forwards an incoming servlet request to another server. The target
 * URL supplies scheme, host and port, the path comes from the original path info with the first
 * match of pathSubstitute removed, and the query string is copied already encoded. Headers are
 * rebuilt from the caller's extra headers plus the original ones minus hop-by-hop and
 * Content-Length, then Host, forwarding, locale, user and User-Agent headers are set. The body is
 * read from the servlet input stream only when OkHttp writes it, not when the request is built.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class HttpProxyRequestFactory {

  /**
   * Connection-level headers that apply to a single hop; matched case-insensitively in
   * isIncludedHeader and never copied to the forwarded request.
   */
  private static final HashSet<String> HOP_BY_HOP_HEADERS =
          Sets.newHashSet("Connection",
                          "Keep-Alive",
                          "Proxy-Authenticate",
                          "Proxy-Authorization",
                          "TE",
                          "Trailer",
                          "Transfer-Encoding",
                          "Upgrade");

  /**
   * pathSubstitute is a regular expression, since replaceFirst treats it as one; path info
   * /proxy/api/x with pathSubstitute /proxy/ becomes api/x. A target URL without a port uses the
   * scheme's default, so an https target with no port goes to 443.
   */
  public Request createProxyRequest(HttpServletRequest originalReq,
                                    String targetURL,
                                    String pathSubstitute,
                                    Headers additionalHeaders) throws MalformedURLException {
    // An unparseable target URL throws MalformedURLException before anything else is built.
    URL url = new URL(targetURL);
    HttpUrl proxyUrl = new HttpUrl.Builder()
            .scheme(url.getProtocol())
            .host(url.getHost())
            .port(url.getPort() != -1 ? url.getPort() : url.getDefaultPort())
            .addPathSegments(originalReq.getPathInfo().replaceFirst(pathSubstitute, ""))
            .encodedQuery(originalReq.getQueryString())
            .build();
    RequestBody body = null;
    // OkHttp rejects a body on GET and HEAD. Every other method streams the original body.
    if (!"GET".equals(originalReq.getMethod()) && !"HEAD".equals(originalReq.getMethod())) {
      body = getRequestBody(originalReq);
    }
    int targetPort = url.getPort();
    if (targetPort == -1) targetPort = url.getDefaultPort(); // Adjust for default ports for e.g. 443 for https
    return new Request.Builder()
            .url(proxyUrl)
            .headers(getHeaders(originalReq, url.getHost(), targetPort, additionalHeaders))
            .method(originalReq.getMethod(), body)
            .build();
  }

  /**
   * The content type is parsed from the original Content-Type header, or null when absent;
   * contentLength is not overridden, so OkHttp treats the length as unknown.
   */
  private RequestBody getRequestBody(final HttpServletRequest req) {
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        String contentTypeHeader = req.getHeader("Content-Type");
        return contentTypeHeader != null ? MediaType.parse(contentTypeHeader) : null;
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // The servlet input stream can be consumed only once, so this body can be written only
        // once.
        IOUtils.copy(req.getInputStream(), sink.outputStream());
      }
    };
  }

  /**
   * Order matters: the extra headers go in first, copied headers are added beside them, then the
   * set calls replace any earlier Host and X-Forwarded-For values. For target host h over https
   * with no port, Host becomes h:443.
   */
  private Headers getHeaders(HttpServletRequest req, String targetHost, int targetPort, Headers additionalHeaders) {
    Headers.Builder headersBuilder = new Headers.Builder();
    headersBuilder.addAll(additionalHeaders);

    // Copy other (non-hop/ignored) headers in request as is
    Collections.list(req.getHeaderNames()).stream()
            .filter(this::isIncludedHeader)
            .forEach(name -> Collections.list(req.getHeaders(name)).forEach(value -> headersBuilder.add(name, value)));

    // The host added to the forwarded request must be that of the target (and not the current server host)
    String host = targetHost + ":" + targetPort; // Append port number even if it's a default port (e.g. 443)
    headersBuilder.set("Host", host);

    // Add forward for header
    final String forHeaderName = "X-Forwarded-For";
    String forwardedFor = req.getHeader(forHeaderName);
    // An existing X-Forwarded-For value is passed on unchanged rather than appended to; otherwise
    // the remote host of this request is used.
    if (StringUtils.isNotEmpty(forwardedFor)) {
      headersBuilder.set(forHeaderName, forwardedFor);
    } else {
      headersBuilder.set(forHeaderName, req.getRemoteHost());
    }

    // Add other forward headers
    headersBuilder.add("X-Forwarded-Proto", req.getScheme())
                  .add("X-Forwarded-Host", req.getServerName() + ":" + req.getServerPort());

    // Add locale
    WebEngine engine = WebUtils.getTapestryEngineFromRequest(req);
    // Falls back to the JVM default locale when the request has no web engine or the engine has no
    // locale.
    Locale locale = engine != null && engine.getLocale() != null ? engine.getLocale() : Locale.getDefault();
    headersBuilder.add("Locale", locale.toLanguageTag());

    // Include the authorized username (if applicable)
    if (StringUtils.isNotEmpty(additionalHeaders.get("Authorization"))) {
      Optional.ofNullable(engine)
              .map(WebEngine::getVisit)
              .filter(visit -> visit.getLoginType() == LoginType.Admin)
              .map(Visit::getUserName)
              .ifPresent(username -> headersBuilder.add("Authorized-Username", username));
    }

    ApplicationInfo info = ApplicationInfo.getInstance();
    headersBuilder.add("User-Agent", info.getApplicationName() + "/" + info.getMajorVersion() + "." + info.getMinorVersion() + "." + info.getPatchVersion());

    return headersBuilder.build();
  }

  /**
   * Compared case-insensitively, since header names may arrive in any case.
   */
  private boolean isIncludedHeader(final String headerName) {
    if (headerName.equalsIgnoreCase("Content-Length")) {
      // Leave the Content-Length header for OkHttp to set
      return false;
    }
    return HOP_BY_HOP_HEADERS.stream().noneMatch(name -> name.equalsIgnoreCase(headerName));
  }
}
