/*
 * Defines three LocalizedEnum values, ANY, REFUNDED and NOT_REFUNDED. getEnum takes a name string
 * of the kind the constants are built with and casts LocalizedEnum's result back to this type, and
 * getEnumList returns the class's values through LocalizedEnum.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class RefundedEnum extends LocalizedEnum {

    public static final RefundedEnum ANY =
            new RefundedEnum("ANY");

    public static final RefundedEnum REFUNDED =
            new RefundedEnum("REFUNDED");

    public static final RefundedEnum NOT_REFUNDED =
            new RefundedEnum("NOT_REFUNDED");

    public RefundedEnum(String name) {
        super(name);
    }

    public static RefundedEnum getEnum(String name) {
        return (RefundedEnum) LocalizedEnum.getEnum(RefundedEnum.class, name);
    }

    public static List<RefundedEnum> getEnumList() {
        return LocalizedEnum.getEnumList(RefundedEnum.class);
    }
}
