package biz.brarorex.pcng.util;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Random strings for secrets, keys and nonces, drawn from a cryptographically strong source.
 */
public final class PCRandomStringUtil {

    private PCRandomStringUtil() {
    }

    public static String randomAlphanumeric(int count) {
        return RandomStringUtils.secure().nextAlphanumeric(count);
    }

    public static String randomNumeric(int count) {
        return RandomStringUtils.secure().nextNumeric(count);
    }
}
