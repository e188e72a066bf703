/*
 * Holds the four fixed rotation values a scan can carry. They are looked up by name through the
 * LocalizedEnum helpers and turned into degrees by convertToInt.
 */
package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Clockwise rotation applied to the scanned images. The names other than NONE are the degrees.
 */
public class ClockwiseRotationEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-clockwise-rotation";

    public static final ClockwiseRotationEnum NONE = new ClockwiseRotationEnum("NONE");
    public static final ClockwiseRotationEnum _90 = new ClockwiseRotationEnum("90");
    public static final ClockwiseRotationEnum _180 = new ClockwiseRotationEnum("180");
    public static final ClockwiseRotationEnum _270 = new ClockwiseRotationEnum("270");

    protected ClockwiseRotationEnum(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static ClockwiseRotationEnum getEnum(String name) {
        return (ClockwiseRotationEnum) getEnum(ClockwiseRotationEnum.class, name);
    }

    public static List<ClockwiseRotationEnum> getEnumList() {
        return getEnumList(ClockwiseRotationEnum.class);
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * @return the rotation in degrees, 0 for NONE
     */
    public int convertToInt() {
        // NONE is the only name that is not a number, so it maps to 0 before any parsing. For
        // _270, getName gives "270" and the result is 270.
        return isNone() ? 0 : Integer.parseInt(getName());
    }

    @Override
    public String toString() {
        return getName();
    }
}
