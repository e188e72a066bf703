/*
 * Collects the result of parsing one log file: its name, the line count, per-user traffic data and
 * parse errors. getUserNetData(SortBy) can reorder the stored user list.
 */
package biz.brarorex.pcng.net;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParseSummary {
    private String _logFileName;
    private long _lines;
    private List<UserNetData> _userNetData;
    private List<ParseError> _parseErrors;

    // Sort orders for the user data.
    public enum SortBy {
        BYTES_RECEIVED
    }

    public long getLines() {
        return _lines;
    }

    public void setLines(long lines) {
        _lines = lines;
    }

    public String getLogFileName() {
        return _logFileName;
    }

    public void setLogFileName(String logFileName) {
        _logFileName = logFileName;
    }

    public List<ParseError> getParseErrors() {
        return _parseErrors;
    }

    public void setParseErrors(List<ParseError> parseErrors) {
        _parseErrors = parseErrors;
    }

    public void addParseError(ParseError parseError) {
        // setParseErrors must have supplied a list first, because the field starts out null.
        _parseErrors.add(parseError);
    }

    public List<UserNetData> getUserNetData() {
        return _userNetData;
    }

    /**
     * Sorts the list of user data by the sortBy type.
     *
     * @param sortBy
     *            the type of data to sort the data by.
     * @return Sorted list of user data.
     */
    public List<UserNetData> getUserNetData(SortBy sortBy) {

        if (sortBy == SortBy.BYTES_RECEIVED) {
            // Orders by bytes received in descending order. For example, 500, 200, 900 becomes
            // 900, 500, 200. Equal values return 0, and since Collections.sort is stable, they
            // keep their relative order.
            final Comparator<UserNetData> sortingComparator = new Comparator<UserNetData>() {
                public int compare(UserNetData o1, UserNetData o2) {
                    if (o1.getBytesReceived() < o2.getBytesReceived()) {
                        return 1;
                    } else if (o1.getBytesReceived() > o2.getBytesReceived()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            };
            // The stored list is sorted in place and the same list is returned, so
            // getUserNetData() shows the sorted order afterwards.
            Collections.sort(_userNetData, sortingComparator);
            return _userNetData;
        }
        // Reached only when sortBy is null, since BYTES_RECEIVED is the only constant.
        return null;
    }

    public void setUserNetData(List<UserNetData> userNetData) {
        _userNetData = userNetData;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("File: ").append(_logFileName).append('\n');
        sb.append("Lines: ").append(_lines).append('\n');
        sb.append("User data: ").append('\n');
        // Both lists must be set before this is called. The errors are printed by line and message
        // only, without their file name.
        for (UserNetData data : _userNetData) {
            sb.append('\t').append(data.toString()).append('\n');
        }

        sb.append("Errors: ").append('\n');
        for (ParseError error : _parseErrors) {
            sb.append('\t').append("Line: ").append(error.getLine()).append(" Message: ").append(error.getMessage());
            sb.append('\n');
        }

        return sb.toString();
    }
}
