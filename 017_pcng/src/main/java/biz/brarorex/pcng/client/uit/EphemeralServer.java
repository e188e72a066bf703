/*
 * Runs a one-shot local HTTP listener that completes a browser-based PKCE sign-in and reports the
 * outcome through a future. startAuthFlow makes a code verifier and binds a socket on a free port
 * in a background thread. It then posts a PAR request carrying that port and the derived
 * challenge, and opens the browser at the returned request URI. It waits for one callback, pulls
 * out the authorization code, exchanges it with the verifier for a JWT, and checks the token's
 * subject against known users. The caller's answer through a feedback future decides which page
 * goes back to the browser. The verifier and the listening socket are shared instance state, so
 * cancel or stop can close the socket from another thread to end a pending accept.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.BrowserLinkUtils;
import biz.brarorex.pcng.util.concurrent.Threads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.util.Strings;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EphemeralServer {

    private static final Logger logger = LoggerFactory.getLogger(EphemeralServer.class);

    private static final String CRLF = "\r\n";
    private static final String HTTP_1_1 = "HTTP/1.1 ";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    private static final String CONNECTION_HEADER = "Connection";
    private static final String CLOSE_CONNECTION_VALUE = "close";
    private static final String APPLICATION_JSON_CONTENT_TYPE = "application/json";
    private static final String BAD_REQUEST = "Bad Request";
    private static final String REQ_METHOD_POST = "POST";
    private static final String SUCCESSPAGE_HTML = "/biz/brarorex/pcng/client/uit/html/successpage.html";
    private static final String OK = " OK";
    private static final String HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
    private static final String AUTH_INITIATION_JSON_FORMAT = "{\"clientId\": \"native-user-client-app\"," + "\"port\":\"%s\",\"codeChallenge\":\"%s\",\"codeChallengeMethod\":\"%s\",\"state\":\"%s\"}";
    private static final String AUTH_INITIATE_PROMPT_LOGIN_JSON_FORMAT = "{\"clientId\": \"native-user-client-app\"," + "\"port\":\"%s\",\"codeChallenge\":\"%s\",\"codeChallengeMethod\":\"%s\",\"state\":\"%s\", \"prompt\": \"login\"}";
    private static final String SERVER_RESPONSE_DID_NOT_CONTAIN_A_VALID_REQUEST_URI = "Server response did not contain a valid request_uri";
    private static final String PAR_REQUEST_FAILED_WITH_STATUS = "PAR request failed with status";
    private static final String REQUEST_URI = "requestUri";
    private static final String AUTHENTICATION = "authentication";
    private static final String ERROR_PAGE_RESOURCE_PATH = "/biz/brarorex/pcng/client/uit/html/errorpage.html";
    private static final String COMMON_CSS_PATH = "/biz/brarorex/pcng/client/uit/html/common.css";
    private static final String TOKEN_EXCHANGE_ENDPOINT = "/api/auth/token";
    private static final String EXCHANGE_TOKEN_JSON = "{\"code\":\"%s\",\"codeVerifier\":\"%s\",\"clientId\":\"native-user-client-app\"}";
    private static final String NULL_AUTH_CODE_MESSAGE = "Authorization code is null or empty";
    private static final String JWT_TOKEN = "jwtToken";
    private static final String DID_NOT_CONTAIN_A_VALID_JWT_TOKEN = "Server response did not contain a valid JWT token";
    private static final String TOKEN_EXCHANGE_FAILED_WITH_STATUS = "Token exchange failed with status: ";
    private static final String NETWORK_ERROR_MESSAGE = "Network error during token exchange: ";
    private static final String EMPTY_STRING = "";
    private static final String SPACE = " ";
    private static final String COLON_SPACE = ": ";
    private static final String MINUS_SPACE = " - ";
    private static final String TITLE = "{{TITLE}}";
    private static final String HEADING = "{{HEADING}}";
    private static final String MESSAGE = "{{MESSAGE}}";
    private static final String CLOSE_TEXT = "{{CLOSE_TEXT}}";
    private static final String COMMON_CSS = "{{COMMON_CSS}}";
    private static final String PAR_ENDPOINT = "/api/auth/par";
    private static final String BIZ_PAPERCUT_PCNG_CLIENT_UIT_IMAGES = "/biz/brarorex/pcng/client/uit/images/";
    private static final String BIZ_PAPERCUT_PCNG_CLIENT_UIT_FONTS = "/biz/brarorex/pcng/client/uit/html/fonts/";
    private static final String IMAGE_REPLACEMENT_PATH = "../images/";
    private static final String FONT_REPLACEMENT_PATH = "fonts/";
    private static final String DATA_IMAGE_PNG_BASE_64 = "data:image/png;base64,";
    private static final String DATA_FONT_WOFF_BASE_64 = "data:application/font-woff;base64,";
    private static final String DATA_FONT_WOFF2_BASE_64 = "data:application/font-woff2;base64,";
    private static final String REQ_URI_PARAM = "/app?request_uri=";
    
    // Regex pattern for extracting authorization code from HTTP callback
    // Matches: "GET /callback...code=ABC123&state=..." and captures the code value
    // Note: Double backslash (\\) is required in Java strings for a single backslash in regex
    public static final String REGEX_AUTH_CODE = "GET /callback.*code=([^&\\s]+)";
    
    /**
     * Unified auth TTL from the server config, used as seconds: each use multiplies it by 1000 for
     * millisecond timeouts.
     */
    private final int connectionTimeout;
    private final UserClientConfig config;
    private final ServerConnection connection;
    /**
     * Volatile because the listener thread sets and clears it while cancel and stop read it from
     * other threads.
     */
    private volatile ServerSocket serverSocket;
    /**
     * Set anew by each startAuthFlow call; the same value must feed both the challenge in the PAR
     * request and the token exchange, or the server cannot match them.
     */
    private String codeVerifier;
    
    public EphemeralServer(UserClientConfig config, ServerConnection connection) {
        this.connection = connection;
        this.config = config;
        // Read once here, so later config changes to the TTL do not affect this instance.
        this.connectionTimeout = this.config.getServerGlobalConfig().getUnifiedAuthTTL();
    }
    
    /**
     * Returns at once; the listener thread completes the future with a result, or exceptionally on
     * timeout, cancel, a failed server call or an unknown user.
     */
    public CompletableFuture<UnifiedAuthResult> startAuthFlow(boolean forceLogin) {

        // Must be set before the thread starts, because initiateAuthentication and
        // exchangeCodeForToken both read this field.
        this.codeVerifier = PKCEUtils.generateCodeVerifier();
        CompletableFuture<UnifiedAuthResult> authFuture = new CompletableFuture<>();

        Threads.start("auth-listener", () -> {
            // Port 0 lets the OS choose any free port; the chosen port is sent in the PAR request
            // so the browser callback reaches this socket.
            try (ServerSocket server = new ServerSocket(0)) {
                this.serverSocket = server;
                // Bounds the wait for the browser callback, e.g. a TTL of 120 gives 120000 ms;
                // when it expires, accept throws SocketTimeoutException, handled below as a
                // timeout.
                server.setSoTimeout(connectionTimeout* 1000);

                // Initiate Unified PAR auth request to the server
                String reqUri = initiateAuthentication(forceLogin, serverSocket.getLocalPort());
                // The browser is opened only after the PAR call returns a request URI, and only
                // after the socket is already listening, so the callback cannot arrive before
                // accept is ready.
                BrowserLinkUtils.openBrowser(config.getServerUrl() + REQ_URI_PARAM + reqUri);

                // Blocks until the browser connects or the timeout or a cancel closes the socket;
                // cancel makes accept throw, which the generic catch passes on to the future.
                try (Socket client = server.accept();
                     OutputStream out = client.getOutputStream(); BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream()));
                ) {
                    // Closing the listening socket right after the first accept stops any further
                    // connections; the accepted client socket stays open for the reply.
                    server.close();
                    // Only the request line is read, since the code is in its query string;
                    // headers and body are never consumed.
                    String requestLine = in.readLine();
                    String code = extractCode(requestLine);
                    String token = exchangeCodeForToken(code);
                    JwtClaims claims = connection.verifyJwt(config.getServerUrl(), token, "native-user-client-app");
                    // The JWT subject is taken as the username and checked next for blank values
                    // and existence.
                    String username = claims.getSubject();
                    if (Strings.isBlank(username)) {
                        // Passing false picks the user-not-found message for the browser before
                        // the exception fails the future.
                        sendErrorHttpResponse(out, false);
                        throw new AuthenticationException("Username exchange failed");
                    }
                    if(!this.connection.userExists(username)) {
                        logger.debug("Authentication failed: user [{}] is non-existent", username);
                        sendErrorHttpResponse(out, false);
                        throw new UserNotFoundException("User does not exist");
                    }
                    logger.debug("Successfully processed callback for user: {}", username);
                    // Handed to the caller inside the result, so the caller decides after this
                    // future completes whether the browser sees success or failure.
                    CompletableFuture<Boolean> feedback = new CompletableFuture<>();
                    UnifiedAuthResult result = new UnifiedAuthResult(username, token, feedback);
                    authFuture.complete(result);
                    // Waits at most 5 seconds for the caller; a false or null answer sends the
                    // error page, while a timeout throws into the generic catch, where
                    // completeExceptionally has no effect because the future is already complete.
                    if (Boolean.TRUE.equals(feedback.get(5, TimeUnit.SECONDS))) {
                        sendSuccessHttpResponse(out, buildSuccessPage());
                    } else {
                        sendErrorHttpResponse(out, true);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Also reached by a connect or read timeout during the PAR request, since
                // initiateAuthentication lets IOException subclasses pass through unwrapped.
                authFuture.completeExceptionally(new AuthenticationException(Messages.getString(EphemeralServer.class, "EphemeralServer.auth.timeout"), e));
            } catch (Exception e) {
                authFuture.completeExceptionally(e);
            } finally {
                // Clears the field on every exit path so a later cancel or stop does not act on
                // this finished socket.
                resetServerSocket();
            }
        });

        return authFuture;
    }

    /**
     * Resets the server socket to null.
     */
    void resetServerSocket() {
        // The socket itself is closed by try-with-resources in startAuthFlow; this only drops the
        // reference.
        this.serverSocket = null;
    }
    
    /**
     * Fails on a null or blank line, e.g. when the client closes before sending anything.
     */
    private String extractCode(String requestLine) throws AuthenticationException {
        if (Strings.isBlank(requestLine)) {
            throw new AuthenticationException("Invalid callback response");
        }

        // Extract code from GET request
        Pattern pattern = Pattern.compile(REGEX_AUTH_CODE);
        Matcher matcher = pattern.matcher(requestLine);
        if (matcher.find()) {
            // For "GET /callback?code=AB12&state=x HTTP/1.1" the group is "AB12": it stops at the
            // first '&' or whitespace, and the greedy ".*" means the last "code=" on the line
            // wins.
            return matcher.group(1);
        } else {
            // A request to any other path or one without a code ends here.
            throw new AuthenticationException("Invalid callback response");
        }
    }
    
    /**
     * Closing while the listener blocks in accept makes accept throw, which fails the auth future;
     * with no active socket this does nothing.
     */
    public void cancel() {
        try {
            // Close the server socket if not null and not closed
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.debug("Socket already closed or error during cancel", e);
        }
    }
    
    private void sendSuccessHttpResponse(OutputStream out, String htmlBody) throws IOException {
        // Content-Length must count UTF-8 bytes rather than characters, e.g. "é" is one character
        // but two bytes.
        byte[] bodyBytes = htmlBody.getBytes(StandardCharsets.UTF_8);
        String response =
                HTTP_1_1 + HttpURLConnection.HTTP_OK + OK + CRLF +
                        CONTENT_TYPE_HEADER + COLON_SPACE + HTML_CHARSET_UTF_8 + CRLF +
                        CONTENT_LENGTH_HEADER + COLON_SPACE + bodyBytes.length + CRLF +
                        CONNECTION_HEADER + COLON_SPACE + CLOSE_CONNECTION_VALUE + CRLF + CRLF;

        // Headers and body are written separately but in order, and the blank line after the
        // headers marks where the body starts.
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.write(bodyBytes);
        out.flush();
    }

    /**
     * Uses the classpath template when present and non-empty; a missing, empty or unreadable
     * template falls back to a minimal page without the message text.
     */
    private String buildSuccessPage() {
        
        String title = Messages.getString(EphemeralServer.class, "EphemeralServer.success.title");
        String heading = Messages.getString(EphemeralServer.class, "EphemeralServer.success.heading");
        String message = Messages.getString(EphemeralServer.class, "EphemeralServer.success.message");
        String closeText = Messages.getString(EphemeralServer.class, "EphemeralServer.success.closeText");
        
        try (InputStream inputStream = getClass().getResourceAsStream(SUCCESSPAGE_HTML)) {
            if (inputStream != null) {
                byte[] bytes = inputStream.readAllBytes();
                if (bytes.length > 0) {
                    String htmlTemplate = new String(bytes, StandardCharsets.UTF_8);
                    // CSS goes in first so that image and font references inside the stylesheet
                    // are also replaced by the later inlining steps.
                    String inlined = inlineFonts(inlineImages(inlineCss(htmlTemplate)));
                    // Placeholders are filled after inlining; the localized strings are inserted
                    // without HTML escaping.
                    return inlined
                            .replace(TITLE, title)
                            .replace(HEADING, heading)
                            .replace(MESSAGE, message)
                            .replace(CLOSE_TEXT, closeText);
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to load success page HTML", e);
        }

        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
                + title
                + "</title></head><body><h1>" + heading
                + "</h1><p>" + closeText
                + "</p></body></html>";
    }

    /**
     * The flag only chooses the text: true gives the generic failure message, false gives user not
     * found; both reply with status 400.
     */
    private void sendErrorHttpResponse(OutputStream out, boolean doesUserExist) throws IOException {
        // Send error response
        String msg;
        if (doesUserExist) {
            msg = Messages.getString(EphemeralServer.class, "EphemeralServer.failed.something-went-wrong");
        }
        else {
            msg = Messages.getString(EphemeralServer.class, "EphemeralServer.failed.user.not.found");
        }
        byte[] body = buildErrorPage(msg).getBytes(StandardCharsets.UTF_8);
        String errorResponse =
                HTTP_1_1 + HttpURLConnection.HTTP_BAD_REQUEST + SPACE + BAD_REQUEST + CRLF +
                        CONTENT_TYPE_HEADER + COLON_SPACE + HTML_CHARSET_UTF_8 + CRLF +
                        CONTENT_LENGTH_HEADER + COLON_SPACE + body.length + CRLF +
                        CONNECTION_HEADER + COLON_SPACE + CLOSE_CONNECTION_VALUE + CRLF +
                        CRLF;
        out.write(errorResponse.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
    
    private String buildErrorPage(String errorMessage) {
        
        // Only the message is HTML-escaped; title, heading and close text are inserted as they
        // are.
        String safeMsg = StringEscapeUtils.escapeHtml(errorMessage);
        String title = Messages.getString(EphemeralServer.class, "EphemeralServer.failed.title");
        String heading = Messages.getString(EphemeralServer.class, "EphemeralServer.failed.heading");
        String closeText = Messages.getString(EphemeralServer.class, "EphemeralServer.failed.closeText");
        
        try (InputStream inputStream = getClass().getResourceAsStream(ERROR_PAGE_RESOURCE_PATH)) {
            if (inputStream != null) {
                byte[] bytes = inputStream.readAllBytes();
                if (bytes.length > 0) {
                    String htmlTemplate = new String(bytes, StandardCharsets.UTF_8);
                    String inlined = inlineFonts(inlineImages(inlineCss(htmlTemplate)));
                    // This template gets only the title, heading and message placeholders; the
                    // close text is used only in the fallback page below.
                    return inlined
                            .replace(TITLE, title)
                            .replace(HEADING, heading)
                            .replace(MESSAGE, safeMsg);
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to load fail page HTML", e);
        }

        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
                + title
                + "</title></head><body><h1>" + heading
                + "</h1><p>" + safeMsg
                + "</p><p>" + closeText
                + "</p></body></html>";
    }
    
    // Helper method to inline CSS for standalone HTML files
    private String inlineCss(String html) {
        // A missing stylesheet or a read failure returns the HTML unchanged, leaving the
        // placeholder in place.
        try (InputStream is = getClass().getResourceAsStream(COMMON_CSS_PATH)) {
            if (is == null) return html;
            String css = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return html.replace(COMMON_CSS, css);
        } catch (IOException e) {
            return html; // fallback if CSS missing
        }
    }
    // Inline images as base64 (for standalone HTML files)
    private String inlineImages(String html) {
        // Each name is matched as "../images/<name>" in the HTML; a resource that cannot be loaded
        // leaves its reference untouched.
        String[] images = {"papercut-background.png", "favicon.ico"};
        String result = html;
        
        for (String img : images) {
            String base64 = loadResourceAsBase64(BIZ_PAPERCUT_PCNG_CLIENT_UIT_IMAGES + img);
            if (base64 != null) {
                // Every listed image is given the PNG data URI prefix, whatever its file
                // extension.
                result = result.replace(IMAGE_REPLACEMENT_PATH + img, DATA_IMAGE_PNG_BASE_64 + base64);
            }
        }
        
        return result;
    }
    
    // Inline fonts as base64 (for standalone HTML files)
    private String inlineFonts(String html) {
        // Order matters: each .woff2 entry comes before its .woff twin, so "fonts/x.woff2" is
        // already a data URI when "fonts/x.woff" is replaced, and the shorter name cannot match
        // inside the longer one.
        String[] fonts = {
            "source-sans-pro-v12-cyrillic-ext_cyrillic_latin_latin-ext-regular.woff2",
            "source-sans-pro-v12-cyrillic-ext_cyrillic_latin_latin-ext-regular.woff",
            "source-sans-pro-v12-cyrillic-ext_cyrillic_latin_latin-ext-600.woff2",
            "source-sans-pro-v12-cyrillic-ext_cyrillic_latin_latin-ext-600.woff"
        };
        String result = html;
        
        for (String font : fonts) {
            String base64 = loadResourceAsBase64(BIZ_PAPERCUT_PCNG_CLIENT_UIT_FONTS + font);
            if (base64 != null) {
                // The prefix follows the extension, so ".woff2" files get the woff2 MIME type and
                // all others get woff.
                String dataUriPrefix = font.endsWith(".woff2") ? DATA_FONT_WOFF2_BASE_64 : DATA_FONT_WOFF_BASE_64;
                result = result.replace(FONT_REPLACEMENT_PATH + font, dataUriPrefix + base64);
            }
        }
        
        return result;
    }
    
    // Load resource file as base64 string
    private String loadResourceAsBase64(String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) return null;
            return Base64.getEncoder().encodeToString(is.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Posts the code and the stored verifier to the token endpoint and returns the JWT string;
     * only status 200 counts as success.
     */
    private String exchangeCodeForToken(String authCode) throws AuthenticationException {
        if (Strings.isBlank(authCode)) {
            throw new AuthenticationException(NULL_AUTH_CODE_MESSAGE);
        }

        // Both values are inserted into the JSON as they are; the verifier is the one whose
        // challenge went out in the PAR request.
        String json = String.format(EXCHANGE_TOKEN_JSON, authCode, this.codeVerifier);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(config.getServerUrl() + TOKEN_EXCHANGE_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(REQ_METHOD_POST);
            conn.setRequestProperty(CONTENT_TYPE_HEADER, APPLICATION_JSON_CONTENT_TYPE);
            conn.setDoOutput(true);
            // The same TTL-derived value bounds both connecting and reading, e.g. 120 gives 120000
            // ms each.
            conn.setConnectTimeout(connectionTimeout * 1000);
            conn.setReadTimeout(connectionTimeout * 1000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            int responseCode = conn.getResponseCode();
            logger.debug("Token exchange response code: {}", responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Try to read error response body
                String errorBody = EMPTY_STRING;
                try {
                    if (conn.getErrorStream() != null) {
                        // The error body is read only to enrich the exception message; a failure
                        // reading it is logged and ignored.
                        errorBody = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    logger.debug("Could not read error response body", e);
                }

                logger.debug("Token exchange failed with status: {}, body: {}", responseCode, errorBody);
                // For status 400 with body "bad code" the message ends "400 - bad code"; with an
                // empty body only the status is appended.
                throw new AuthenticationException(TOKEN_EXCHANGE_FAILED_WITH_STATUS + responseCode +
                        (errorBody.isEmpty() ? EMPTY_STRING : MINUS_SPACE + errorBody));
            }

            String responseBody = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Key lookup in the response JSON is left to the connection helper; a null or empty
            // value counts as a failure.
            String jwtToken = connection.extractValue(responseBody, JWT_TOKEN);

            if (jwtToken == null || jwtToken.isEmpty()) {
                throw new AuthenticationException(DID_NOT_CONTAIN_A_VALID_JWT_TOKEN);
            }

            logger.debug("Successfully exchanged code for JWT token");
            return jwtToken;

        } catch (IOException e) {
            logger.debug("Network error during token exchange", e);
            // Network failures, including timeouts, are turned into AuthenticationException so
            // callers see one exception type.
            throw new AuthenticationException(NETWORK_ERROR_MESSAGE + e.getMessage(), e);
        } finally {
            if (conn != null) {
                // Runs on both success and failure so the connection is released either way.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Logs success even when there was no socket to close.
     */
    private void stopServer() {
        try {
            if (this.serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
            logger.info("Server stopped successfully.");
        } catch (IOException e) {
            logger.debug("Error stopping server", e);
        }
    }
    
    /**
     * Relies on codeVerifier already being set by startAuthFlow; returns the request URI used to
     * build the browser link.
     */
    public String initiateAuthentication(boolean forceLogin, int port) throws IOException {

        // Generate code challenge using the shared PKCEUtils
        String codeChallenge = PKCEUtils.generateCodeChallenge(this.codeVerifier);
        // forceLogin picks the template that adds a login prompt; the state value sent is always
        // the same constant.
        String json = String.format(forceLogin
                        ? AUTH_INITIATE_PROMPT_LOGIN_JSON_FORMAT
                        : AUTH_INITIATION_JSON_FORMAT, 
                port, codeChallenge, PKCEUtils.getCodeChallengeMethod(), AUTHENTICATION);

        logger.debug("Initiating authentication with PAR request: {}", json);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(config.getServerUrl() + PAR_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(REQ_METHOD_POST);
            conn.setRequestProperty(CONTENT_TYPE_HEADER, APPLICATION_JSON_CONTENT_TYPE);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectionTimeout * 1000);
            // The read timeout is 5 seconds longer than the connect timeout, e.g. a TTL of 120
            // gives 120000 ms to connect and 125000 ms to read.
            conn.setReadTimeout(connectionTimeout * 1000 + 5000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            int responseCode = conn.getResponseCode();

            // The PAR endpoint must answer 201 Created; any other status, including 200, is a
            // failure.
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                String errorBody = EMPTY_STRING;
                try {
                    if (conn.getErrorStream() != null) {
                        errorBody = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    logger.debug("Could not read error response body", e);
                }

                logger.debug("PAR request failed with status: {}, body: {}", responseCode, errorBody);
                // Thrown as a plain IOException rather than AuthenticationException, so in
                // startAuthFlow it reaches the generic catch as it is.
                throw new IOException(PAR_REQUEST_FAILED_WITH_STATUS + COLON_SPACE + responseCode +
                        (errorBody.isEmpty() ? EMPTY_STRING : MINUS_SPACE + errorBody));
            }

            String responseBody = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            String reqUri = connection.extractValue(responseBody, REQUEST_URI);

            // An absent or empty request URI fails here instead of opening the browser at an
            // incomplete link.
            if (reqUri != null && !reqUri.isEmpty()) {
                return reqUri;
            } else {
                throw new IOException(SERVER_RESPONSE_DID_NOT_CONTAIN_A_VALID_REQUEST_URI);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
    
    /**
     * Public entry point that closes the listening socket the same way cancel does, and also logs
     * the stop.
     */
    public void stop() {
        stopServer();
    }
}
