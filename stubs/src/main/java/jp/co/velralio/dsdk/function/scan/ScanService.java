// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanService, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanService {
    public void createScanJob() {}
    public Object getAttributes() { return null; }
    public Object getAttribute(java.lang.Class p0) { return null; }
    public boolean isDocFlavorSupported(jp.co.velralio.dsdk.function.scan.ScanDocFlavor p0) { return false; }
}
