package biz.brarorex.pcng.util.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects trimmed, non-empty lines that are not '#' comments into a list.
 */
public class LineCollector implements LineHandler {
    private List<String> _lineList;

    /**
     * Collects into a new list of its own, read back with getLineList.
     */
    public LineCollector() {
        this(new ArrayList<String>());
    }

    public LineCollector(List<String> list) {
        if (list == null)
            throw new IllegalArgumentException("LineCollector requires a non-null list.");
        _lineList = list;
    }

    public void handleLine(String line) {
        // Trimming first means indented '#' lines and whitespace-only lines are also skipped.
        line = line.trim();
        if (line.length() > 0 && line.charAt(0) != '#') {
            _lineList.add(line);
        }
    }

    /**
     * This is the caller's own list, so it also holds anything the caller added.
     */
    public List<String> getLineList() {
        return _lineList;
    }
}
