/*
 * Encrypts UTF-8 text with AES in CBC mode and returns the Base64 of the initialisation vector
 * followed by the cipher text. Decryption splits that layout back apart. Both directions derive
 * the key through createKey from the password, salt and key length, so decryption must use the
 * same three values as encryption. The caller supplies the initialisation vector, which
 * generateInitialisationVector can draw from one shared SecureRandom. The shorter overloads fix
 * the key length at 256 bits.
 */
package biz.brarorex.pcng.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) encryption of text with a key derived from a password and salt
 * (PBKDF2 with HMAC-SHA256). The result is the Base64 of the initialisation vector followed by the
 * cipher text, so decryption needs only the password, key length and salt.
 */
public final class AESEncDec {

    private static final int DEFAULT_KEY_LENGTH = 256;
    /**
     * Part of every derived key: changing it makes text encrypted earlier impossible to decrypt.
     */
    private static final int KEY_ITERATIONS = 65536;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESEncDec() {
    }

    /**
     * For output that decrypt can read, the length must be the AES block size of 16, because
     * decrypt takes exactly getBlockSize() bytes as the vector.
     */
    public static byte[] generateInitialisationVector(int length) {
        final byte[] iv = new byte[length];
        RANDOM.nextBytes(iv);
        return iv;
    }

    public static String encrypt(String plainText, byte[] iv, String password, String salt) {
        return encrypt(plainText, iv, password, DEFAULT_KEY_LENGTH, salt);
    }

    public static String encrypt(String plainText, byte[] iv, String password, int keyLength, String salt) {
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(password, keyLength, salt), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // For example, a 16-byte vector plus 20 bytes of text padded to 32 gives 48 bytes,
            // which is 64 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    public static String decrypt(String encryptedText, String password, String salt) {
        return decrypt(encryptedText, password, DEFAULT_KEY_LENGTH, salt);
    }

    /**
     * @throws IllegalArgumentException if the text is not something encrypted with this password
     *                                  and salt
     */
    public static String decrypt(String encryptedText, String password, int keyLength, String salt) {
        // Decoding sits outside the try, so malformed Base64 throws the decoder's own
        // IllegalArgumentException rather than the wrapped one.
        final byte[] data = Base64.getDecoder().decode(encryptedText);
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The AES block size of 16 matches the vector length that encrypt put at the front.
            final int ivLength = cipher.getBlockSize();
            cipher.init(Cipher.DECRYPT_MODE, createKey(password, keyLength, salt),
                    new IvParameterSpec(data, 0, ivLength));
            // A wrong password, salt or key length may fail here as a padding error.
            return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt", e);
        }
    }

    /**
     * Runs PBKDF2 with HMAC-SHA256 on the salt's UTF-8 bytes, producing keyLength bits of AES key.
     */
    private static SecretKeySpec createKey(String password, int keyLength, String salt) throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                KEY_ITERATIONS, keyLength);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
