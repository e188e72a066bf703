// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReasons, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

import java.util.HashSet;
import java.util.Set;

/** The reasons for the scanner's current state. */
public class ScannerStateReasons implements jp.co.velralio.dsdk.function.Attribute {
    private final Set<ScannerStateReason> reasons = new HashSet<>();

    public boolean containsKey(ScannerStateReason reason) { return reasons.contains(reason); }
}
