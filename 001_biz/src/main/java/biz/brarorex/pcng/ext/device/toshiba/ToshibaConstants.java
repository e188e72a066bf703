/*
 * Holds shared string and numeric constants for the Toshiba integration; the private constructor
 * prevents any instance from being created.
 */
package biz.brarorex.pcng.ext.device.toshiba;

public final class ToshibaConstants {

    /**
     * The ROLE_ values and the DEPT_ values below name the same five access levels in two
     * spellings, joined lower-case words versus hyphenated words.
     */
    public static final String ROLE_USER_NO_COLOR = "usernocolor";

    public static final String ROLE_USER_NO_COPY = "usernocopy";

    public static final String ROLE_USER_FULL_ACCESS = "userfullaccess";
    
    public static final String ROLE_USER_NO_ACCESS = "usernoaccess";
    
    public static final String ROLE_USER_PRINT_ONLY = "userprintonly";

    public static final String DEPT_USER_NO_COLOR = "user-no-color";

    public static final String DEPT_USER_NO_COPY = "user-no-copy";

    public static final String DEPT_USER_FULL_ACCESS = "user-full-access";
    
    public static final String DEPT_USER_NO_ACCESS = "user-no-access";
    
    public static final String DEPT_USER_PRINT_ONLY = "user-print-only";

    /**
     * Username and PIN pair, both held as strings; the PIN is the string "0", not a number.
     */
    public static final String UNKNOWN_CARD_USERNAME = "unknown_card";
    public static final String UNKNOWN_CARD_PIN = "0";

    /**
     * Package-private, unlike the other constants, so only classes in this package can read it.
     */
    static final int DEFAULT_LDAPS_PORT = 10636;

    public static final String CONNECT_RETRY_MSG = "Error occurred, retrying to connect.";
    public static final long ERROR_RETRY_DELAY_SECS = 60L;

    public static final String URI_PREFIX = "toshiba";

    private ToshibaConstants() {

    }

}
