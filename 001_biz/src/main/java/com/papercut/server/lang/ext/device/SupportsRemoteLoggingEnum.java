package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the device app can send its log to the server.
 */
public class SupportsRemoteLoggingEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "remote-logging";

    public static final SupportsRemoteLoggingEnum TRUE = new SupportsRemoteLoggingEnum("TRUE");
    public static final SupportsRemoteLoggingEnum FALSE = new SupportsRemoteLoggingEnum("FALSE");

    protected SupportsRemoteLoggingEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this capability is stored in device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static List<SupportsRemoteLoggingEnum> getEnumList() {
        return getEnumList(SupportsRemoteLoggingEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a capabilities map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
