/*
 * Localized enumeration with two constants, PERSONAL and SHARED, plus name lookup and listing
 * helpers keyed on this class. Lookup also accepts one extra code as an alias.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PersonalOrSharedEnum extends LocalizedEnum {

    public static final PersonalOrSharedEnum PERSONAL = new PersonalOrSharedEnum("PERSONAL");
    public static final PersonalOrSharedEnum SHARED = new PersonalOrSharedEnum("SHARED");

    private static final long serialVersionUID = 2327250605366090817L;

    protected PersonalOrSharedEnum(String code) {
        super(code);
    }

    public static PersonalOrSharedEnum getEnum(String code) {
        // The alias is checked only when the normal lookup finds no constant, so a code that
        // matches a constant always takes precedence.
        PersonalOrSharedEnum e = (PersonalOrSharedEnum) getEnum(PersonalOrSharedEnum.class, code);
        // the legacy code "USER" is treated as personal.
        if (e == null && "USER".equals(code))
        {
            return PERSONAL;
        }
        // Any other unmatched code falls through here and returns the lookup's null result.
        return e;
    }

    /**
     * Lists the constants through the inherited class-keyed helper; the alias never appears in
     * this list.
     */
    public static List<PersonalOrSharedEnum> getEnumList() {
        return getEnumList(PersonalOrSharedEnum.class);
    }

}
