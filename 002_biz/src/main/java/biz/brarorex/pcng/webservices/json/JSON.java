package biz.brarorex.pcng.webservices.json;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
* A <b>JSON</b> conversion helper class.
*/
public final class JSON
{

    /**
     * Serialize the object to a JSON string.
     * <p>
     * The method makes an assumption the underlying object types are one of the following:
     *
     * <ul>
     *   <li>{@link java.lang.String} - output will be converted to a "quoted" JSON string, for example, <code>"some string"</code>
     *   <li>{@link java.lang.Double} - output will be converted to fixed point with 6 zeroes after decimal, for example, <code>123.000000</code>
     *   <li>{@link java.lang.Integer} - output will be converted to a integer, for example, <code>123</code> or <code>-123</code>
     *   <li>{@link java.lang.Boolean} - output will be converted to a boolean, for example, <code>true</code> or <code>false</code>
     *   <li>{@link java.util.List} - output will be converted as a list of serialized elements
     *   <li>{@link java.util.Map} - output will be converted to a JSON map object iterating and serializing the elements
     * </ul>
     *
     * @param obj the object to serialize to JSON
     * @see <a href="http://www.json.org/">http://www.json.org/</a>
     * @return the JSON string
     * @throws IllegalArgumentException if the object it not directly supported
     */
    public static String serialize(Object obj)
    {
        // Every nested list and map appends into this one builder, so no level builds and copies
        // its own string.
        StringBuilder sb = new StringBuilder();
        JSON.serialize(sb, obj);
        return sb.toString();
    }

    /**
     * Serialize the object to a JSON string.
     * <p>
     * This is a recursive method.
     *
     * @param sb StringBuilder the string builder to serialize into
     * @param obj the object to serialize
     */
    private static void serialize(StringBuilder sb, Object obj)
    {
        // null
        if (obj == null)
        {
            // A null at any depth, including list elements and map values, is written as the
            // literal null instead of reaching the unsupported-type branch.
            sb.append("null");
        }

        // string
        else if (obj instanceof String)
        {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again: a"b becomes a\"b, while the reverse order would give
            // a\\"b.
            String s = (String) obj;
            // escape special characters, control characters as \\uXXXX
            sb.append('"')
              .append(escapeControl(s.replace("\\", "\\\\")
                       .replace("\"", "\\\"")))
              .append('"');
        }

        // double
        // the float and double types are not used, always fixed point 6 decimal places
        // not perfect, for now it is good enough
        else if (obj instanceof Double)
        {
            // US symbols keep '.' as the decimal separator under any default locale, and the
            // pattern has no grouping: 1234.5 gives 1234.500000.
            DecimalFormat df = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
            sb.append(df.format(((Double) obj).doubleValue()));
        }

        // integer
        // long not supported, could use BigInteger, if needed
        else if (obj instanceof Integer)
        {
            sb.append(((Integer) obj).intValue());
        }

        // boolean
        else if (obj instanceof Boolean)
        {
            sb.append(((Boolean) obj).booleanValue());
        }

        // array or list
        else if (obj instanceof List)
        {
            List<?> list = (List<?>) obj;

            sb.append('[');
            // A comma goes before every element but the first, so an empty list gives [] and a
            // single element has no separator.
            boolean first = true;
            for (Object el : list)
            {
                if (!first) sb.append(',');
                JSON.serialize(sb, el);
                first = false;
            }
            sb.append(']');
        }

        // map
        else if (obj instanceof Map)
        {
            Map<?, ?> map = (Map<?, ?>) obj;

            sb.append('{');
            boolean first = true;
            // Entries come out in the map's own iteration order; an empty map gives {}.
            for (Map.Entry<?, ?> el : map.entrySet())
            {
                if (!first) sb.append(',');
                // key, must serialize as String
                JSON.serialize(sb, el.getKey());
                sb.append(':');
                // value
                JSON.serialize(sb, el.getValue());
                first = false;
            }
            sb.append('}');
        }

        // unsupported types
        else
        {
            // Any other type, such as Long or Float, ends up here. obj is never null at this point
            // because null is handled first.
            throw new IllegalArgumentException("Unsupported argument type: " + obj.getClass().getName());
        }
    }

    /* Replaces control characters with their \\uXXXX escape. */
    private static String escapeControl(String s)
    {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isISOControl(c))
            {
                out.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    private JSON() {}
}
