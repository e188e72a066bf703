package biz.brarorex.pcng.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.apache.commons.codec.digest.DigestUtils.sha256Hex;

/**
 * Calculate MD5, SHA-1 and SHA-256 checksum values using Apache Commons Codec.
 *
 */
public final class Checksum {
    private Checksum() {}

    /**
     * Provide a MD5sum of the input string
     *
     * @param input the input string
     * @return the hex MD5sum of the input string
     */
    public static String getMD5Sum(final String input) {
        byte[] inputBytes = input.getBytes(UTF_8);
        return getMD5Sum(inputBytes);
    }

    /**
     * Provide a MD5sum of the input bytes
     *
     * @param input the input bytes
     * @return the hex MD5sum of the input bytes
     */
    public static String getMD5Sum(final byte[] input) {
        return md5Hex(input);
    }

    /**
     * Provide a SHA-1sum of the input string
     *
     * @param input the input string
     * @return the hex SHA-1sum of the input string
     */
    public static String getSHA1Sum(final String input) {
        byte[] inputBytes = input.getBytes(UTF_8);
        return getSHA1Sum(inputBytes);
    }

    /**
     * Provide a SHA-256sum of the input string
     *
     * @param input the input string
     * @return the hex SHA-256sum of the input string
     */
    public static String getSHA256Sum(String input) {
        return sha256Hex(input.getBytes(UTF_8));
    }

    /**
     * Provide a SHA-1sum of the input bytes
     *
     * @param input the input bytes
     * @return the hex SHA-1sum of the input bytes
     */
    public static String getSHA1Sum(final byte[] input) {
        return sha1Hex(input);
    }
}
