// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.HashScanRequestAttributeSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute;

public class HashScanRequestAttributeSet {
    public void add(jp.co.velralio.dsdk.function.Attribute p0) {}
}
