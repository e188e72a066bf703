/*
 * Summarises printers either as the full list of printer statuses or as aggregate held-job figures
 * plus the printers in error.
 */
package biz.brarorex.pcng.domain.status;

import java.util.Collection;
import java.util.List;

public class PrintersStatus implements Status {

    public Collection<PrinterStatus> printers;

    public Collection<PrinterStatus> inError;

    public Integer inErrorCount;

    public Long inErrorPercentage;

    public Long count;

    public long heldJobCountTotal;

    public long heldJobsCountMax;

    public Long heldJobsCountAverage;

    public PrintersStatus(Collection<PrinterStatus> printerStatuses) {
        printers = printerStatuses;
    }

    public PrintersStatus(Long count, long heldJobCountTotal, long heldJobCountMax, Long heldJobCountAverage, List<PrinterStatus> inError) {
        this.count = count;
        this.heldJobCountTotal = heldJobCountTotal;
        heldJobsCountMax = heldJobCountMax;
        heldJobsCountAverage = heldJobCountAverage;
        this.inError = inError;
        // inError must not be null, and a null count would fail when unboxed below.
        inErrorCount = inError.size();
        // The zero check avoids dividing by zero and leaves the percentage null. Example: 3 in
        // error out of 12 gives 3*100/12 = 25, and integer division truncates 1 of 3 to 33.
        if (count != 0) {
            inErrorPercentage = inErrorCount * 100 / count;
        }
    }
}
