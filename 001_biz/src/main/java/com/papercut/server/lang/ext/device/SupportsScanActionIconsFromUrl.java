package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the device loads scan action icons from a URL.
 */
public class SupportsScanActionIconsFromUrl extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-action-icons-from-url";

    public static final SupportsScanActionIconsFromUrl TRUE = new SupportsScanActionIconsFromUrl("TRUE");
    public static final SupportsScanActionIconsFromUrl FALSE = new SupportsScanActionIconsFromUrl("FALSE");

    protected SupportsScanActionIconsFromUrl(String name) {
        super(name);
    }

    /**
     * @return the key under which this capability is stored in device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static List<SupportsScanActionIconsFromUrl> getEnumList() {
        return getEnumList(SupportsScanActionIconsFromUrl.class);
    }

    /**
     * The name, so that the value can be put straight into a capabilities map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
