// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.DocScanJob, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class DocScanJob {
    public void addScanJobAttributeListener(jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener p0, jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet p1) {}
    public void addScanJobListener(jp.co.velralio.dsdk.function.scan.event.ScanJobListener p0) {}
    public void cancelScanJob() {}
    public void continueScanJob() {}
    public void endScanJob() {}
    public Object getAttributes() { return null; }
    public void removeScanJobAttributeListener(jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener p0) {}
    public void removeScanJobListener(jp.co.velralio.dsdk.function.scan.event.ScanJobListener p0) {}
    public void scan(jp.co.velralio.dsdk.function.scan.ScanDoc p0, jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet p1) {}
    public void stopScanJob() {}
}
