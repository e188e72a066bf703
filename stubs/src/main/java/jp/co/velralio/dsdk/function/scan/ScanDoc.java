// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanDoc, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanDoc {
}
