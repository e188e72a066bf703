package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public final class StringUtils {
    private StringUtils() {}

    public static boolean containsAny(@Nullable String str, @Nullable String[] searchStrs) {
        if (str == null || searchStrs == null) {
            return false;
        }
        for (String searchStr : searchStrs) {
            if (org.apache.commons.lang.StringUtils.contains(str, searchStr)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAnyIgnoreCase(@Nullable String str, @Nullable String[] searchStrs) {
        if (str == null || searchStrs == null) {
            return false;
        }
        for (String searchStr : searchStrs) {
            if (org.apache.commons.lang.StringUtils.containsIgnoreCase(str, searchStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A nice substitute for {@link java.lang.String#toLowerCase()}, which uses the default Locale. This assumes
     * situations that use this will have no worries about using US Locale to lower case !!
     *
     * @param s The string to lower case
     * @return The lower cases string, or null
     */
    @CheckForNull
    public static String lowerCaseUS(@Nullable String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase(Locale.US);
    }


    public static List<String> csvToList(@Nullable String csv) {
        if (csv == null) {
            return Collections.emptyList();
        }

        String[] csvArray = csv.split(",");
        List<String> csvList = new ArrayList<String>(csvArray.length);

        for (String s : csvArray) {
            String value = org.apache.commons.lang.StringUtils.trimToNull(s);
            if (value != null) {
                csvList.add(value);
            }
        }

        return csvList;
    }

}
