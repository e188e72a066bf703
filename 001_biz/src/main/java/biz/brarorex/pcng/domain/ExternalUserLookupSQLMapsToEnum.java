/*
 * Defines a closed set of five LocalizedEnum constants: USERNAME, ID_NUMBER, USER_ALIAS,
 * USERNAME_OR_ALIAS and EMAIL. Each is resolved by its name string through getEnum and listed
 * through getEnumList.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public final class ExternalUserLookupSQLMapsToEnum extends LocalizedEnum {

    private static final long serialVersionUID = -3188215588266431604L;

    public static final ExternalUserLookupSQLMapsToEnum USERNAME = new ExternalUserLookupSQLMapsToEnum("USERNAME");

    public static final ExternalUserLookupSQLMapsToEnum ID_NUMBER = new ExternalUserLookupSQLMapsToEnum("ID_NUMBER");

    public static final ExternalUserLookupSQLMapsToEnum USER_ALIAS = new ExternalUserLookupSQLMapsToEnum("USER_ALIAS");

    public static final ExternalUserLookupSQLMapsToEnum USERNAME_OR_ALIAS =
            new ExternalUserLookupSQLMapsToEnum("USERNAME_OR_ALIAS");

    public static final ExternalUserLookupSQLMapsToEnum EMAIL = new ExternalUserLookupSQLMapsToEnum("EMAIL");

    /**
     * A private constructor in a final class means no code outside this class can create further
     * values, so the five constants above are the whole set.
     */
    private ExternalUserLookupSQLMapsToEnum(String code) {
        super(code);
    }

    public static ExternalUserLookupSQLMapsToEnum getEnum(String name) {
        return (ExternalUserLookupSQLMapsToEnum) getEnum(ExternalUserLookupSQLMapsToEnum.class, name);
    }

    public static List<ExternalUserLookupSQLMapsToEnum> getEnumList() {
        return getEnumList(ExternalUserLookupSQLMapsToEnum.class);
    }
}
