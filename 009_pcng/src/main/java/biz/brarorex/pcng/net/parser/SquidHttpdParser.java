package biz.brarorex.pcng.net.parser;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses the squid HTTPD log format.
 */
public class SquidHttpdParser extends LogLineParser {
    private static final Pattern REGEX_ANY_WHITESPACE = Pattern.compile("\\s+");
    private static final int FIELD_TIME = 3;
    private static final int FIELD_USERNAME = 2;
    private static final int FIELD_BYTES_RECEIVED = 9;
    private static final int FIELD_SOURCE = 10;
    private static final int FIELD_URL = 6;
    private static final String[] MONTHS =
        new String[] {
            "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC",
        };
    private Calendar _calendar;

    public SquidHttpdParser() {
        _calendar = Calendar.getInstance();
        _calendar.clear();
    }

    /*
     * (non-Javadoc)
     * @see biz.brarorex.pcng.net.parser.LogLineParser#parseLine(biz.brarorex.pcng.net.parser.ParsedLineData,
     * java.lang.String)
     */
    public void parseLine(ParsedLineData lineData, String line) throws LogParseException {
        String fields[] = splitLogLine(line);

        lineData.setUserName(fields[FIELD_USERNAME].trim());
        lineData.setTime(parseHTTPDateTime(fields[FIELD_TIME]));

        // URLs that are denied do not consume data usage.
        if (fields[FIELD_SOURCE].indexOf("_DENIED") >= 0) {
            // Whoops, don't allow usage data to be recorded for this.
            lineData.setIgnored(true);
            return;
        }

        // ignore user is machine account
        if (isIgnoredUser(lineData.getUserName())) {
            lineData.setIgnored(true);
            return;
        }

        if (isIgnoredHost(extractHostFromURL(fields[FIELD_URL]))) {
            lineData.setIgnored(true);
            return;
        }

        // Anything that was from cache, no usage was *really* incurred.
        if (fields[FIELD_SOURCE].indexOf("_HIT") >= 0) {
            lineData.setCached(true);
        }

        lineData.setBytesReceived(parseLongField("bytes_received", fields[FIELD_BYTES_RECEIVED]));
        lineData.setBytesSent(0);
    }

    private long parseHTTPDateTime(String httpdDateTime) throws LogParseException {
        // It sometimes looks like [01/Jul/2004:14:34:05 +1000] and sometimes like 01/Jul/2004:14:34:05
        if (httpdDateTime.charAt(0) == '[') {
            httpdDateTime = httpdDateTime.substring(1);
        }

        String dateStr = httpdDateTime.substring(0, 11);
        String date[] = dateStr.split("/");
        if (date.length != 3) {
            throw new LogParseException("Unexpected date format: " + dateStr);
        }

        String timeStr = httpdDateTime.substring(12);
        String time[] = timeStr.split(":");
        if (time.length != 3) {
            throw new LogParseException("Unexpected time format: " + timeStr);
        }

        // parse the month into an integer
        String monthStr = date[1].trim().toUpperCase(Locale.US);
        int month = -1;

        for (int i = 0; i < MONTHS.length; ++i) {
            if (MONTHS[i].equals(monthStr)) {
                month = i;
                break;
            }
        }

        if (month == -1) {
            throw new LogParseException("Invalid month: " + monthStr);
        }

        try {
            _calendar.set(Integer.parseInt(date[2]), month, Integer.parseInt(date[0]), Integer.parseInt(time[0]),
                Integer.parseInt(time[1]), Integer.parseInt(time[2]));
        } catch (NumberFormatException nfe) {
            throw new LogParseException("Invalid date/time format: " + dateStr + " " + timeStr);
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
            throw new LogParseException("Line in Squid native log is shorter than expected.");
        }

        String[] fields = REGEX_ANY_WHITESPACE.split(line);

        // 11 fields expected, up to and including the source field.
        if (fields.length < FIELD_SOURCE + 1) {
            throw new LogParseException("Unexpected number of fields in Squid Native Log: " + fields.length);
        }

        return fields;
    }
}
