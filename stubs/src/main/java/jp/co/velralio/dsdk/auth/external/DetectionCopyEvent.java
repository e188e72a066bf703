// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DetectionCopyEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DetectionCopyEvent extends DetectionEvent {
    public int getColorMode() { return 0; }
    public int getCount() { return 0; }
    public int getDuplexMode() { return 0; }
    public int getPaperSize() { return 0; }
    public String getUserId() { return null; }
}
