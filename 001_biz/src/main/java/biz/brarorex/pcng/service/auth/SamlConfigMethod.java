/*
 * Defines the three ways a SAML identity provider can be configured, as LocalizedEnum constants
 * identified by name.
 */
package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.util.LocalizedEnum;

public class SamlConfigMethod extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final SamlConfigMethod MANUAL = new SamlConfigMethod("MANUAL");
    public static final SamlConfigMethod META_FILE = new SamlConfigMethod("META_FILE");
    public static final SamlConfigMethod META_URL = new SamlConfigMethod("META_URL");

    protected SamlConfigMethod(final String name) {
        super(name);
    }

    public static SamlConfigMethod getEnum(final String name) {
        // Looks the constant up by name through LocalizedEnum and casts the result to this type.
        return (SamlConfigMethod) getEnum(SamlConfigMethod.class, name);
    }
}
