/*
 * Represents a yes or no choice stored under the short codes Y and N, so getEnum expects those
 * codes rather than the words.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class YesNoEnum extends LocalizedEnum {

    public static final YesNoEnum YES = new YesNoEnum("Y");
    public static final YesNoEnum NO = new YesNoEnum("N");
    private static final long serialVersionUID = -8949596242883089114L;

    /**
     * Because the constructor is protected, code outside this package can add codes only through a
     * subclass.
     */
    protected YesNoEnum(String state) {
        super(state);
    }

    public static YesNoEnum getEnum(String state) {
        return (YesNoEnum) getEnum(YesNoEnum.class, state);
    }

    public static List<YesNoEnum> getEnumList() {
        return getEnumList(YesNoEnum.class);
    }
}
