package biz.brarorex.pcng.domain.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class SpooledJobUtils {
    /**
     * Captures 36 hex digits or hyphens after "SJ.", the length of a hyphenated UUID. Any text may
     * come before or after it.
     */
    private static final Pattern SPOOLED_JOB_DOCUMENT_NAME_PATTERN = Pattern.compile(".*?SJ\\.([\\p{XDigit}\\-]{36}" +
            ").*"); // accept any hex digit or hyphen

    private SpooledJobUtils() {}


    /**
     * The leading and trailing wildcards let matches() accept any name that contains the marker.
     */
    public static boolean isSpooledJobDocumentName(String documentName) {
        return SPOOLED_JOB_DOCUMENT_NAME_PATTERN.matcher(documentName).matches();
    }

    /**
     * Extracts and returns info from a document name in search of a spooled job id. The pattern expects this:
     *
     * .*?SJ\\.([\\p{XDigit}\\-]{36}).*
     *
     * @param documentName the document name to search for the spooled job UUID pattern.
     * @return the spooled job id if found. Else null.
     */
    @Nullable

    public static String extractSpooledJobIdFromDocumentName(String documentName) {

        Matcher m = SPOOLED_JOB_DOCUMENT_NAME_PATTERN.matcher(documentName);
        // Group 1 is the 36-character id after the first "SJ." that fits the pattern.
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
}
