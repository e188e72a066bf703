// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.DocScanJob, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class DocScanJob {
    private final jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet attributes = new jp.co.velralio.dsdk.function.scan.attribute.HashScanJobAttributeSet();

    public void addScanJobAttributeListener(jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener p0, jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet p1) {}
    public void addScanJobListener(jp.co.velralio.dsdk.function.scan.event.ScanJobListener p0) {}
    public void cancelScanJob() {}
    public void continueScanJob() {}
    public void endScanJob() {}
    public jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet getAttributes() { return attributes; }
    public void removeScanJobAttributeListener(jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener p0) {}
    public void removeScanJobListener(jp.co.velralio.dsdk.function.scan.event.ScanJobListener p0) {}
    /** Starts the scan; gives false when the device did not start it (always so in the stand-in). */
    public boolean scan(jp.co.velralio.dsdk.function.scan.ScanDoc p0, jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet p1) { return false; }
    public void stopScanJob() {}
}
