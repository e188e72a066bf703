package biz.brarorex.pcng.server;

/**
 * The list of signature algs used in the creation of certs
 *
 *
 */
public enum SignatureAlgorithmType {
    /**
     * Values are JCA signature algorithm names.
     */
    SHA1("SHA1WITHRSA"),
    SHA256("SHA256WITHRSA");

    private final String value;

    SignatureAlgorithmType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
