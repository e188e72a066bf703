/*
 * Two named constants of a LocalizedEnum, found by name or listed through the base class's
 * lookups, which are given this class.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Whether a device shows its own default language or lets the user pick the language (setting
 * "ext-device.language-selection.option").
 */
public class DeviceLanguageSelectionEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final DeviceLanguageSelectionEnum DEVICE_DEFAULT_LANGUAGE =
            new DeviceLanguageSelectionEnum("DEVICE_DEFAULT_LANGUAGE");

    public static final DeviceLanguageSelectionEnum ALLOW_LANGUAGE_SELECTION =
            new DeviceLanguageSelectionEnum("ALLOW_LANGUAGE_SELECTION");

    protected DeviceLanguageSelectionEnum(String name) {
        super(name);
    }

    public static DeviceLanguageSelectionEnum getEnum(String name) {
        // The base lookup is given this class and returns a wider type, hence the cast.
        return (DeviceLanguageSelectionEnum) getEnum(DeviceLanguageSelectionEnum.class, name);
    }

    public static List<DeviceLanguageSelectionEnum> getEnumList() {
        return getEnumList(DeviceLanguageSelectionEnum.class);
    }
}
