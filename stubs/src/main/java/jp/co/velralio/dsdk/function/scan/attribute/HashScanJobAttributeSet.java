// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.HashScanJobAttributeSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute;

public class HashScanJobAttributeSet extends ScanJobAttributeSet {
}
