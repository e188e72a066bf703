/*
 * Serves a JSON endpoint that lets a logged-in web user start and finish a PayPal Advanced
 * Checkout payment for one of their own internal orders. doPost applies its checks in a fixed
 * order: path present, HTTPS, same origin, logged-in session, plugin enabled, licensed and
 * accessible, and then a CSRF header. It then routes POST /orders to handleCreateOrder and POST
 * /orders/{id}/capture to handleCaptureOrder. Creating an order asks the plugin for a PayPal order
 * and records a pending binding from the PayPal order ID to the internal order, user, amount and
 * currency. Capturing removes that binding before calling PayPal, puts it back on several failure
 * paths, and credits the internal order through the plugin only after status, IDs, currency and
 * amount agree. The state shared between the two calls lives in the plugin, which is fetched from
 * PluginManager on each use.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.services.WebVisit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secured REST API endpoint handling client-side initiated PayPal AC draft creation and payment captures.
 *
 * <p>
 * Security measures:
 * <ul>
 * <li>Strict authenticated security enforcement (WebVisit session evaluation).</li>
 * <li>Extraction of PayPal order identifiers from the request path.</li>
 * <li>Verification of PayPal capture responses; pending order state is restored when a capture does not complete.</li>
 * <li>Sanitized logging of request values to mitigate log injection.</li>
 * <li>Duplicate capture safeguards.</li>
 * </ul>
 *
 * @see PayPalAdvancedCheckoutPlugin
 */
public class PayPalAdvancedCheckoutApiServlet extends HttpServlet {

    /**
     * The slf4j logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(PayPalAdvancedCheckoutApiServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Request header that must carry the same value as the session unique ID returned by
     * getSessionAuth; doPost answers 403 when the header is blank or differs.
     */
    private static final String HEADER_CSRF_TOKEN = "X-CSRF-Token";
    /**
     * Matches only the whole path /orders/{id}/capture, where id is 1 to 36 upper-case letters or
     * digits, so /orders/ABC123/capture gives ABC123; lower case, extra segments or a trailing
     * slash do not match, and such requests fall through to 404.
     */
    private static final Pattern CAPTURE_PATH_PATTERN =
            Pattern.compile("^/orders/(?<id>[A-Z0-9]{1,36})/capture$");

    /**
     * Jackson ObjectMapper instance that ignores unknown properties.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Username and session unique ID of a logged-in visit; the second value doubles as the CSRF
     * token the client must echo.
     */
    private record SessionAuth(String username, String csrfToken) {}

    /**
     * Handles POST requests from the web client.
     *
     * @param request  Http request.
     * @param response Http response.
     * @throws ServletException Servlet Exception.
     * @throws IOException      IO Exception.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Path after the servlet mapping, such as /orders or /orders/ABC123/capture; a null or
        // blank value ends the request with 400.
        String pathInfo = request.getPathInfo();
        if (StringUtils.isBlank(pathInfo)) {
            sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing path info");
            return;
        }

        // These headers are set here, so the later replies of this request are sent as UTF-8 JSON
        // that may not be sniffed, framed or load other resources, while the opener policy still
        // lets the page keep its link to popups it opens.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cross-Origin-Opener-Policy", "same-origin-allow-popups");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'");

        // SECURITY GATE 1: Enforce secure transport connection
        if (!"https".equalsIgnoreCase(request.getScheme())) {
            sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "An HTTPS connection is required to use this payment gateway.");
            return;
        }

        // SECURITY GATE 1b: CSRF Origin Header Validation
        if (!isSameOrigin(request)) {
            logger.warn("PayPal AC REST call rejected due to origin mismatch. Origin: {}, Referer: {}",
                    GatewayConfig.sanitizeForLog(request.getHeader("Origin")),
                    GatewayConfig.sanitizeForLog(request.getHeader("Referer")));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Invalid Origin");
            return;
        }

        // SECURITY GATE 2: Enforce authenticated web session context
        SessionAuth sessionAuth = getSessionAuth(request);

        if (sessionAuth == null || StringUtils.isBlank(sessionAuth.username())) {
            logger.warn("Unauthenticated attempt to access PayPal AC REST API from IP: {}",
                    GatewayConfig.sanitizeForLog(request.getRemoteAddr()));
            sendJsonError(response, HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            return;
        }

        // Reached only after getSessionAuth found a plugin and a logged-in visit; a disabled or
        // unlicensed plugin, or a user without access, gets 403.
        PayPalAdvancedCheckoutPlugin plugin = getPlugin();
        if (!plugin.isPluginEnabled() || !plugin.isLicensed() || !plugin.isAccessibleByUser(sessionAuth.username())) {
            logger.warn("PayPal AC REST call rejected: user {} is not authorized or plugin is disabled/unlicensed",
                    GatewayConfig.sanitizeForLog(sessionAuth.username()));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }

        // A blank header is rejected before the comparison, so a request without the header fails
        // even if the session value were also blank.
        String clientCsrfToken = request.getHeader(HEADER_CSRF_TOKEN);
        if (StringUtils.isBlank(clientCsrfToken) || !StringUtils.equals(clientCsrfToken, sessionAuth.csrfToken())) {
            logger.warn("PayPal AC REST call rejected: Invalid or missing {} for user {}",
                    HEADER_CSRF_TOKEN, GatewayConfig.sanitizeForLog(sessionAuth.username()));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF Token");
            return;
        }

        try {
            // Computed before routing; it is non-null only for a well-formed capture path, so
            // /orders and /orders/ never yield an ID.
            String captureOrderId = extractPaypalOrderId(pathInfo);

            // Route accordingly
            if (pathInfo.equals("/orders") || pathInfo.equals("/orders/")) {
                handleCreateOrder(request, response, sessionAuth.username());
            } else if (captureOrderId != null) {
                handleCaptureOrder(response, captureOrderId, sessionAuth.username());
            } else {
                sendJsonError(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
            }

        } catch (Exception e) {
            // Any uncaught failure ends as a 500 telling the user not to pay again until the
            // outcome is checked. This includes the IOException rethrown by handleCaptureOrder
            // after it restored its pending entry.
            logger.error("Error processing PayPal Advanced Checkout REST call", e);
            sendJsonError(
                    response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Payment outcome could not be confirmed. Check your PayPal transactions or contact your administrator before making another payment.");
        }
    }

    /**
     * Handles creation of a PayPal order for the client to open the popup.
     *
     * @param request  Http request.
     * @param response Http response.
     * @param authenticatedUsername The authenticated user's username.
     * @throws IOException IO Exception.
     */
    private void handleCreateOrder(HttpServletRequest request, HttpServletResponse response, String authenticatedUsername)
            throws IOException {

        PayPalAdvancedCheckoutPayload.ClientOrderRequest clientReq;
        try {
            // The shared mapper ignores unknown properties; any other parse failure of the body
            // gives 400.
            clientReq = objectMapper.readValue(
                    request.getReader(),
                    PayPalAdvancedCheckoutPayload.ClientOrderRequest.class);
        } catch (Exception e) {
            logger.warn("Malformed JSON in PayPal AC create order request", e);
            sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Malformed request payload");
            return;
        }

        // resolvedOrderId supplies the internal order ID; a null payload or a blank result gives
        // 400.
        String orderId = clientReq != null ? clientReq.resolvedOrderId() : null;
        if (StringUtils.isBlank(orderId)) {
            sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing internal orderID");
            return;
        }

        PayPalAdvancedCheckoutPlugin plugin = getPlugin();

        // SECURITY GATE 3: Verify order exists
        CreditCardGatewayPlugin.CreditCardOrder orderResponse = plugin.getOrderReadOnly(orderId);

        if (orderResponse == null) {
            logger.warn("PayPal AC create order failed: Internal order not found for ID: {}",
                    GatewayConfig.sanitizeForLog(orderId));
            sendJsonError(response, HttpServletResponse.SC_NOT_FOUND, "Internal order not found");
            return;
        }

        // SECURITY GATE 4: Verify order ownership matches authenticated user
        if (!orderResponse.getUsername().equalsIgnoreCase(authenticatedUsername)) {
            logger.warn("Order ownership mismatch: order belongs to {}, session user is {}",
                    GatewayConfig.sanitizeForLog(orderResponse.getUsername()),
                    GatewayConfig.sanitizeForLog(authenticatedUsername));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }

        logger.info("Creating PayPal AC order for internal order ID: {}, user: {}, amount: {}",
                GatewayConfig.sanitizeForLog(orderId), GatewayConfig.sanitizeForLog(orderResponse.getUsername()),
                orderResponse.getAmount());

        // Card payments need return and cancel URLs built from this server's address; for other
        // payment types both stay null.
        boolean isCard = clientReq.isCard();
        String contextPath = StringUtils.defaultString(request.getContextPath());
        // The internal order ID comes from the request body and goes into a query parameter, so it
        // is URL-encoded; for example, a space becomes a plus sign.
        String encodedOrderId = URLEncoder.encode(orderId, StandardCharsets.UTF_8);
        String returnBase = isCard ? resolveBaseUrl(request) + contextPath
                + "/app?service=external/ExtnPayPalAdvancedCheckout&order-id=" + encodedOrderId : null;

        String returnUrl = isCard ? returnBase + "&result=complete" : null;
        String cancelUrl = isCard ? returnBase + "&result=cancel" : null;

        // Build PayPal create order request data from internal order
        String paypalResponse = plugin.createPayPalOrder(orderId, orderResponse.getAmount(), isCard, returnUrl, cancelUrl);

        // Parse PayPal response and extract the PayPal order ID
        PayPalAdvancedCheckoutPayload.OrderResponse paypalOrderResponse =
                objectMapper.readValue(paypalResponse, PayPalAdvancedCheckoutPayload.OrderResponse.class);
        // Both id and status are required. If either is blank, the reply is 502 and nothing is
        // recorded, so a later capture of that PayPal order finds no pending entry and gets 409.
        String paypalOrderId = paypalOrderResponse != null ? paypalOrderResponse.id() : null;
        String status = paypalOrderResponse != null ? paypalOrderResponse.status() : null;

        if (StringUtils.isBlank(paypalOrderId) || StringUtils.isBlank(status)) {
            logger.error("Could not obtain valid PayPal order ID or status for internal order ID: {}",
                    GatewayConfig.sanitizeForLog(orderId));
            sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY, "Failed to initialize PayPal order");
            return;
        }

        // This pending binding is what handleCaptureOrder later removes and checks. It fixes the
        // amount and the plugin's current currency as the values the capture must match.
        plugin.recordOrderStatus(paypalOrderId, orderId, orderResponse.getUsername(),
                orderResponse.getAmount(), plugin.getCurrency());
        logger.info("Bound PayPal AC order {} to internal order {} for user {}",
                GatewayConfig.sanitizeForLog(paypalOrderId), GatewayConfig.sanitizeForLog(orderId),
                GatewayConfig.sanitizeForLog(orderResponse.getUsername()));

        // Only the PayPal order ID and status go back to the client, which later sends the ID in
        // the capture path.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        objectMapper.writeValue(response.getWriter(), Map.of("id", paypalOrderId, "status", status));
    }

    private String resolveBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /**
     * Handles the capture of a PayPal order.
     * The PayPal order ID is taken from the request path.
     *
     * @param response Http response.
     * @param paypalOrderId PayPal order ID extracted from the request path.
     * @param authenticatedUsername The authenticated user's username.
     * @throws IOException IO Exception.
     */
    private void handleCaptureOrder(HttpServletResponse response, String paypalOrderId, String authenticatedUsername)
            throws IOException {

        // doPost passes only IDs that matched the capture pattern, so this check matters only for
        // other callers.
        if (StringUtils.isBlank(paypalOrderId)) {
            sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid capture URL format");
            return;
        }

        PayPalAdvancedCheckoutPlugin plugin = getPlugin();
        // Ownership is checked before removal, so another user's request cannot take the pending
        // entry out of the store. A null here falls through to removal, which then reports 409.
        PayPalAdvancedCheckoutOrderStatus pendingOrder = plugin.getOrderStatus(paypalOrderId);
        if (pendingOrder != null && !pendingOrder.username().equalsIgnoreCase(authenticatedUsername)) {
            logger.warn("Capture ownership mismatch: bound order belongs to {}, session user is {}",
                    GatewayConfig.sanitizeForLog(pendingOrder.username()),
                    GatewayConfig.sanitizeForLog(authenticatedUsername));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }

        // Removing the entry before calling PayPal claims this capture: a repeated request for the
        // same ID after this point finds nothing and gets 409.
        PayPalAdvancedCheckoutOrderStatus orderStatus = plugin.removeOrderStatus(paypalOrderId);
        if (orderStatus == null) {
            logger.warn("PayPal AC capture rejected: No pending order found or already processed for ID: {}",
                    GatewayConfig.sanitizeForLog(paypalOrderId));
            sendJsonError(response, HttpServletResponse.SC_CONFLICT, "No active order found or order already processed");
            return;
        }

        // Rechecks the owner of the entry actually removed, since it may differ from the one read
        // above. On a mismatch the entry is put back unchanged so its owner can still capture.
        if (!orderStatus.username().equalsIgnoreCase(authenticatedUsername)) {
            plugin.recordOrderStatus(paypalOrderId, orderStatus.internalOrderId(), orderStatus.username(),
                    orderStatus.amount(), orderStatus.currency());
            logger.warn("Capture ownership mismatch: bound order belongs to {}, session user is {}",
                    GatewayConfig.sanitizeForLog(orderStatus.username()),
                    GatewayConfig.sanitizeForLog(authenticatedUsername));
            sendJsonError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return;
        }

        String internalOrderId = orderStatus.internalOrderId();
        logger.info("Capturing PayPal AC order {} for verified internal order ID: {}",
                GatewayConfig.sanitizeForLog(paypalOrderId), GatewayConfig.sanitizeForLog(internalOrderId));

        // Times only the PayPal call; the duration is used just for logging.
        long startTime = System.currentTimeMillis();
        String rawResponse;
        try {
            rawResponse = plugin.capturePayPalOrder(paypalOrderId, internalOrderId);
        } catch (IOException e) {
            long elapsed = System.currentTimeMillis() - startTime;
            logger.error("PayPal AC capture network call dropped out or timed out after {} ms for order {}: {}",
                    elapsed, GatewayConfig.sanitizeForLog(paypalOrderId), GatewayConfig.sanitizeForLog(e.getMessage()));
            plugin.recordOrderStatus(paypalOrderId, internalOrderId, orderStatus.username(),
                    orderStatus.amount(), orderStatus.currency());
            throw e;
        }

        long duration = System.currentTimeMillis() - startTime;

        JsonNode captureJson;
        PayPalAdvancedCheckoutPayload.OrderResponse captureResponse;
        try {
            // The reply is parsed first as a tree so the error details can be read in the
            // not-completed branch, then mapped onto the typed response.
            captureJson = objectMapper.readTree(rawResponse);
            captureResponse = objectMapper.treeToValue(
                    captureJson,
                    PayPalAdvancedCheckoutPayload.OrderResponse.class);
        } catch (Exception e) {
            logger.error("Failed to parse PayPal AC capture response for order {}: {}",
                    GatewayConfig.sanitizeForLog(paypalOrderId), GatewayConfig.sanitizeForLog(e.getMessage()));
            // An unparseable reply restores the pending entry and gives 502.
            plugin.recordOrderStatus(paypalOrderId, internalOrderId, orderStatus.username(),
                    orderStatus.amount(), orderStatus.currency());
            sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY, "Malformed payment capture response");
            return;
        }

        // Only an order-level COMPLETED status enters the crediting path; anything else, including
        // a null response, goes to the final else branch.
        if (captureResponse != null && "COMPLETED".equalsIgnoreCase(captureResponse.status())) {
            // Only the first capture is examined. A missing capture, amount or amount value
            // restores the entry and gives 502.
            PayPalAdvancedCheckoutPayload.OrderResponse.Capture capture =
                    captureResponse.getFirstCapture().orElse(null);
            if (capture == null || capture.amount() == null
                    || StringUtils.isBlank(capture.amount().value())) {
                plugin.recordOrderStatus(paypalOrderId, internalOrderId, orderStatus.username(),
                        orderStatus.amount(), orderStatus.currency());
                logger.error("PayPal AC capture response missing capture details or amount for order {}",
                        GatewayConfig.sanitizeForLog(paypalOrderId));
                sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY, "Invalid payment capture response");
                return;
            }

            // The reply must name the same PayPal order as the path and carry a capture ID.
            // Otherwise 502 is sent without restoring the pending entry, so a retry of this
            // capture gets 409.
            if (!paypalOrderId.equals(captureResponse.id())
                    || StringUtils.isBlank(capture.id())) {
                sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY,
                        "Payment details unverified. Contact your administrator.");
                return;
            }

            // The order can be COMPLETED while its first capture is not; in that case the entry is
            // restored. The capture status, upper-cased with null read as empty, picks the reply:
            // PENDING gives 202 pending, DECLINED or FAILED give 400 declined, and anything else
            // gives 400 unknown.
            if (!"COMPLETED".equalsIgnoreCase(capture.status())) {
                plugin.recordOrderStatus(paypalOrderId, internalOrderId, orderStatus.username(),
                        orderStatus.amount(), orderStatus.currency());

                switch (StringUtils.defaultString(capture.status()).toUpperCase(Locale.ROOT)) {
                    case "PENDING":
                        sendPaymentOutcome(response, HttpServletResponse.SC_ACCEPTED, "pending",
                                "Payment pending. Check your PayPal transactions before making another payment.");
                        break;
                    case "DECLINED":
                    case "FAILED":
                        sendPaymentOutcome(response, HttpServletResponse.SC_BAD_REQUEST, "declined",
                                "Payment declined. Choose another payment method.");
                        break;
                    default:
                        sendPaymentOutcome(response, HttpServletResponse.SC_BAD_REQUEST, "unknown",
                                "Payment unconfirmed. Contact your administrator before making another payment.");
                        break;
                }
                return;
            }

            // The currency must equal the one recorded at order creation, ignoring case. A
            // mismatch gives 502, and as with the amount checks below, the pending entry is not
            // restored.
            if (!orderStatus.currency().equalsIgnoreCase(capture.amount().currencyCode())) {
                logger.error("PayPal capture currency mismatch for order {}",
                        GatewayConfig.sanitizeForLog(paypalOrderId));
                sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY,
                        "Payment currency mismatch. Contact your administrator.");
                return;
            }

            BigDecimal captured;
            try {
                // PayPal's value string is parsed exactly as a decimal; a non-numeric value gives
                // 400.
                captured = new BigDecimal(capture.amount().value());
            } catch (NumberFormatException e) {
                logger.error("PayPal AC capture response returned unparseable amount '{}' for order {}",
                        GatewayConfig.sanitizeForLog(capture.amount().value()),
                        GatewayConfig.sanitizeForLog(paypalOrderId));
                sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid payment capture amount");
                return;
            }

            // The stored amount is a double, rounded half-up to two places and compared by value
            // so scale is ignored. A stored 10.005 gives an expected 10.01, and a captured 10.0
            // equals an expected 10.00 while 10.009 does not.
            BigDecimal expected = BigDecimal.valueOf(orderStatus.amount()).setScale(2, RoundingMode.HALF_UP);
            if (captured.compareTo(expected) != 0) {
                logger.error("PayPal AC capture amount mismatch: Expected {}, but captured {}",
                        expected, captured);
                sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST,
                        "Captured amount does not match order amount");
                return;
            }

            // Only here is the internal order credited, passing the PayPal capture ID and the
            // captured amount converted back to double.
            String captureId = capture.id();
            double capturedAmount = captured.doubleValue();
            CreditCardGatewayPlugin.OrderResponse confirmResponse =
                    plugin.confirmOrder(internalOrderId, captureId, capturedAmount);

            // If confirmation fails after a completed capture, the reply is 500 asking the user to
            // contact the administrator. The pending entry is not restored, so the capture cannot
            // be retried through this endpoint.
            if (confirmResponse.isSuccess()) {
                logger.info(
                        "Successfully completed PayPal AC payment capture {} for internal order ID: {} in {} ms, credited amount: {}",
                        GatewayConfig.sanitizeForLog(captureId), GatewayConfig.sanitizeForLog(internalOrderId),
                        duration, capturedAmount);
                sendPaymentOutcome(response, HttpServletResponse.SC_OK, "credited",
                        "Payment completed and account credited.");
            } else {
                logger.error(
                        "Could not confirm internal order {} after successful PayPal AC capture {}. Error: {}",
                        GatewayConfig.sanitizeForLog(internalOrderId), GatewayConfig.sanitizeForLog(captureId),
                        GatewayConfig.sanitizeForLog(confirmResponse.getMessage()));
                sendJsonError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Payment capture completed but account crediting encountered an issue. Please contact your administrator.");
            }
        } else {
            // The order is not completed, so the entry is restored and the capture can be tried
            // again; PayPal's first error detail decides the reply.
            plugin.recordOrderStatus(paypalOrderId, internalOrderId, orderStatus.username(),
                    orderStatus.amount(), orderStatus.currency());
            logger.warn(
                    "PayPal AC capture not completed after {} ms for order {}. Status: {}, Capture ID: {}",
                    duration, GatewayConfig.sanitizeForLog(paypalOrderId),
                    captureResponse != null ? GatewayConfig.sanitizeForLog(captureResponse.status()) : "null",
                    captureResponse != null ? GatewayConfig.sanitizeForLog(captureResponse.id()) : "null");
            // path() never returns null, so a reply without details yields an empty string and
            // falls to the 502 branch. Only INSTRUMENT_DECLINED gives 400 declined with that code.
            String issue = captureJson.path("details").path(0).path("issue").asText();
            if ("INSTRUMENT_DECLINED".equals(issue)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                objectMapper.writeValue(response.getWriter(),
                        Map.of(
                                "status", "declined",
                                "code", issue,
                                "message", "Your payment card or account was declined. Please choose another payment method."));
            } else {
                sendJsonError(response, HttpServletResponse.SC_BAD_GATEWAY,
                        "Payment outcome could not be confirmed. Check your transactions or contact your administrator before making another payment.");
            }
        }
    }

    /**
     * Returns the id group only when the whole path matches the capture pattern, otherwise null;
     * null input also returns null.
     */
    private String extractPaypalOrderId(String pathInfo) {
        if (pathInfo == null) {
            return null;
        }

        Matcher matcher = CAPTURE_PATH_PATTERN.matcher(pathInfo);
        return matcher.matches() ? matcher.group("id") : null;
    }

    /**
     * Errors share the payment-outcome shape with status unknown, so the client reads a single
     * JSON form for these replies.
     */
    private void sendJsonError(HttpServletResponse response, int statusCode, String message)
            throws IOException {
        sendPaymentOutcome(response, statusCode, "unknown", message);
    }

    /**
     * Writes a two-field JSON object with status and message under the given HTTP status code.
     */
    private void sendPaymentOutcome(HttpServletResponse response, int statusCode, String status,
            String message) throws IOException {
        response.setStatus(statusCode);
        objectMapper.writeValue(response.getWriter(), Map.of(
                "status", status,
                "message", message));
    }

    /**
     * Resolves the logged-in visit through the plugin's WebVisit; any missing piece or any
     * exception yields null, which doPost treats as unauthenticated. The session unique ID is
     * returned as the CSRF token the client must echo.
     */
    private SessionAuth getSessionAuth(HttpServletRequest request) {
        try {
            PayPalAdvancedCheckoutPlugin plugin = getPlugin();
            WebVisit webVisit = plugin != null ? plugin.getWebVisit() : null;
            if (webVisit == null) {
                return null;
            }
            Visit visit = webVisit.getVisit(request);
            if (visit == null || !visit.isLoggedIn()) {
                return null;
            }
            return new SessionAuth(visit.getUserName(), visit.getSessionUniqueID());
        } catch (Exception e) {
            logger.debug("Could not determine session auth via WebVisit", e);
            return null;
        }
    }

    /**
     * Uses Origin, falling back to Referer, and requires host, scheme and effective port to equal
     * the server's own. A missing header, a value without a host or a parse failure counts as
     * cross-origin; an https Origin naming the server with no port passes on a server listening on
     * 443.
     */
    private boolean isSameOrigin(HttpServletRequest request) {
        String source = request.getHeader("Origin");
        if (StringUtils.isBlank(source)) {
            source = request.getHeader("Referer");
        }

        if (StringUtils.isBlank(source)) {
            return false;
        }

        try {
            URI originUri = URI.create(source);
            // Relative or opaque values have no host and are rejected.
            if (originUri.getHost() == null) return false;

            // Check host and scheme
            if (!originUri.getHost().equalsIgnoreCase(request.getServerName())) {
                return false;
            }
            if (!originUri.getScheme().equalsIgnoreCase(request.getScheme())) {
                return false;
            }

            // Check port
            return resolveUndefinedPortToDefault(originUri) == request.getServerPort();

        } catch (Exception e) {
            logger.warn("CSRF check failed: malformed origin '{}' from IP {}", GatewayConfig.sanitizeForLog(source),
                    GatewayConfig.sanitizeForLog(request.getRemoteAddr()));
            return false;
        }
    }

    /**
     * URI reports an absent port as -1, which is replaced by the scheme's default through URL,
     * such as 443 for https; toURL throws for schemes without a handler, and isSameOrigin catches
     * that.
     */
    private int resolveUndefinedPortToDefault(URI uri) throws MalformedURLException {
        final int undefinedHttpPort = -1;
        return uri.getPort() != undefinedHttpPort ? uri.getPort() : uri.toURL().getDefaultPort();
    }

    /**
     * Each call asks PluginManager again; the servlet keeps no plugin reference of its own.
     */
    private PayPalAdvancedCheckoutPlugin getPlugin() {
        return PluginManager.getInstance().getPluginByClass(PayPalAdvancedCheckoutPlugin.class);
    }
}
