package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Colour mode of a scan.
 */
public class ColorModeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-color-mode";

    public static final ColorModeEnum COLOR = new ColorModeEnum("COLOR");
    public static final ColorModeEnum GRAYSCALE = new ColorModeEnum("GRAYSCALE");
    public static final ColorModeEnum BLACK_AND_WHITE = new ColorModeEnum("BLACK_AND_WHITE");
    public static final ColorModeEnum AUTO = new ColorModeEnum("AUTO");

    protected ColorModeEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this setting is stored in scan settings and device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static ColorModeEnum getEnum(String name) {
        return (ColorModeEnum) getEnum(ColorModeEnum.class, name);
    }

    public static List<ColorModeEnum> getEnumList() {
        return getEnumList(ColorModeEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a settings map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
