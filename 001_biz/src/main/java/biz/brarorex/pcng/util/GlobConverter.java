package biz.brarorex.pcng.util;

import java.util.regex.Pattern;

/**
 * Turns glob patterns ('*' and '?') into compiled regular expressions.
 */
public final class GlobConverter {

    private GlobConverter() {
    }

    /**
     * @param flags {@link Pattern} flags, e.g. {@link Pattern#CASE_INSENSITIVE}
     * @return the glob as a pattern that must match a whole string
     */
    public static Pattern globToCompiledRegex(final String glob, final int flags) {
        return Pattern.compile(GlobStringList.convertGlobToRegex(glob), flags);
    }
}
