package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A function a device offers: copying, print release, scanning, faxing or value loading. Stored in device
 * configuration as a comma-separated list of names.
 */
public final class ExtDeviceFunction extends LocalizedEnum {
    private static final long serialVersionUID = 1L;

    public static final ExtDeviceFunction COPIER = new ExtDeviceFunction("COPIER");
    public static final ExtDeviceFunction RELEASE = new ExtDeviceFunction("RELEASE");
    public static final ExtDeviceFunction SCANNER = new ExtDeviceFunction("SCANNER");
    public static final ExtDeviceFunction FAX = new ExtDeviceFunction("FAX");
    public static final ExtDeviceFunction VALUE_LOADER = new ExtDeviceFunction("VALUE_LOADER");

    private ExtDeviceFunction(String name) {
        super(name);
    }

    @Nullable
    public static ExtDeviceFunction getEnum(@Nullable String name) {
        return (ExtDeviceFunction) LocalizedEnum.getEnum(ExtDeviceFunction.class, name);
    }

    @SuppressWarnings("unchecked")
    public static List<ExtDeviceFunction> getEnumList() {
        return LocalizedEnum.getEnumList(ExtDeviceFunction.class);
    }

    /**
     * @return a new set of all functions.
     */
    public static Set<ExtDeviceFunction> getEnumSet() {
        return new LinkedHashSet<>(getEnumList());
    }

    /**
     * Parses a comma-separated list of function names. Unknown names are ignored.
     */
    public static Set<ExtDeviceFunction> getDeviceFunctions(@Nullable String functions) {
        Set<ExtDeviceFunction> result = new LinkedHashSet<>();
        for (String name : StringUtils.split(StringUtils.trimToEmpty(functions), ',')) {
            ExtDeviceFunction f = getEnum(name.trim());
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * @return the function names joined by commas, the form {@link #getDeviceFunctions(String)} reads.
     */
    public static String getDeviceFunctionString(Collection<ExtDeviceFunction> functions) {
        return StringUtils.join(functions, ',');
    }

    /**
     * The name, so that joined function lists read as names.
     */
    @Override
    public String toString() {
        return getName();
    }
}
