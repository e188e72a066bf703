package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import javax.annotation.Nullable;

/**
 * The look of the server-rendered device UI, set globally by "ext-device.ui.theme" and per device.
 */
public class ExtDeviceUIThemeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final ExtDeviceUIThemeEnum CLASSIC = new ExtDeviceUIThemeEnum("CLASSIC");
    public static final ExtDeviceUIThemeEnum MODERN = new ExtDeviceUIThemeEnum("MODERN");

    protected ExtDeviceUIThemeEnum(String name) {
        super(name);
    }

    /**
     * @return the theme of the name, or null for an unknown name
     */
    @Nullable
    public static ExtDeviceUIThemeEnum getEnum(@Nullable String name) {
        return (ExtDeviceUIThemeEnum) getEnum(ExtDeviceUIThemeEnum.class, name);
    }
}
