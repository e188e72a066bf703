package biz.brarorex.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 of the encryption of sensitive values (card numbers, user names, passwords, cached
 * credentials) passed between embedded device applications and the server's device API.
 * <p>
 * The key is derived from the API session id and the device id, so both ends can make it without
 * sending it. Values are AES/CBC/PKCS5 encrypted with a random IV and sent as Base64 of IV followed
 * by the cipher text. A null value stays null.
 */
public final class ExtDeviceEncryptionV1 {

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ExtDeviceEncryptionV1() {
    }

    /**
     * @return the 128 bit key for the given session and device: the first 16 bytes of the SHA-256
     *         digest of "sessionId:deviceId".
     */
    public static byte[] generateKey(final String sessionId, final String deviceId) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest((sessionId + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(hash, KEY_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to generate device API key", e);
        }
    }

    @Nullable
    public static String encrypt(final byte[] key, @Nullable final String value) {
        if (value == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            final byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    @Nullable
    public static String decrypt(final byte[] key, @Nullable final String encrypted) {
        if (encrypted == null) {
            return null;
        }
        final byte[] in;
        try {
            in = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Encrypted value is not valid Base64", e);
        }
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted value is too short");
        }
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            final byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt value", e);
        }
    }
}
