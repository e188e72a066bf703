package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanActionField;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.fax.FaxContact;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.service.ServiceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

  private PrinterManager printerManager;
  private ConfigManager configManager;
  private UserManager userManager;
  private CreditUtilities creditUtilities;
  private ExtDeviceStateManager extDeviceStateManager;
  private ScanActionManager scanActionManager;
  private ScanActionFieldFormatter scanActionFieldFormatter;
  private FaxProviderManager faxProviderManager;
  private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

  @Override
  public List<BasicScanAction> getIntegratedScanActions(final long deviceId, final String userName,
      @Nullable final Long accountId)
  {
    final ExtDeviceType devType = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceId);

    logger.debug("getIntegratedScanActions: deviceId={}, userName={}, accountId={}", deviceId, userName, accountId);

    if (!isIntegratedScanningEnabled(deviceId)) {
      logger.debug("Integrated scanning not enabled for device '{}', no scan actions available", deviceId);
      return Collections.emptyList();
    }

    final User user = userManager.getUser(userName);
    if (user == null) {
      logger.debug("User '{}' not found, no scan actions available", userName);
      return Collections.emptyList();
    }

    final SortedSet<Pair<ScanAction, Boolean>> allUserScanActions = scanActionManager.findScanActions(user);
    final Printer device = printerManager.getPrinterById(deviceId);
    final boolean isDocProcEnabledOnDevice = device != null && device.getAttribDeviceDocProcEnabled();

    ImmutableList.Builder<BasicScanAction> result = ImmutableList.builder();
    // Results keep the order of the sorted set returned by findScanActions.
    for (Pair<ScanAction, Boolean> scanActionEntry : allUserScanActions) {
      ScanAction scanAction = scanActionEntry.get0();

      // Standard (basic) mode scan actions are hidden when the device
      // is set to hide basic scan actions
      if (shouldHideBasicScanAction(deviceId, scanAction)
          && ScanActionModeEnum.STANDARD.equals(ScanActionUtils.getScanActionMode(scanAction))) {
        logger.debug("Scan action: {} hidden from this device {} due to hide basic scan action settings", scanAction, deviceId);
        continue;
      }

      if (ScanActionTypeEnum.isFaxAction(scanAction.getType()) &&
          !showFaxAction(devType, scanAction, deviceId)) {
        continue;
      }
      
      // A system-wide deskew or despeckle setting hides every action on a device without doc proc,
      // not only the actions that require it. A device that cannot be found counts as having doc
      // proc disabled.
      if (!isDocProcEnabledOnDevice && (scanAction.isDocProcRequired() || isSystemLevelDocProcSettingsOn())) {
        logger.debug(
            "Scan Action \"{}\" will not be displayed on device \"{}\", as the device does not have doc proc enabled",
            scanAction.getLabel(), device != null ? device.getDisplayName() : "NULL");
        continue;
      }
      
      if(ScanActionModeEnum.ADVANCED.equals(ScanActionUtils.getScanActionMode(scanAction))
          && !showAdvancedScanning(devType, deviceId)) {
        logger.debug("This device, {}, does not show advanced scanning, for action {}", deviceId, scanAction);
        continue;
      }
      
      Boolean isEnabled = scanActionEntry.get1();

      // Bin actions are reported to the device as cloud actions, matching the detailed action
      // below.
      String scanActionType = ScanActionTypeEnum.isBinAction(scanAction.getType())
          ? ScanActionTypeEnum.CLOUD.getName() : scanAction.getType().getName();

      BasicScanAction action =
          new BasicScanAction(scanAction.getId(), isEnabled, scanAction.getLabel(), scanActionType);
      result.add(action);
    }

    // The count logged is of all the user's actions, before any were hidden.
    logger.debug("Found '{}' scan actions for user '{}' on device: {}", allUserScanActions.size(), userName, deviceId);
        
    return result.build();
  }
  
  /**
   * Unset keys count as off.
   */
  private boolean isSystemLevelDocProcSettingsOn() {
    return configManager.getBoolean("system.scan.docproc.deskew", false)
        || configManager.getBoolean("system.scan.docproc.despeckle", false);
  }

  @Override @Nullable
  public DetailedScanAction getIntegratedScanAction(long deviceId, String userName, long scanActionId,
      @Nullable Long sharedAccountId)
  {
    logger.debug("getIntegratedScanAction: deviceId={}, userName={}, scanActionId={}, sharedAccountId={}", deviceId,
        userName, scanActionId, sharedAccountId);

    Printer device = getPrinterById(deviceId);

    User user = userManager.getUser(userName);
    if (user == null) {
      return null;
    }
    Locale locale = getUserLocale(deviceId);
    String accountName = getAccountName(sharedAccountId, locale);

    Pair<ScanAction, Boolean> p = scanActionManager.findScanAction(user, scanActionId);
    // An unknown user gives null, but an action the user cannot find, or one without an enabled
    // flag, is an error.
    if (p == null || p.get0() == null || p.get1() == null) {
      throw new ServiceException("Unknown scan action id: " + scanActionId);
    }

    ScanAction scanAction = p.get0();
    boolean isEnabled = p.get1();
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities =
        extDeviceStateManager.getDeviceCapabilities(deviceId);
    ScanActionSettings defaultScanSettings =
        scanActionManager.getScanSettings(scanAction, deviceCapabilities);
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues =
        buildSettingsValues(scanAction, defaultScanSettings, deviceCapabilities, deviceId);
    Locale userLocale = getUserLocale(deviceId);
    Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions =
        buildSettingsOptions(settingsValues, userLocale);

    Map<String, String> settingFieldLabels = buildSettingFieldLabels(userLocale, deviceCapabilities);

    // Options and labels are merged with the default settings first. The device overrides are
    // applied on top when the final settings are created.
    Map<String, Object> scanSettingsMap =
        ScanSettingsFactory.asMap(defaultScanSettings, settingsOptions, settingFieldLabels);
    ScanActionSettings supportedSettings =
        ScanSettingsFactory.createSettings(scanSettingsMap, getDefaultScanSettingOverridesForDevice(deviceId));

    Capture capture;
    try {
      if (scanAction.isConfigurableScanAction()) {
        capture = scanActionFieldFormatter.preProcessCaptureFields(
            scanActionManager.getCaptureDefinition(scanAction), scanAction, user,
            accountName, device);
      } else {
        capture = buildLegacyCaptureDefinition(scanAction, user, accountName, userLocale,
            deviceId);
      }

      String scanActionType = ScanActionTypeEnum.isBinAction(scanAction.getType())
          ? ScanActionTypeEnum.CLOUD.getName() : scanAction.getType().getName();

      return new DetailedScanAction(scanAction.getId(), isEnabled, scanAction.getLabel(),
          scanActionType, capture, supportedSettings, settingsOptions, settingFieldLabels,
          isPhonebookSupported(scanAction));
    } catch (Exception e) {
      // Any failure while building the capture or the response surfaces as a ServiceException with
      // the cause attached.
      throw new ServiceException(
          "An error occurred building the scan capture definition for scan action id: "
              + scanAction,
          e);
    }
  }

  private boolean isPhonebookSupported(ScanAction action) {
    logger.debug("Determining if phonebook is supported for scan action '{}'", action);

    if (!ScanActionTypeEnum.isFaxAction(action.getType())) {
      logger.debug("Phonebook not supported for scan action '{}' because not fax action", action);
      return false; //Not a fax action type
    }
    // Only manual fax lets the user choose a recipient, so only it can use a phonebook. Support
    // then depends on the provider.
    if (!ScanActionTypeEnum.FAX_MANUAL.equals(action.getType())) {
      logger.debug("Phonebook not supported for scan action '{}' because action has fixed recipient", action);
      return false; //Fax action type already has a fixed recipient
    }
    String provider = ScanActionUtils.getFaxProvider(action);
    boolean phonebookSupported = faxProviderManager.isPhonebookSupported(provider);
    logger.debug("Phonebook support for provider '{}': {}", provider, phonebookSupported);
    return phonebookSupported;
  }

  public boolean isManualEntrySupported(long scanActionId) {
    ScanAction action = scanActionManager.getScanActionById(scanActionId);
    if(action == null) {
      logger.warn("Scan action with ID '{}' not found", scanActionId);
      return false;
    }
    return ScanActionTypeEnum.FAX_MANUAL.equals(action.getType());
  }

  public boolean isNewDocSupported(long scanActionId) {
    ScanAction action = scanActionManager.getScanActionById(scanActionId);
    if(action == null) {
      logger.warn("Scan action with ID '{}' not found", scanActionId);
      return false;
    }
    // Unknown ids and fax actions both give false.
    return !ScanActionTypeEnum.isFaxAction(action.getType());
  }

  @Override
  public List<FaxContact> getFaxPhonebook(String userName, long scanActionId, String searchFilter) {
    ScanAction scanAction = scanActionManager.getScanActionById(scanActionId);
    if(scanAction == null) {
      throw new ServiceException("could not find scan action with ID: " + scanActionId);
    }
    String provider = ScanActionUtils.getFaxProvider(scanAction);
    if(provider == null) {
      throw new ServiceException("null fax provider");
    }
    List<FaxProviderGlobalSetting> settings = ScanActionUtils.getActionFaxProviderGlobalSettings(scanAction, null);
    User user = userManager.getUser(userName);
    if(user == null) {
      throw new ServiceException("user '" + userName + "' not found");
    }
    // The provider contact lookup is keyed by the user's email, so a user without one cannot get a
    // phonebook.
    if(StringUtils.isEmpty(user.getEmail())) {
      throw new ServiceException("user '" + user.getUserName() + "' does not have an email configured");
    }
    List<FaxContact> contactList = null;
    // Provider failures are wrapped so callers see only ServiceException.
    try {
      contactList = faxProviderManager.getContactList(provider, user.getEmail(), searchFilter, ScanActionUtils.getFaxSettingsJson(provider, settings));
    } catch (Exception e) {
      throw new ServiceException("unable to get contact list for user " + user.getUserName(), e);
    }
    return contactList;
  }


  /**
   * The order of the fields are important to the way the UI displays the fields, therefore we need
   * to reorder to make sure that we get the appropriate UI design (fax number, then recipient name and
   * appropriate validations). Sigh :(
   */
  private static List<ScanActionField> fixupFaxFields(List<ScanActionField> scanActionFields, ScanActionTypeEnum faxType) {
    // Fax number sorts first and recipient second. Every other pair compares equal, so their
    // relative order is left to the sort. The list is sorted in place and must be mutable.
    scanActionFields.sort((field1, field2) -> {
      if (field1.getId().equals("type-field.fax-number")) {
        return -1; // Fax Number should be before any of these guys.
      }
      if (field2.getId().equals("type-field.fax-number")) {
        return 1;
      }
      if (field1.getId().equals("type-field.fax-recipient")) {
        return -1;
      }
      if (field2.getId().equals("type-field.fax-recipient")) {
        return 1;
      }
      return 0; // Left unchanged everything else
    });

    // Each field is rebuilt from its id and label only, so nothing else from the original field
    // carries over.
    if (ScanActionTypeEnum.FAX_MANUAL == faxType) {
      // Manual fax fields need to be marked as editable
      scanActionFields = scanActionFields.stream()
          .map( field ->  new ScanActionField(field.getId(), true, field.getLabel(), "")).collect(Collectors.toList());
    }
    return scanActionFields;
  }

  /**
   * Build a legacy capture definition
   */
  private Capture buildLegacyCaptureDefinition(final ScanAction scanAction, final User user,
      final String accountName, final Locale userLocale, final long deviceId)
  {
    List<ScanActionField> scanActionFields =
        ScanActionUtils
            .getScanFields(configManager, userManager, creditUtilities, scanAction, user, accountName, userLocale,
                printerManager, deviceId)
            .stream().filter(field -> {
              logger.debug("Filter on this field {}", field);
              // Fax fields are kept by id prefix even when blank, and every other field of a fax
              // action is dropped before the reorder below.
              if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
                // For faxes only the fax type fields are kept
                return field.getId().startsWith("type-field.fax");
              } else if (StringUtils.isBlank(field.getValue())) {
                // keep blank fields
                return true;
              } else {
                // Only FOLDER actions lose their non-blank "action.folder" fields; blank ones were
                // already kept above.
                if (ScanActionTypeEnum.FOLDER.equals(scanAction.getType())) {
                  // folder type scan actions drop their non-blank 'action.folder' fields
                  return !field.getId().startsWith("action.folder");
                }
                else {
                  return true;
                }
              }
            }).collect(Collectors.toList());

    // The fax fields are reordered so that the fax number field comes first,
    // followed by the fax recipient.
    if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
      scanActionFields = fixupFaxFields(scanActionFields, scanAction.getType());
    }

    return Capture.fromScanActionFields(scanActionFields);
  }

  /**
   * Restricts the file output types to those enabled on the scan action and supported by the device.
   */
  void populateFileOutputTypes(
      ScanAction scanAction,
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities,
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues)
  {
    List<? extends org.apache.commons.lang.enums.Enum> supportedOutputTypes =
        settingsValues.getOrDefault(FileTypeEnum.getMappingKey(), Collections.emptyList());
    ScanActionSettings settings = scanActionManager.getScanSettings(scanAction, deviceCapabilities);

    List<FileTypeEnum> possibleOutputTypes = new ArrayList<>();

    // Searchable PDF and DOCX are offered when the device lists PDF, since neither has a device
    // capability of its own here. The order of adding (searchable PDF, PDF, TIFF, JPEG, DOCX) is
    // the order offered.
    if (ScanActionUtils.isSearchablePdfOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF))
    {
      possibleOutputTypes.add(FileTypeEnum.SEARCHABLE_PDF);
    }
    if (ScanActionUtils.isPdfOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF))
    {
      possibleOutputTypes.add(FileTypeEnum.PDF);
    }
    if (ScanActionUtils.isTiffOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.TIFF))
    {
      possibleOutputTypes.add(FileTypeEnum.TIFF);
    }
    if (ScanActionUtils.isJpegOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.JPEG))
    {
      possibleOutputTypes.add(FileTypeEnum.JPEG);
    }
    if (ScanActionUtils.isDocxOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF)) {
      possibleOutputTypes.add(FileTypeEnum.DOCX);
    }

    // This replaces whatever list the loop stored under the file type key, so settingsValues must
    // be mutable. A missing key gives an empty list, meaning no output types are offered.
    settingsValues.put(FileTypeEnum.getMappingKey(), possibleOutputTypes);
  }

  private Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> buildSettingsOptions(
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues, Locale locale)
  {
    Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions = new HashMap<>();

    // Options are built only for keys in the common enum mapping, so a key in settingsValues
    // outside it gets no options. A key with null values is left out, while an empty list still
    // yields an empty entry.
    for (Map.Entry<String, List<? extends org.apache.commons.lang.enums.Enum>> entry : ScanSettingsFactory
        .getCommonEnumMapping().entrySet())
    {
      List<Pair<? extends org.apache.commons.lang.enums.Enum, String>> settingOptions =
          new ArrayList<>();
      List<? extends org.apache.commons.lang.enums.Enum> settingCapabilities =
          settingsValues.get(entry.getKey());
      if (settingCapabilities == null) {
        // No values for this setting
        continue;
      }
      for (org.apache.commons.lang.enums.Enum e : settingCapabilities) {
        // Labels are looked up under "ExtDeviceIntegrationAPI.scan.settings.<enum class simple
        // name>.<value name>" in the given locale.
        Pair<org.apache.commons.lang.enums.Enum, String> pair = Pair.from(e,
            Messages.getString(ExtDeviceIntegrationAPI.class, locale,
                "ExtDeviceIntegrationAPI.scan.settings." + e.getEnumClass().getSimpleName() + "."
                    + e.getName(), new String[0]));
        settingOptions.add(pair);
      }
      settingsOptions.put(entry.getKey(), settingOptions);
    }
    return settingsOptions;
  }

  /**
   * Builds the settings values for the scan action based on the device capabilities and the scan action defaults.
   * <p>
   * Custom paper sizes configured for the device are used where the device supports them, otherwise the locale
   * specific paper sizes are used. Where the device reports no values for a setting, the scan action defaults are
   * used. Where the device reports more values than the scan action defaults, the device values are cut down to the
   * number of default values (see {@link #buildOverrideSettingsValues(List, List, int)}), and only supported values
   * are kept.
   * </p>
   * @param scanAction the scan action
   * @param defaultScanSettings the "default" settings associated with the scan action
   * @param deviceCapabilities the (maybe null) device capabilities already obtained from the device
   * @param deviceId the device ID
   * @return the setting values keyed by setting
   */
  private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> buildSettingsValues(final ScanAction scanAction,
      final ScanActionSettings defaultScanSettings,
      @Nullable final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities,
      final long deviceId)
  {
    // The empty map returned here is immutable, and populateFileOutputTypes is not called. With no
    // capabilities, no setting values or options are offered.
    if (deviceCapabilities == null) {
      // No device capabilities, so no setting values
      return Collections.emptyMap();
    }
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues = Maps.newHashMap();

    Map<String, Class<? extends org.apache.commons.lang.enums.Enum>> jobSettingsEnum = ScanSettingsFactory.getJobSettingsEnumClassMapping();
    for (Map.Entry<String, Class<? extends org.apache.commons.lang.enums.Enum>> entry : jobSettingsEnum.entrySet()) {
      String settingKey = entry.getKey();
      Class<? extends org.apache.commons.lang.enums.Enum> settingClass = entry.getValue();

      List<? extends org.apache.commons.lang.enums.Enum> deviceSettings =
          deviceCapabilities.getOrDefault(settingKey, Collections.emptyList());

      //Check if it is paper size. If custom paper sizes are defined, reset the paperSize
      if (PaperSizeEnum.getMappingKey().equals(settingKey)) {
        final Optional<List<PaperSizeEnum>> customPaperSizes = getCustomisedScanPaperSizeSettings(deviceId);
        if (customPaperSizes.isPresent()) {
          // Set.copyOf rejects null elements, so the device paper size list must not contain null.
          // The set is only used for membership, so the result keeps the order of the custom list
          // rather than the device order.
          Set<? extends org.apache.commons.lang.enums.Enum> devicePaperSizeCapabilities = Set.copyOf(deviceSettings);

          List<PaperSizeEnum> paperSizeList = customPaperSizes.get();
          List<PaperSizeEnum> supportedPaperSizes = paperSizeList.stream()
                  .filter(devicePaperSizeCapabilities::contains)
                  .collect(Collectors.toList());

          if (devicePaperSizeCapabilities.isEmpty() || supportedPaperSizes.isEmpty()) {
            // In cases where the device paper sizes is not available or if
            // the user-defined configuration of paper sizes and the device supported paper sizes does not match,
            // we add all the locale specific paper sizes.
            settingsValues.put(settingKey, ScanSettingsFactory.getLocaleSpecificSupportedPaperSizes());
            continue;
          }
          // Otherwise if the custom paper sizes are defined and supported by the device, we add the supported sizes.
          settingsValues.put(settingKey, supportedPaperSizes);
          // Custom paper sizes bypass the anchor trimming and the isSettingSupported filter that
          // every other setting goes through.
          continue;
        }
      }

      // With no device values, the scan action defaults decide what is offered, without the
      // isSettingSupported filter.
      if (deviceSettings.isEmpty()) {
        // no device capabilities, means we rely on the scan action
        deviceSettings =
            ScanSettingsFactory.getCommonEnumMappingWithDefault(settingKey, settingClass, defaultScanSettings, deviceCapabilities);
        settingsValues.put(settingKey, deviceSettings);
      } else {
        // device capabilities
       List<? extends org.apache.commons.lang.enums.Enum> commonSettings;

       if (defaultScanSettings.has(settingClass)) {
         // there are corresponding default scan action settings for these
         commonSettings =
             ScanSettingsFactory.getCommonEnumMappingWithDefault(settingKey, settingClass, defaultScanSettings, deviceCapabilities);
       } else {
         // no associated scan action settings
         commonSettings = deviceSettings;
       }

       // When the defaults give no values, the device list becomes its own anchor. The sizes then
       // match, so nothing is trimmed below.
       if (commonSettings.isEmpty()) {
         commonSettings = deviceSettings;
       }

       int commonSize = commonSettings.size();
       // Trimming happens only when the device reports more values than the anchor. A shorter
       // device list is kept whole and only filtered for support.
       if (deviceSettings.size() > commonSize) {
         // device supports more than what the anchor settings are
         deviceSettings = buildOverrideSettingsValues(deviceSettings, commonSettings, commonSize);
       }

       List<org.apache.commons.lang.enums.Enum> supportedDeviceSetting =
           deviceSettings.stream().filter(setting -> ScanSettingsFactory.isSettingSupported(settingKey, setting)).collect(Collectors.toList());
        settingsValues.put(settingKey, supportedDeviceSetting);
      }
    }

    populateFileOutputTypes(scanAction, deviceCapabilities, settingsValues);
    return settingsValues;
  }

  /**
   * Helper method that takes two lists (device settings and common settings/anchor settings) and cuts the device
   * settings down to the size of the common settings. Used by {@link #buildSettingsValues(ScanAction, ScanActionSettings, Map, long)}
   * when the device settings are larger in number than the anchor settings
   *
   * @param deviceSettings the settings that the device actually supports, as-is, in order
   * @param commonSettings the settings from the anchor to be used as "comparator" settings
   * @param commonSize the size of the "common settings", which is the effective size of the final list of settings
   * @return the device settings in device order, reduced to at most the number of anchor settings by first removing
   *         device settings not present in the anchor, then removing settings from the start of the list
   */
  private List<org.apache.commons.lang.enums.Enum> buildOverrideSettingsValues(
          final List<? extends org.apache.commons.lang.enums.Enum> deviceSettings,
          final List<? extends org.apache.commons.lang.enums.Enum> commonSettings, final int commonSize)
  {
    // start from a copy of the device capabilities
    List<org.apache.commons.lang.enums.Enum> overrideSetting = new ArrayList<>(deviceSettings);
    // removeAll strips every occurrence of each anchor value. What remains is the device values
    // the anchor lacks, in device order, and these are removed first.
    List<org.apache.commons.lang.enums.Enum> uncommonDeviceCapabilities = new ArrayList<>(deviceSettings);
    uncommonDeviceCapabilities.removeAll(commonSettings);

    // extract uncommon settings values from override list
    while (overrideSetting.size() > commonSize && !uncommonDeviceCapabilities.isEmpty()) {
      // remove(Object) drops only the first occurrence of that value, so duplicates in the device
      // list go one per pass. For example, with device [A, B, C, D, E] and anchor [B, D] of size
      // 2, the uncommon list is [A, C, E]. Removing A, then C, then E leaves [B, D].
      overrideSetting.remove(uncommonDeviceCapabilities.removeFirst());
    }

    // any remaining settings to be removed should come from the start of the override list
    while (overrideSetting.size() > commonSize && !overrideSetting.isEmpty()) {
      // This is reached only when the uncommon values run out first. For example, device [A, A, B]
      // with anchor [A, B] leaves nothing uncommon after removeAll, so the leading A is dropped to
      // give [A, B].
      overrideSetting.removeFirst();
    }

    return overrideSetting;
  }

  /**
   * Returns a list of Custom Paper Sizes from the device's paper size configuration.
   * @param deviceId the device ID
   * @return an optional list of paper sizes
   */
  Optional<List<PaperSizeEnum>> getCustomisedScanPaperSizeSettings(final long deviceId) {
    // Any run of characters other than letters, digits, underscore or hyphen separates entries, so
    // "A4, Letter;A3" gives three tokens. Tokens that map to no paper size are dropped, duplicates
    // are removed and the rest are sorted with comparePaperSizes. A blank setting, or one with no
    // recognised size, gives empty, and the caller then treats paper size like any other setting.
    Optional<List<PaperSizeEnum>> paperSizeEnums = Optional.of(getDeviceConfig(deviceId, "ext-device.scan.paper-sizes"))
            .filter(StringUtils::isNotBlank)
            // Check corresponding paper sizes in the list
            .map(config -> Arrays.stream(config.split("[^\\w-]+"))
                    .map(PaperSizeEnum::getEnum)
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(this::comparePaperSizes)
                    .collect(Collectors.toList()))
            .filter(list -> !list.isEmpty());
    return paperSizeEnums;
  }
}
