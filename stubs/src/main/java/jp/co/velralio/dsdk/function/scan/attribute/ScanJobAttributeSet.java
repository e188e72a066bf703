// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute;

public class ScanJobAttributeSet {
    public void add(jp.co.velralio.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted p0) {}
    public Object get(java.lang.Class p0) { return null; }
}
