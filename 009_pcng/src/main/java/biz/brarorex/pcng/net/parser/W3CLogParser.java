package biz.brarorex.pcng.net.parser;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to parse W3C format proxy logs.
 *
 */
public class W3CLogParser extends LogLineParser {
    
    private static final Log logger = LogFactory.getLog(W3CLogParser.class);
    
    private final static Pattern REGEX_TAB = Pattern.compile("\\t");
    
    private static final String W3C_FIELDS_MARKER = "#Fields:";
    
    private static final String FIELD_CS_USERNAME = "cs-username";
    private static final String FIELD_C_USERNAME = "c-username";
    private static final String FIELD_CS_BYTES = "cs-bytes";
    private static final String FIELD_SC_BYTES = "sc-bytes";
    private static final String FIELD_SC_SOURCE = "s-object-source";
    private static final String FIELD_DATE = "date";
    private static final String FIELD_TIME = "time";
    private static final String FIELD_CS_URI = "cs-uri";
    private static final String FIELD_ACTION = "action";
    
    private String _formatLine;
    
    private int _fieldCount = -1;
    private int _fieldUsername = -1;
    private int _fieldReceived = -1;
    private int _fieldSent = -1;
    
    private int _fieldSource = -1;
    private int _fieldURL = -1;
    
    private int _fieldDate = -1;
    private int _fieldTime = -1;
    private int _fieldAction = -1;
    
    /**
     * This one Calendar is reused for every line, so a parser instance must not be shared between
     * threads.
     */
    private Calendar _calendar = Calendar.getInstance();
    
    public W3CLogParser() {
        // Clearing zeroes every field, including milliseconds, which set(...) in parseW3CDateTime
        // never touches, so parsed times always fall on whole seconds.
        _calendar.clear();
        // Every parsed date and time is read as UTC.
        _calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    private static final String STATE_PREFIX = "w3c.";
    private static final String STATE_FORMAT_LINE = STATE_PREFIX + "format-line";

    @Override
    public void setParserState(Properties properties) {
        String value;
        
        // Restoring the saved header lets parsing resume partway through a file whose #Fields:
        // line was already read. Without it every data line fails until a new header appears.
        value = properties.getProperty(STATE_FORMAT_LINE);
        if (StringUtils.isNotBlank(value)) {
            handleW3CFormatLine(value);
        }

    }

    @Override
    public Properties getLineParserState() {
        Properties p = new Properties();
        if (StringUtils.isNotBlank(_formatLine)) {
            p.setProperty(STATE_FORMAT_LINE, _formatLine);
        }
        
        return p;
    }

    private void handleW3CFormatLine(String formatLine) {
        if (StringUtils.isNotBlank(formatLine)) {
            // The trimmed line is stored before validation, so getLineParserState saves even a
            // header that failed the checks below.
            _formatLine = formatLine.trim();
            
            //#Fields: date time c-ip cs-username cs-auth-type s-computername s-ip r-ip s-port cs-version 
            //cs(User-Agent) cs(Cookie) cs(Referer) cs-host cs-uri-stem cs-uri-query sc-status s-event s-bytes 
            //cs-bytes time-tak s-timetaken cs-protocol-version s-transfer-time s-transfer-volume cs-auth-groups

            try {
                String[] fieldNames = REGEX_TAB.split(formatLine);
                // Data lines must split into exactly this many tab-separated columns. A header
                // with no tabs gives a single field name.
                _fieldCount = fieldNames.length;
            
                // The username may be in cs-username or c-username. Checking for both
                _fieldUsername = getIndexOf(fieldNames, FIELD_CS_USERNAME);
                // cs-username wins when both columns are present.
                if (_fieldUsername < 0) {
                    _fieldUsername = getIndexOf(fieldNames, FIELD_C_USERNAME);
                }
            
                //do we have a date field
                _fieldDate = getIndexOf(fieldNames, FIELD_DATE);
            
                //do we have a time field?
                _fieldTime = getIndexOf(fieldNames, FIELD_TIME);
            
                _fieldSent = getIndexOf(fieldNames, FIELD_CS_BYTES);  // bytes sent from client(sent from user's browser)
                _fieldReceived = getIndexOf(fieldNames, FIELD_SC_BYTES); // bytes sent to client (received by user's browser)
                
                _fieldSource = getIndexOf(fieldNames, FIELD_SC_SOURCE); // cache or content location (if it is from the cache)
                
                _fieldURL = getIndexOf(fieldNames, FIELD_CS_URI); // full url requested
                
                _fieldAction = getIndexOf(fieldNames, FIELD_ACTION); // Denied or Allowed
                
                if (_fieldUsername < 0) {
                    throw new LogParseException("Missing username field.");
                }
                
                if (_fieldReceived < 0) {
                    throw new LogParseException("Missing received bytes field.");
                }
                
                if (_fieldDate < 0) {
                    throw new LogParseException("Missing date field.");
                }
                
                if (_fieldTime < 0) {
                    throw new LogParseException("Missing time field.");
                }
                
            } catch (Exception e) {
                // Errors are logged, not rethrown. Indices already assigned from this header stay
                // in place, but the username index is reset so parseLine rejects every data line.
                _fieldUsername = -1;
                logger.error("Invalid format log line: " + e.getMessage());
            }
        }        
    }
    
    /**
     * Case-insensitive; returns the first matching column, or -1 when absent.
     */
    private int getIndexOf(String[] values, String findValue) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(findValue)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void parseLine(ParsedLineData lineData, String line) throws LogParseException {
        // Any '#' line is a directive and is ignored with time -1. Only #Fields: changes the
        // layout, and a later one replaces the column map mid-file.
        if (line.charAt(0) == '#') { 
            lineData.setTime(-1l);
            lineData.setIgnored(true);
            
            if (line.startsWith(W3C_FIELDS_MARKER)) {
                // The marker match is case-sensitive, unlike the field-name lookup.
                String formatLine = line.substring(W3C_FIELDS_MARKER.length()).trim();
                handleW3CFormatLine(formatLine);
            }
            return;
        }
        
        // The username index doubles as the flag that a usable header has been seen.
        if (_fieldUsername < 0) {
            // Cannot process line because the W3C format line has not been found.
            throw new LogParseException("Cannot process line because the W3C format line has not been found. "
                    + "Check that W3C log format is being used.");
        }
        
        String[] fields = splitLogLine(line);
        
        lineData.setUserName(fields[_fieldUsername].trim());

        // Time is parsed before the Denied and ignore checks, so a bad date throws even for lines
        // that would be skipped.
        lineData.setTime(parseW3CDateTime(fields[_fieldDate], fields[_fieldTime]));
        
        if (_fieldAction >= 0) {
            // denied requests
            if ("Denied".equalsIgnoreCase(fields[_fieldAction].trim())) {
                lineData.setIgnored(true);
                return;
            }
        }
        
        if (isIgnoredUser(lineData.getUserName())) {
            lineData.setIgnored(true);
            return;
        }

        String host = null;
        
        // Attempt to extract host name from proxy url, if its present in the log
        if (_fieldURL >= 0) {
            host = extractHostFromURL(fields[_fieldURL]);
        }
        
        if (host != null && isIgnoredHost(host)) {
            lineData.setIgnored(true);
            return;
        }
        
        // Cache detection is a case-sensitive substring match on "Cache". Cached lines are flagged
        // but still counted below.
        if (_fieldSource >= 0) {
            // Check if it was served from cache.
            if (fields[_fieldSource].lastIndexOf("Cache") >= 0) {
                // Cached content - mark it as cached, but still return the line data
                lineData.setCached(true);
            }
        }
        
        lineData.setBytesReceived(parseLongField("bytes_received", fields[_fieldReceived]));
        
        // Without a cs-bytes column, sent bytes default to 0.
        if (_fieldSent >= 0) {
            lineData.setBytesSent(parseLongField("bytes_received", fields[_fieldSent]));
        } else {
            lineData.setBytesSent(0l);
        }
    }
    
    /**
     * The date must split on '-' into three parts and the time on ':' into three, each a plain
     * integer, except that any fractional part of the seconds is dropped. Months are 1-based in
     * the log and 0-based in Calendar, so 03 becomes index 2.
     */
    private long parseW3CDateTime(String dateField, String timeField) throws LogParseException {
        String[] dateParts = dateField.split("-");
        if (dateParts.length == 3) {
            // Good.
        } else {
            throw new LogParseException("Unexpected date format: " + dateField);
        }
        
        // 00:11:49.581
        String[] timeParts = timeField.split(":");
        if (timeParts.length == 3) {
            // Good.
        } else {
            throw new LogParseException("Unexpected time format: " + timeField);
        }
        
        try {
            // Calendar is lenient by default, so out-of-range values roll over instead of failing;
            // month 13 lands in January of the next year.
            _calendar.set(
                    Integer.parseInt(dateParts[0]), 
                    Integer.parseInt(dateParts[1]) - 1, 
                    Integer.parseInt(dateParts[2]),
                    Integer.parseInt(timeParts[0]),
                    Integer.parseInt(timeParts[1]),
                    Integer.parseInt(StringUtils.substringBefore(timeParts[2], "."))
                    );
        } catch (NumberFormatException nfe) {
            throw new LogParseException("Invalid date/time format: " + dateField + " " + timeField);
        }
        
        return _calendar.getTimeInMillis();
    }
    
    private String[] splitLogLine(String line) throws LogParseException {
        // Lines shorter than 60 characters are rejected before the column count is checked.
        final int minLength = 60;
        
        if (line.length() < minLength) {
            throw new LogParseException("Line in W3C log is shorter than expected.");
        }
        
        String[] fields = REGEX_TAB.split(line);

        // String.split drops trailing empty strings, so a line whose last columns are empty yields
        // fewer fields than _fieldCount and is rejected here.
        if (fields.length != _fieldCount) {
            throw new LogParseException("Unexpected number of fields in W3C. Found "
                            + fields.length + ", expecting " + _fieldCount + " fields.");
        }

        return fields;
    }
}
