// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanResolution, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanResolution {
    public ScanResolution(int p0, int p1, int p2) {}
}
