package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the user can select the language of the device UI.
 */
public class SupportsLanguageSelection extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "language-selection";

    public static final SupportsLanguageSelection TRUE = new SupportsLanguageSelection("TRUE");
    public static final SupportsLanguageSelection FALSE = new SupportsLanguageSelection("FALSE");

    protected SupportsLanguageSelection(String name) {
        super(name);
    }

    /**
     * @return the key under which this capability is stored in device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static List<SupportsLanguageSelection> getEnumList() {
        return getEnumList(SupportsLanguageSelection.class);
    }

    /**
     * The name, so that the value can be put straight into a capabilities map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
