package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the device supports integrated scanning.
 */
public class IntegratedScanSupportedEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "integrated-scan-supported";

    public static final IntegratedScanSupportedEnum TRUE = new IntegratedScanSupportedEnum("TRUE");
    public static final IntegratedScanSupportedEnum FALSE = new IntegratedScanSupportedEnum("FALSE");

    protected IntegratedScanSupportedEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this setting is stored in scan settings and device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static IntegratedScanSupportedEnum getEnum(String name) {
        return (IntegratedScanSupportedEnum) getEnum(IntegratedScanSupportedEnum.class, name);
    }

    public static List<IntegratedScanSupportedEnum> getEnumList() {
        return getEnumList(IntegratedScanSupportedEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a settings map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
