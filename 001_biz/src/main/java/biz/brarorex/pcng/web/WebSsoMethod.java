/*
 * Named constants WINDOWSAUTH and WEBAUTH for the SSO mechanism set in auth.web-login.sso-method;
 * getEnum looks one up by name, and the SSO filter compares the result by identity to pick Waffle
 * negotiation or login from a header.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class WebSsoMethod extends LocalizedEnum {

    private static final long serialVersionUID = 5134076799835113181L;

    protected WebSsoMethod(String name) {
        super(name);
    }

    public static final WebSsoMethod WINDOWSAUTH = new WebSsoMethod("WINDOWSAUTH");
    public static final WebSsoMethod WEBAUTH = new WebSsoMethod("WEBAUTH");

    public static WebSsoMethod getEnum(String name) {

        return (WebSsoMethod) getEnum(WebSsoMethod.class, name);
    }

    public static List<WebSsoMethod> getEnumList() {

        return getEnumList(WebSsoMethod.class);
    }

}
