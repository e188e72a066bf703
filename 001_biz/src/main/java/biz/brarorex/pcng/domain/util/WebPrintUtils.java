package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Util class for web print related things.
 * </p>
 */
public class WebPrintUtils {

    /**
     * The doc name used with using the web print api. Important this always comes through as the
     * doc name unchanged.
     */
    private static final Pattern WEB_PRINT_JOB_DOCUMENT_NAME = Pattern
        .compile(".*WP\\.[a-zA-Z0-9]{6}-" +
                ".*-.*");

    /**
     * Six letters or digits plus one of four suffixes, e.g. "DCEZUZ.data". The whole trimmed name
     * must match.
     */
    private static final Pattern WEB_PRINT_FILE_NAME_REGEX =
            Pattern.compile
                    ("[a-zA-Z0-9]{6}\\.(status|metadata|data|lock)");


    /**
     * Length limit passed on to sanitiseFileName.
     */
    private static final int MAX_FILE_NAME_LENGTH = 150;


    /**
     * Return true if the given document name uses the web print doc name format.
     *
     * @param documentName submitted document name
     * @return true if the given document name uses the web print doc name format.
     */
    public static boolean isWebPrintDocumentName(String documentName) {
        // The name is trimmed first. Null is treated as "" and does not match.
        return WEB_PRINT_JOB_DOCUMENT_NAME.matcher(StringUtils.trimToEmpty(documentName)).matches();
    }


    /**
     * Return true if the given fileName is a web print file name.
     * @param fileName the name of the file
     *
     * @return true if the given fileName is a web print file name. else false.
     */
    public static boolean isWebPrintFileName(String fileName) {
        return WEB_PRINT_FILE_NAME_REGEX.matcher(StringUtils.trimToEmpty(fileName)).matches();
    }


    /**
     * Extracts a web print print job UID from a web print job document name.
     *
     * @param documentName the doc name of the job.
     * @return the extracted web print UID. Or null if not a web print job document.
     * @see #isWebPrintDocumentName(String) 
     */
    public static String extractWebPrintUIDFromDocumentName(String documentName) {
        if (!isWebPrintDocumentName(documentName)) {
            return null;
        }
        // Takes the text after the first "WP." up to the next "-", e.g. "report WP.ABC123-1-2"
        // gives "ABC123".
        return StringUtils.substringBetween(StringUtils.trimToEmpty(documentName), "WP.", "-");
    }


    /**
     * Helper to extract the UID from a file name in an incoming directory.
     * @param fileName a valid web print file name to get the UID out of. No validation done here, so this is the same as calling:
     *                 <code>StringUtils.substringBeforeLast(fileName, ".");</code>
     *
     * @return the uid from a file name like: DCEZUZ.data etc.
     */
    public static String extractWebPrintUIDFromFileName(String fileName) {
        // Returns everything before the last dot, e.g. "DCEZUZ.data" gives "DCEZUZ". A name with
        // no dot is returned whole.
        return StringUtils.substringBeforeLast(fileName, ".");
    }


    /**
     * Sanitises a freeform document name for use as a file name.
     *
     * @param documentName String to sanitise
     * @return input string with illegal characters for file names removed.
     */
    public static String sanitiseDocumentName(String documentName) {
        // Passes "" as the replacement string and 150 as the length limit.
        return IOUtils.sanitiseFileName(documentName, "", MAX_FILE_NAME_LENGTH);
    }

}
