// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanServiceLookup, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanServiceLookup {
    public static void lookupScanService(Object p0, Object p1) {}
}
