// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.event.ScanJobEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.event;

import jp.co.velralio.dsdk.function.scan.DocScanJob;

public class ScanJobEvent {
    private final DocScanJob scanJob;

    public ScanJobEvent(DocScanJob scanJob) { this.scanJob = scanJob; }

    public DocScanJob getScanJob() { return scanJob; }
}
