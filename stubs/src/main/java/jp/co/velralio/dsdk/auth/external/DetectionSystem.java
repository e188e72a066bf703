// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DetectionSystem, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DetectionSystem {
    public static void addDetectionEventListener(jp.co.velralio.dsdk.auth.external.DetectionEventListener p0) {}
    public static void removeDetectionEventListener(jp.co.velralio.dsdk.auth.external.DetectionEventListener p0) {}
}
