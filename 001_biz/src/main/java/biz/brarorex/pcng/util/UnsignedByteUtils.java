package biz.brarorex.pcng.util;

/**
 * Helpers for bytes treated as unsigned values (0 to 255), as used by serial device protocols.
 * Multi-byte values are big-endian: 300 in two bytes is {0x01, 0x2C}.
 */
public final class UnsignedByteUtils {

    private UnsignedByteUtils() {
    }

    /**
     * @return the byte as a value from 0 to 255
     */
    public static int toInt(byte b) {
        return b & 0xFF;
    }

    /**
     * @return the big-endian unsigned value of all the bytes
     */
    public static int toInt(byte[] bytes) {
        return toInt(bytes, 0, bytes.length - 1);
    }

    /**
     * @return the big-endian unsigned value of the bytes from first to last (both included)
     */
    public static int toInt(byte[] bytes, int first, int last) {
        int value = 0;
        for (int i = first; i <= last; i++) {
            value = (value << 8) | toInt(bytes[i]);
        }
        return value;
    }

    /**
     * @return the lowest numBytes bytes of the value, big-endian
     */
    public static byte[] intToByteArray(int value, int numBytes) {
        final byte[] bytes = new byte[numBytes];
        for (int i = numBytes - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * @return the unsigned sum of the bytes from start up to (not including) end
     */
    public static int sum(byte[] bytes, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += toInt(bytes[i]);
        }
        return sum;
    }

    /**
     * @return the XOR of the bytes from start up to (not including) end
     */
    public static byte xor(byte[] bytes, int start, int end) {
        byte result = 0;
        for (int i = start; i < end; i++) {
            result ^= bytes[i];
        }
        return result;
    }

    /**
     * @param bitIndex counted from the least significant bit (0)
     */
    public static boolean isBitOn(byte b, int bitIndex) {
        return (b & (1 << bitIndex)) != 0;
    }

    /**
     * @param s a decimal number from 0 to 255
     * @throws NumberFormatException if it is not
     */
    public static byte valueOf(String s) {
        final int value = Integer.parseInt(s.trim());
        if (value < 0 || value > 255) {
            throw new NumberFormatException("Not an unsigned byte: " + s);
        }
        return (byte) value;
    }

    /**
     * @return the bytes as space separated hex pairs, e.g. "02 1A FF"
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * @return length bytes from offset as space separated hex pairs, e.g. "02 1A FF"
     */
    public static String toHexString(byte[] bytes, int offset, int length) {
        final StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
