/*
 * Defines three constants, BEFORE, AFTER and NEVER, as instances of a string-keyed localized
 * enumeration, with static helpers to look one up by name and to list them all.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class LastUserActivityEnum extends LocalizedEnum {

    public static final LastUserActivityEnum BEFORE = new LastUserActivityEnum("BEFORE");
    public static final LastUserActivityEnum AFTER = new LastUserActivityEnum("AFTER");
    public static final LastUserActivityEnum NEVER = new LastUserActivityEnum("NEVER");

    private static final long serialVersionUID = -7977740759707189869L;

    protected LastUserActivityEnum(String name) {
        super(name);
    }

    /**
     * Finds the constant with this name through the class-keyed lookup and casts the inherited
     * result to this type.
     */
    public static LastUserActivityEnum getEnum(String name) {
        return (LastUserActivityEnum) getEnum(LastUserActivityEnum.class, name);
    }

    public static List<LastUserActivityEnum> getEnumList() {
        return getEnumList(LastUserActivityEnum.class);
    }

}
