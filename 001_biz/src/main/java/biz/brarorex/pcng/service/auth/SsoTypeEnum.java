/*
 * Names the two SSO protocol types, OIDC and SAML2, as LocalizedEnum constants.
 */
package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.util.LocalizedEnum;

public class SsoTypeEnum extends LocalizedEnum {
    private static final long serialVersionUID = 1L;

    public static final SsoTypeEnum OIDC = new SsoTypeEnum("OIDC");
    public static final SsoTypeEnum SAML2 = new SsoTypeEnum("SAML2");

    protected SsoTypeEnum(final String name) {
        super(name);
    }

    public static SsoTypeEnum getEnum(final String name) {
        // Finds the constant by name through LocalizedEnum and narrows it to SsoTypeEnum.
        return (SsoTypeEnum) getEnum(SsoTypeEnum.class, name);
    }
}
