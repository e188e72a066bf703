/*
 * Records one parse failure as the log file name, a line number and a message. The setters allow
 * each value to be changed after construction.
 */
package biz.brarorex.pcng.net;

public class ParseError {
    private String _logFileName;
    private long _line;
    private String _message;

    public ParseError(String logFileName, long line, String message) {
        _logFileName = logFileName;
        _line = line;
        _message = message;
    }

    public String getLogFileName() {
        return _logFileName;
    }

    public void setLogFileName(String logFileName) {
        _logFileName = logFileName;
    }

    public long getLine() {
        return _line;
    }

    public void setLine(long line) {
        _line = line;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }
}
