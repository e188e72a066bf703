// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.ScanServiceAttributeSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute;

public class ScanServiceAttributeSet {
    public Object get(java.lang.Class p0) { return null; }
}
