/*
 * Accumulates error messages, each with an optional cause, in the order they are recorded, so a
 * caller can read them back and count them after a run; clearErrors empties the collector for
 * reuse.
 */
package biz.brarorex.pcng.util;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollector implements ErrorRecorder {

    public static class ErrorHolder {
        private String _message;
        private Throwable _cause;

        public ErrorHolder(String message, Throwable cause) {
            _message = message;
            _cause = cause;
        }

        public Throwable getCause() {
            return _cause;
        }

        public String getMessage() {
            return _message;
        }
    }

    private List<ErrorHolder> _errors = new ArrayList<ErrorHolder>();

    public void recordError(String message) {
        _errors.add(new ErrorHolder(message, null));
    }

    public void recordError(String message, Throwable cause) {
        _errors.add(new ErrorHolder(message, cause));
    }

    /**
     * Returns the live internal list, so any change made through it changes this collector's
     * errors.
     */
    public List<ErrorHolder> getErrors() {
        return _errors;
    }

    public int getErrorCount() {
        return _errors.size();
    }

    public void clearErrors() {
        _errors.clear();
    }


}
