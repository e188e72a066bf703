/*
 * Issues and checks HMAC-SHA256 signed JWTs that carry a user's ID and normalised username. get
 * builds the claims (fixed issuer, audience and subject, a generated token ID, the issue time and
 * a configurable expiry), signs them with the secret from UserTokenSecretKey and returns the
 * compact string, or empty if anything throws. validate builds a consumer with the same secret and
 * the same expected issuer, audience and subject, then looks the username up through UserManager.
 * It rejects the token when that user is missing or has printing disabled. Both paths read the
 * secret on each call, so a token verifies only while the secret still equals the one it was
 * signed with, and every failure in validate comes back as the same invalid response rather than
 * an exception.
 */
package biz.brarorex.pcng.service.usertoken;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.UserManager;

import com.papercut.server.lang.service.ConfigManager;

import java.security.Key;
import java.util.Optional;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserToken {

    private static final Logger logger = LoggerFactory.getLogger( UserToken.class );

    /**
     * Claim names written by getClaims and read back in validate; renaming either side breaks
     * validation of tokens already issued.
     */
    private static final String USER_ID_CLAIM_KEY = "userID";
    private static final String USERNAME_CLAIM_KEY = "username";

    /**
     * These values are written into every token and required verbatim by getJwtConsumer, so
     * changing one rejects all outstanding tokens.
     */
    private static final String ISSUER_CLAIM = "PaperCut Software";
    private static final String SUBJECT_CLAIM = "PaperCut User";
    private static final String AUDIENCE_CLAIM = "App Server";

    private final ConfigManager configManager;
    private final UserTokenSecretKey userTokenSecretKey;
    private final UserManager userManager;

    @Autowired
    public UserToken(ConfigManager configManager,
                     UserTokenSecretKey userTokenSecretKey,
                     UserManager userManager ) {
        this.configManager = configManager;
        this.userTokenSecretKey = userTokenSecretKey;
        this.userManager = userManager;
    }

    /**
     * Any exception from createToken, including a missing secret, is logged and turned into
     * Optional.empty, so callers only learn that no token could be made.
     */
    public Optional<String> get(final String normalisedUserName, final String userID ) {
        try {
            final String token = createToken( normalisedUserName, userID );
            return Optional.of( token );
        } catch ( Exception exception ) {
            logger.error( "unable to create user token : {}", exception.toString() );
        }
        return Optional.empty();
    }

    private String createToken( final String normalisedUserName, final String userID )
            throws Exception {

        // The payload, key and algorithm must all be set before getCompactSerialization, which is
        // the step that actually signs.
        final JsonWebSignature jws = new JsonWebSignature();

        final JwtClaims claims = getClaims( userID, normalisedUserName );
        jws.setPayload( claims.toJson() );

        // The secret is looked up on every call; when it is absent, the thrown Exception reaches
        // get, which returns empty.
        final String secret = userTokenSecretKey.get()
                .orElseThrow( () -> new Exception( "Could not find secret for user token" ) );

        // The key bytes come from the same getBytes call used in getJwtConsumer, so signing and
        // verification see identical bytes on the same platform.
        final Key secretKey = new HmacKey( secret.getBytes() );
        jws.setKey( secretKey );

        jws.setAlgorithmHeaderValue( AlgorithmIdentifiers.HMAC_SHA256 );

        final String compactSerializationToken = jws.getCompactSerialization();
        return compactSerializationToken;
    }

    private JwtClaims getClaims( final String userID, final String normalisedUserName ) {

        final JwtClaims claims = new JwtClaims();
        claims.setIssuer( ISSUER_CLAIM );
        claims.setAudience( AUDIENCE_CLAIM );
        claims.setSubject( SUBJECT_CLAIM );

        // A random token ID (jti) is added because the consumer insists on one through
        // setRequireJwtId.
        claims.setGeneratedJwtId();

        claims.setIssuedAtToNow();

        // one year in minutes
        final int defaultMins = 525600;
        // Expiry comes from configuration, defaulting to 525600 minutes, which is 365 days;
        // setting the key to 60 makes tokens expire an hour after issue.
        final int expiryInMinutes = configManager.getIntegerWithDefault(
                "user-auth-token.token-expiration-mins", defaultMins );

        claims.setExpirationTimeMinutesInTheFuture( expiryInMinutes );

        // Both values are stored as JSON strings, which is what getStringClaimValue expects in
        // validate.
        claims.setClaim( USER_ID_CLAIM_KEY, userID );
        claims.setClaim( USERNAME_CLAIM_KEY, normalisedUserName );

        return claims;
    }

    /**
     * Returns valid only when the signature, standard claims and expiry all pass and the named
     * user exists with printing enabled; every other outcome gives an invalid response with empty
     * strings.
     */
    public ValidateTokenResponse validate( final String jwt ) {
        try {
            final JwtConsumer jwtConsumer = getJwtConsumer();
            // processToClaims checks the signature, issuer, audience, subject, token ID and expiry
            // together, raising InvalidJwtException on the first failure.
            final JwtClaims jwtClaims = jwtConsumer.processToClaims( jwt );

            logger.debug( "Parsed claims from jwt token" );

            // A claim present with a non-string value raises MalformedClaimException, which is
            // handled below.
            final String userID = jwtClaims.getStringClaimValue( USER_ID_CLAIM_KEY );
            final String username = jwtClaims.getStringClaimValue( USERNAME_CLAIM_KEY );
            // Only the username claim is used for the lookup; the userID claim is passed back
            // unchanged and is not compared with the user.
            final User user = userManager.getUser( username );

            if ( user == null ) {
                logger.info( "User {} could not be found", username );
                return invalidTokenResponse();
            }

            // A correctly signed, unexpired token still fails when the user's printing is
            // disabled.
            if ( user.isPrintingCurrentlyDisabled() ) {
                logger.info( "User {} is currently disabled", username );
                return invalidTokenResponse();
            }

            return new ValidateTokenResponse( true, username, userID );

        } catch ( InvalidJwtException e ) {
            // hasExpired only changes the log message; the caller gets the same invalid response
            // either way.
            if ( e.hasExpired() ) {
                logger.info( "User token has expired user needs to reauthenticate" );
            } else {
                logger.info( "Invalid user auth token received: {}", e.toString() );
            }
            return invalidTokenResponse();
        } catch ( MalformedClaimException e ) {
            logger.info( "Details from user token invalid: {}", e.toString() );
            return invalidTokenResponse();
        } catch ( Exception e ) {
            // This branch also covers a missing secret thrown by getJwtConsumer.
            logger.info( "could not validate token: {}", e.toString() );
            return invalidTokenResponse();
        }
    }

    /**
     * A new consumer is built on every validation, so a changed secret takes effect at once and
     * invalidates tokens signed with the old one.
     */
    private JwtConsumer getJwtConsumer() throws Exception {

        final String secret = userTokenSecretKey.get()
                .orElseThrow( () -> new Exception( "Could not find user token secret file" ) );

        final Key secretKey = new HmacKey( secret.getBytes() );

        // The whitelist allows only HS256, so a token whose header names any other algorithm is
        // rejected before its claims are trusted.
        final JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setExpectedIssuer( ISSUER_CLAIM )
                .setExpectedAudience( AUDIENCE_CLAIM )
                .setRequireSubject()
                .setExpectedSubject( SUBJECT_CLAIM )
                .setRequireJwtId()
                .setRequireExpirationTime()

                // Set signing key
                .setVerificationKey( secretKey )

                //  JWS check for the actual JSON claims payload
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(
                                AlgorithmConstraints.ConstraintType.WHITELIST,
                                AlgorithmIdentifiers.HMAC_SHA256 ) )

                .build();

        return jwtConsumer;
    }

    /**
     * Uses empty strings rather than null for the username and ID.
     */
    private ValidateTokenResponse invalidTokenResponse() {
        return new ValidateTokenResponse( false, "", "" );
    }

    /**
     * Immutable result of validate; username and userID are meaningful only when isValid returns
     * true.
     */
    public static class ValidateTokenResponse {
        private final boolean valid;
        private final String username;
        private final String userID;

        /**
         * The Boolean argument is unboxed into the primitive field, so passing null throws
         * NullPointerException.
         */
        public ValidateTokenResponse( final Boolean valid, final String username, final String userID ) {
            this.valid = valid;
            this.username = username;
            this.userID = userID;
        }

        public Boolean isValid() {
            return valid;
        }

        public String getUsername() {
            return username;
        }

        public String getUserID() {
            return userID;
        }

    }

}
