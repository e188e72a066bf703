// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanJobImpressionsCompleted {
    public ScanJobImpressionsCompleted(int p0) {}
    public int getValue() { return 0; }
}
