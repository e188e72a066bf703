package biz.brarorex.pcng.net.parser;

/**
 * Thrown by a {@link LogLineParser} when a proxy log line cannot be parsed.
 */
public class LogParseException extends Exception {

    public LogParseException(String message) {
        super(message);
    }
}
