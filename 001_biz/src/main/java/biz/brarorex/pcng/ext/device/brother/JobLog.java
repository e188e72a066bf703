package biz.brarorex.pcng.ext.device.brother;

import com.papercut.server.lang.PastPrintEvent;

/**
 * Fields shared by device job logs; subclasses define how total pages are counted and add their
 * own event fields.
 */
public abstract class JobLog {

    private final boolean _isDuplex;
    private final String _pageSize;
    /**
     * Shown by toString in subclasses; updatePastPrintEvent here does not copy it.
     */
    private final int _result;

    public abstract int getTotalPages();

    public JobLog(boolean isDuplex, String pageSize, int result) {
        this._isDuplex = isDuplex;
        this._pageSize = pageSize;
        this._result = result;
    }

    public boolean isDuplex() {
        return _isDuplex;
    }

    public int getResult() {
        return _result;
    }

    public String getPageSize() {
        return _pageSize;
    }

    /**
     * Update a pastPrintEvent based on this JobLog
     * 
     * @param ppe The pastPrintEvent to update based on this JobLog
     */
    public void updatePastPrintEvent(PastPrintEvent ppe) {
        // Subclasses call this first, then set the job type and page counts.
        ppe.setDuplex(isDuplex());
        ppe.setPaperSizeName(getPageSize());
    }
}
