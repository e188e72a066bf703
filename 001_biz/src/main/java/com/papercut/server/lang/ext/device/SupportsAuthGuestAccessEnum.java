package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the device supports guest access next to user authentication.
 */
public class SupportsAuthGuestAccessEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "auth-guest-access";

    public static final SupportsAuthGuestAccessEnum TRUE = new SupportsAuthGuestAccessEnum("TRUE");
    public static final SupportsAuthGuestAccessEnum FALSE = new SupportsAuthGuestAccessEnum("FALSE");

    protected SupportsAuthGuestAccessEnum(String name) {
        super(name);
    }

    /**
     * @return the key under which this capability is stored in device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static List<SupportsAuthGuestAccessEnum> getEnumList() {
        return getEnumList(SupportsAuthGuestAccessEnum.class);
    }

    /**
     * The name, so that the value can be put straight into a capabilities map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
