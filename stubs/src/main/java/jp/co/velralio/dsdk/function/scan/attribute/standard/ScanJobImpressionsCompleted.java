// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

/** The running total of pages scanned by a job. */
public class ScanJobImpressionsCompleted implements jp.co.velralio.dsdk.function.Attribute {
    private final int value;

    public ScanJobImpressionsCompleted(int value) { this.value = value; }

    public int getValue() { return value; }
}
