// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.ExternalLoginContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class ExternalLoginContext {
    public ExternalLoginContext(jp.co.velralio.dsdk.auth.external.ExternalLoginModule p0, Object p1) {}
    public void login() {}
    public void logout() {}
    public void setRemain(boolean p0) {}
}
