/*
 * Fixed set of named constants OFF, WELCOME and DIRECT built on LocalizedEnum, saying how SSO
 * applies to a login type. getLoginModeFromLoginType reads one config key per login type and looks
 * the constant up by that name; the SSO filter runs SSO for any mode other than OFF.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * The SSO login mode configured for a login type.
 *
 */
public class WebSsoLoginMode extends LocalizedEnum {

    private static final long serialVersionUID = -5848008631741909310L;

    protected WebSsoLoginMode(String name) {
        super(name);
    }

    public static final WebSsoLoginMode OFF = new WebSsoLoginMode("OFF");
    public static final WebSsoLoginMode WELCOME = new WebSsoLoginMode("WELCOME");
    public static final WebSsoLoginMode DIRECT = new WebSsoLoginMode("DIRECT");

    public static WebSsoLoginMode getEnum(String name) {
        return (WebSsoLoginMode) getEnum(WebSsoLoginMode.class, name);
    }

    public static List<WebSsoLoginMode> getEnumList() {
        return getEnumList(WebSsoLoginMode.class);
    }

    /**
     * Admin and User each have their own key; every other login type shares the "other" key.
     */
    public static WebSsoLoginMode getLoginModeFromLoginType(ConfigManager configManager, LoginType loginType) {

        WebSsoLoginMode mode;
        // Switching on a null loginType throws NullPointerException, so callers must pass a
        // non-null type; the SSO filter checks for null first.
        switch (loginType) {
            case Admin:
                String val = configManager.getString("auth.web-login.sso-mode.admin");
                mode = WebSsoLoginMode.getEnum(val);
                break;
            case User:
                val = configManager.getString("auth.web-login.sso-mode.user");
                mode = WebSsoLoginMode.getEnum(val);
                break;
            default:
                val = configManager.getString("auth.web-login.sso-mode.other");
                mode = WebSsoLoginMode.getEnum(val);
                break;
        }
        return mode;
    }
}
