package biz.brarorex.pcng.net.parser;

import java.util.regex.Pattern;

/**
 * Parses the squid native log format.
 * 
 * <pre>
 * 
 * 1097135391.257    357 192.168.1.164 TCP_MISS/200 20205 GET http://www.example/index.html - DIRECT/203.0.113.87 text/html
 * 
 * </pre>
 * 
 * See squid log file documentation for more details.
 */
public class SquidNativeParser extends LogLineParser {
    private static final Pattern REGEX_ANY_WHITESPACE = Pattern.compile("\\s+");
    private static final int FIELD_TIME = 0;
    private static final int FIELD_USERNAME = 7;
    private static final int FIELD_BYTES_RECEIVED = 4;
    private static final int FIELD_SOURCE = 3;
    private static final int FIELD_URL = 6;

    /*
     * (non-Javadoc)
     * @see biz.brarorex.pcng.net.parser.LogLineParser#parseLine(biz.brarorex.pcng.net.parser.ParsedLineData,
     * java.lang.String)
     */
    public void parseLine(ParsedLineData lineData, String line) throws LogParseException {
        String[] fields = splitLogLine(line);

        double squidTime;
        try {
            squidTime = Double.parseDouble(fields[FIELD_TIME]);
        } catch (NumberFormatException e) {
            throw new LogParseException("Invalid time format in Squid Native Log format: " + fields[FIELD_TIME]);
        }

        lineData.setUserName(fields[FIELD_USERNAME].trim());
        lineData.setTime((long) (squidTime * 1000));

        // URLs that are denied do not consume data usage.
        if (fields[FIELD_SOURCE].lastIndexOf("_DENIED") >= 0) {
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
        if (fields[FIELD_SOURCE].lastIndexOf("_HIT") >= 0) {
            lineData.setCached(true);
        }

        lineData.setBytesReceived(parseLongField("bytes_received", fields[FIELD_BYTES_RECEIVED]));
        lineData.setBytesSent(0);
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

        // 10 fields expected.
        if (fields.length < 10) {
            throw new LogParseException("Unexpected number of fields in Squid Native Log: " + fields.length);
        }

        return fields;
    }
}
