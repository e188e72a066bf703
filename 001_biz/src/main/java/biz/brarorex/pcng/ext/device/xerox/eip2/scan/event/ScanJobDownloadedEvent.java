/*
 * A scan job event that adds no data or behaviour beyond its base class and only bounds the job
 * type to a common scan job.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan.event;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanJobEvent;

public class ScanJobDownloadedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 4156554455532887550L;

    public ScanJobDownloadedEvent(final T job) {
        super(job);
    }
}
