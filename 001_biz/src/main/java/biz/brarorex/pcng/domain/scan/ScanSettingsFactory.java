/*
 * Builds and caches tables that map each scan setting key to its allowed enum values for the
 * current server locale. It also wraps several input shapes as ScanActionSettings or
 * ScanJobSettings: option maps, string maps, attributes, pair maps and the built-in defaults.
 * Table reads go through getKeyMapping, which resolves the locale from config, then the locale
 * manager, then the server config, and rebuilds all tables together when that locale changes. The
 * defaults table is rebuilt lazily in the same way. The wrappers find a setting's key from its
 * enum class, then read its value from their source, falling back to device capabilities or
 * defaults. asMap turns settings plus labelled options into the selected/canEdit/options/label map
 * that getSelectedValue reads back.
 */
package biz.brarorex.pcng.domain.scan;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.ScanActionAttribute;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ClockwiseRotationEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.SingleFileEnum;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;

/**
 * Factory to generate a per scan action {@link ScanActionSettings}, giving access to the scan attributes for
 * the scan action including appropriate default values and edit flags.
 *
 * @see ScanActionSettings
 *
 */
public final class ScanSettingsFactory {

    /**
     * Turns stored setting names into values suited to the server locale, and supplies the
     * locale's value list and default. Only paper size has an implementation, registered in
     * LOCALE_AWARE_SUPPORTED_SETTINGS.
     */
    private interface LocaleAwareSettingTransformer<T extends Enum> {
        @Nullable
        T getLocalizedValue(String input);
        T getLocalizedDefaultValue();
        List<T> getLocalizedValues();
    }

    /**
     * This transformer reads the static serverLocale, so it follows the locale set by the last
     * mapping rebuild.
     */
    private static class PaperSizeTransformer implements LocaleAwareSettingTransformer<PaperSizeEnum> {

        @Override
        @Nullable
        public PaperSizeEnum getLocalizedValue(final String input) {
            // An unknown name gives null here rather than a locale-mapped value, so callers treat
            // the setting as unresolved.
            PaperSizeEnum paperSizeEnum = PaperSizeEnum.getEnum(input);
            if(paperSizeEnum == null) {
                return null;
            }
            return PaperSizeEnum.getScanJobPaperSizeForLocale(paperSizeEnum, serverLocale);

        }

        @Override
        public PaperSizeEnum getLocalizedDefaultValue() {
            // A4 is chosen whenever the locale's common list holds it; otherwise LETTER is
            // returned even if that list does not contain LETTER.
            return getLocalizedValues().contains(PaperSizeEnum.A4) ? PaperSizeEnum.A4 : PaperSizeEnum.LETTER;
        }

        @Override
        public List<PaperSizeEnum> getLocalizedValues() {
            // Reads serverLocale at call time, so the result changes once getKeyMapping has stored
            // a new locale.
            return PaperSizeEnum.getScanJobCommonSizesFor(serverLocale);
        }
    }

    /**
     * Injected through its setter; while null, getLocale skips this source.
     */
    private static SystemDefaultLocaleManager systemDefaultLocaleManager;
    private static ConfigManager configManager;
    /**
     * Locale the current tables were built for; getKeyMapping compares it with getLocale on every
     * call.
     */
    private static Locale serverLocale;
    /**
     * Same as KEY_MAPPING except that paper size holds every ISO 216, North American and auto
     * size, whatever the locale. getEnum, getEnumList and toEnumList resolve names against this
     * table.
     */
    private static Map<String, List<? extends Enum>> SCAN_SETTING_KEY_MAPPING;
    /**
     * Nine keys in insertion order, each with its full value list; paper size holds only the
     * locale's common sizes plus the auto sizes. This order drives getMappingKeyForEnum and the
     * order of asMap output.
     */
    private static Map<String, List<? extends Enum>> KEY_MAPPING;
    /**
     * Copy of KEY_MAPPING with the DPI list narrowed to the common scan-job DPIs.
     */
    private static Map<String, List<? extends Enum>> COMMON_KEY_MAPPING;
    /**
     * Per key, the single common value that getCommonEnumMappingWithDefault drops to make room for
     * an uncommon default; only DPI has an entry.
     */
    private static Map<String, Enum> LEAST_USED_COMMON_KEY_MAPPING;
    /**
     * Maps each key to the runtime class of the first value in its KEY_MAPPING list.
     */
    private static Map<String, Class<? extends Enum>> ENUM_MAPPING;
    /**
     * Six setting classes treated as required.
     */
    private static final List<Class<? extends Enum>> MANDATORY_SCAN_SETTINGS = Collections.unmodifiableList(Lists
            .newArrayList(DuplexModeEnum.class, DPIEnum.class, FileTypeEnum.class, ColorModeEnum.class,
                    PaperSizeEnum.class, OrientationEnum.class));
    /**
     * Keys that stay in KEY_MAPPING but are not job settings: getPairWithValueType ignores
     * attributes for them, and getJobSettingsEnumClassMapping removes them.
     */
    private static final List<String> NON_SCAN_JOB_SETTINGS = Collections.unmodifiableList(Lists
            .newArrayList(IntegratedScanSupportedEnum.getMappingKey()));
    /**
     * Only settings listed here are passed through a transformer when read from attributes or
     * capabilities.
     */
    private static final Map<Class<? extends Enum>, ? extends LocaleAwareSettingTransformer<? extends Enum>> LOCALE_AWARE_SUPPORTED_SETTINGS =
            ImmutableMap.of(PaperSizeEnum.class, new PaperSizeTransformer());
    /**
     * Default value per key, each paired with editable TRUE. IntegratedScanSupported has no entry,
     * so lookups of the defaults return null for it.
     */
    private static Map<String, Pair<? extends Enum, Boolean>> DEFAULT_SETTINGS_MAP;
    /**
     * Locale DEFAULT_SETTINGS_MAP was built for, tracked separately because the key tables can be
     * rebuilt without the defaults being touched.
     */
    private static Locale defaultSettingsLocale;

    /**
     * Resolves the locale on every call. On first use or after a change, it stores the locale in
     * serverLocale before rebuilding, because the paper-size transformer reads serverLocale during
     * the rebuild.
     */
    private static Map<String, List<? extends Enum>> getKeyMapping() {
        Locale currentLocale = getLocale();
        if (KEY_MAPPING == null || !Objects.equals(currentLocale, serverLocale)) {
            serverLocale = currentLocale;
            createMappings();
        }
        return KEY_MAPPING;
    }

    private static void createMappings() {
        // createKeyMapping must run first, because the common, enum and scan-setting tables are
        // copies or projections of KEY_MAPPING.
        createKeyMapping();
        createCommonKeyMapping();
        createLeastUsedCommonKeyMapping();
        createEnumMapping();
        createScanSettingMapping();
    }

    private static Map<String, List<? extends Enum>> getCommonKeyMapping() {
        // Called only to build or refresh the tables before the field is read.
        getKeyMapping();
        return COMMON_KEY_MAPPING;
    }

    private static Map<String, Enum> getLeastUsedCommonKeyMapping() {
        getKeyMapping();
        return LEAST_USED_COMMON_KEY_MAPPING;
    }

    private static void createEnumMapping() {
        ImmutableMap.Builder<String, Class<? extends Enum>> builder = ImmutableMap.builder();
        for (Entry<String, List<? extends Enum>> entry : KEY_MAPPING.entrySet()) {
            // Relies on every list being non-empty; getFirst throws NoSuchElementException on an
            // empty list.
            builder.put(entry.getKey(), entry.getValue().getFirst().getClass());
        }
        ENUM_MAPPING = builder.build();
    }

    private static void createLeastUsedCommonKeyMapping() {
        LEAST_USED_COMMON_KEY_MAPPING = ImmutableMap.<String, Enum>builder()
                .put(DPIEnum.getMappingKey(), DPIEnum.getLeastUsedCommonScanJobSettings())
                .build();
    }

    private static void createKeyMapping() {
        PaperSizeTransformer paperSizeTransformer =
            (PaperSizeTransformer) LOCALE_AWARE_SUPPORTED_SETTINGS.get(PaperSizeEnum.class);
        List<PaperSizeEnum> paperSizes = new ArrayList<PaperSizeEnum>();
        // The locale's common sizes come first and the auto sizes follow: for a locale whose
        // common sizes are X and Y, the list is X, Y, then each auto size.
        paperSizes.addAll(paperSizeTransformer.getLocalizedValues());
        paperSizes.addAll(PaperSizeEnum.AUTO_PAPER_SIZES);
        KEY_MAPPING = ImmutableMap.<String, List<? extends Enum>>builder()
                .put(DuplexModeEnum.getMappingKey(), DuplexModeEnum.getEnumList())
                .put(DPIEnum.getMappingKey(), DPIEnum.getEnumList())
                .put(FileTypeEnum.getMappingKey(), FileTypeEnum.getEnumList())
                .put(ColorModeEnum.getMappingKey(), ColorModeEnum.getEnumList())
                .put(PaperSizeEnum.getMappingKey(), paperSizes)
                .put(OrientationEnum.getMappingKey(), OrientationEnum.getEnumList())
                .put(IntegratedScanSupportedEnum.getMappingKey(), IntegratedScanSupportedEnum.getEnumList())
                .put(SingleFileEnum.getMappingKey(), SingleFileEnum.getEnumList())
                .put(ClockwiseRotationEnum.getMappingKey(), ClockwiseRotationEnum.getEnumList())
                .build();
    }

    private static void createScanSettingMapping() {
        Map<String, List<? extends Enum>> scanSettingMapping = new HashMap<>(KEY_MAPPING);
        // Swaps only the paper-size entry for the locale-independent list; every other key keeps
        // its KEY_MAPPING list.
        scanSettingMapping.replace(PaperSizeEnum.getMappingKey(), getSupportedPaperSizes());
        SCAN_SETTING_KEY_MAPPING = ImmutableMap.copyOf(scanSettingMapping);
    }

    /**
     * Resolves the locale afresh instead of reading serverLocale, so it can differ from the cached
     * paper-size list until the next getKeyMapping call.
     */
    public static List<PaperSizeEnum> getLocaleSpecificSupportedPaperSizes() {
        List<PaperSizeEnum> supportedPaperSizes = new ArrayList<>();
        supportedPaperSizes.addAll(PaperSizeEnum.getScanJobCommonSizesFor(getLocale()));
        supportedPaperSizes.addAll(PaperSizeEnum.AUTO_PAPER_SIZES);
        return supportedPaperSizes;
    }

    /**
     * Locale-independent list backing SCAN_SETTING_KEY_MAPPING; a size present in both standard
     * lists is added twice.
     */
    public static List<PaperSizeEnum> getSupportedPaperSizes() {
        List<PaperSizeEnum> supportedPaperSizes = new ArrayList<>();
        supportedPaperSizes.addAll(PaperSizeEnum.ISO_216_STANDARD_COMMON_PAPER_SIZES);
        supportedPaperSizes.addAll(PaperSizeEnum.NORTH_AMERICA_STANDARD_COMMON_PAPER_SIZES);
        supportedPaperSizes.addAll(PaperSizeEnum.AUTO_PAPER_SIZES);
        return supportedPaperSizes;
    }

    private static void createCommonKeyMapping() {
        List<DPIEnum> commonDpi = DPIEnum.getCommonScanJobSettings();
        Map<String, List<? extends Enum>> commonKeyMapping = new HashMap<>(KEY_MAPPING);
        commonKeyMapping.replace(DPIEnum.getMappingKey(), commonDpi);
        COMMON_KEY_MAPPING = ImmutableMap.copyOf(commonKeyMapping);
    }

    private static Map<String, Pair<? extends Enum, Boolean>> getDefaultSettingsMap() {
        // Runs first so that serverLocale is current before the comparison; the defaults are
        // rebuilt only when that locale differs from the one they were built for.
        getKeyMapping();
        if (DEFAULT_SETTINGS_MAP == null || !Objects.equals(serverLocale, defaultSettingsLocale)) {
            defaultSettingsLocale = serverLocale;
            createDefaultSettingsMap();
        }
        return DEFAULT_SETTINGS_MAP;
    }

    private static void createDefaultSettingsMap() {
        PaperSizeTransformer paperSizeTransformer =
            (PaperSizeTransformer) LOCALE_AWARE_SUPPORTED_SETTINGS.get(PaperSizeEnum.class);
        // Depends on serverLocale already being set, since the transformer reads it to pick A4 or
        // LETTER.
        PaperSizeEnum defaultPaperSize = paperSizeTransformer.getLocalizedDefaultValue();
        DEFAULT_SETTINGS_MAP = ImmutableMap.<String, Pair<? extends Enum, Boolean>>builder()
                .put(DuplexModeEnum.getMappingKey(), Pair.from(DuplexModeEnum.DISABLED, Boolean.TRUE))
                .put(DPIEnum.getMappingKey(), Pair.from(DPIEnum._300, Boolean.TRUE))
                .put(FileTypeEnum.getMappingKey(), Pair.from(FileTypeEnum.PDF, Boolean.TRUE))
                .put(ColorModeEnum.getMappingKey(), Pair.from(ColorModeEnum.COLOR, Boolean.TRUE))
                .put(PaperSizeEnum.getMappingKey(), Pair.from(defaultPaperSize, Boolean.TRUE))
                .put(OrientationEnum.getMappingKey(), Pair.from(OrientationEnum.PORTRAIT, Boolean.TRUE))
                .put(SingleFileEnum.getMappingKey(), Pair.from(SingleFileEnum.FALSE, Boolean.TRUE))
                .put(ClockwiseRotationEnum.getMappingKey(),
                        Pair.from(ClockwiseRotationEnum.NONE, Boolean.TRUE))
                .build();
    }

    /**
     * Uses the system.scan.default-locale config value when it is non-blank and LocaleUtils turns
     * it into a locale. Otherwise it uses the locale manager's default, and if that is also
     * missing, the server's initial system locale.
     */
    static Locale getLocale() {
        Locale currentLocale = null;
        String scanLocaleConfig =
                configManager != null ? configManager.getString("system.scan.default-locale", null) : null;
        if (StringUtils.isNotBlank(scanLocaleConfig)) {
            currentLocale = LocaleUtils.getLocaleFromString(scanLocaleConfig);
        }
        if (currentLocale == null) {
            currentLocale = systemDefaultLocaleManager != null ? systemDefaultLocaleManager.getDefaultLocale() : null;
            if (currentLocale == null) {
                currentLocale = ServerConfig.getInstance().getInitialSystemLocale();
            }
        }
        return currentLocale;
    }

    public static void setSystemDefaultLocaleManager(SystemDefaultLocaleManager systemDefaultLocaleManager) {
        ScanSettingsFactory.systemDefaultLocaleManager = systemDefaultLocaleManager;
    }

    public static void setConfigManager(ConfigManager configManager) {
        ScanSettingsFactory.configManager = configManager;
    }

    /**
     * Checks against the locale-filtered KEY_MAPPING, so a paper size outside the locale's common
     * sizes and the auto sizes gives false. An unknown key also gives false rather than throwing.
     */
    public static boolean isSettingSupported(final String keyMapping, final Enum setting) {
        List<? extends Enum> settings = getKeyMapping().get(keyMapping);
        return settings != null && settings.contains(setting);
    }

    /**
     * Shared instance whose values come from the lazily rebuilt defaults table, so they follow
     * locale changes.
     */
    private static final ScanActionSettings DEFAULT_SCAN_ACTION_SETTINGS = new DefaultScanActionSettings();

    private ScanSettingsFactory() {
    }

    public static ScanActionSettings defaultSettings() {
        return DEFAULT_SCAN_ACTION_SETTINGS;
    }

    /**
     * List.contains compares classes by equality, so a subclass of a listed class does not count
     * as mandatory.
     */
    public static boolean isMandatorySetting(Class<? extends Enum> settingClass) {
        return MANDATORY_SCAN_SETTINGS.contains(settingClass);
    }

    public static ScanJobSettings<String> fromMap(final Map<String, Object> settingsMap, final Map<String, List<? extends Enum>> deviceCapabilities) {
        return new MapScanJobSettings(settingsMap, deviceCapabilities);
    }

    /**
     * Reads back what asMap writes: "<key>.selected" holds an index string into the
     * "<key>.options" vector. The chosen option's "alt" entry is preferred over "value", so file
     * types resolve to their enum name rather than the MFD type. Example: selected "1" with two
     * options returns options[1], while "2", "-1" or "x" returns null.
     */
    private static String getSelectedValue(String mappingKey, Map<String, Object> settingsMap) {
        String valueToUse = null;
        String selectedValue = (String) settingsMap.get(mappingKey + ".selected");

        if (StringUtils.isNotEmpty(selectedValue) && StringUtils.isNumeric(selectedValue)) {
            // isNumeric admits only digits, so the index is never negative; a digit string beyond
            // int range makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(selectedValue);
            Vector<Map<String, String>> options =
                    (Vector<Map<String, String>>) settingsMap.get(mappingKey + ".options");
            if (options != null && index >= 0 && options.size() > index) {
                Map<String, String> settingOption = options.get(index);
                valueToUse = settingOption.getOrDefault("alt", settingOption.get("value"));
            }
        }
        return valueToUse;
    }

    /**
     * Overrides take precedence over the map's selected value, matched by exact class.
     */
    public static ScanActionSettings createSettings(final Map<String, Object> settingsMap,
            final Map<Class<? extends Enum>, Enum> defaultValueOverrides) {
        return new MapScanActionSettings(settingsMap, defaultValueOverrides);
    }

    public static ScanJobSettings<String> fromStringMap(final Map<String, String> settingsSource) {
        return new StringMapScanJobSettings(settingsSource);
    }

    /**
     * deviceCapabilities may be null and is then treated as empty.
     */
    public static ScanActionSettings from(final Attributes<ScanActionAttribute> attributes,
            @Nullable final Map<String, List<? extends Enum>> deviceCapabilities) {

        return new AttributesScanActionSettings(attributes, deviceCapabilities);
    }

    public static ScanActionSettings fromPairMap(final Map<String, Pair<? extends Enum, Boolean>> settings) {
        return new PairMapScanActionSettings(settings);
    }

    /**
     * Resolution order: first the attribute value, or the built-in default name when the attribute
     * is absent, localized. It is kept only if the device lists it or lists nothing for this key.
     * Otherwise a device capability value is used, with editable forced TRUE; failing both, the
     * result is null. Example: attribute DPI _600 against device DPIs [_200, _300] is rejected,
     * and the capability path picks _300 because it is the default.
     */
    private static Pair<? extends Enum, Boolean> getPairWithValueType(final Attributes<ScanActionAttribute> attributes,
        @Nullable final Map<String, List<? extends Enum>> deviceCapabilities, Class<? extends Enum> type) {
        String mappingKey = getMappingKeyForEnum(type);
        if (attributes != null) {
            if (!NON_SCAN_JOB_SETTINGS.contains(mappingKey)) {
                Enum localizedAttributeEnum = getLocalizedAttributeValue(attributes, type);
                if (localizedAttributeEnum != null) {
                    List<? extends Enum> settingCapabilities = deviceCapabilities != null ?
                        deviceCapabilities.get(mappingKey) : null;
                    // A missing canEdit attribute means the setting is not editable.
                    Boolean editable = attributes.getBoolean(mappingKey + ".canEdit", Boolean.FALSE);
                    if (settingCapabilities == null) {
                        return Pair.from(localizedAttributeEnum, editable);
                    }
                    Object valueToMatch = localizedAttributeEnum;
                    // Device file-type capabilities are matched by MFD type, not by the
                    // FileTypeEnum itself.
                    if (type.equals(FileTypeEnum.class)) {
                        valueToMatch = ((FileTypeEnum) localizedAttributeEnum).getMfdType();
                    }
                    if (settingCapabilities.contains(valueToMatch)) {
                        return Pair.from(localizedAttributeEnum, editable);
                    }
                }
            }
        }
        // use capability and locale as a backup for missing or incompatible attributes value
        if (deviceCapabilities != null) {
            Enum localizedCapabilityValue = getLocalizedCapabilityValue(deviceCapabilities, type);
            if (localizedCapabilityValue != null) {
                return Pair.from(localizedCapabilityValue, Boolean.TRUE);
            }
        }
        return null;
    }

    @Nullable
    private static Enum getLocalizedAttributeValue(final Attributes<ScanActionAttribute> attributes,
            final Class<? extends Enum> type) {
        String mappingKey = getMappingKeyForEnum(type);
        // The default name comes from the defaults table; the only caller filters out
        // NON_SCAN_JOB_SETTINGS, the one key lacking a default.
        String defaultValue = DEFAULT_SCAN_ACTION_SETTINGS.get(type).get0().getName();
        String attributesValue = attributes.getString(mappingKey).orElse(defaultValue);
        LocaleAwareSettingTransformer<? extends Enum> transformer = LOCALE_AWARE_SUPPORTED_SETTINGS.get(type);
        // Paper size goes through its transformer and comes back localized. Other types are
        // matched by name against SCAN_SETTING_KEY_MAPPING, giving null for unknown names.
        return transformer != null ? transformer.getLocalizedValue(attributesValue) :
            getEnum(mappingKey, attributesValue);
    }

    /**
     * Picks one device value: the only one if there is just one, otherwise the default if the
     * device lists it, otherwise the device's first value. The transformer is applied only when
     * some capability lies in the locale's KEY_MAPPING list; otherwise the raw capability value is
     * returned.
     */
    @Nullable
    private static Enum getLocalizedCapabilityValue(final Map<String, List<? extends Enum>> deviceCapabilities,
            final Class<? extends Enum> type) {
        String mappingKey = getMappingKeyForEnum(type);
        List<? extends Enum> settingCapability = deviceCapabilities.get(mappingKey);
        if (settingCapability != null && !settingCapability.isEmpty()) {
            int numOfCapabilities = settingCapability.size();
            // Reads KEY_MAPPING directly; getMappingKeyForEnum above has already built or
            // refreshed it.
            boolean supportInCurrentLocale = settingCapability.stream()
                .anyMatch(setting -> KEY_MAPPING.get(mappingKey).contains(setting));
            LocaleAwareSettingTransformer<? extends Enum> transformer =
                supportInCurrentLocale ? LOCALE_AWARE_SUPPORTED_SETTINGS.get(type) : null;
            Enum valueToReturn;
            if (numOfCapabilities == 1) {
                valueToReturn = settingCapability.getFirst();
            } else {
                Enum defaultValue = DEFAULT_SCAN_ACTION_SETTINGS.get(type).get0();
                valueToReturn = settingCapability.contains(defaultValue) ? defaultValue :
                    settingCapability.getFirst();
            }
            return transformer != null ? transformer.getLocalizedValue(valueToReturn.getName()) : valueToReturn;
        }
        return null;
    }

    /**
     * Visits keys in KEY_MAPPING order. For each key that has both a settings value and a
     * non-empty options list, it emits "<key>.selected" (an index string), "<key>.canEdit",
     * "<key>.options" and, when a label exists, "<key>.label". Keys lacking either input are left
     * out.
     */
    public static Map<String, Object> asMap(ScanActionSettings scanActionSettings,
        Map<String, List<Pair<? extends Enum, String>>> settingsOptions, Map<String, String> settingsFieldLabel) {
        ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.builder();
        for (Entry<String, List<? extends Enum>> enumType : getKeyMapping().entrySet()) {
            // Looks the setting up by the enum class of the key's first value.
            Pair<? extends Enum, Boolean> pair = scanActionSettings.get(enumType.getValue().getFirst().getEnumClass());
            if (pair == null) {
                continue;
            }
            List<Pair<? extends Enum, String>> list = settingsOptions.get(enumType.getKey());
            if (list != null && !list.isEmpty()) {
                int index = calculateDefaultValueIndex(pair, list);
                Boolean editAttribute = calculateEditAttribute(pair, list, index);
                mapBuilder.put(enumType.getKey() + ".selected", String.valueOf(index));
                mapBuilder.put(enumType.getKey() + ".canEdit", editAttribute);
                // Hashtable rejects null values, so every option label must be non-null.
                mapBuilder.put(enumType.getKey() + ".options", optionsAsVectorOfHashtables(list));
                String fieldLabel = settingsFieldLabel.get(enumType.getKey());
                if (fieldLabel != null) {
                   mapBuilder.put(enumType.getKey() + ".label", fieldLabel);
                }
            }
        }
        return mapBuilder.build();
    }

    /**
     * A single option is never editable. Otherwise the setting's own editable flag is kept when
     * the option at index is its value; when the value was absent and index 0 was used, editing is
     * allowed. Example: options [A4, LETTER] with (LETTER, false) gives index 1 and FALSE, while
     * (A3, false) gives index 0 and TRUE.
     */
    private static Boolean calculateEditAttribute(Pair<? extends Enum, Boolean> scanActionDefaultSetting,
        List<Pair<? extends Enum, String>> settingOptions, int index) {
        return settingOptions.size() == 1 ? Boolean.FALSE
            : settingOptions.get(index).get0().equals(scanActionDefaultSetting.get0())
                ? scanActionDefaultSetting.get1() : Boolean.TRUE;
    }

    /**
     * Position of the setting's value among the option values, or 0 when it is absent.
     */
    private static int calculateDefaultValueIndex(final Pair<? extends Enum, Boolean> pair,
        final List<Pair<? extends Enum, String>> settingOptions) {
        Enum defaultValue = pair.get0();
        List<Enum> settingCapabilities = settingOptions.stream().map(REMOVE_LABELS).toList();
        int capabilitiesValueIndex = settingCapabilities.indexOf(defaultValue);
        return (capabilitiesValueIndex != -1) ? capabilitiesValueIndex : 0;
    }

    /**
     * Null entries map to null, so positions in the stripped list still line up with the options.
     */
    private static final Function<Pair<? extends Enum, String>, Enum> REMOVE_LABELS =
            input -> input != null ? input.get0() : null;

    private static Vector<Map<String, String>> optionsAsVectorOfHashtables(
            List<Pair<? extends Enum, String>> settingOptions) {
        Vector<Map<String, String>> vectorOfHashs = new Vector<>();
        for (Pair<? extends Enum, String> pair : settingOptions) {
            Hashtable<String, String> hash = new Hashtable<>();
            Enum enumType = pair.get0();
            // File types put their enum name under "alt" and the MFD type name under "value";
            // getSelectedValue prefers "alt".
            if (enumType instanceof FileTypeEnum) {
                hash.put("alt", enumType.getName());
                hash.put("value", ((FileTypeEnum) enumType).getMfdType().getName());
            } else {
                hash.put("value", enumType.getName());
            }
            hash.put("label", pair.get1());
            vectorOfHashs.add(hash);
        }
        return vectorOfHashs;
    }

    /**
     * Returns the first key, in KEY_MAPPING order, whose first value's enum class is the given
     * class or a supertype of it. Empty lists are skipped, and null means no key matched.
     */
    @Nullable
    public static String getMappingKeyForEnum(Class<? extends Enum> clazz) {
        for (Entry<String, List<? extends Enum>> mappingEntry : getKeyMapping().entrySet()) {
            if (mappingEntry.getValue().isEmpty()) {
                continue;
            }
            Enum mappingType = mappingEntry.getValue().getFirst();
            if (mappingType.getEnumClass().isAssignableFrom(clazz)) {
                return mappingEntry.getKey();
            }
        }
        return null;
    }

    public static Map<String, List<? extends Enum>> getCommonEnumMapping() {
        return getCommonKeyMapping();
    }

    /**
     * Builds a key's option list from its common values while making sure the action's default is
     * offered. Returns the common list unchanged when it holds the default, and an empty list when
     * the device lists values for the key but none are common. Otherwise returns the full
     * KEY_MAPPING list, filtered in order to the default plus every common value except the
     * least-used one; for DPI, an uncommon default thus takes the least-used common DPI's place.
     * The preconditions throw IllegalArgumentException for a missing default, an empty common list
     * or a default of another enum class.
     */
    public static List<? extends Enum> getCommonEnumMappingWithDefault(final String key,
        final Class<? extends Enum> enumClass,
        final ScanActionSettings scanActionSettings,
        final Map<String, List<? extends Enum>> deviceCapabilities) {
        Pair<? extends Enum, Boolean> defaultSettingPair = scanActionSettings.get(enumClass);
        Preconditions.checkArgument(defaultSettingPair != null, "default setting for " + key + " is null");
        Enum defaultSetting = defaultSettingPair.get0();
        List<? extends Enum> commonSettings = getCommonKeyMapping().get(key);
        Preconditions.checkArgument(!commonSettings.isEmpty(), "common settings for " + key + " is empty");
        Preconditions.checkArgument(defaultSetting != null
                && commonSettings.getFirst().getEnumClass().isAssignableFrom(defaultSetting.getEnumClass()),
                "default setting parameter class is not the same class or subclass of the common setting class.");
        if (commonSettings.contains(defaultSetting)) {
            return commonSettings;
        }
        List<? extends Enum> settingCapabilities = deviceCapabilities.get(key);
        // Missing device capabilities count as supported in the current locale.
        boolean supportInCurrentLocale = settingCapabilities == null || settingCapabilities.stream()
            .anyMatch(commonSettings::contains);
        List<Enum> mergedSettings = Lists.newArrayList();
        if (!supportInCurrentLocale) {
            return mergedSettings;
        }
        // Only DPI has a least-used entry; for other keys this is null and no common value is
        // excluded.
        Enum leastCommonSetting = getLeastUsedCommonKeyMapping().get(key);
        for (Enum setting : getKeyMapping().get(key)) {
            if (setting == defaultSetting || ( commonSettings.contains(setting) && setting != leastCommonSetting)) {
                mergedSettings.add(setting);
            }
        }
        return mergedSettings;
    }

    /**
     * Builds the tables only while ENUM_MAPPING is null; after that it returns the mapping from
     * the last rebuild without checking the locale.
     */
    public static Map<String, Class<? extends Enum>> getAllEnumClassMapping() {
        if (ENUM_MAPPING == null) {
            getKeyMapping();
        }
        return ENUM_MAPPING;
    }

    /**
     * Returns a mutable copy without the non-job keys, so callers can change it without affecting
     * ENUM_MAPPING.
     */
    public static Map<String, Class<? extends Enum>> getJobSettingsEnumClassMapping() {
        Map<String, Class<? extends Enum>> allSettings = getAllEnumClassMapping();
        Map<String, Class<? extends Enum>> scanJobEnumMapping = new HashMap<>(allSettings);
        NON_SCAN_JOB_SETTINGS.forEach(scanJobEnumMapping::remove);
        return scanJobEnumMapping;
    }

    /**
     * Reads SCAN_SETTING_KEY_MAPPING as left by the last rebuild and never triggers one. An empty
     * Optional returns the whole list. Otherwise values keep the list's order and are added once
     * per equal filter entry, so a filter of [A4, A4] yields A4 twice and the filter's own order
     * is ignored.
     */
    public static List<? extends Enum> getEnumList(final String key, final Optional<List<? extends Enum>> filteredValues) {
        List<? extends Enum> enumList = SCAN_SETTING_KEY_MAPPING.get(key);
        if(filteredValues.isEmpty()) {
            return enumList;
        }
        List<Enum> matched = new ArrayList<>();
        for(Enum e : enumList) {
            for(Enum value: filteredValues.get()) {
                if(e.equals(value)) {
                    matched.add(e);
                }
            }
        }
        return matched;
    }

    /**
     * Same filtering as getEnumList, but matching on enum name; names absent from the list are
     * dropped.
     */
    public static List<? extends Enum> toEnumList(final String key, final Optional<List<String>> filteredValues) {
        List<? extends Enum> enumList = SCAN_SETTING_KEY_MAPPING.get(key);
        if(filteredValues.isEmpty()) {
            return enumList;
        }
        List<Enum> matched = new ArrayList<>();
        for(Enum e : enumList) {
            for(String value: filteredValues.get()) {
                if(e.getName().equals(value)) {
                    matched.add(e);
                }
            }
        }
        return matched;
    }

    /**
     * First value in SCAN_SETTING_KEY_MAPPING whose name equals value, or null when none does.
     */
    @Nullable
    private static Enum getEnum(String key, String value) {
        List<? extends Enum> enumList = SCAN_SETTING_KEY_MAPPING.get(key);
        for(Enum e : enumList) {
            if (e.getName().equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Job settings read from an asMap-style map: the selected option for each key, otherwise the
     * name of the device's first capability value.
     */
    private static class MapScanJobSettings extends ScanJobSettings<String> {

        private static final long serialVersionUID = 1L;

        private final Map<String, Object> settingsMap;
        private final Map<String, List<? extends Enum>> deviceCapabilities;

        public MapScanJobSettings(Map<String, Object> settingsMap, Map<String, List<? extends Enum>> deviceCapabilities) {
            // A null argument becomes an empty map; Map.copyOf throws NullPointerException for
            // null keys or values.
            this.settingsMap = Map.copyOf(Objects.requireNonNullElse(settingsMap, new HashMap<>()));
            this.deviceCapabilities = Map.copyOf(Objects.requireNonNullElse(deviceCapabilities, new HashMap<>()));
        }

        @Override
        protected String get(Class<? extends Enum> type) {
            String mappingKey = getMappingKeyForEnum(type);
            String valueToUse = getSelectedValue(mappingKey, settingsMap);
            if (valueToUse == null) {
                List<? extends Enum> capabilitiesOptions = deviceCapabilities.get(mappingKey);
                if (capabilitiesOptions != null && !capabilitiesOptions.isEmpty()) {
                    valueToUse = capabilitiesOptions.getFirst().getName();
                }
            }
            return valueToUse;
        }

        /**
         * Yields one value per KEY_MAPPING key, skipping keys that have neither a selection nor a
         * capability.
         */
        protected Collection<String> getAll() {
            return getStrings(ScanSettingsFactory.getKeyMapping().values());
        }

        private Collection<String> getStrings(Collection<List<? extends Enum>> values) {
            Collection<String> options = new ArrayList<>();
            for (List<? extends Enum> settingOptions : values) {
                // getClass of the first value goes to get, which maps it back to its key through
                // getMappingKeyForEnum.
                String option = this.get(settingOptions.getFirst().getClass());
                if (StringUtils.isNotBlank(option)) {
                    options.add(option);
                }
            }
            return options;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("settings", settingsMap).toString();
        }

    }

    /**
     * Action settings built from an asMap-style map plus per-class default overrides.
     */
    private static class MapScanActionSettings extends ScanActionSettings {

        private static final long serialVersionUID = 1L;

        private final Map<String, Object> settingsMap;
        private final Map<Class<? extends Enum>, Enum> defaultValueOverrides;

        public MapScanActionSettings(Map<String, Object> settingsMap,
                Map<Class<? extends Enum>, Enum> defaultValueOverrides) {
            this.settingsMap = Map.copyOf(Objects.requireNonNullElse(settingsMap, new HashMap<>()));
            this.defaultValueOverrides = Map.copyOf(Objects.requireNonNullElse(defaultValueOverrides, new HashMap<>()));
        }

        @Override
        @Nullable
        public Pair<? extends Enum, Boolean> get(Class<? extends Enum> type) {
            String mappingKey = getMappingKeyForEnum(type);
            // Overrides are keyed by exact class, so a subclass of an overridden class falls
            // through to the map.
            Enum valueEnum = defaultValueOverrides.get(type);
            if (valueEnum == null) {
                String valueToUse = getSelectedValue(mappingKey, settingsMap);
                if (valueToUse != null) {
                    valueEnum = getEnum(mappingKey, valueToUse);
                }
            }
            // A value is returned only when "<key>.canEdit" is present, so an override alone still
            // yields null.
            Boolean editable = (Boolean) settingsMap.get(mappingKey + ".canEdit");
            return valueEnum != null && editable != null ? Pair.from(valueEnum, editable) : null;
        }

        @Override
        public Collection<Pair<? extends Enum, Boolean>> getAll() {
            Collection<Pair<? extends Enum, Boolean>> options = new ArrayList<>();
            for (List<? extends Enum> settingOptions : getKeyMapping().values()) {
                Pair<? extends Enum, Boolean> option = this.get(settingOptions.getFirst().getClass());
                if (option != null) {
                    options.add(option);
                }
            }
            return options;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("settings", settingsMap).toString();
        }

    }

    /**
     * Job settings from a plain map of key to value name; empty values count as unset.
     */
    private static class StringMapScanJobSettings extends ScanJobSettings<String> {

        private static final long serialVersionUID = 1L;

        private final Map<String, String> settingsMap;

        public StringMapScanJobSettings(Map<String, String> settingsMap) {
            this.settingsMap = Map.copyOf(Objects.requireNonNullElse(settingsMap, new HashMap<>()));
        }

        @Override
        protected String get(Class<? extends Enum> type) {
            String mappingKey = getMappingKeyForEnum(type);
            // Looks up the value directly under the mapping key, with no ".selected" indirection.
            String value = settingsMap.get(mappingKey);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
            return null;
        }

        protected Collection<String> getAll() {
            Collection<String> options = new ArrayList<>();
            for (List<? extends Enum> settingOptions : getKeyMapping().values()) {
                String option = this.get(settingOptions.getFirst().getClass());
                if (StringUtils.isNotBlank(option)) {
                    options.add(option);
                }
            }
            return options;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("settings", settingsMap).toString();
        }

    }

    /**
     * Resolves each setting on every call through getPairWithValueType, so results follow locale
     * changes and the device capabilities.
     */
    private static class AttributesScanActionSettings extends ScanActionSettings {
        private static final long serialVersionUID = 1L;

        private final Attributes<ScanActionAttribute> attributes;
        private final Map<String, List<? extends Enum>> deviceCapabilities;

        public AttributesScanActionSettings(Attributes<ScanActionAttribute> attributes,
                Map<String, List<? extends Enum>> deviceCapabilities) {
            this.attributes = new Attributes<>(attributes);
            this.deviceCapabilities = Map.copyOf(Objects.requireNonNullElse(deviceCapabilities, new HashMap<>()));
        }

        @Nullable
        @Override
        public Pair<? extends Enum, Boolean> get(Class<? extends Enum> type) {
            return getPairWithValueType(attributes, deviceCapabilities, type);
        }

        @Override
        public Collection<Pair<? extends Enum, Boolean>> getAll() {
            Collection<Pair<? extends Enum, Boolean>> pairs = new ArrayList<>();
            for (List<? extends Enum> settingOptions : getKeyMapping().values()) {
                Pair<? extends Enum, Boolean> pair = getPairWithValueType(attributes, deviceCapabilities,
                    settingOptions.getFirst().getClass());
                if (pair != null) {
                    pairs.add(pair);
                }
            }
            return pairs;
        }

        @Override
        public String toString() {
            // getAll resolves every value, so the string shows resolved settings rather than raw
            // attributes.
            return ObjectUtils.createToStringBuilder(this).append("settings", getAll()).toString();
        }
    }

    /**
     * Action settings from a key-to-pair map, with missing entries filled from the defaults table.
     */
    private static class PairMapScanActionSettings extends ScanActionSettings {
        private static final long serialVersionUID = 1L;

        private final Map<String, Pair<? extends Enum, Boolean>> settings;

        public PairMapScanActionSettings(Map<String, Pair<? extends Enum, Boolean>> settings) {
            this.settings = Map.copyOf(Objects.requireNonNullElse(settings, new HashMap<>()));

        }

        @Nullable
        @Override
        public Pair<? extends Enum, Boolean> get(Class<? extends Enum> type) {
            String mappingKey = getMappingKeyForEnum(type);
            Pair<? extends Enum, Boolean> p = settings.get(mappingKey);
            // Falls back to the locale's default; a key with no default, such as the
            // integrated-scan key, is returned only when supplied.
            return p != null ? p : getDefaultSettingsMap().get(mappingKey);
        }

        @Override
        public Collection<Pair<? extends Enum, Boolean>> getAll() {
            Collection<Pair<? extends Enum, Boolean>> options = new ArrayList<>();
            for (List<? extends Enum> settingOptions : getKeyMapping().values()) {
                Pair<? extends Enum, Boolean> option = this.get(settingOptions.getFirst().getClass());
                if (option != null) {
                    options.add(option);
                }
            }
            return options;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("settings", settings).toString();
        }
    }

    /**
     * Backed entirely by the defaults table: get returns null for the integrated-scan key.
     */
    private static class DefaultScanActionSettings extends ScanActionSettings {

        private static final long serialVersionUID = 1L;

        @Nullable
        @Override
        public Pair<? extends Enum, Boolean> get(Class<? extends Enum> type) {
            String mappingKey = getMappingKeyForEnum(type);
            return getDefaultSettingsMap().get(mappingKey);
        }

        @Override
        public Collection<Pair<? extends Enum, Boolean>> getAll() {
            // Returns exactly the eight default pairs, one per key in the defaults table.
            return getDefaultSettingsMap().values();
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("settings", getDefaultSettingsMap()).toString();
        }

    }

}
