// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanService, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanService {
    private final jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet attributes = new jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet();

    public DocScanJob createScanJob() { return new DocScanJob(); }
    public jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet getAttributes() { return attributes; }
    public jp.co.velralio.dsdk.function.Attribute getAttribute(java.lang.Class p0) { return attributes.get(p0); }
    public boolean isDocFlavorSupported(jp.co.velralio.dsdk.function.scan.ScanDocFlavor p0) { return false; }
}
