/*
 * Forwards every request under /internal/job-ticketing to the job-ticketing service over plain
 * HTTP and streams that service's reply back to the servlet response. processRequest has
 * createProxyRequest build an OkHttp request: the target comes from configuration, the path is cut
 * to start at "job-ticketing", and the headers are filtered and rewritten, with Authorization,
 * Locale and X-Forwarded-* added. It then executes the request, sets a login redirect cookie for
 * visitors who are not logged in, and copies status, headers and body back. When the path was the
 * logout API, the visit is logged out after the copy. Exceptions from the handler become a 302 to
 * the ConnectionError page.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JarrahApiKey;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.services.WebVisit;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.tapestry.engine.AbstractEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Controller that holds all proxy connections from pcng to PJT.
 */
@RestController
public class JarrahProxyController {
    private static final Logger logger = LoggerFactory.getLogger(JarrahProxyController.class);

    /**
     * Only its first occurrence is removed when building the redirect URL, so
     * "/internal/job-ticketing/jobs" becomes "/job-ticketing/jobs".
     */
    private static final String INTERNAL_PATH = "internal/";

    /**
     * Compared exactly against the request's path info, so a trailing slash or query-free variant
     * with extra segments will not trigger a logout.
     */
    private static final String JARRAH_LOGOUT_PATH = "/internal/job-ticketing/api/logout";

    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String TARGET_SCHEME = "http";
    private static final String DEFAULT_TARGET_HOST = "localhost";
    private static final String KEY_FOR_EXT_JARRAH_HOST = "project-jarrah.host";
    /**
     * Used when "job-ticketing.port" is not configured.
     */
    private static final int DEFAULT_TARGET_PORT = 9111;
    private static final String HTTP_GET = "get";
    /**
     * Read timeout in seconds when "job-ticketing.http-client-timeout-seconds" is not configured.
     */
    private static final int DEFAULT_HTTP_CLIENT_TIMEOUT_SECS = 35;
    /**
     * Paired with a five-minute keep-alive in the pool built by the public constructor.
     */
    private static final int MAX_IDLE_CONNECTIONS = 1000;

    /**
     * Not forwarded to Jarrah. The header name is matched ignoring case, like the Content-Length
     * check.
     */
    private static final List<String> hopByHopHeaders = Arrays.asList(
        "Connection", "Keep-Alive", "Proxy-Authenticate",
        "Proxy-Authorization", "TE", "Trailers",
        "Transfer-Encoding", "Upgrade"
    );

    private final WebVisit webVisit;
    /**
     * One client and its connection pool serve every proxied request handled by this controller
     * instance.
     */
    private final OkHttpClient client;

    private final ConfigManager configManager;
    private final UserManager userManager;
    private final JarrahApiKey jarrahApiKey;
    private final LoginRedirectCookieHelper loginRedirectCookieHelper;

    /**
     * Takes a ready-built client as-is, so none of the timeout or pool settings from the public
     * constructor are applied.
     */
    @VisibleForTesting
    JarrahProxyController(final ConfigManager configManager,
                          final OkHttpClient okHttpClient,
                          final UserManager userManager,
                          final JarrahApiKey jarrahApiKey,
                          final WebVisit webVisit,
                          final LoginRedirectCookieHelper loginRedirectCookieHelper) {
        this.client = okHttpClient;
        this.configManager = configManager;
        this.userManager = userManager;
        this.jarrahApiKey = jarrahApiKey;
        this.webVisit = webVisit;
        this.loginRedirectCookieHelper = loginRedirectCookieHelper;
    }

    /**
     * Constructor.
     * @param configManager   see {@link ConfigManager}
     * @param clientBuilder   the http client used to send requests and return back responses.
     * @param userManager     see {@link UserManager}
     * @param jarrahApiKey    see {@link JarrahApiKey}
     * @param webVisit        see {@link WebVisit}
     * @param loginRedirectCookieHelper see {@link LoginRedirectCookieHelper}
     */
    @Autowired
    public JarrahProxyController(
            final ConfigManager configManager,
            final OkHttpClient.Builder clientBuilder,
            final UserManager userManager,
            final JarrahApiKey jarrahApiKey,
            final WebVisit webVisit,
            final LoginRedirectCookieHelper loginRedirectCookieHelper) {
        // The timeout is read from configuration once, here, so later configuration changes do not
        // affect the already built client.
        this(
            configManager,
            clientBuilder
                .readTimeout(getHttpClientTimeout(configManager), TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(
                        MAX_IDLE_CONNECTIONS,
                        5, TimeUnit.MINUTES
                ))
                .build(),
            userManager,
            jarrahApiKey,
            webVisit,
            loginRedirectCookieHelper
        );
    }

    /**
     * Proxies job ticketing requests.
     * @param request A {@link HttpServletRequest} object.
     * @param response A {@link HttpServletResponse} object.
     * @throws IOException Input and output errors during stream processing.
     */
    @RequestMapping(path = {"/internal/job-ticketing",
            "/internal/job-ticketing/**"})
    public void proxy(
            final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {

        processRequest(request, response);
    }

    /**
     * Handles the request and directs the response to the given
     * {@link HttpServletResponse}.
     * @param req the request to proxy to Jarrah
     * @param response the response
     * @throws IOException if the request fails or the response cannot be translated
     *  into the servlet response.
     */
    public void processRequest(final HttpServletRequest req, final HttpServletResponse response)
            throws IOException {

        // Try-with-resources closes the upstream response after the body is copied. The cookie is
        // added before translateResponse because headers and cookies added after the body starts
        // streaming may no longer reach the client.
        try (Response proxyResponse = client.newCall(createProxyRequest(req)).execute()) {
            createRedirectCookie(req, response);
            translateResponse(proxyResponse, response);
        }
        // Runs only after a successful proxy round trip; an exception above skips the logout.
        doLogoutIfNecessary(req);
    }


    private void createRedirectCookie(final HttpServletRequest req, final HttpServletResponse response) {
        final var visit = webVisit.getVisit(req);
        // A redirect cookie is only considered when there is no visit or the visit is not logged
        // in.
        if (visit == null || !visit.isLoggedIn()) {
            if (validRequestToCreateRedirectCookie(req.getPathInfo())) {
                // The redirect target keeps the query string, e.g. path
                // "/internal/job-ticketing/jobs" with query "a=1" gives "/job-ticketing/jobs?a=1".
                String redirectUrl = ServletUriComponentsBuilder.fromPath(req.getPathInfo().replaceFirst(INTERNAL_PATH, ""))
                        .query(req.getQueryString())
                        .build()
                        .toUriString();

                logger.debug("Adding redirect cookie for {}", redirectUrl);
                // A cookie is added only when the helper returns one.
                loginRedirectCookieHelper.createRedirectCookie(req.getScheme(), redirectUrl, true)
                        .ifPresent(response::addCookie);
            }
        }
    }

    private boolean validRequestToCreateRedirectCookie(String pathInfo) {
        // Matches substrings anywhere in the path, so static assets and any path containing
        // "/api", such as "/internal/job-ticketing/api/jobs", never set a redirect cookie.
        return !pathInfo.contains(".js")
                && !pathInfo.contains(".css")
                && !pathInfo.contains(".png")
                && !pathInfo.contains(".jpg")
                && !pathInfo.contains("/api");

    }

    /**
     * Create redirect back to main page for any connection failure.
     */
    @ExceptionHandler(Exception.class)
    private ResponseEntity<Void> connectionException(final Exception e) {
        // Logs the full stack trace before answering, since the client only sees the redirect.
        logger.error("Proxy call failed with exception", e);
        // Answers 302 Found with no body and a Location pointing at the relative ConnectionError
        // page link.
        return ResponseEntity
                .status(HttpStatus.FOUND)
                .location(URI.create(WebUtils.getPageLinkRelative("ConnectionError")))
                .build();
    }

    /**
     * Transfer the response back to the server's response output stream.
     * @param proxyResponse The proxy response from the intended remote host.
     * @param response The servlet response
     * @throws IOException If errors occur during stream processing.
     */
    private static void translateResponse(
            final Response proxyResponse,
            final HttpServletResponse response)
                    throws IOException {
        // The status is set before headers and body are written, while the servlet response can
        // still take it.
        response.setStatus(proxyResponse.code());
        copyResponseHeaders(response, proxyResponse);
        copyResponseBody(response, proxyResponse);
    }

    private static void copyResponseHeaders(
            final HttpServletResponse response,
            final Response proxyResponse) {
        logger.debug("Response code {} and Response Headers are : {}", proxyResponse.code(), proxyResponse.headers());
        // Header values for the same name arrive as a list; X-Content-Type-Options is removed so
        // it is not copied.
        Map<String, List<String>> proxyResponseHeaders = proxyResponse.headers().toMultimap();
        proxyResponseHeaders.remove("X-Content-Type-Options");
        // Repeated upstream headers are merged into one, e.g. values "a" and "b" become "a,b".
        proxyResponseHeaders.forEach(
            ((header, value) -> response.addHeader(header, String.join(",", value)))
        );
    }

    private static void copyResponseBody(
            final HttpServletResponse response,
            final Response proxyResponse) throws IOException {
        // Streams the body without buffering it all; the body is closed with the response in
        // processRequest.
        IOUtils.copy(proxyResponse.body().byteStream(), response.getOutputStream());
    }

    /**
     * Creates the HTTP request to proxy to Jarrah.
     * @param req the servlet request.
     * @return the proxy request.
     */
    private Request createProxyRequest(final HttpServletRequest req) {

        // Host and port are looked up on every request rather than cached in fields.
        final String targetHost = configManager.getString(KEY_FOR_EXT_JARRAH_HOST, DEFAULT_TARGET_HOST);
        final int targetPort = configManager.getInteger("job-ticketing.port", DEFAULT_TARGET_PORT);

        // The query string is passed as already encoded, so the client's percent-encoding is kept;
        // a null query yields a URL with no query.
        final HttpUrl proxyUrl = getHttpUrl(
                targetHost, targetPort,
                req.getQueryString(),
                getTargetPath(req.getPathInfo()));
        final Headers proxyHeaders = getRequestHeaders(targetHost, targetPort, req);
        logger.debug("requested URL {}, proxy URL {}, proxy headers {}",
                req.getRequestURL(), proxyUrl.uri(), proxyHeaders);
        final Request.Builder requestBuilder = new Request.Builder()
                .url(proxyUrl)
                .headers(proxyHeaders);
        // Methods other than GET and HEAD get a streamed body whose media type comes from the
        // client's Content-Type header.
        final String method = req.getMethod();
        // GET and HEAD are built without a body. Every other method streams the servlet input as
        // the body.
        return method.equalsIgnoreCase(HTTP_GET)
                ? requestBuilder.build()
                : method.equalsIgnoreCase("HEAD")
                ? requestBuilder.head().build()
                : requestBuilder.method(method, getRequestBody(req)).build();
    }

    private HttpUrl getHttpUrl(
            final String targetHost,
            final int targetPort,
            final String queryString,
            final String pathInfo) {
        return new HttpUrl.Builder()
                .scheme(TARGET_SCHEME)
                .host(targetHost)
                .port(targetPort)
                .addPathSegments(pathInfo)
                .encodedQuery(queryString)
                .build();
    }

    private RequestBody getRequestBody(final HttpServletRequest req) {
        // No content length is declared, so OkHttp sends the body without a fixed length; this
        // matches dropping the client's Content-Length header.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return getContentType(req);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Reads the servlet input stream directly into the outgoing request as OkHttp
                // writes it.
                IOUtils.copy(req.getInputStream(), sink.outputStream());
            }
        };
    }

    private Headers getRequestHeaders(
            final String targetHost, final int targetPort, final HttpServletRequest request) {
        // Copy the client's headers, replacing Host and Cookie values as necessary.
        final Headers.Builder headersBuilder = new Headers.Builder();
        // Every client header name is passed through the filter and rewrite in copyRequestHeader.
        Collections.list(request.getHeaderNames())
                .forEach(headerName -> copyRequestHeader(targetHost, targetPort,
                        request, headersBuilder, headerName));

        // The Authorization header is added only when the visit's user resolves to an ID and an
        // API key is available.
        Optional<String> authorizationHeader = buildAuthorizationHeader(request);

        authorizationHeader.ifPresent(header ->
                headersBuilder.add("Authorization", header));

        // The Tapestry engine's locale is used when present, otherwise the JVM default, sent as a
        // language tag such as "en-AU".
        final WebEngine engine = WebUtils.getTapestryEngineFromRequest(request);
        final Locale locale = engine != null && engine.getLocale() != null
                ? engine.getLocale()
                : Locale.getDefault();
        headersBuilder.add("Locale", locale.toLanguageTag());

        return addXForwardedForHeaders(request, headersBuilder)
                .build();
    }


    private Optional<String> buildAuthorizationHeader(final HttpServletRequest request) {
        // Yields empty at the first missing link: no engine, no visit, a visit that is not a
        // Visit, no user ID for the user name, or no API key.
        return Optional.ofNullable(WebUtils.getTapestryEngineFromRequest(request))
                .map(AbstractEngine::getVisit)
                .filter(visit -> visit instanceof Visit)
                .map(Visit.class::cast)
                .flatMap(visit -> userManager.getUserIdFromUserName(visit.getUserName()))
                .flatMap(this::createAuthorizationHeaderValue);
    }


    private Optional<String> createAuthorizationHeaderValue(final long userId) {
        // For user ID 42 and key "k" the value is Custom userId="42",key="k".
        return jarrahApiKey.get().map(key ->
                "Custom userId=\"" + userId
                        + "\",key=\"" + key + "\"");
    }

    private static void copyRequestHeader(
            final String targetHost,
            final int targetPort,
            final HttpServletRequest servletRequest,
            final Headers.Builder headersBuilder,
            final String headerName) {

        // Only forward allowed headers
        if (headerName.equalsIgnoreCase(CONTENT_LENGTH)
                || hopByHopHeaders.stream().anyMatch(headerName::equalsIgnoreCase)) {
            return;
        }
        // Each value of a repeated header is added separately, keeping the client's order.
        Collections.list(servletRequest.getHeaders(headerName)).forEach(headerValue -> {
            if (headerName.equalsIgnoreCase("Host")) {
                // Host is rewritten to the upstream target, e.g. "localhost:9111" with the
                // defaults.
                headerValue = targetHost + ":" + targetPort;
            } else if (headerName.equalsIgnoreCase("Cookie")) {
                // Cookie values are rewritten by getRealCookie before forwarding.
                headerValue = getRealCookie(headerValue);
            }
            headersBuilder.add(headerName, headerValue);
        });
    }

    private Headers.Builder addXForwardedForHeaders(
            final HttpServletRequest servletRequest,
            final Headers.Builder headersBuilder) {
        final String forHeaderName = "X-Forwarded-For";
        // Defaults to true, so the configured user-facing address and ports are used unless this
        // is turned off.
        final boolean useUserFacingAddress = configManager.getBooleanWithDefault(
                "system.network-address.user-facing.use-for-job-ticketing", true);
        // Use user facing IP/Port from the configuration if set
        String xForwardAddress = useUserFacingAddress
                ? configManager.getString("system.network-address.user-facing", servletRequest.getServerName()) : null;
        // A null or empty configured address falls back to the server name the request arrived on.
        if (xForwardAddress == null || xForwardAddress.isEmpty()) {
            xForwardAddress = servletRequest.getServerName();
        }

        int servletPort = servletRequest.getServerPort();
        int xForwardPort;

        // Without the user-facing setting the request's own port is used; otherwise the HTTPS or
        // HTTP user-facing port is chosen by whether the request is secure, defaulting to the
        // request's port.
        if (!useUserFacingAddress) {
            xForwardPort = servletRequest.getServerPort();
        } else if (servletRequest.isSecure()) {
            xForwardPort = configManager.getInteger("system.network-port-https.user-facing", servletPort);
        } else {
            xForwardPort = configManager.getInteger("system.network-port-http.user-facing", servletPort);
        }

        String xForwardedHost = xForwardAddress + ":" + xForwardPort;
        logger.debug("X-Forwarded-Proto {}, X-Forwarded-Host {}", servletRequest.getScheme(), xForwardedHost);
        return headersBuilder
                .add(forHeaderName, Optional.ofNullable(servletRequest.getHeader(forHeaderName))
                        .map(header -> header + ", " + servletRequest.getRemoteAddr())
                        .orElse(servletRequest.getRemoteAddr()))
                .add("X-Forwarded-Proto", servletRequest.getScheme())
                .add("X-Forwarded-Host", xForwardedHost);
    }

    private static MediaType getContentType(final HttpServletRequest request) {
        // Defaults to text/html when the client sent no Content-Type; OkHttp's parse returns null
        // for a value it cannot read.
        return MediaType.parse(Optional.ofNullable(request.getHeader("Content-Type"))
                .orElse("text/html"));
    }

    /**
     * Splits on ";" or ",", keeps only pairs with exactly one "=", strips the prefix from names,
     * and joins with "; ". For example "a=1; !Proxy!b=2, flag" gives "a=1; b=2".
     */
    private static String getRealCookie(final String cookieValue) {
        StringBuilder escapedCookie = new StringBuilder();
        Arrays.asList(cookieValue.split("[;,]")).forEach(cookie -> {
            String[] cookieSplit = cookie.split("=");
            if (cookieSplit.length == 2) {
                String cookieName = cookieSplit[0].trim();
                if (cookieName.startsWith(getCookieNamePrefix())) {
                    cookieName = cookieName.substring(getCookieNamePrefix().length());
                }
                if (!escapedCookie.isEmpty()) {
                    escapedCookie.append("; ");
                }
                escapedCookie.append(cookieName).append("=").append(cookieSplit[1].trim());
            }
        });

        return escapedCookie.toString();
    }

    private static String getCookieNamePrefix() {
        // Cookie names carrying this prefix are forwarded with it removed.
        return "!Proxy!";
    }

    private static String getTargetPath(final String requestPath) {
        // Keeps the path from "job-ticketing" onward, e.g. "/internal/job-ticketing/api/jobs"
        // gives "job-ticketing/api/jobs", which getHttpUrl then turns into path segments.
        return requestPath.substring(requestPath.indexOf("job-ticketing"));
    }

    private void doLogoutIfNecessary(final HttpServletRequest req) {
        if (JARRAH_LOGOUT_PATH.equals(req.getPathInfo())) {
            logger.debug("Logging out session...");
            // With no visit for the request nothing happens.
            Optional.ofNullable(webVisit.getVisit(req)).ifPresent(Visit::logout);
        }
    }

    private static int getHttpClientTimeout(final ConfigManager configManager) {
        // Called only from the public constructor, so this value is fixed for the life of the
        // client.
        return configManager.getInteger("job-ticketing.http-client-timeout-seconds", DEFAULT_HTTP_CLIENT_TIMEOUT_SECS);
    }
}
