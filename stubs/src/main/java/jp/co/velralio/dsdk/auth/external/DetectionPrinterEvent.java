// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DetectionPrinterEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DetectionPrinterEvent extends DetectionEvent {
    public ColorModeName getColorMode() { return null; }
    public int getCount() { return 0; }
    public DuplexModeName getDuplexMode() { return null; }
    public int getPaperSize() { return 0; }
    public String getUserId() { return null; }
}
