/*
 * Holds a finished copy job's duplex flag, paper size, result code and mono and colour page
 * counts. It writes them into a PastPrintEvent marked as a COPY job with the generic copy document
 * name.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.ext.device.ExtDeviceUtils;

import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;

public class CopyJobLog extends JobLog {

    private final int _numMonoPages;
    private final int _numColorPages;

    public CopyJobLog(boolean isDuplex, String pageSize, int result, int numMonoPages, int numColorPages) {
        super(isDuplex, pageSize, result);
        _numMonoPages = numMonoPages;
        _numColorPages = numColorPages;
    }

    public int getTotalPages() {
        // Total is the sum of both counts, for example 3 mono + 2 colour = 5.
        return _numMonoPages + _numColorPages;
    }

    public int getNumMonoPages() {
        return _numMonoPages;
    }

    public int getNumColorPages() {
        return _numColorPages;
    }

    public void updatePastPrintEvent(PastPrintEvent ppe) {
        // The base class sets duplex and paper size first; the copy-specific fields follow.
        super.updatePastPrintEvent(ppe);

        ppe.setJobType(PrintJobType.COPY);
        ppe.setDocumentName(ExtDeviceUtils.getCopyDocumentName());
        // Same sum as getTotalPages; only the colour count is recorded as colour pages.
        ppe.setTotalPages(getNumMonoPages() + getNumColorPages());
        ppe.setTotalColorPages(getNumColorPages());
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("JobLog <COPY>: ");
        str.append("duplex = " + isDuplex());
        str.append(", pageSize = " + getPageSize());
        str.append(", result = " + getResult());

        str.append(", mono pages = " + getNumMonoPages());
        str.append(", color pages = " + getNumColorPages());

        return str.toString();
    }
}
