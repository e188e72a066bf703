// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.DuplexModeName, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class DuplexModeName {
    public static final DuplexModeName CHARGE_FACE_2 = new DuplexModeName();
    public static final DuplexModeName CHARGE_FACE_1 = new DuplexModeName();
}
