package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of glob patterns ('*' any run of characters, '?' any one character) and regular
 * expressions, tested as a whole against a string.
 */
public class GlobStringList {

    private final List<Pattern> _patterns = new ArrayList<>();

    /**
     * Adds a glob pattern.
     */
    public void add(final String glob) {
        addRegex(convertGlobToRegex(glob));
    }

    /**
     * Adds a regular expression, which must match the whole string.
     */
    public void addRegex(final String regex) {
        _patterns.add(Pattern.compile(regex));
    }

    /**
     * @return true when any pattern matches the whole string; false for null
     */
    public boolean matchesAny(final String s) {
        if (s == null) {
            return false;
        }
        for (final Pattern p : _patterns) {
            if (p.matcher(s).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a glob to a regular expression: '*' becomes ".*", '?' becomes "." and every other
     * character is matched literally.
     */
    public static String convertGlobToRegex(final String glob) {
        final StringBuilder sb = new StringBuilder(glob.length() + 8);
        final StringBuilder literal = new StringBuilder();
        for (final char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        return sb.toString();
    }
}
