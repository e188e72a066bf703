// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanServiceLookup, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanServiceLookup {
    private static final ScanService SERVICE = new ScanService();

    public static ScanService lookupScanService(Object p0, Object p1) { return SERVICE; }
}
