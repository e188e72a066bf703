package biz.brarorex.pcng.web.components.mask;

/**
 * Password masking functions: a set password is replaced by a fixed token so that neither its
 * length nor its content is revealed.
 */
public class PasswordMask {

    private static final String MASK_VALUE = "71d947a2-4b61-40d2-9cdb-56ea4317cc31";

    /**
     * A null or empty password gives "" so an unset field shows as empty; any other value gives
     * the same token.
     */
    static String getMask(String password) {
        return (password == null || password.isEmpty() ? "" : MASK_VALUE);
    }

    /**
     * Any submitted value equal to the token is read as "unchanged".
     */
    static boolean isMask(String value) {
        return MASK_VALUE.equals(value);
    }
}
