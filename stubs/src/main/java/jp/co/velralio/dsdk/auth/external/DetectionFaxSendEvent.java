// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DetectionFaxSendEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DetectionFaxSendEvent extends DetectionEvent {
    public int getCount() { return 0; }
    public LineTypeName getLineType() { return null; }
    public int getSendCount() { return 0; }
    public int getSendTime() { return 0; }
    public String getUserId() { return null; }
}
