/*
 * Delivers scans for a job definition, and handles a scan job's failure given its destinations and
 * the error.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.service.JobDefinition;

import java.util.List;

public interface ScanJobDeliver {

    void executeScanDelivery(JobDefinition jobDefinition);

    void handleScanJobFailure(ScanJob scanJob, List<String> destinations, Throwable error);
}
