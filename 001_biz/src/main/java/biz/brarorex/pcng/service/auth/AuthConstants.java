package biz.brarorex.pcng.service.auth;

/**
 * Shared limits used by the auth services.
 */
public class AuthConstants {
    /** Maximum cache size for auth caches. */
    public static final long AUTH_CACHES_MAX_CACHE_SIZE = 100000;

    /** Maximum display label length. */
    public static final int MAX_LABEL_LENGTH = 30;
}
