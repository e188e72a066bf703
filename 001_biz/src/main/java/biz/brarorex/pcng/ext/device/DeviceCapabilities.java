/*
 * Translates a device capability key into the list of enum values it allows, optionally narrowed
 * to a subset. A lazily built map ties each key to the class that owns its values. Every scan
 * setting key points at ScanSettingsFactory, which handles those keys itself, and five Supports*
 * keys point at their own enum classes. toEnumList narrows by value names and getEnumList narrows
 * by enum instances; for an unknown key both return an empty list rather than failing.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;

import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.ext.device.SupportsAuthGuestAccessEnum;
import com.papercut.server.lang.ext.device.SupportsLanguageSelection;
import com.papercut.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.papercut.server.lang.ext.device.SupportsRemoteLoggingEnum;
import com.papercut.server.lang.ext.device.SupportsScanActionIconsFromUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceCapabilities {

    private static final Logger logger = LoggerFactory.getLogger(DeviceCapabilities.class);

    /**
     * Null until getEnumClassMapping first runs; after that it holds an immutable map that is
     * built once under the class lock.
     */
    private static Map<String, Class<?>> ENUM_MAPPING;

    private DeviceCapabilities() {
    }

    /**
     * Synchronized so that concurrent first calls build the map only once;
     * ImmutableMap.Builder.build throws on a duplicate key, so a Supports* key equal to a scan key
     * would fail here.
     */
    private static synchronized Map<String, Class<?>> getEnumClassMapping() {
        if (ENUM_MAPPING == null) {
            ImmutableMap.Builder<String, Class<?>> builder = ImmutableMap.builder();

            Map<String, ?> scanEnumClassNameMapping = ScanSettingsFactory.getAllEnumClassMapping();
            // Only the keys are used; ScanSettingsFactory is stored as a marker so that lookups
            // for these keys are routed back to it.
            for (String key : scanEnumClassNameMapping.keySet()) {
                builder.put(key, ScanSettingsFactory.class);
            }

            builder.put(SupportsAuthGuestAccessEnum.getMappingKey(), SupportsAuthGuestAccessEnum.class);
            builder.put(SupportsRemoteLoggingEnum.getMappingKey(), SupportsRemoteLoggingEnum.class);
            builder.put(SupportsPrintReleaseAccountSelection.getMappingKey(), SupportsPrintReleaseAccountSelection.class);
            builder.put(SupportsLanguageSelection.getMappingKey(), SupportsLanguageSelection.class);
            builder.put(SupportsScanActionIconsFromUrl.getMappingKey(), SupportsScanActionIconsFromUrl.class);

            ENUM_MAPPING = builder.build();
        }
        return ENUM_MAPPING;
    }

    @SuppressWarnings("unchecked")
    public static List<? extends org.apache.commons.lang.enums.Enum> toEnumList(final String key, final Optional<List<String>> filteredValues) {
        final Class<?> clazz = getEnumClassMapping().get(key);

        // An unknown key logs a warning and returns a new empty mutable list.
        if (clazz == null) {
            logger.warn("Unknown device capability key: {}", key);
            return new ArrayList<>(0);
        }

        // Classes are compared by identity, and each class put into the map needs a matching
        // branch here, otherwise the error branch at the end is reached.
        if (ScanSettingsFactory.class == clazz) {
            return ScanSettingsFactory.toEnumList(key, filteredValues);
        }

        if (SupportsAuthGuestAccessEnum.class == clazz) {
            return toEnumList(SupportsAuthGuestAccessEnum.getEnumList(), filteredValues);
        }

        if (SupportsRemoteLoggingEnum.class == clazz) {
            return toEnumList(SupportsRemoteLoggingEnum.getEnumList(), filteredValues);
        }

        if (SupportsPrintReleaseAccountSelection.class == clazz) {
            return toEnumList(SupportsPrintReleaseAccountSelection.getEnumList(), filteredValues);
        }

        if (SupportsLanguageSelection.class == clazz) {
            return toEnumList(SupportsLanguageSelection.getEnumList(), filteredValues);
        }

        if (SupportsScanActionIconsFromUrl.class == clazz) {
            return toEnumList(SupportsScanActionIconsFromUrl.getEnumList(), filteredValues);
        }

        // Reached only when the map holds a class with no branch above, for example when an entry
        // is added to getEnumClassMapping without a matching branch here.
        logger.error("Unknown device capability class: {}", clazz.getName());
        return new ArrayList<>(0);
    }

    /**
     * Uses the same dispatch as toEnumList, but the filter holds enum instances and is matched by
     * equality rather than by name.
     */
    public static List<? extends org.apache.commons.lang.enums.Enum> getEnumList(final String key, final Optional<List<? extends org.apache.commons.lang.enums.Enum>> filteredValues) {
        final Class<?> clazz = getEnumClassMapping().get(key);
        if (clazz == null) {
            logger.warn("Unknown device capability key: {}", key);
            return new ArrayList<>(0);
        }

        if (ScanSettingsFactory.class == clazz) {
            return ScanSettingsFactory.getEnumList(key, filteredValues);
        }

        if (SupportsAuthGuestAccessEnum.class == clazz) {
            return filter(SupportsAuthGuestAccessEnum.getEnumList(), filteredValues);
        }

        if (SupportsRemoteLoggingEnum.class == clazz) {
            return filter(SupportsRemoteLoggingEnum.getEnumList(), filteredValues);
        }

        if (SupportsPrintReleaseAccountSelection.class == clazz) {
            return filter(SupportsPrintReleaseAccountSelection.getEnumList(), filteredValues);
        }

        if (SupportsLanguageSelection.class == clazz) {
            return filter(SupportsLanguageSelection.getEnumList(), filteredValues);
        }

        if (SupportsScanActionIconsFromUrl.class == clazz) {
            return filter(SupportsScanActionIconsFromUrl.getEnumList(), filteredValues);
        }

        logger.error("Unknown device capability class: {}", clazz.getName());
        return new ArrayList<>(0);
    }

    private static List<? extends org.apache.commons.lang.enums.Enum> filter(final List<? extends org.apache.commons.lang.enums.Enum> enumList, final Optional<List<? extends org.apache.commons.lang.enums.Enum>> filteredValues) {
        // An absent filter returns the source list itself, not a copy; a filter that is present
        // but empty yields an empty list.
        if (filteredValues.isEmpty()) {
            return enumList;
        }

        // Keeps the source order, and contains relies on the enum's equals.
        return enumList.stream().filter(e -> filteredValues.get().contains(e)).collect(Collectors.toList());
    }

    /**
     * Matches by name: for source [A, B, C] and filter ["C", "A", "C"], the nested loops give [A,
     * C, C], which keeps source order and adds one copy for each matching filter entry.
     */
    private static List<? extends org.apache.commons.lang.enums.Enum> toEnumList(final List<? extends org.apache.commons.lang.enums.Enum> enumList, final Optional<List<String>> filteredValues) {
        if (filteredValues.isEmpty()) {
            return enumList;
        }

        List<org.apache.commons.lang.enums.Enum> matched = new ArrayList<>();
        for (org.apache.commons.lang.enums.Enum e : enumList) {
            for (String value : filteredValues.get()) {
                if (e.getName().equals(value)) {
                    matched.add(e);
                }
            }
        }
        return matched;
    }
}
