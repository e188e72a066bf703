package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Scan resolution in dots per inch. Each name is the resolution as an integer string.
 */
public class DPIEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-dpi";

    public static final DPIEnum _100 = new DPIEnum("100");
    public static final DPIEnum _200 = new DPIEnum("200");
    public static final DPIEnum _300 = new DPIEnum("300");
    public static final DPIEnum _400 = new DPIEnum("400");
    public static final DPIEnum _600 = new DPIEnum("600");

    /**
     * The resolutions offered by default when a device supports more.
     */
    private static final List<DPIEnum> COMMON_SCAN_JOB_SETTINGS = List.of(_200, _300, _600);

    protected DPIEnum(String name) {
        super(name);
    }

    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static DPIEnum getEnum(String name) {
        return (DPIEnum) getEnum(DPIEnum.class, name);
    }

    public static List<DPIEnum> getEnumList() {
        return getEnumList(DPIEnum.class);
    }

    public static List<DPIEnum> getCommonScanJobSettings() {
        return COMMON_SCAN_JOB_SETTINGS;
    }

    /**
     * The common resolution given up when a scan action's default is not a common one.
     */
    public static DPIEnum getLeastUsedCommonScanJobSettings() {
        return _600;
    }

    /**
     * The resolution as a number, e.g. 300.
     */
    public int asInteger() {
        return Integer.parseInt(getName());
    }

    @Override
    public String toString() {
        return getName();
    }
}
