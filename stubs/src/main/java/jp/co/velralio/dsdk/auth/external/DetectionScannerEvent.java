// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DetectionScannerEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DetectionScannerEvent extends DetectionEvent {
    public ColorModeName getColorMode() { return null; }
    public int getCount() { return 0; }
    public int getScanSize() { return 0; }
    public String getUserId() { return null; }
}
