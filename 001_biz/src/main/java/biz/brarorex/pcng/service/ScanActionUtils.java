/*
 * Static helpers that read and write a scan action's configuration, all of which lives as named
 * entries in the action's attribute map. Field entries are found by scanning attribute names for a
 * "type-field" prefix. They are then turned into ScanActionField objects, either raw or with their
 * default values run through macro expansion, and each resulting set also gets one extra field
 * describing the action's own target. Output file types are resolved from stored "Y" flags, with a
 * fallback rule for actions that have none of the newer flags. Fax provider settings are rebuilt
 * from position-indexed attributes, topped up with any missing generic encryption entries, and
 * then read back by id or serialised.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionAttribute;
import biz.brarorex.pcng.domain.ScanActionFieldMacro;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.scan.ActionFieldEnum;
import biz.brarorex.pcng.domain.scan.ScanActionBuilder;
import biz.brarorex.pcng.domain.scan.ScanFieldComparatorsFactory;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPIImpl;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.scan.FaxProviderDataType;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.FaxProviderManagerImpl;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.util.tuple.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanActionField;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the logger; every member is static and works only on the objects
 * passed in.
 */
public final class ScanActionUtils
{
    private static final Logger logger = LoggerFactory.getLogger(ScanActionUtils.class);
    /**
     * Replaces each backslash in an account name before it goes into the macro data, so
     * "Parent\Child" expands as "Parent-Child".
     */
    public static final String SUB_ACCOUNT_SEPARATOR = "-";

    /**
     * Private so the class cannot be instantiated.
     */
    private ScanActionUtils()
    {
    }

    /**
     * Builds the formatted field set for an action. It holds one entry per distinct field key
     * found in the attributes, each with its default value macro-expanded for this user, account
     * and device, plus the action's own target field. The tree set orders entries by the
     * scan-job-field comparator and silently drops any entry the comparator ranks equal to one
     * already present. Because the action field is added last, a key field that compares equal to
     * it is the one kept.
     */
    public static Set<ScanActionField> getScanFields(
            ConfigManager configManager, UserManager userManager,
            CreditUtilities creditUtilities, ScanAction scanAction, User user,
            String accountName, Locale locale, PrinterManager printerManager,
            long deviceId)
    {
        Set<ScanActionField> fields = Sets.newTreeSet(ScanFieldComparatorsFactory.<ScanActionField>scanJobField());
        Set<String> fieldKeys = getUniqueFieldKeys(scanAction);
        for (String key : fieldKeys)
        {
            ScanActionField field = getScanActionFieldFormatted(scanAction,
                    key, user, locale, accountName,
                    configManager, creditUtilities, printerManager, deviceId);
            fields.add(field);
        }
        // The target value depends on the action type (see formatActionValue), so email and
        // home-folder actions get a per-user value rather than the stored target.
        ScanActionField field = createScanActionField(scanAction, locale,
                formatActionValue(userManager, configManager, creditUtilities, scanAction, user, accountName,
                        printerManager, deviceId));
        fields.add(field);

        return fields;
    }

    /**
     * Drops every field matching the predicate, but only when the action has the given type; for
     * any other type the input set itself is returned. The result of Sets.filter is a live view
     * backed by scanFields, so later changes to that set show through it.
     */
    public static <T extends ScanJobField> Set<T> filterOutFields(ScanAction scanAction, Set<T> scanFields,
            ScanActionTypeEnum type, Predicate<ScanJobField> fieldsPredicate)
    {
        if (type.equals(scanAction.getType()))
        {
            return Sets.filter(scanFields, fieldsPredicate.negate()::test);
        }
        return scanFields;
    }

    /**
     * Same structure as getScanFields but with no macro expansion. Defaults are the stored
     * ".value" attributes, and the action field carries the stored target unchanged, possibly
     * null.
     */
    public static Set<ScanActionField> getScanActionFieldsRaw(ScanAction scanAction, Locale locale)
    {
        Set<ScanActionField> fields = Sets.newTreeSet(ScanFieldComparatorsFactory.<ScanActionField>scanJobField());
        Set<String> fieldKeys = getUniqueFieldKeys(scanAction);

        for (String key : fieldKeys)
        {
            ScanActionField scanActionField = getScanActionField(scanAction, ActionFieldEnum.getEnum(key), locale);
            fields.add(scanActionField);
        }

        ScanActionField scanActionField = createScanActionField(scanAction, locale, scanAction.getTarget());
        fields.add(scanActionField);

        return fields;
    }

    /**
     * Reads the stored field and rebuilds it with the same id, editability and label, but with its
     * default value passed through formatDefaultFieldValue. A missing default therefore becomes an
     * empty string instead of null. The cast to T is unchecked; its only caller here assigns the
     * result to a ScanActionField.
     */
    private static <T extends ScanJobField> T getScanActionFieldFormatted(ScanAction scanAction, String key,
                                      User user, Locale locale, String accountName, ConfigManager configManager,
                                      CreditUtilities creditUtilities,
                                      PrinterManager printerManager, long deviceId)
    {
        ScanActionField scanActionField = getScanActionField(scanAction, ActionFieldEnum.getEnum(key), locale);

        String defaultValue = formatDefaultFieldValue(configManager, creditUtilities, scanAction,
                scanActionField.getValue(), user, accountName, printerManager, deviceId);

        return (T) new ScanActionField(scanActionField.getId(),
                scanActionField.isEditable(), scanActionField.getLabel(), defaultValue);
    }

    /**
     * The action's own field is never editable; its id comes from generateActionKey and its label
     * is the translated name of the action type.
     */
    public static ScanActionField createScanActionField(ScanAction action, Locale locale, @Nullable String target)
    {
        String label = Messages.getString(ExtDeviceIntegrationAPIImpl.class, locale, action.getType().getTranslationKey());
        return new ScanActionField(generateActionKey(action), false, label, target);
    }

    /**
     * Returns the stored label override if one exists, otherwise the translated default from
     * getFieldLabel.
     */
    public static String getActionFieldLabel(ScanAction scanAction, ActionFieldEnum actionFieldEnum, Locale locale)
    {
        ScanActionField field = getScanActionField(scanAction, actionFieldEnum, locale);
        return field.getLabel();
    }

    @Nullable
    public static String getActionFieldValue(ScanAction scanAction, ActionFieldEnum actionFieldEnum)
    {
        //Locale is not required for the action field call to getValue(), thus it can be null.
        ScanActionField field = getScanActionField(scanAction, actionFieldEnum, null);
        // Null when no "<name>.value" attribute is stored.
        return field.getValue();
    }

    public static boolean isActionFieldEditable(ScanAction scanAction, ActionFieldEnum actionFieldEnum)
    {
        //Locale is not required for the action field call to isEditable(), thus it can be null.
        ScanActionField field = getScanActionField(scanAction, actionFieldEnum, null);
        return field.isEditable();
    }

    /**
     * Central reader for a field's stored settings. It reads the flag under "<field>.canEdit"
     * (false when absent), the label under "<name>.label" falling back to the translated default,
     * and the value under "<name>.value" or null. The editable key is built from the enum's string
     * form, as in setActionFieldEditable, while the label and value keys use getName, as in their
     * setters. Any change to a key format must be matched on both the read and write side.
     */
    private static ScanActionField getScanActionField(ScanAction scanAction, ActionFieldEnum actionFieldEnum,
                                                      @Nullable Locale locale)
    {
        // Guava's checkNotNull throws NullPointerException with the given message, so a null enum
        // from an unrecognised key fails here.
        Preconditions.checkNotNull(scanAction, "Can't get an action field, scan action instance is null.");
        Preconditions.checkNotNull(actionFieldEnum, "Can't get an action field, action field enum is null for scan action: " + scanAction.getId());

        Attributes<ScanActionAttribute> attributes = scanAction.getAttributes();
        boolean isEditable = attributes.getBoolean(actionFieldEnum + ".canEdit", Boolean.FALSE);
        String label = attributes.getString(actionFieldEnum.getName() + ".label").orElse(getFieldLabel(actionFieldEnum, locale));
        String defaultValue = attributes.getString(actionFieldEnum.getName() + ".value").orElse(null);

        return new ScanActionField(actionFieldEnum.getName(), isEditable, label, defaultValue);
    }

    /**
     * Translated default-value text for a field, taken from the message bundle of the device
     * integration class; it is separate from the stored ".value" attribute.
     */
    public static String getDefaultFieldValue(ActionFieldEnum actionFieldEnum, @Nullable Locale locale)
    {
        return Messages.getString(ExtDeviceIntegrationAPIImpl.class, locale,
                actionFieldEnum.getDefaultValueTranslationKey());
    }

    public static String getFieldLabel(ActionFieldEnum actionFieldEnum, @Nullable Locale locale)
    {
        return Messages.getString(ExtDeviceIntegrationAPIImpl.class, locale, actionFieldEnum.getLabelTranslationKey());
    }

    /**
     * Only fields that allow label override accept a label. A blank or null label removes the
     * stored entry, so reads fall back to the translated label from getFieldLabel.
     */
    public static void setActionFieldLabel(ScanAction scanAction, ActionFieldEnum actionFieldEnum, @Nullable String fieldLabel)
    {
        Preconditions.checkArgument(actionFieldEnum.isSupportsLabelOverride(),
                "This action field type doesn't support label override: " + actionFieldEnum);
        validateActionParamsPreconditions(scanAction, actionFieldEnum);

        if (StringUtils.isNotBlank(fieldLabel))
        {
            scanAction.getAttributes().setString(actionFieldEnum.getName() + ".label", fieldLabel);
        }
        else
        {
            scanAction.getAttributes().remove(actionFieldEnum.getName() + ".label");
        }
    }

    /**
     * Always writes the flag, including false, so an explicit false is stored rather than left to
     * the read default.
     */
    public static void setActionFieldEditable(ScanAction scanAction, ActionFieldEnum actionFieldEnum, boolean isEditable)
    {
        validateActionParamsPreconditions(scanAction, actionFieldEnum);

        scanAction.getAttributes().setBoolean(actionFieldEnum + ".canEdit", isEditable);
    }

    /**
     * A blank or null default removes the stored entry, so getActionFieldValue then returns null
     * for this field.
     */
    public static void setActionFieldDefaultValue(ScanAction scanAction, ActionFieldEnum actionFieldEnum, @Nullable String defaultValue)
    {
        validateActionParamsPreconditions(scanAction, actionFieldEnum);

        if (StringUtils.isNotBlank(defaultValue))
        {
            scanAction.getAttributes().setString(actionFieldEnum.getName() + ".value", defaultValue);
        }
        else
        {
            scanAction.getAttributes().remove(actionFieldEnum.getName() + ".value");
        }
    }

    /**
     * Rejects null arguments with NullPointerException, and a field unsupported for the action's
     * type with IllegalArgumentException, before any attribute is touched.
     */
    private static void validateActionParamsPreconditions(ScanAction scanAction, ActionFieldEnum actionFieldEnum)
    {
        Preconditions.checkNotNull(scanAction, "Can't set action field attributes, scanAction is null");
        Preconditions.checkNotNull(actionFieldEnum, "Can't set action field attributes, actionFieldEnum is null");

        Preconditions.checkArgument(actionFieldEnum.isSupportedIn(scanAction.getType()),
                "Action field " + actionFieldEnum + " is not supported for type " + scanAction.getType());
    }

    /**
     * Copies each setting's enum value and its user-editable flag into attributes under the
     * mapping key for that enum's class, with the flag stored under "<key>.canEdit".
     */
    public static void setScanSettings(ScanAction scanAction, ScanActionSettings settings)
    {
        Attributes<ScanActionAttribute> attr = scanAction.getAttributes();

        for (Pair<? extends org.apache.commons.lang.enums.Enum, Boolean> p : settings.getAll())
        {
            String mappingKey = ScanSettingsFactory.getMappingKeyForEnum(p.get0().getEnumClass());
            if (mappingKey == null)
            {
                // skip settings that have no attribute mapping
                continue;
            }

            attr.setEnum(mappingKey, p.get0());
            attr.setBoolean(mappingKey + ".canEdit", p.get1());
        }
    }

    /**
     * Stores a free-text attribute capped at maxLength characters. A blank value removes an
     * existing entry; when no entry exists, a blank value falls to the else branch and is written
     * as given. StringUtils.length treats null as 0, so null is never abbreviated. Longer values
     * are shortened by StringUtils.abbreviate to maxLength characters ending in "...": with
     * maxLength 1000, a 1200-character value is stored as its first 997 characters plus "...".
     * abbreviate throws IllegalArgumentException when maxLength is below 4.
     */
    public static void setActionAttributes(ScanAction scanAction,
                                           String attributeName,
                                           @Nullable String attributeData,
                                           int maxLength)
    {
        Preconditions.checkNotNull(scanAction, "Can't set the " + attributeName + ", scan action instance is null: " + attributeData);

        Attributes<ScanActionAttribute> attr = scanAction.getAttributes();
        if (StringUtils.isBlank(attributeData) && attr.exists(attributeName))
        {
            attr.remove(attributeName);
        }
        else
        {
            if (StringUtils.length(attributeData) > maxLength)
            {
                logger.debug("Abbreviates the {} using ellipses, as it's more than {} characters", attributeName, maxLength);
                attributeData = StringUtils.abbreviate(attributeData, maxLength);
            }
            attr.setString(attributeName, attributeData);
        }
    }

    /**
     * Collects the distinct field prefixes from attribute names. Only names starting with
     * "type-field" that have a dot after the first character count, and everything from the last
     * dot on is cut. For example "type-field-a.label" and "type-field-a.canEdit" both yield the
     * single key "type-field-a", while a name with no dot is ignored.
     */
    private static Set<String> getUniqueFieldKeys(ScanAction scanAction)
    {
        Set<String> fieldKeys = Sets.newHashSet();
        for (String key : scanAction.getAttributes().getNames())
        {
            if (key != null && key.startsWith("type-field"))
            {
                int lastDotIndex = key.lastIndexOf('.');
                if (lastDotIndex > 0)
                {
                    key = key.substring(0, lastDotIndex);
                    fieldKeys.add(key);
                }
            }
        }
        return fieldKeys;
    }

    /**
     * Id of the action's own field: an action whose type name is "T" and whose id is 42 gives
     * "action.T.42".
     */
    public static String generateActionKey(ScanAction action)
    {
        return "action." + action.getType().getName() + "." + action.getId();
    }

    /**
     * Picks the action field value by type. EMAIL_MY gives the user's email address, and FOLDER_MY
     * gives the user's scan home folder, or "" when none can be found. FOLDER gives the stored
     * target with macros expanded. Every other type gives the stored target unchanged, which may
     * be null.
     */
    @Nullable
    private static String formatActionValue(UserManager userManager, ConfigManager configManager,
            CreditUtilities creditUtilities, ScanAction action, User user, String accountName,
            PrinterManager printerManager, long deviceId)
    {
        if (action.getType() == ScanActionTypeEnum.EMAIL_MY)
        {
            return NotificationUtils.getUserEmailAddress(configManager, user);
        }

        if (action.getType() == ScanActionTypeEnum.FOLDER_MY)
        {
            String value = userScanHomeDirectory(userManager, configManager, user);
            return StringUtils.defaultString(value);
        }

        if (action.getType() == ScanActionTypeEnum.FOLDER)
        {
            return formatDefaultFieldValue(configManager, creditUtilities, action,
                    action.getTarget(), user, accountName, printerManager, deviceId);
        }

        return action.getTarget();
    }

    /**
     * Resolves the user's home directory from the user manager, falling back to one built from the
     * "system.scan.root-home-folder" setting and the user name; it returns null if both are blank.
     * When "system.scan.home-sub-folder" is set, it is appended as a child path and the absolute
     * path is returned: "/home/u" with sub-folder "scans" gives "/home/u/scans".
     */
    @Nullable
    private static String userScanHomeDirectory(UserManager userManager, ConfigManager configManager, User user)
    {
        String value = userManager.getUserHomeDirectory(user.getUserName());
        if (StringUtils.isBlank(value))
        {
            value = UserUtils.constructUserHomeDirectory(configManager.getString("system.scan.root-home-folder"),
                    user.getUserName());
        }
        if (StringUtils.isBlank(value))
        {
            return null;
        }

        // then see if there's a subfolder configured to go on top of the user
        String subFolder =
                configManager.getString(
                        "system.scan.home-sub-folder");
        return StringUtils.isNotBlank(subFolder) ? new File(value, subFolder).getAbsolutePath()
                : value;
    }

    /**
     * Creates a default field value after all macros are expanded.
     */
    @VisibleForTesting
    static String formatDefaultFieldValue(
            final ConfigManager configManager,
            final CreditUtilities creditUtilities,
            final ScanAction scanAction,
            @Nullable final String templateValue,
            final User user,
            final String accountName,
            final PrinterManager printerManager,
            final long deviceId)
    {
        // An empty or null template returns "" before the printer is looked up or the date is
        // taken.
        if (StringUtils.isEmpty(templateValue))
        {
            return "";
        }

        // StringUtils.replace returns null for a null account name, and the immutable map below
        // then rejects that null.
        String formattedAccountName = StringUtils.replace(accountName, "\\", SUB_ACCOUNT_SEPARATOR);

        // A null printer from the lookup leaves both device name and location as empty strings.
        Printer printer = printerManager.getPrinterById(deviceId);

        String printerName =
                Optional.ofNullable(printer)
                        .map(Printer::getPrinterName)
                        .orElse("");

        String printerLocation =
                Optional.ofNullable(printer)
                        .map(Printer::getLocation)
                        .orElse("");

        // Map keys are the macro tokens with the surrounding percent signs stripped, so a token
        // written "%x%" is stored under "x". The date is taken at call time in filename form.
        // Guava's ImmutableMap builder throws NullPointerException on a null value (user name,
        // action label or account name) and IllegalArgumentException on duplicate keys.
        ImmutableMap<String, Object> data =
                ImmutableMap
                    .<String, Object>builder()
                    .put(StringUtils.strip(ScanActionFieldMacro.USER.val(), "%"), user.getUserName())
                    .put(StringUtils.strip(ScanActionFieldMacro.DATE.val(), "%"), Formatter.formatDateTimeFilename(new Date()))
                    .put(StringUtils.strip(ScanActionFieldMacro.LABEL.val(), "%"), scanAction.getLabel())
                    .put(StringUtils.strip(ScanActionFieldMacro.ACCOUNT_NAME.val(), "%"), formattedAccountName)
                    .put(StringUtils.strip(ScanActionFieldMacro.DEVICE_NAME.val(), "%"), printerName)
                    .put(StringUtils.strip(ScanActionFieldMacro.DEVICE_LOCATION.val(), "%"), printerLocation)
                    .build();

        // The template and this data map go to NotificationUtils.formatMessage, which also
        // receives the config and credit helpers for the expansion.
        return NotificationUtils.formatMessage(configManager, creditUtilities, templateValue, user, data);
    }

    /**
     * Writes the flag read by isIncludeMetadataXmlFile; an action with no entry reads as false.
     */
    public static void setIncludeMetadataXmlFile(ScanAction scanAction, boolean include)
    {
        scanAction.getAttributes().setBoolean("include.metadata", include);
    }

    public static boolean isIncludeMetadataXmlFile(ScanAction scanAction)
    {
        return scanAction.getAttributes().getBoolean("include.metadata", false);
    }

    /**
     * The mode is stored as an enum constant name under "scan-action-mode". When it is absent or
     * blank, configurable actions count as INTERACTIVE and all others as STANDARD. Stored text
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static ScanActionModeEnum getScanActionMode(ScanAction scanAction)
    {
        String mode = scanAction.getAttributes().getString("scan-action-mode").orElse("");

        if (StringUtils.isBlank(mode))
        {
            if (scanAction.isConfigurableScanAction())
            {
                return ScanActionModeEnum.INTERACTIVE;
            }
            else
            {
                return ScanActionModeEnum.STANDARD;
            }
        }
        else
        {
            return ScanActionModeEnum.valueOf(mode);
        }
        
    }
    
    /**
     * The JSON metadata flag is stored separately from the XML one; an absent entry reads as
     * false.
     */
    public static void setIncludeMetadataJsonFile(ScanAction scanAction, boolean include)
    {
        scanAction.getAttributes().setBoolean("include.metadata.json", include);
    }

    public static boolean isIncludeMetadataJsonFile(final ScanAction scanAction)
    {
        return scanAction.getAttributes().getBoolean("include.metadata.json", false);
    }

    /**
     * These three setters share setActionAttributes with a 1000-character cap, so blank input
     * clears an existing entry and long input is abbreviated.
     */
    public static void setMailFromOverride(ScanAction scanAction, @Nullable String mailFromOverride)
    {
        setActionAttributes(scanAction, "mail.from.override", mailFromOverride, 1000);
    }

    public static void setCloudStorageProvider(ScanAction scanAction, @Nullable String cloudStorageProvider)
    {
        setActionAttributes(scanAction, "cloud.provider", cloudStorageProvider, 1000);
    }

    public static void setFaxProvider(ScanAction scanAction, @Nullable String faxProvider)
    {
        setActionAttributes(scanAction, "fax.provider", faxProvider, 1000);
    }

    /**
     * These getters return null when the attribute is absent.
     */
    @Nullable
    public static String getMailFromOverride(ScanAction scanAction)
    {
        return scanAction.getAttributes().getString("mail.from.override").orElse(null);
    }

    @Nullable
    public static String getCloudStorageProvider(ScanAction scanAction)
    {
        return scanAction.getAttributes().getString("cloud.provider").orElse(null);
    }

    public static String getFaxProvider(ScanAction scanAction)
    {
        return scanAction.getAttributes().getString("fax.provider").orElse(null);
    }

    /**
     * Returns the full path of the upload connector in the configured scan binary home. ".exe" is
     * added when the OS name contains "windows" in any case. Returns null when that file does not
     * exist.
     */
    @Nullable
    public static String getBinFile(@Nullable ScanAction scanAction)
    {
        boolean isOSWin = PlatformInfo.getPlatformInfo().getOSName().toLowerCase().contains("windows");
        String scan2BinHomeDir = ServerConfig.getInstance().getScanToBinaryHomeDir();
        String claConnectorName = "pc-cla-upload" + (isOSWin ? ".exe" : "");

        String scan2BinPath = FilenameUtils.concat(scan2BinHomeDir, claConnectorName);
        File binFile = new File(scan2BinPath);

        return binFile.exists() ? scan2BinPath : null;
    }

    /**
     * Each public check passes one fixed "file.type.*.enabled" key to fileTypeEnabled. The PDF/A
     * key is neither among the keys isScanActionCreatedPriorToOcrChanges inspects nor among those
     * the fallback rule enables, so PDF/A is on only when stored as "Y".
     */
    public static boolean isSearchablePdfOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.searchable.pdf.enabled", settings);
    }

    public static boolean isPdfOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.pdf.enabled", settings);
    }

    public static boolean isPdfAOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.pdf.pdfa.enabled", settings);
    }

    public static boolean isJpegOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.jpeg.enabled", settings);
    }

    public static boolean isTiffOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.tiff.enabled", settings);
    }

    public static boolean isDocxOutputOptionEnabled(ScanAction scanAction, ScanActionSettings settings)
    {
        return fileTypeEnabled(scanAction, "file.type.docx.enabled", settings);
    }

    /**
     * An option is on if its attribute holds exactly "Y". Otherwise the fallback rule applies, and
     * only to actions with none of the five checked file-type attributes: PDF, JPEG and TIFF are
     * then on when the user may change the file type, or when that type is the settings default.
     * For example, such an action with settings file type (TIFF, not editable) enables TIFF only,
     * while (TIFF, editable) enables PDF, JPEG and TIFF. Once any checked attribute is stored,
     * even as "N", only "Y" entries count.
     */
    private static boolean fileTypeEnabled(final ScanAction action,
                                    final String fileTypeAttrib,
                                    final ScanActionSettings settings)
    {
        final boolean attributeStoredAndEnabled = action.getAttributes().getString(fileTypeAttrib).orElse("N").equals("Y");

        if (attributeStoredAndEnabled) {
            return true;
        }

        // The settings' file type must be non-null on this path or requireNonNull throws
        // NullPointerException; it is never read when the attribute is "Y".
        final Pair<FileTypeEnum, Boolean> fileType = Objects.requireNonNull(settings.getFileType());
        final FileTypeEnum defaultFileType = fileType.get0();
        final boolean userCanEditFileType = fileType.get1();

        // Condition will be true if
        //   - ScanAction is configured prior to new OCR options being added and
        //   - user will be able to change the file type (user editable) or this option is default. (backwards compat)
        // If this condition is true, then option will be enabled

        final boolean useOldFileTypeLogic = isScanActionCreatedPriorToOcrChanges(action) &&
                                      fileTypeIsEnabledForScanActionCreatedPriorToOcrChanges(fileTypeAttrib) &&
                                      (userCanEditFileType || fileTypeIsDefault(fileTypeAttrib, defaultFileType));

        return useOldFileTypeLogic;
    }

    /**
     * @return true if scan action doesn't have any new file type options set
     */
    private static boolean isScanActionCreatedPriorToOcrChanges(ScanAction scanAction)
    {
        return !scanAction.getAttributes().exists("file.type.searchable.pdf.enabled") &&
                !scanAction.getAttributes().exists("file.type.pdf.enabled") &&
                !scanAction.getAttributes().exists("file.type.jpeg.enabled") &&
                !scanAction.getAttributes().exists("file.type.tiff.enabled") &&
                !scanAction.getAttributes().exists("file.type.docx.enabled");
    }

    /**
     * Default behaviour prior to new OCR options being added
     */
    private static boolean fileTypeIsEnabledForScanActionCreatedPriorToOcrChanges(final String fileTypeAttrib)
    {
        return "file.type.pdf.enabled".equals(fileTypeAttrib) ||
                "file.type.jpeg.enabled".equals(fileTypeAttrib) ||
                "file.type.tiff.enabled".equals(fileTypeAttrib);
    }

    /**
     * Maps an attribute key to its file type; any other key, including the PDF/A key, never counts
     * as the default.
     */
    private static boolean fileTypeIsDefault(String fileTypeAttrib, FileTypeEnum defaultFileType)
    {
        switch ( fileTypeAttrib )
        {
            case "file.type.pdf.enabled":
                return FileTypeEnum.PDF.equals(defaultFileType);
            case "file.type.searchable.pdf.enabled":
                return FileTypeEnum.SEARCHABLE_PDF.equals(defaultFileType);
            case "file.type.tiff.enabled":
                return FileTypeEnum.TIFF.equals(defaultFileType);
            case "file.type.jpeg.enabled":
                return FileTypeEnum.JPEG.equals(defaultFileType);
            case "file.type.docx.enabled":
                return FileTypeEnum.DOCX.equals(defaultFileType);
            default:
                return false;
        }
    }

    /**
     * User names are sorted in natural String order, which is case-sensitive (capitals before
     * lower case), then joined with ", " and abbreviated to maxLength with a trailing "...".
     */
    public static String formatScanActionUsers(ScanAction scanAction, int maxLength)
    {
        List<String> userNames = new ArrayList<>(scanAction.getUserNames());
        userNames.sort(Ordering.natural());

        return StringUtils.abbreviate(Joiner.on(", ").skipNulls().join(userNames), maxLength);
    }

    /**
     * Unlike user names, group names sort case-insensitively; joining and abbreviation are the
     * same.
     */
    public static String formatScanActionGroups(ScanAction scanAction, int maxLength)
    {
        List<String> groupNames = new ArrayList<>(scanAction.getGroupNames());
        groupNames.sort(String.CASE_INSENSITIVE_ORDER);

        return StringUtils.abbreviate(Joiner.on(", ").skipNulls().join(groupNames), maxLength);
    }

    /**
     * True when any setting's id exactly equals the generic provider prefix plus the given suffix.
     */
    private static boolean existGenericFaxSettingId(List<FaxProviderGlobalSetting> settings, String id)
    {
        return settings.stream().
                anyMatch(s -> s.getId().equals(ScanAction.getFaxProviderIdPrefix("generic") + id));
    }

    /**
     * Adds the generic encryption and certificate-check settings when they are absent from the
     * list. The encryption default comes from the stored generic port: 465 gives "TLS", while 25,
     * a blank or unparsable port, or any other number gives "NONE". Missing settings are inserted
     * before the last list entry. With five entries, the encryption setting goes to index 4 and
     * the certificate setting to index 5, pushing the old last entry to index 6.
     */
    public static void upgradeGenericSettings(List<FaxProviderGlobalSetting> settings, Locale locale)
    {
        final int UNENCRYPTED_SMTP_PORT = 25;
        final int OLD_ENCRYPTED_SMTP_PORT = 465;

        int port = UNENCRYPTED_SMTP_PORT; // defaulted to this if port information not present or not numeric

        // If the port is UNENCRYPTED_SMTP_PORT (default) or blank then assume un-encrypted.
        String portValue = getFaxSettingValue("generic", settings, "port");

        if (StringUtils.isNotBlank(portValue))
        {
            try
            {
                // A non-numeric port is logged and port stays 25, which yields "NONE".
                port = Integer.parseInt(portValue);
            }
            catch (NumberFormatException ex)
            {
                logger.error("Unabled to parse generic fax port of {}", portValue);
            }
        }

        // insert before the last setting
        int insertPos = ((settings.size() - 1) >= 0) ? (settings.size() - 1) : settings.size();

        // Add the encryption setting if it doesn't exist already (for backward compat)
        String encryptionLabel = Messages.getString(FaxProviderManagerImpl.class, locale, "FaxProviderManagerImpl.label-encryption");
        String encryptionMethods = "NONE,SSL,TLS";
        String encryptionId = ScanAction.getFaxProviderIdPrefix("generic") + "encryption";
        String defaultMethod = (port == OLD_ENCRYPTED_SMTP_PORT) ? "TLS" : "NONE";

        if (!existGenericFaxSettingId(settings, "encryption"))
        {
            logger.debug("Encrypt setting is missing so add it in");

            // Splitting on commas with optional surrounding whitespace gives the three-element
            // choice list NONE, SSL, TLS.
            settings.add(insertPos,
                    new FaxProviderGlobalSetting(encryptionId, encryptionLabel,
                            defaultMethod,
                            Arrays.asList(encryptionMethods.split("\\s*,\\s*")),
                            FaxProviderDataType.ENUM));

        }

        // add the connection reject untrusted certificates check also
        String rejectLabel = Messages.getString(FaxProviderManagerImpl.class, locale, "FaxProviderManagerImpl" +
                ".label-rejectUntrustedCertificates");
        String defaultRejectCert = "true";
        String rejectId = ScanAction.getFaxProviderIdPrefix("generic") + "rejectUntrustedCertificates";

        if (!existGenericFaxSettingId(settings, "rejectUntrustedCertificates"))
        {
            logger.debug("Reject untrusted cert setting is missing so add it in");

            // If encryption was already present, insertPos + 1 equals the list size and the
            // certificate setting is appended at the end. With an empty list, the two settings
            // land at indexes 0 and 1.
            settings.add(insertPos + 1,
                    new FaxProviderGlobalSetting(rejectId, rejectLabel, "true",
                            new ArrayList(), FaxProviderDataType.BOOL));
        }
    }

    /**
     * Reads the fax provider global settings stored in the scan action attributes, ordered by their position.
     */
    public static List<FaxProviderGlobalSetting> getActionFaxProviderGlobalSettings(ScanAction scanAction,
                                                                                    Locale locale)
    {
        // The first pass counts every attribute ending in "-pos" under the "fax-provider-" prefix
        // to size the array; the second pass parses each position and fills that slot. A position
        // that is not a number, is negative or is not below the count is logged and skipped. With
        // duplicate positions the later setting wins its slot and another slot stays empty. For
        // example, positions 0, 2, 2 give an array of three with slot 1 empty, and two settings
        // are returned.
        Attributes<ScanActionAttribute> attributes = scanAction.getAttributes();

        // count number of settings defined
        final AtomicInteger numSettings = new AtomicInteger();
        attributes.forAllAttributesWithPrefix("fax-provider-", (name, value) -> {
            if (name.endsWith("-pos"))
            {
                numSettings.getAndIncrement();
            }
        });

        logger.debug("Found {} fax settings in attributes", numSettings.get());

        // setup an array of that size so we can put the settings in the correct positions
        FaxProviderGlobalSetting[] settingsArr = new FaxProviderGlobalSetting[numSettings.get()];

        // retrieve the info and put into the array (note if a setting has the same position that settings
        // will set the array setting with the later attribute setting)
        attributes.forAllAttributesWithPrefix("fax-provider-", (name, value) -> {
            if (name.endsWith("-pos"))
            {
                try
                {
                    int pos = Integer.parseInt(value);

                    // get id from name and build keys up for data
                    String id = name.substring(0, name.length() - "-pos".length());
                    // The label, value, value-list and data-type keys are derived from the id by
                    // the ScanActionBuilder key formatters. A missing label reads as "Unknown
                    // setting" and a missing value as "".
                    String labelName = ScanActionBuilder.formatFaxProviderGlobalSettingsLabelKey(id);
                    String valueName = ScanActionBuilder.formatFaxProviderGlobalSettingsValueKey(id);
                    String valueListName = ScanActionBuilder.formatFaxProviderGlobalSettingsValueListKey(id);
                    String typeName = ScanActionBuilder.formatFaxProviderGlobalSettingsDataTypeKey(id);

                    Optional<String> labelValue = attributes.getString(labelName);
                    Optional<String> valueValue = attributes.getString(valueName);
                    Optional<String> valueListValue = attributes.getString(valueListName);
                    Optional<String> typeValue = attributes.getString(typeName);

                    // The data type defaults to TEXT when it is absent or is not a constant name;
                    // the latter case is also logged.
                    FaxProviderDataType dataType = FaxProviderDataType.TEXT;

                    if (typeValue.isPresent())
                    {
                        try
                        {
                            dataType = FaxProviderDataType.valueOf(typeValue.get());
                        }
                        catch (IllegalArgumentException e)
                        {
                            logger.error("Failed to convert Fax data type from {}", typeValue);
                        }
                    }

                    // An absent value list becomes "", which split turns into a one-element list
                    // holding an empty string rather than an empty list.
                    String valueList = valueListValue.orElse("");

                    FaxProviderGlobalSetting setting =
                            new FaxProviderGlobalSetting(id, labelValue.orElse("Unknown setting"),
                                    valueValue.orElse(""), Arrays.asList(valueList.split("\\s*,\\s*")), dataType);

                    settingsArr[pos] = setting;

                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    logger.error("Unable to retrieve Fax setting information from key: {}", name);
                }
            }
        });

        // Null entries from unfilled positions are dropped. It is copied into an
        // ArrayList so the upgrade step can insert into it.
        List<FaxProviderGlobalSetting> settingsList = new ArrayList<>(Arrays.asList(settingsArr));
        settingsList.removeIf(Objects::isNull);

        // The upgrade runs on every read, so the returned list always contains the generic
        // encryption and certificate entries even when the attributes lack them.
        upgradeGenericSettings(settingsList, locale);

        return settingsList;
    }

    /**
     * Returns the value of the first setting whose id equals the provider prefix plus fieldId, or
     * "" when none matches. Callers therefore cannot tell a missing setting from an empty one.
     */
    public static String getFaxSettingValue(String provider, List<FaxProviderGlobalSetting> faxSettings, String fieldId)
    {
        for (FaxProviderGlobalSetting setting : faxSettings)
        {
            final String id = ScanAction.getFaxProviderIdPrefix(provider) + fieldId;

            if (setting.getId().equals(id))
            {
                return setting.getValue();
            }
        }

        return "";
    }

    /**
     * Joins the connector JSON fragment of each setting whose id starts with the provider prefix,
     * separated by commas, inside braces; with no matches the result is "{  }".
     */
    public static String getFaxSettingsJson(String provider, List<FaxProviderGlobalSetting> faxSettings)
    {
        final StringJoiner joiner = new StringJoiner(",");

        for (FaxProviderGlobalSetting setting : faxSettings)
        {
            if (setting.getId().startsWith(ScanAction.getFaxProviderIdPrefix(provider)))
            {
                joiner.add(setting.toConnectorJson());
            }
        }

        return String.format("{ %s }", joiner.toString());
    }

    /**
     * Builds a comma-separated list of the distinct fax providers used by fax actions. A basic
     * provider with a non-blank "emailSuffix" setting is reported as "<provider>-<suffix>", so
     * each variant counts separately. Since the names are collected in a HashSet, their order in
     * the output is not fixed.
     */
    public static String getFaxProvidersListForCallHome(List<ScanAction> allScanActions)
    {
        final String GENERIC_PROVIDER_EMAIL_SUFFIX = "emailSuffix";
        Set<String> providers = new HashSet<>();

        for (ScanAction action : allScanActions)
        {
            if (ScanActionTypeEnum.isFaxAction(action.getType()))
            {
                String provider = ScanActionUtils.getFaxProvider(action);

                if (FaxProviderManager.isBasicProvider(provider))
                {
                    // get fax settings for provider and see if default values have changes
                    List<FaxProviderGlobalSetting> settings = getActionFaxProviderGlobalSettings(action, null);

                    String emailSuffixValue = getFaxSettingValue(provider, settings, GENERIC_PROVIDER_EMAIL_SUFFIX);

                    if (StringUtils.isNotBlank(emailSuffixValue)){
                        // add in the value to the name so we know how many variants exist.
                        provider += "-" + emailSuffixValue;
                    }
                }

                providers.add(provider);
            }
        }

        return String.join(",", providers);
    }

    /**
     * In replaceAll, the replacement "\\\\" means one literal backslash, so "a/b/c" becomes
     * "a\b\c"; a null input throws NullPointerException.
     */
    public static String normaliseScanBinaryConfigStorageProviderID(String inputString)
    {
        // replace forward slashes in the storage provider id with backslashes
        return inputString.replaceAll("/", "\\\\");
    }

    /**
     * Reads the file-name expression from a long-string attribute, giving "" when it is absent.
     */
    public static String getFileNameExpressionForAdvancedScanAction(ScanAction scanAction)
    {
        Attributes<ScanActionAttribute> attributes = scanAction.getAttributes();
        return attributes.getLongString("configuration.filename.value", "");
    }

    /**
     * Parses the "capture.template" JSON with Jackson, but only for configurable actions that have
     * that attribute. Otherwise, or if parsing throws anything (logged with the action id), it
     * returns null. A new ObjectMapper is created on each call.
     */
    @Nullable
    public static Capture getCaptureForScanAction(ScanAction scanAction)
    {
        Capture capture = null;

        if (scanAction.isConfigurableScanAction() && scanAction.getAttributes().exists("capture.template"))
        {
            try
            {
                capture = new ObjectMapper().
                        readValue(scanAction.getAttributes().getLongString("capture.template"), Capture.class);
            }
            catch (Exception e)
            {
                logger.error("An error occurred while trying to load the capture definition for scan action id: {}",
                        scanAction.getId(), e);
            }
        }
        return capture;
    }

}
