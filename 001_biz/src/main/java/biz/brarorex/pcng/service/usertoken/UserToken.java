/*
 * Issues and checks HMAC-SHA256-signed JWTs that carry a user ID and a username. The get method
 * builds the claims, signs them with the secret from UserTokenSecretKey and returns the compact
 * string, or empty on any failure. The validate method builds a consumer from the same secret and
 * the same fixed issuer, audience and subject. Only tokens signed this way with the current secret
 * pass that check. It then looks the username up through UserManager and rejects users who are
 * missing or have printing disabled, and every failure yields the same invalid response.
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
    private static final Logger logger = LoggerFactory.getLogger(UserToken.class);
    private static final String USER_ID_CLAIM_KEY = "userID";
    private static final String USERNAME_CLAIM_KEY = "username";

    private static final String ISSUER_CLAIM = "PaperCut Software";
    private static final String SUBJECT_CLAIM = "PaperCut User";
    private static final String AUDIENCE_CLAIM = "App Server";
    private final ConfigManager configManager;
    private final UserTokenSecretKey userTokenSecretKey;
    private final UserManager userManager;

    @Autowired
    public UserToken(ConfigManager configManager, UserTokenSecretKey userTokenSecretKey, UserManager userManager){
        this.configManager = configManager;
        this.userTokenSecretKey = userTokenSecretKey;
        this.userManager = userManager;
    }

    /**
     * Callers never see an exception here: a missing secret or a signing error is logged and
     * becomes Optional.empty().
     */
    public Optional<String> get(String normalisedUserName, String userID) {
        try {
            String token = createToken(normalisedUserName, userID);
            return Optional.of(token);
        } catch ( Exception exception) {
            logger.error("unable to create user token : {}", exception.toString());
            return Optional.empty();
        }
    }

    /**
     * Note that getClaims takes userID first, the reverse of this method's parameter order.
     */
    private String createToken(String normalisedUserName, String userID) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        JwtClaims claims = getClaims(userID, normalisedUserName);
        jws.setPayload(claims.toJson());

        // The secret is read on every call, so a replaced secret applies to the next token; if it
        // is absent, the thrown Exception is caught by get.
        String secret = userTokenSecretKey.get().orElseThrow(() -> new Exception("Could not find secret for user token"));
        // The key bytes must be built exactly as in getJwtConsumer, or signatures made here will
        // not verify there.
        Key secretKey = new HmacKey(secret.getBytes());
        jws.setKey(secretKey);
        // The algorithm must be the one whitelisted in getJwtConsumer, otherwise validate rejects
        // the token.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        return jws.getCompactSerialization();
    }

    private JwtClaims getClaims(String userID, String normalisedUserName) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(ISSUER_CLAIM);
        claims.setAudience(AUDIENCE_CLAIM);
        claims.setSubject(SUBJECT_CLAIM);
        // The consumer requires a JWT ID, so removing this makes every token fail validation.
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        // The default of 525,600 minutes is 365 days, and expiry is set that far past the issue
        // time.
        int expiryInMinutes = configManager.getIntegerWithDefault("user-auth-token.token-expiration-mins", 525_600);
        claims.setExpirationTimeMinutesInTheFuture(expiryInMinutes);
        // These two claim keys are the ones validate reads back.
        claims.setClaim(USER_ID_CLAIM_KEY, userID);
        claims.setClaim(USERNAME_CLAIM_KEY, normalisedUserName);
        return claims;
    }

    /**
     * Signature, issuer, audience, subject, ID and expiry are checked first. Then the user lookup
     * runs, and each failure path returns invalidTokenResponse() instead of throwing.
     */
    public ValidateTokenResponse validate(String jwt) {
        try {
            JwtConsumer jwtConsumer = getJwtConsumer();
            JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
            logger.debug("Parsed claims from jwt token");

            String userID = jwtClaims.getStringClaimValue(USER_ID_CLAIM_KEY);
            String username = jwtClaims.getStringClaimValue(USERNAME_CLAIM_KEY);
            // The lookup uses the username claim; the userID claim is only copied into the
            // response.
            User user = userManager.getUser(username);
            if(user == null){
                logger.info("User {} could not be found", username);
                return invalidTokenResponse();
            }
            // A correctly signed, unexpired token is still refused once the user's printing is
            // disabled.
            if(user.isPrintingCurrentlyDisabled()){
                logger.info("User {} is currently disabled", username);
                return invalidTokenResponse();
            }
            return new ValidateTokenResponse(true, username, userID);
        } catch (InvalidJwtException e) {
            // Expiry is told apart only for the log message; both branches return the same invalid
            // response.
            if(e.hasExpired()){
                logger.info("User token has expired user needs to reauthenticate");
            }else{
                logger.info("Invalid user auth token received: {}", e.toString());
            }
            return invalidTokenResponse();
        } catch (MalformedClaimException e) {
            logger.info("Details from user token invalid: {}", e.toString());
            return invalidTokenResponse();
        } catch ( Exception e) {
            logger.info("could not validate token: {}", e.toString());
            return invalidTokenResponse();
        }
    }

    /**
     * The consumer is rebuilt on each call so that it uses the secret current at that moment.
     */
    private JwtConsumer getJwtConsumer() throws Exception {
        String secret = userTokenSecretKey.get().orElseThrow(() -> new Exception("Could not find user token secret file"));
        Key secretKey = new HmacKey(secret.getBytes());
        return new JwtConsumerBuilder()
                .setExpectedIssuer(ISSUER_CLAIM)
                .setExpectedAudience(AUDIENCE_CLAIM)
                .setRequireSubject()
                .setExpectedSubject(SUBJECT_CLAIM)
                .setRequireJwtId()
                .setRequireExpirationTime()
                .setVerificationKey(secretKey)
                .setJwsAlgorithmConstraints(
                        new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                                AlgorithmIdentifiers.HMAC_SHA256))
                .build();

    }

    /**
     * Invalid results carry empty strings rather than null, so callers must check isValid before
     * using the name or ID.
     */
    private ValidateTokenResponse invalidTokenResponse(){
        return new ValidateTokenResponse(false, "", "");
    }

    /**
     * An immutable result of validate; the username and ID are meaningful only when valid is true.
     */
    public static class ValidateTokenResponse{
        private final boolean valid;
        private final String username;
        private final String userID;

        public ValidateTokenResponse(Boolean valid, String username, String userID){
            this.valid = valid;
            this.username = username;
            this.userID = userID;
        }

        public Boolean isValid(){
            return valid;
        }

        public String getUsername(){
            return username;
        }
        public String getUserID(){
            return userID;
        }
    }




}
