// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.ExternalPrincipal, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class ExternalPrincipal {
    public String getUserId() { return null; }
    public void setUserId(java.lang.String p0) {}
}
