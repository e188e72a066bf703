package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Page orientation of a scan.
 */
public class OrientationEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-orientation";

    public static final OrientationEnum PORTRAIT = new OrientationEnum("PORTRAIT");
    public static final OrientationEnum LANDSCAPE = new OrientationEnum("LANDSCAPE");

    protected OrientationEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this setting is stored in scan settings and device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static OrientationEnum getEnum(String name) {
        return (OrientationEnum) getEnum(OrientationEnum.class, name);
    }

    public static List<OrientationEnum> getEnumList() {
        return getEnumList(OrientationEnum.class);
    }

    /**
     * @return the other orientation
     */
    public OrientationEnum rotate() {
        return this == PORTRAIT ? LANDSCAPE : PORTRAIT;
    }

    /**
     * The name, so that the value can be put straight into a settings map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
