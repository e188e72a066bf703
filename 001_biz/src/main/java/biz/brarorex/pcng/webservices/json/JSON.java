package biz.brarorex.pcng.webservices.json;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal JSON writer for null, String, Double, Integer, Boolean, List and Map. Any other type
 * throws.
 */
public final class JSON {

    /**
     * <p>
     * JSON serialization method. Converts the given <code>java.lang.Object</code> into its JSON string representation.
     * </p>
     *
     * @param obj The Java value or object to convert.
     * @return The JSON string representation of the given <code>Object</code>.
     */
    public static String serialize(Object obj) {

        StringBuilder sb = new StringBuilder();
        serialize(sb, obj);
        return sb.toString();
    }

    /* Internal worker method. */
    private static void serialize(StringBuilder sb, Object obj) {

        // The explicit null case is needed because a pattern switch without it throws
        // NullPointerException on null.
        switch (obj) {
            case null:
                sb.append("null");
                break;
            case String s:
                // Backslash, double quote and control characters are escaped. Backslashes go first
                // so the backslashes added before quotes and control characters are not doubled.
                sb.append('\"').append(escapeControl(s.replace("\\", "\\\\").replace("\"", "\\\""))).append('\"');
                break;
            case Double v:
                // Always six decimals with '.' as the separator, e.g. 1.5 gives 1.500000.
                DecimalFormat df = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
                sb.append(df.format(v));
                break;
            // Long, Float and other Number types are not matched and reach the default case.
            case Integer i:
                sb.append(i);
                break;
            case Boolean b:
                sb.append(b);
                break;
            case List<?> l:
                {
                    sb.append('[');
                    boolean first = true;
                    for (Object el : l) {
                        if (!first) {
                            sb.append(',');
                        }
                        serialize(sb, el);
                        first = false;
                    }
                    sb.append(']');
                }
                break;
            case Map<?, ?> m:
                {
                    sb.append('{');
                    boolean first = true;
                    // Keys go through the same method, so only String keys come out quoted. Entry
                    // order follows the map's iteration order.
                    for (Map.Entry<?, ?> el : m.entrySet()) {
                        if (!first) {
                            sb.append(',');
                        }
                        serialize(sb, el.getKey());
                        sb.append(':');
                        serialize(sb, el.getValue());
                        first = false;
                    }
                    sb.append('}');
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported argument type: " + obj.getClass().getName());
        }
    }

    /* Replaces control characters with their \\uXXXX escape. */
    private static String escapeControl(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isISOControl(c)) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private JSON() {}
}
