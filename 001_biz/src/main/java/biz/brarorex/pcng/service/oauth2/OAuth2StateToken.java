package biz.brarorex.pcng.service.oauth2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Strings;

/**
 * A state token that contains a 130-bit random nonce and the desired flow to continue the login,
 * joined by a delimiter.
 */
public final class OAuth2StateToken {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2StateToken.class);
    private static final String delimiter = "~";

    public static String generate(String flow) {
        // Generate a cryptographically random string.
        SecureRandom random = new SecureRandom();
        // This line is writing in the log the algorithm being used:
        logger.trace("Generating state token using algorithm = {}", random.getAlgorithm());

        // the random value and the flow, split by the delimiter
        return new BigInteger(130, random).toString(32) + OAuth2StateToken.delimiter + flow;
    }

    /**
     * This function takes an existing state token where it wants to continue login under a different flow.
     *
     * @param currentState the state token from a previous oauth login flow.
     * @param flow  the new login flow destination
     * @return a concatenated form of the old state (includes delimiter) with the new flow string,
     *         or a freshly generated token if the old state is empty
     */
    public static String generate(String currentState, String flow) {
        if (Strings.isEmpty(currentState)) {
            return generate(flow);
        } else {
            logger.trace("Generating state token using existing state token = {}", currentState);
            return currentState + OAuth2StateToken.delimiter + flow;
        }
    }



    /**
     * Gets the flow destination from a state token.
     * @param stateToken the concatenated full form of nonce + workflow destination
     * @return just the substring after the last delimiter, or the whole token if there is no delimiter
     */
    public static String getFlow(String stateToken) {
        // get the index of the "~" that signifies where in the token our workflow is starting
        int index = stateToken.lastIndexOf(OAuth2StateToken.delimiter);
        return index != -1 ? stateToken.substring(index + 1) : stateToken;
    }
    public static String getState(String stateToken) {
        int index = stateToken.lastIndexOf(OAuth2StateToken.delimiter);
        return index != -1 ? stateToken.substring(0, index) : stateToken;
    }
}
