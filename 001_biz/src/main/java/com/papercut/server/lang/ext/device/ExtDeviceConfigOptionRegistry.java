package com.papercut.server.lang.ext.device;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The configuration options each device type supports, keyed by device type name.
 */
public final class ExtDeviceConfigOptionRegistry {

    private static final Map<String, List<ExtDeviceConfigOption>> OPTIONS_BY_TYPE = new ConcurrentHashMap<>();

    private ExtDeviceConfigOptionRegistry() {
    }

    /**
     * Adds options to a device type; options already registered for the type are kept.
     */
    public static void addDeviceTypeConfigOptions(String deviceType,
            Collection<? extends ExtDeviceConfigOption> options) {
        List<ExtDeviceConfigOption> list =
                OPTIONS_BY_TYPE.computeIfAbsent(deviceType, k -> new CopyOnWriteArrayList<>());
        for (ExtDeviceConfigOption option : options) {
            if (!list.contains(option)) {
                list.add(option);
            }
        }
    }

    /**
     * @return the options of the device type, empty if it has none.
     */
    public static Collection<ExtDeviceConfigOption> getDeviceTypeConfigOptions(String deviceType) {
        return Collections.unmodifiableList(OPTIONS_BY_TYPE.getOrDefault(deviceType, Collections.emptyList()));
    }

    /**
     * @return true if the device type has an option with the given key.
     */
    public static boolean checkDeviceConfigExists(String deviceType, String key) {
        return getDeviceTypeConfigOptions(deviceType).stream().anyMatch(o -> o.getKey().equals(key));
    }

    public static Collection<ExtDeviceConfigOption> getSafeToCopyOptions(String deviceType) {
        return getDeviceTypeConfigOptions(deviceType).stream()
                .filter(ExtDeviceConfigOption::isSafeToCopy)
                .collect(Collectors.toList());
    }

    public static Collection<ExtDeviceConfigOption> getNonPropagateOptions(String deviceType) {
        return getDeviceTypeConfigOptions(deviceType).stream()
                .filter(ExtDeviceConfigOption::isNonPropagate)
                .collect(Collectors.toList());
    }
}
