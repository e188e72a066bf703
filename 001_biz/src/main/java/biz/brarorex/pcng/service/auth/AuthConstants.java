package biz.brarorex.pcng.service.auth;

/**
 * Shared limits used by the auth services.
 */
public class AuthConstants {
    /** Maximum cache size for auth caches. */
    public static final long AUTH_CACHES_MAX_CACHE_SIZE = 100000;

    /** Maximum display label length. */
    public static final int MAX_LABEL_LENGTH = 30;

    /** Session attribute holding the state token of the SSO login this session started. */
    public static final String SESSION_ATTR_SSO_STATE = "ssoState";
}
