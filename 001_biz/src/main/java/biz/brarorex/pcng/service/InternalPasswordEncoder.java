package biz.brarorex.pcng.service;

/**
 * Interface used for internal password encoding strategy
 *
 */
public interface InternalPasswordEncoder {

    String ENCODED_PASSWORD_PREFIX = "HASH:";

    /**
     * Encode password using the given salt
     *
     * @param password String encoded password
     * @param salt      Salt
     */
    String encode(String password, String salt);

    /**
     * Check if a supplied raw password matches an encrypted password based on the given salt
     *
     * @param password        Raw password
     * @param encodedPassword Encoded password
     * @param salt            Salt
     */
    boolean matches(String password, String encodedPassword, String salt);

    /**
     * Encodes the user's password using the admin password as the salt
     *
     * @param password         The password in Plain Text
     * @param adminPasswordSec The admin password
     * @return The encoded password
     */
    String encodeAdmin(String password, String adminPasswordSec);

    /**
     * Checks if a supplied raw password matches an encoded password based on the given admin password
     *
     * @param password         The password in Plain Text
     * @param encodedPassword  The password encoded
     * @param adminPasswordSec The admin password
     */
    boolean matchesAdmin(String password, String encodedPassword, String adminPasswordSec);
}
