/*
 * Defines the three directory schema kinds as named constants on LocalizedEnum, with STANDARD_UNIX
 * as the default. Lookups by name go through LocalizedEnum's class-keyed registry and may return
 * null.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class LdapSchemaType extends LocalizedEnum {
    public static final LdapSchemaType STANDARD_UNIX = new LdapSchemaType("STANDARD_UNIX");
    public static final LdapSchemaType ACTIVE_DIRECTORY = new LdapSchemaType("ACTIVE_DIRECTORY");
    public static final LdapSchemaType NOVELL_EDIRECTORY = new LdapSchemaType("NOVELL_EDIRECTORY");

    public final static LdapSchemaType DEFAULT_TYPE = STANDARD_UNIX;

    public LdapSchemaType(String name) {
        super(name);
    }

    @Nullable
    public static LdapSchemaType getEnum(String name) {
        return (LdapSchemaType) getEnum(LdapSchemaType.class, name);
    }

    public static List<LdapSchemaType> getEnumList() {
        // Returns a fresh copy, so callers can change the list without affecting the registry.
        return new ArrayList<>(getEnumList(LdapSchemaType.class));
    }
}
