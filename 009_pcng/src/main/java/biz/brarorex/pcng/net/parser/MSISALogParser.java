/*
 * Turns one comma-separated ISA proxy log line into a ParsedLineData. It splits the line, sets the
 * user name and timestamp, marks the line ignored for filtered users or hosts, flags cache-served
 * traffic, and stores the sent and received byte counts. Field positions are fixed zero-based
 * indexes into the split line. Dates are built on one reused Calendar, so an instance is not fit
 * for concurrent use.
 */
package biz.brarorex.pcng.net.parser;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parser log file for MS ISA server log files.
 */
public class MSISALogParser extends LogLineParser {
    /**
     * Only a comma followed by at least one whitespace character separates fields, so a comma with
     * no space after it stays inside a field.
     */
    private static final Pattern REGEX_DELIM = Pattern.compile(",\\s+");// comma with 1+ spaces
    private static final int FIELD_USERNAME = 1;
    private static final int FIELD_SENT = 13;
    private static final int FIELD_RECEIVED = 14;
    private static final int FIELD_SOURCE = 20;
    private static final int FIELD_REMOTE_HOST = 9;
    private static final int FIELD_URL = 18;
    private static final int FIELD_DATE = 4;
    private static final int FIELD_TIME = 5;
    /**
     * One more than the highest index read (FIELD_SOURCE, 20), so every fields[] access in
     * parseLine is in range.
     */
    private static final int MIN_FIELDS = 21;

    private Calendar _calendar;

    public MSISALogParser() {
        _calendar = Calendar.getInstance();
        // Clearing leaves milliseconds and other unset fields at zero; later set calls overwrite
        // only year through second, so each timestamp falls on a whole second.
        _calendar.clear();
    }

    /*
     * (non-Javadoc)
     * @see biz.brarorex.pcng.net.parser.LogLineParser#parseLine(biz.brarorex.pcng.net.parser.ParsedLineData,
     * java.lang.String)
     */
    public void parseLine(ParsedLineData lineData, String line) throws LogParseException {
        String[] fields = splitLogLine(line);
        // Name and time are stored before the ignore checks, so even ignored lines carry them.
        lineData.setUserName(fields[FIELD_USERNAME].trim());

        lineData.setTime(parseISADateTime(fields[FIELD_DATE], fields[FIELD_TIME]));

        // ignore user is machine account
        if (isIgnoredUser(lineData.getUserName())) {
            lineData.setIgnored(true);
            return;
        }

        String host = fields[FIELD_REMOTE_HOST];
        // A "-" or blank host column falls back to the host inside the URL column; if that yields
        // null, the host filter is skipped.
        if (host.equals("-") || StringUtils.isBlank(host)) {
            host = extractHostFromURL(fields[FIELD_URL]);
        }
        if (host != null && isIgnoredHost(host)) {
            lineData.setIgnored(true);
            return;
        }

        // Anything that was from cache, no usage was *really* incurred.
        String source = fields[FIELD_SOURCE];
        // Cache-served lines are flagged, but their byte counts are still filled in below.
        if (source.lastIndexOf("Cache") >= 0) {
            lineData.setCached(true);
        }

        lineData.setBytesReceived(parseLongField("bytes_received", fields[FIELD_RECEIVED]));
        lineData.setBytesSent(parseLongField("bytes_sent", fields[FIELD_SENT]));
    }

    private long parseISADateTime(String dateField, String timeField) throws LogParseException {
        String date[] = dateField.split("/");
        if (date.length != 3) {
            throw new LogParseException("Unexpected date format: " + dateField);
        }

        String time[] = timeField.split(":");
        if (time.length != 3) {
            throw new LogParseException("Unexpected time format: " + timeField);
        }

        try {
            String year = date[2];
            if (year.length() == 2) {
                // Two-digit years are taken as 20xx, and other lengths are used as written. For
                // example, "15/03/07" becomes 15 March 2007, with month 3 passed to Calendar as 2.
                year = "20" + year;
            }

            _calendar.set(Integer.parseInt(year), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]), Integer
                .parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
        } catch (NumberFormatException nfe) {
            throw new LogParseException("Invalid date/time format: " + dateField + " " + timeField);
        }

        return _calendar.getTimeInMillis();
    }

    private String[] splitLogLine(String line) throws LogParseException {
        // Heuristic for the minimum # of characters expected. This can be used to reject lines that are obviously
        // wrong.
        // This will also help with reducing CPU time to parse the line by avoiding going through the expensive regex
        // code below.
        final int LOG_LINE_MIN_SIZE = 60;// # of characters
        if (line.length() < LOG_LINE_MIN_SIZE) {
            throw new LogParseException("Line is shorter than expected.");
        }

        String[] fields = REGEX_DELIM.split(line);

        if (fields.length < MIN_FIELDS) {
            throw new LogParseException("Unexpected number of fields. Found only " + fields.length + ".");
        }

        return fields;
    }
}
