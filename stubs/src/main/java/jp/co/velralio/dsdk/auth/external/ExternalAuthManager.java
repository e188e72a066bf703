// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.ExternalAuthManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class ExternalAuthManager {
    public static void addExternalLoginModule(jp.co.velralio.dsdk.auth.external.ExternalLoginModule p0, byte p1) {}
    public static void removeExternalLoginModule(jp.co.velralio.dsdk.auth.external.ExternalLoginModule p0, byte p1) {}
}
