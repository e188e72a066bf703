/*
 * Turns a print-job entry read over SNMP into an immutable job record, but only when the entry's
 * document name follows the "TRJB_" layout, which packs a document name, a UTC timestamp and a
 * four-digit settings code. parseFromSnmpData is the only way to build an instance: it splits the
 * name with a regular expression, converts the timestamp with parseTimeInUTC, and decodes colour,
 * paper size and duplex from the code. Equality, hashing and ordering use the job id alone.
 */
package biz.brarorex.pcng.ext.device.ricoh;

import biz.brarorex.pcng.util.ObjectUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RicohIcePrintJobInfo implements Comparable<RicohIcePrintJobInfo> {
    private static final Logger logger = LoggerFactory.getLogger(RicohIcePrintJobInfo.class);

    public static final int EMPTY = 0;
    public static final int COMPLETE = 1;
    public static final int RECEIVING = 2;
    public static final int RECEIVING_STOPPED = 3;
    public static final int WAITING = 4;
    public static final int WAITING_STOPPED = 5;
    public static final int PROCESSING = 6;
    public static final int PROCESSING_STOPPED = 7;
    public static final int ABORTED = 8;

    /**
     * Set once by the private constructor; _statusCode is the value isDone compares against the
     * status constants above, and _status is the matching status text passed through unchanged.
     */
    private final int _id;
    private final Date _printTime;
    private final String _documentName;
    private final String _paperSize;
    private final boolean _duplex;
    private final boolean _color;
    private final int _printedPages;
    private final String _status;
    private final int _statusCode;

    private RicohIcePrintJobInfo(int pid, Date printTime, String documentName, String paperSize, boolean color,
            boolean duplex, int printedPages, String status, int statusCode) {
        _id = pid;
        _printTime = printTime;
        _documentName = documentName;
        _paperSize = paperSize;
        _color = color;
        _duplex = duplex;
        _printedPages = printedPages;
        _status = status;
        _statusCode = statusCode;
    }

    @Nullable
    public static RicohIcePrintJobInfo parseFromSnmpData(String snmpDocumentName, int printId,
                                                             int printedPages, String status, int statusCode) {
        // The whole name must match: "TRJB_", a name, "_", eight digits, "T", six digits, "_",
        // four digits. The greedy first group keeps inner underscores, so a name like
        // "TRJB_my_doc_<stamp>_1020" yields the document name "my_doc".
        final Pattern regex = Pattern.compile("TRJB_(.*)_([\\d]{8}T[\\d]{6})_([\\d]{4})");
        final Matcher m = regex.matcher(snmpDocumentName);

        if (!m.matches()) {
            return null; // Not a TRJB job.
        }

        final String docName = m.group(1);
        Date printTime;
        try {
            printTime = parseTimeInUTC(m.group(2));
        }
        catch (ParseException pe) {
            // The regex already fixes the digit layout; if parsing still fails, the job gets the
            // server's current time instead of being dropped.
            logger.warn("Unable to parse Ricoh ICE job time: {}. Assume current time.", m.group(2));
            printTime = new Date();
        }

        // Only the first three digits of the code are read and the fourth is ignored. For "1020",
        // colour is true ('1'), paper is LETTER ('0'), and duplex is false because '2' is not '1'.
        final boolean color = (m.group(3).charAt(0) == '1');
        final String paperSize = getPaperSizeName(m.group(3).charAt(1));
        final boolean duplex = (m.group(3).charAt(2) == '1');

        return new RicohIcePrintJobInfo(
                printId, printTime, docName, paperSize, color, duplex, printedPages, status, statusCode);
    }

    /**
     * COMPLETE, ABORTED and EMPTY count as finished. Receiving, waiting and processing, with their
     * stopped variants, count as still in progress, as does any code outside 0 to 8.
     */
    public static boolean isDone(int statusCode) {
        return statusCode == COMPLETE || statusCode == ABORTED || statusCode == EMPTY;
    }

    /**
     * Digits '0' to '8' map to named sizes; any other character, such as '9', falls through to
     * "CUSTOM".
     */
    private static String getPaperSizeName(char paperSize) {
        String s = "CUSTOM";
        switch (paperSize) {
            case '0':
                s = "LETTER";
                break;
            case '1':
                s = "LEGAL";
                break;
            case '2':
                s = "11X17";
                break;
            case '3':
                s = "A3";
                break;
            case '4':
                s = "A4";
                break;
            case '5':
                s = "A5";
                break;
            case '6':
                s = "B3";
                break;
            case '7':
                s = "B4";
                break;
            case '8':
                s = "B5";
                break;
        }
        return s;
    }

    /**
     * A new formatter on each call keeps SimpleDateFormat's mutable state from being shared
     * between callers. The UTC zone makes a "T000000" time mean midnight UTC rather than
     * server-local midnight.
     */
    private static Date parseTimeInUTC(String timeInUTC) throws ParseException {
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(timeInUTC);
    }

    public Date getPrintTime() {
        return _printTime;
    }

    public String getPaperSize() {
        return _paperSize;
    }

    public boolean isDuplex() {
        return _duplex;
    }

    public boolean isColor() {
        return _color;
    }

    public String getDocumentName() {
        return _documentName;
    }

    public int getPrintedPages() {
        return _printedPages;
    }

    public String getStatus() {
        return _status;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public int getId() {
        return _id;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    /**
     * Only the job id is compared, so two records of the same job taken at different statuses are
     * equal and collapse to one entry in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RicohIcePrintJobInfo) {
            final RicohIcePrintJobInfo r = (RicohIcePrintJobInfo) o;
            return this._id == r._id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return _id;
    }

    /**
     * Orders by ascending job id, consistent with equals.
     */
    @Override
    public int compareTo(RicohIcePrintJobInfo o) {
        if (o == null) {
            return _id;
        }
        return _id - o._id;
    }
}
