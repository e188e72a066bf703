package biz.brarorex.pcng.net.parser;

import biz.brarorex.pcng.net.util.FastIgnoredHostMatcher;
import biz.brarorex.pcng.net.util.IgnoredHostMatcher;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Parses a log line to extract the user name and data used.
 */
public abstract class LogLineParser {
    protected IgnoredHostMatcher _ignoredRemoteHosts = new FastIgnoredHostMatcher();

    /**
     * Called when a log file is opened. The parser can use this to set up its internal state.
     */
    public void setParserState(Properties properties) {
        // no-op in base class
    }

    /**
     * Called just before a log file is closed. The parser can use this to finish up, and set properties on this object
     * that will be used the next time we encounter the same log file.
     */
    public Properties getLineParserState() {
        return new Properties();
    }

    /**
     * Parse a line into the parsed line holder.
     * 
     * @param lineData the output holder for the parsed line.
     * @param line the input line to parse.
     */
    public abstract void parseLine(ParsedLineData lineData, String line) throws LogParseException;

    public long parseLongField(String fieldName, String longString) throws LogParseException {
        if (StringUtils.isBlank(longString) || longString.equals("-")) {
            return 0L;
        }

        try {
            return Long.parseLong(longString);
        } catch (NumberFormatException e) {
            throw new LogParseException("Invalid number format in field: " + fieldName + " Value: " + longString);
        }
    }

    public String extractHostFromURL(String url) {
        int i = url.indexOf('/');
        if (i == -1) {
            if (!url.startsWith("http")) {
                // No slash. Assume this is just the hostname:port
                return sanitizeHostname(url);
            } else {
                return null;
            }
        }

        ++i;// skip slash

        // Skip past multiple slashes.
        while (i < url.length() && url.charAt(i) == '/') {
            ++i;
        }

        int startOfHost = i;
        int endOfHost = url.indexOf('/', startOfHost);
        String host;
        if (endOfHost < 0) {
            host = url.substring(startOfHost);
        } else {
            host = url.substring(startOfHost, endOfHost);
        }

        return sanitizeHostname(host);
    }

    private String sanitizeHostname(String host) {
        // Remove port number
        int colonIndex = host.lastIndexOf(':');
        if (colonIndex > 0) {
            host = host.substring(0, colonIndex);
        }

        return StringUtils.trimToNull(host);
    }

    public boolean isIgnoredUser(String userName) {
        if (userName == null)
            return true;

        userName = userName.trim();
        int strLen = userName.length();
        // Ignore garbage usernames.
        if (strLen <= 1) {
            return true;
        }

        if (strLen > 50) {
            return true;
        }

        // ignore user is machine account
        char lastChar = userName.charAt(strLen - 1);
        if (lastChar == '$') {
            return true;
        }

        // ignore user names that end with a backslash.
        if (lastChar == '\\') {
            return true;
        }

        // ignore out of the box names
        if (userName.equalsIgnoreCase("anonymous") || userName.equalsIgnoreCase("guest")
            || userName.equalsIgnoreCase("defaultuser")) {
            return true;
        }

        return false;
    }

    public final boolean isIgnoredHost(String host) {
        return _ignoredRemoteHosts.isIgnoredHost(host);
    }

    public void setIgnoredRemoteHosts(IgnoredHostMatcher ignoredRemoteHosts) {
        this._ignoredRemoteHosts = ignoredRemoteHosts;
    }
}
