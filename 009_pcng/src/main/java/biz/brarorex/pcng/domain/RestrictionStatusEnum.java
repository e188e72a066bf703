/*
 * Holds the two restriction states, YES and NO, as instances of a localized enum, with lookup by
 * name and a list of all instances through the base class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Represents the status of restricted for a security option
 */
public class RestrictionStatusEnum extends LocalizedEnum {

    public static final RestrictionStatusEnum YES =
        new RestrictionStatusEnum("YES");

    public static final RestrictionStatusEnum NO =
        new RestrictionStatusEnum("NO");

    /**
     * Being protected, only subclasses or same-package code can add instances.
     */
    protected RestrictionStatusEnum(final String name) {
        super(name);
    }

    public static RestrictionStatusEnum getEnum(final String name) {
        return (RestrictionStatusEnum) getEnum(RestrictionStatusEnum.class, name);
    }

    public static List<RestrictionStatusEnum> getEnumList() {
        return getEnumList(RestrictionStatusEnum.class);
    }

}
