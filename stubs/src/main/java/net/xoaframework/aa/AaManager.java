// Stand-in for the device platform's net.xoaframework.aa.AaManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.aa;

public class AaManager {
    private AaMode authenticationMode = AaMode.NONE;
    private String currentAaProvider;
    private String currentAaLoginUiForLUI;

    public enum AaMode {
        NONE, DEVICE, APPLICATION
    }

    public AaMode getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(AaMode authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public void setCurrentAaProvider(String name) {
        currentAaProvider = name;
    }

    public void setCurrentAaLoginUiForLUI(String name) {
        currentAaLoginUiForLUI = name;
    }

    public void setApplicationSecurity(String name, boolean enabled) {
    }

    public void setPrintAuthentication(boolean enabled) {
    }
}
