/*
 * Exposes internal HTTP endpoints that other components call to check credentials, signed JWTs or
 * user tokens, and to learn whether the caller is authenticated and holds admin rights. Password
 * requests go through the authentication manager, and the admin flag comes from testing the user's
 * access rights with a predicate; the caller can also ask for a user token. Unified requests first
 * verify a JWT with a consumer built once in the constructor, then look up rights for the token's
 * subject. Token validation requests check a user token and attach the user's group names.
 * Response bodies are plain field-serialized classes built through static factories, and the
 * nested exceptions turn rate limiting and missing users into HTTP error statuses.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserDetails;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDetailsAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.MobilityPrintApiRateLimiter;
import biz.brarorex.pcng.service.usertoken.UserToken;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no per-request state in fields: every request works only with locals, its request body and
 * the injected collaborators.
 */
@RestController
public class AuthenticationValidationController {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationValidationController.class);

    /**
     * Base path; the unified and validate-token endpoints append their suffix to it, while
     * MOBILITY_PRINT_ADMIN_PATH is mapped separately.
     */
    public static final String PATH = "/internal/authentication";
    public static final String MOBILITY_PRINT_ADMIN_PATH = "/internal/authentication/admin/mobility-print";

    private final AuthenticationManager authenticationManager;
    private final MobilityPrintApiRateLimiter apiRateLimiter;
    private final UserToken userToken;
    private final UserManager userManager;

    /**
     * Immutable after construction; processToClaims on it checks every token sent to
     * authenticateUnified.
     */
    private final JwtConsumer jwtConsumer;

    @Autowired
    public AuthenticationValidationController(final AuthenticationManager authenticationManager,
                                              final MobilityPrintApiRateLimiter apiRateLimiter,
                                              final UserToken userToken,
                                              final UserManager userManager,
                                              @Qualifier("unifiedAuthJwtConsumer") final JwtConsumerBuilder jwtConsumer) {
        this.authenticationManager = authenticationManager;
        this.apiRateLimiter = apiRateLimiter;
        this.userToken = userToken;
        this.userManager = userManager;
        // The expected audience is fixed before build, so a token whose aud claim does not include
        // this value fails with InvalidJwtException in authenticateUnified.
        this.jwtConsumer =
          jwtConsumer.setExpectedAudience("8e4f2a1b-3c5d-4e6f-9a0b-1c2d3e4f5a6b")
                     .build();
    }

    /**
     * Jackson writes the package-private fields directly. isAdmin is a boxed Boolean, so an
     * invalid response leaves it null rather than false, and token stays null unless a caller sets
     * it.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    static class AuthResponse {
        boolean authenticated;
        String userId;
        String username;
        Boolean isAdmin;
        String token;

        /**
         * userId may be null when the user has no record and is not the built-in admin; token is
         * filled in afterwards by the endpoint when one is wanted.
         */
        static AuthResponse valid(
                final @Nullable String userId,
                final String username,
                final boolean isAdmin) {
            final AuthResponse validAuthResponse = new AuthResponse();
            validAuthResponse.userId = userId;
            validAuthResponse.username = username;
            validAuthResponse.isAdmin = isAdmin;
            validAuthResponse.authenticated = true;
            return validAuthResponse;
        }

        /**
         * Only authenticated is set, to false; userId, username, isAdmin and token keep their null
         * defaults.
         */
        static AuthResponse invalid() {
            final AuthResponse validAuthResponse = new AuthResponse();
            validAuthResponse.authenticated = false;
            return validAuthResponse;
        }

        /**
         * The admin flag is decided by the caller here, and it is only used when the response is
         * valid.
         */
        static AuthResponse from(
                final UserDetailsAuthenticationResponse response,
                final boolean isAdmin) {
            return response.isValid()
                    ? valid(getUserId(response), response.getUserName(), isAdmin)
                    : invalid();
        }

        /**
         * The predicate is applied to the rights only for a valid response; an invalid one yields
         * invalid() without testing it.
         */
        static AuthResponse from(
                final UserDetailsAuthenticationResponse response,
                final AccessRightList userRights,
                final Predicate<AccessRightList> hasRight) {

            return response.isValid()
                    ? valid(getUserId(response), response.getUserName(), hasRight.test(userRights))
                    : invalid();
        }

        /**
         * Always returns an authenticated response because no credential check happens here; the
         * caller must already have established the identity, as authenticateUnified does through
         * the verified JWT.
         */
        static AuthResponse from(
                final String userId,
                final String username,
                final AccessRightList userRights,
                final Predicate<AccessRightList> hasRight) {

            return valid(userId, username, hasRight.test(userRights));
        }

        @Nullable
        private static String getUserId(final UserDetailsAuthenticationResponse response) {
            // Prefers the id from the user details; without details it is "-1" for the built-in
            // admin and null otherwise. Example: details with id 42 give "42", and no details for
            // the built-in admin give "-1".
            return response.getUserDetails()
                    .map(UserDetails::getId)
                    .map(Object::toString)
                    .orElseGet(() -> response.isBuiltInAdmin()
                            ? String.valueOf(-1)
                            : null);
        }
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    static class AuthRequest {
        String username;
        String password;
        /**
         * Defaults to empty so a body without getToken is read as false by authenticate.
         */
        Optional<Boolean> getToken = Optional.empty();
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    static class UnifiedAuthRequest {
        String token;
    }

    /**
     * The rate limit is keyed on the submitted username, not the remote address. Exceeding it
     * throws RateExceededException, which becomes 429. The result is 200 only for valid
     * credentials whose rights include hasMobilityPrintAdminRights; any other outcome, including
     * valid credentials without that right, is 401 with no body.
     */
    @PostMapping(path = MOBILITY_PRINT_ADMIN_PATH)
    public ResponseEntity<Void> authenticateMobilityPrintAdmin(
            @RequestBody final AuthRequest authRequest,
            final HttpServletRequest request) {

        final String remoteAddr = request.getRemoteAddr();
        logger.debug("Validation authentication request from: {}", remoteAddr);

        if (!apiRateLimiter.isRequestInRateLimit(authRequest.username)) {
            logger.error("Request rate '{}/s exceeded from: {}", 10, remoteAddr);
            throw new RateExceededException(remoteAddr);
        }

        final UserAuthenticationResponse response = authenticationManager.authenticateUser(
                authRequest.username,
                authRequest.password);
        if (response.isValid()) {
            // Rights are looked up by the real user name returned in the response, not by the
            // submitted username.
            final AccessRightList userRights = authenticationManager.getUserRights(response.getRealUserName());

            if (userRights.hasMobilityPrintAdminRights()) {
                return new ResponseEntity<>(HttpStatus.OK);
            }
        }

        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
    }

    @PostMapping(
        path = PATH,
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public AuthResponse authenticate(
            @RequestBody final AuthRequest authRequest,
            final HttpServletRequest request) {

        logger.debug("Validating authentication request from: {}", request.getRemoteAddr());

        final AuthResponse authResponse = validateAuthentication(authRequest, AccessRightList::hasAnyAdminRights);
        // A token is generated only on success with getToken true; if userToken.get yields
        // nothing, token stays null while authenticated remains true.
        if (authResponse.authenticated && authRequest.getToken.orElse(false)) {
            authResponse.token = userToken.get(authResponse.username, authResponse.userId).orElse(null);
        }

        return authResponse;
    }

    @PostMapping(
        path = PATH+"/unified",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public AuthResponse authenticateUnified(
            @RequestBody final UnifiedAuthRequest authRequest,
            final HttpServletRequest request) {

        logger.debug("Validating unified authentication request from: {}", request.getRemoteAddr());

        try {
            // Validates the token against the configured consumer rules, including the expected audience
            final JwtClaims claims = jwtConsumer.processToClaims(authRequest.token);

            // Getting the subject to be used by "validateAuthentication"
            final String username = claims.getSubject();

            logger.debug("Unified Token validation successful for user: {}", username);

            // The username found in the JWT is used as the user identifier to look up access rights
            final AuthResponse authResponse = validateAuthentication(username, AccessRightList::hasAnyAdminRights);

            if (authResponse.authenticated) {
                // Generating user token
                authResponse.token = userToken.get(authResponse.username, authResponse.userId).orElse(null);
            }

            return authResponse;

        } catch (final InvalidJwtException e) {
            // Token failed validation (e.g. signature, expiry or audience)
            if (e.hasExpired()) {
                logger.debug("Authentication failed: JWT expired");
                // The context of an expired token can still carry its parsed claims, so the expiry
                // time is logged; a MalformedClaimException while reading it is swallowed so the
                // reply is still invalid.
                try {
                    if (e.getJwtContext().getJwtClaims() != null) {
                        final NumericDate expiration = e.getJwtContext().getJwtClaims().getExpirationTime();
                        logger.debug("JWT expiry: {}", expiration);
                    } else {
                        logger.debug("JWT claims were null");
                    }
                } catch (final org.jose4j.jwt.MalformedClaimException ex) {
                    logger.debug("Authentication failed: malformed JWT claim {}", e.toString());

                }

            } else {
                logger.info("Authentication failed: Invalid JWT - {}", e.toString());
            }
            // Reached for every InvalidJwtException, whether expired or otherwise rejected.
            return AuthResponse.invalid();
        } catch (final org.jose4j.jwt.MalformedClaimException e) {
            logger.info("Authentication failed: Critical claim missing or malformed - {}", e.toString());
            return AuthResponse.invalid();
        } catch (final Exception e) {
            logger.error("Unexpected error during authentication processing", e);
            return AuthResponse.invalid();
        }
    }

    /**
     * Builds the reply from the name alone: the user record is optional and rights are read
     * directly for the name. The userId rule matches getUserId: the record's id, else "-1" for the
     * built-in admin, else null.
     */
    private AuthResponse validateAuthentication(
            final String username,
            final Predicate<AccessRightList> hasRight) {

        // Wrapped with ofNullable so a user with no record gives an empty Optional instead of
        // failing in the map below.
        final Optional<User> user = Optional.ofNullable(userManager.getUser(username));
        final AccessRightList userRights = authenticationManager.getUserRights(username);

        final String userId = user.map(User::getId)
            .map(Object::toString)
            .orElseGet(() -> authenticationManager.isBuiltInAdminUser(username)
                ? String.valueOf(-1)
                : null);

        return AuthResponse.from(userId, username, userRights, hasRight);
    }

    private AuthResponse validateAuthentication(
            final AuthRequest authRequest,
            final Predicate<AccessRightList> hasRight) {

        // Checks the password first; when that fails, the error is logged and invalid is returned
        // before any rights lookup.
        final UserDetailsAuthenticationResponse response = authenticationManager.authenticateUserWithDetails(
                authRequest.username,
                authRequest.password);

        if (!response.isValid()) {
            logger.info("Invalid authentication: {}", response.getError());
            return AuthResponse.invalid();
        }

        // Rights are fetched for the user name carried in the response; from then checks validity
        // again and applies the predicate.
        final AccessRightList userRights = authenticationManager.getUserRights(response.getUserName());
        return AuthResponse.from(response, userRights, hasRight);
    }

    /**
     * Any UserNotFoundException escaping a handler in this controller becomes a 500 whose JSON
     * body is an invalid AuthResponse.
     */
    @ExceptionHandler(UserNotFoundException.class)
    @ResponseBody
    public ResponseEntity<AuthResponse> handleNotFound(final Exception e) {
        logger.error("Failed to find user: {}", e.getMessage());
        return new ResponseEntity<>(AuthResponse.invalid(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseStatus(value = HttpStatus.TOO_MANY_REQUESTS, reason = "Allowed request rate limit exceeded")
    static class RateExceededException extends RuntimeException {

        private static final long serialVersionUID = -298921570577476813L;

        RateExceededException(String remoteAddress) {
            super("Request rate exceeded from: " + remoteAddress);
        }
    }

    /**
     * Its message carries the name that was looked up; handleNotFound turns it into a 500 reply.
     */
    static class UserNotFoundException extends RuntimeException {

        private static final long serialVersionUID = -2785763457392297684L;

        UserNotFoundException(String name) {
            super("User not found: " + name);
        }
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    static class UserTokenValidationRequest {
        String token;
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    static class UserTokenValidationResponse {
        /**
         * invalid() leaves userId, username and groupNames null, so only validated is meaningful
         * then.
         */
        boolean validated;
        String userId;
        String username;
        Set<String> groupNames;

        static UserTokenValidationResponse valid(final String userId,
                                                 final String username,
                                                 final Set<String> groupNames) {
            final AuthenticationValidationController.UserTokenValidationResponse validAuthResponse =
                    new AuthenticationValidationController.UserTokenValidationResponse();
            validAuthResponse.userId = userId;
            validAuthResponse.username = username;
            validAuthResponse.validated = true;
            validAuthResponse.groupNames = groupNames;
            return validAuthResponse;
        }

        static AuthenticationValidationController.UserTokenValidationResponse invalid() {
            final AuthenticationValidationController.UserTokenValidationResponse validAuthResponse =
                    new AuthenticationValidationController.UserTokenValidationResponse();
            validAuthResponse.validated = false;
            return validAuthResponse;
        }
    }

    @PostMapping(
            path = PATH+"/validate-token",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public UserTokenValidationResponse validateToken(
            @RequestBody final UserTokenValidationRequest userTokenValidationRequest,
            final HttpServletRequest request) {

        logger.debug("Validating authentication request from: {}", request.getRemoteAddr());
        final UserToken.ValidateTokenResponse userTokenValidResp = userToken.validate(userTokenValidationRequest.token);
        if (userTokenValidResp.isValid()) {
            final Set<String> userGroups = authenticationManager.getUserGroups(userTokenValidResp.getUsername());
            return UserTokenValidationResponse.valid(
                    userTokenValidResp.getUserID(),
                    userTokenValidResp.getUsername(),
                    userGroups
            );
        }
        return UserTokenValidationResponse.invalid();
    }
}
