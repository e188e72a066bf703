/*
 * Typed scan-job event that only hands its job to the base event constructor and adds no state or
 * behaviour of its own.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan.event;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanJobEvent;

public class ScanJobDownloadedEvent<T extends CommonScanJob> extends ScanJobEvent<T> {

    public ScanJobDownloadedEvent(T job) {
        super(job);
    }
}
