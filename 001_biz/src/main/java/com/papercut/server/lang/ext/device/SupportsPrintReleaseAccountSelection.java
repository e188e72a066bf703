package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Device capability: whether the device lets the user select the account to charge when releasing print jobs.
 */
public class SupportsPrintReleaseAccountSelection extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "print-release-account-selection";

    public static final SupportsPrintReleaseAccountSelection TRUE = new SupportsPrintReleaseAccountSelection("TRUE");
    public static final SupportsPrintReleaseAccountSelection FALSE = new SupportsPrintReleaseAccountSelection("FALSE");

    protected SupportsPrintReleaseAccountSelection(String name) {
        super(name);
    }

    /**
     * @return the key under which this capability is stored in device capabilities
     */
    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static List<SupportsPrintReleaseAccountSelection> getEnumList() {
        return getEnumList(SupportsPrintReleaseAccountSelection.class);
    }

    /**
     * The name, so that the value can be put straight into a capabilities map.
     */
    @Override
    public String toString() {
        return getName();
    }
}
