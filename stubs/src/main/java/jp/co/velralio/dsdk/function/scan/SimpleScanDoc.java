// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.SimpleScanDoc, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class SimpleScanDoc extends ScanDoc {
    public SimpleScanDoc(jp.co.velralio.dsdk.function.OutputFiles p0, jp.co.velralio.dsdk.function.scan.ScanDocFlavor p1, Object p2) {}
}
