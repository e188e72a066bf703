// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerState, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScannerState implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScannerState IDLE = new ScannerState();
    public static final ScannerState STOPPED = new ScannerState();
    public static final ScannerState PROCESSING = new ScannerState();
}
