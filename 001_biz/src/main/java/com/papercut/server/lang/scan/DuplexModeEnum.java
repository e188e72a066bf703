package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Whether both sides of the paper are scanned.
 */
public class DuplexModeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-duplex";

    public static final DuplexModeEnum DISABLED = new DuplexModeEnum("DISABLED");
    public static final DuplexModeEnum ENABLED = new DuplexModeEnum("ENABLED");

    protected DuplexModeEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this setting is stored in scan settings and device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static DuplexModeEnum getEnum(String name) {
        return (DuplexModeEnum) getEnum(DuplexModeEnum.class, name);
    }

    public static List<DuplexModeEnum> getEnumList() {
        return getEnumList(DuplexModeEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a settings map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
