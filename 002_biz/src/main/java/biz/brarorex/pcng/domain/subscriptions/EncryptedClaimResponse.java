/*
 * Encrypted claim payload with its salt and key length. The "signature" and "versionRef" JSON
 * properties reach the salt and key-length fields through their setters.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EncryptedClaimResponse {

    // Bits
    private static final int ENCRYPTION_KEY_LENGTH_DEFAULT = 128;

    private String data;
    private String encryptionSalt;
    private int encryptionKeyLength;

    public EncryptedClaimResponse() {
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSignature(String signature) {
        this.encryptionSalt = signature;
    }

    public void setVersionRef(int versionRef) {
        this.encryptionKeyLength = versionRef;
    }

    public String getData() {
        return data;
    }

    public String getEncryptionSalt() {
        return encryptionSalt;
    }

    public int getEncryptionKeyLength() {
        // The stored value is multiplied by 8, so 16 yields 128 bits. Zero or a negative value
        // falls back to the 128-bit default.
        return this.encryptionKeyLength > 0 ? this.encryptionKeyLength * 8 : ENCRYPTION_KEY_LENGTH_DEFAULT;
    }
}
