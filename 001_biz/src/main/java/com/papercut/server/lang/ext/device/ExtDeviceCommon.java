package com.papercut.server.lang.ext.device;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers shared by the device integrations.
 */
public final class ExtDeviceCommon {

    /**
     * The value of a device config option that has not been set to anything specific.
     */
    public static final String DEFAULT_VALUE = "DEFAULT";

    private ExtDeviceCommon() {
    }

    /**
     * @return true if the config value is blank or "DEFAULT" (any case), i.e. the built-in default applies
     */
    public static boolean isBlankOrDefault(@Nullable String value) {
        return StringUtils.isBlank(value) || DEFAULT_VALUE.equalsIgnoreCase(value.trim());
    }

    public static boolean isNotBlankOrDefault(@Nullable String value) {
        return !isBlankOrDefault(value);
    }
}
