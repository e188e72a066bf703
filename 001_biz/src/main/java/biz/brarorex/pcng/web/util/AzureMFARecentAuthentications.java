/*
 * Holds the request origin, state token and nonce of one pending Azure login so AzureMFAUtils can
 * find the entry by its state token.
 */
package biz.brarorex.pcng.web.util;

public class AzureMFARecentAuthentications {

    private final String requestOrigin; // NOSONAR
    private final String stateToken;
    private final String nonce;

    public AzureMFARecentAuthentications(
            final String requestOrigin, final String stateToken, final String nonce) {
        this.requestOrigin = requestOrigin;
        this.stateToken = stateToken;
        this.nonce = nonce;
    }

    public String getRequestOrigin() {
        return requestOrigin;
    }

    /**
     * The token is only ever compared, never returned; a null argument gives false.
     */
    public boolean hasStateToken(String someStateToken) {
        return stateToken.equals(someStateToken);
    }

    public String getNonce() {
        return nonce;
    }
}
