package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.auth.TokenIssuerService;
import biz.brarorex.pcng.service.auth.UnifiedAuthException;
import biz.brarorex.pcng.service.auth.UnifiedAuthService;
import biz.brarorex.pcng.service.auth.dto.ParServiceRequest;
import biz.brarorex.pcng.service.auth.dto.ParServiceResponse;
import biz.brarorex.pcng.service.auth.dto.TokenServiceRequest;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.webservices.rest.model.auth.LogoutApiResponse;
import biz.brarorex.pcng.webservices.rest.model.auth.ParApiRequest;
import biz.brarorex.pcng.webservices.rest.model.auth.ParApiResponse;
import biz.brarorex.pcng.webservices.rest.model.auth.TokenApiRequest;
import biz.brarorex.pcng.webservices.rest.model.auth.TokenApiResponse;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.apache.tapestry.IEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller acting as the facade for the authentication flow.
 * Manages PAR, Token Exchange, Logout, and JWKS endpoints.
 * Delegates the business logic to the UnifiedAuthService.
 */
@RestController
@RequestMapping("/auth")
public class AuthController {
    private static final Logger logger = LoggerFactory.getLogger(AuthController.class);

    // Logout status and session attribute constants
    private static final String STATUS_ALREADY_LOGGED_OUT = "already_logged_out";
    /**
     * These strings are the status values clients receive in LogoutApiResponse, so changing them
     * changes the API.
     */
    private static final String STATUS_LOGGED_OUT = "logged_out";
    private static final String STATUS_ERROR = "error";
    /**
     * Session key under which the Tapestry engine is held. If it does not match, the lookup
     * returns null and the visit logout step is skipped without any error.
     */
    private static final String SESSION_ATTR_TAPESTRY_ENGINE = "org.apache.tapestry.engine:papercut";

    private final UnifiedAuthService unifiedAuthService;
    private final TokenIssuerService tokenIssuerService;

    /**
     * Constructor for dependency injection.
     *
     * @param unifiedAuthService The service containing the PAR and Token Exchange business logic.
     * @param tokenIssuerService The service providing the public signing key.
     */
    public AuthController(UnifiedAuthService unifiedAuthService, TokenIssuerService tokenIssuerService) {
        this.unifiedAuthService = unifiedAuthService;
        this.tokenIssuerService = tokenIssuerService;
    }

    /**
     * Initiates a Pushed Authorization Request (PAR) from URL-encoded form data.
     * This endpoint receives the relevant context and client-specific parameters, passes them to the service tier,
     * and returns a temporary request URI.
     *
     * @param parApiRequest URL-encoded form data mapped to a DTO.
     * @return A 201 Created response containing the PAR request URI and expiration time.
     * @throws Exception If the service layer fails to register the request.
     */
    @PostMapping(path = "/par", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ParApiResponse> initiateParForm(@ModelAttribute ParApiRequest parApiRequest) throws Exception {
        // Both handlers share /par. Spring picks one by Content-Type (form or JSON), and any other
        // content type gets 415 before either runs.
        logger.debug("Received PAR request (Form): {}", parApiRequest);
        return handleParInitiation(parApiRequest);
    }

    /**
     * Initiates a Pushed Authorization Request (PAR) for JSON-based clients.
     *
     * @param parApiRequest JSON payload mapped to a DTO.
     * @return A 201 Created response containing the PAR request URI and expiration time.
     * @throws Exception If the service layer fails to register the request.
     */
    @PostMapping(path = "/par", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ParApiResponse> initiateParJson(@RequestBody ParApiRequest parApiRequest) throws Exception {
        logger.debug("Received PAR request (JSON): {}", parApiRequest);
        return handleParInitiation(parApiRequest);
    }

    /**
     * Internal helper to map the API layer DTO to the Service layer DTO, execute the PAR service call,
     * and format the HTTP response.
     */
    private ResponseEntity<ParApiResponse> handleParInitiation(ParApiRequest parApiRequest) throws Exception {
        // The arguments are positional and must follow the order of the ParServiceRequest
        // constructor. The form and JSON endpoints both depend on this mapping.
        ParServiceRequest serviceRequest = new ParServiceRequest(
                parApiRequest.clientId(),
                parApiRequest.state(),
                parApiRequest.codeChallenge(),
                parApiRequest.codeChallengeMethod(),
                parApiRequest.port(),
                parApiRequest.tokenLifetimeSeconds(),
                parApiRequest.prompt()
        );

        ParServiceResponse result = unifiedAuthService.registerAuthContext(serviceRequest);

        // Returns 201 rather than 200. requestUri and expiresIn are passed through from the
        // service unchanged.
        return ResponseEntity.status(HttpStatus.CREATED).body(
                new ParApiResponse(result.requestUri(), result.expiresIn())
        );
    }

    /**
     * Exchanges an authentication code for a JWT access token using URL-encoded form data.
     *
     * @param tokenRequest Authentication code and validation parameters mapped to a DTO.
     * @return A 200 OK response containing the JWT access token.
     * @throws Exception If the token exchange fails.
     */
    @PostMapping(path = "/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TokenApiResponse> exchangeTokenForm(@ModelAttribute TokenApiRequest tokenRequest) throws Exception {
        logger.debug("Received Token request (Form): {}", tokenRequest);
        return handleTokenExchange(tokenRequest);
    }

    /**
     * Exchanges an authentication code for a JWT access token using a JSON payload.
     *
     * @param tokenRequest Authentication code and validation parameters mapped to a DTO.
     * @return A 200 OK response containing the JWT access token.
     * @throws Exception If the token exchange fails.
     */
    @PostMapping(path = "/token", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TokenApiResponse> exchangeTokenJson(@RequestBody TokenApiRequest tokenRequest) throws Exception {
        logger.debug("Received Token request (JSON): {}", tokenRequest);
        return handleTokenExchange(tokenRequest);
    }

    /**
     * Internal helper to map the API layer DTO to the Service layer DTO, execute the token exchange,
     * and format the HTTP response.
     */
    private ResponseEntity<TokenApiResponse> handleTokenExchange(TokenApiRequest tokenRequest) throws Exception {
        TokenServiceRequest serviceRequest = new TokenServiceRequest(
                tokenRequest.clientId(),
                tokenRequest.authCode(),
                tokenRequest.codeVerifier()
        );

        // A UnifiedAuthException thrown here becomes a 400 through handleAuthError. Any other
        // exception becomes a 500 through handleGenericError.
        String jwtToken = unifiedAuthService.exchangeCodeForToken(serviceRequest);
        return ResponseEntity.ok(new TokenApiResponse(jwtToken));
    }

    // ==================================================================================================
    // LOGOUT ENDPOINT IMPLEMENTATION
    // Returns a JSON response describing the session's state
    // (already_logged_out vs. logged_out vs. error).
    // ==================================================================================================

    /**
     * Logs out the current authenticated user.
     * <p>
     * This method logs out the Tapestry 'visit' object, clears the JWT cookie and invalidates
     * the {@link HttpSession}.
     *
     * @param request  The HTTP request used to access the current session.
     * @param response The HTTP response used to clear the JWT cookie.
     * @return A JSON {@link ResponseEntity} indicating the logout status.
     */
    @PostMapping("/logout")
    public ResponseEntity<LogoutApiResponse> logout(final HttpServletRequest request, final HttpServletResponse response) {
        logger.debug("Received request to log out.");

        // getSession(false) keeps a logout call from creating a session only to destroy it. With
        // no session the reply is still 200 OK, with status already_logged_out.
        HttpSession session = request.getSession(false); // Do not create a session if one doesn't exist.

        // If there was no session, there's nothing to clean up.
        // Return a success message indicating the user was already logged out.
        if (session == null) {
            return ResponseEntity.ok(new LogoutApiResponse(STATUS_ALREADY_LOGGED_OUT));
        }

        // Order matters: the engine is read from the session before session.invalidate(), because
        // getAttribute on an invalidated session throws IllegalStateException.
        try {
            // A. Logout from Tapestry's internal "Visit" object in the session
            IEngine engine = (IEngine) session.getAttribute(SESSION_ATTR_TAPESTRY_ENGINE);
            // A missing engine or a missing visit is not an error. The cookie is still cleared and
            // the session still invalidated.
            if (engine != null && engine.getVisit() != null) {
                Visit visit = (Visit) engine.getVisit();
                visit.logout();
                logger.debug("Tapestry visit object logged out.");
            }

            // B. Clear the JWT cookie on the client's browser.
            Cookie jwtCookie = new Cookie("papercut_jwt", null);
            // The browser deletes a cookie only when the name and path match the cookie it holds.
            // Max age 0 tells it to drop the cookie at once.
            jwtCookie.setPath("/");
            jwtCookie.setMaxAge(0);
            response.addCookie(jwtCookie);

            // C. Invalidate the entire session object
            session.invalidate();
            logger.debug("HttpSession invalidated.");

            return ResponseEntity.ok(new LogoutApiResponse(STATUS_LOGGED_OUT));
        } catch (Exception e) {
            // Any failure in steps A to C is answered here with 500 and status "error", not by
            // handleGenericError. Steps after the failing one do not run, so the session may still
            // be valid.
            logger.debug("Error during logout process.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new LogoutApiResponse(STATUS_ERROR));
        }
    }

    // ==================================================================================================
    // JWKS ENDPOINT
    // Publishes the public verification key.
    // ==================================================================================================

    /**
     * Returns the JSON Web Key Set (JWKS) representing the public signing key.
     * This endpoint lets consumers verify JWT signatures.
     *
     * @return A 200 OK response containing the JWKS JSON map.
     * @throws Exception If the server fails to retrieve the public key.
     */
    @GetMapping("/jwks.json")
    public ResponseEntity<Map<String, Object>> getJwks() throws Exception {
        // Ask the service for the public key
        RSAKey publicKey = tokenIssuerService.getPublicSigningKey();

        // Wrap it in a standard JWK Set (The JSON format expected by clients)
        JWKSet jwkSet = new JWKSet(publicKey);

        // Return it
        return ResponseEntity.ok(jwkSet.toJSONObject());
    }

    // ==================================================================================================
    // EXCEPTION HANDLING IMPLEMENTATION
    // Errors are returned as plain text responses with appropriate status codes.
    // ==================================================================================================

    @ExceptionHandler(UnifiedAuthException.class)
    public ResponseEntity<String> handleAuthError(UnifiedAuthException ex) {
        logger.debug("Auth request failed: {}", ex.getMessage());
        // Handlers declared in this class cover only this controller's endpoints. The exception
        // message is returned to the caller after the "Invalid Request: " prefix.
        return ResponseEntity.badRequest().body("Invalid Request: " + ex.getMessage());
    }

    /**
     * Error handler for unexpected exceptions.
     * <p>
     * Example response: 500 Internal Server Error "Internal Server Error"
     * </p>
     *
     * @return 500 Internal Server Error response with a standard error message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> handleGenericError(Exception ex) {
        // Spring uses the most specific handler, so UnifiedAuthException never reaches this one.
        // The body is fixed text, and exception details go only to the debug log.
        logger.debug("Unexpected error", ex);
        // Manually set the status code to 500
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error");
    }
}
