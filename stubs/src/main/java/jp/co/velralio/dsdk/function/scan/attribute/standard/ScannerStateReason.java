// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScannerStateReason, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScannerStateReason {
    public static final ScannerStateReason ORIGINAL_SET = new ScannerStateReason();
    public static final ScannerStateReason ORIGINAL_LEFT = new ScannerStateReason();
    public static final ScannerStateReason LIFT_UP = new ScannerStateReason();
    public static final ScannerStateReason MEDIA_JAM = new ScannerStateReason();
    public static final ScannerStateReason ORG_SIZE_UNKNOWN = new ScannerStateReason();
    public static final ScannerStateReason CONNECTING_TO_DEVICE = new ScannerStateReason();
    public static final ScannerStateReason DOWN = new ScannerStateReason();
    public static final ScannerStateReason OTHER = new ScannerStateReason();
    public static final ScannerStateReason PDF_A_FIXED_MODE = new ScannerStateReason();
}
