// Stand-in for the device platform's net.xoaframework.aa.AaManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.aa;

public class AaManager {
    public static final AaManager AaMode = new AaManager();
    public static final AaManager NONE = new AaManager();
    public static final AaManager DEVICE = new AaManager();
    public static final AaManager APPLICATION = new AaManager();
    public String getAuthenticationMode() { return null; }
    public void setApplicationSecurity(java.lang.String p0, boolean p1) {}
    public void setAuthenticationMode(net.xoaframework.aa.AaManager p0) {}
    public void setCurrentAaLoginUiForLUI(java.lang.String p0) {}
    public void setCurrentAaProvider(java.lang.String p0) {}
    public void setPrintAuthentication(boolean p0) {}

    public static class AaMode {
    }
}
