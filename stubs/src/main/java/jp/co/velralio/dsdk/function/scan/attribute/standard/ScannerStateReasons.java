// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReasons, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScannerStateReasons {
    public boolean containsKey(jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReason p0) { return false; }
}
