package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Whether the pages of a scan are kept in a single file.
 */
public class SingleFileEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-single-file";

    public static final SingleFileEnum TRUE = new SingleFileEnum("TRUE");
    public static final SingleFileEnum FALSE = new SingleFileEnum("FALSE");

    protected SingleFileEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this setting is stored in scan settings and device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static SingleFileEnum getEnum(String name) {
        return (SingleFileEnum) getEnum(SingleFileEnum.class, name);
    }

    public static List<SingleFileEnum> getEnumList() {
        return getEnumList(SingleFileEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a settings map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
