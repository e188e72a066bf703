package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanFieldComparatorsFactory;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.offline.OfflineServiceException;
import biz.brarorex.pcng.service.scan.TableOptionFactory;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import com.google.common.collect.Sets;
import com.papercut.server.lang.CurrencyFormatSymbols;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.ExtDeviceUIThemeEnum;
import com.papercut.server.lang.grows.GrowsIconInfoResponse;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.service.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware
{

  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

  private PrinterManager printerManager;

  private ConfigManager configManager;

  private UserManager userManager;

  private CreditUtilities creditUtilities;

  private ExtDeviceStateManager extDeviceStateManager;

  private ScanJobManager scanJobManager;

  private ScanActionManager scanActionManager;

  private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

  private ExtDeviceLoginScriptManager extDeviceLoginScriptManager;

  private ExtDeviceJobScriptManager extDeviceJobScriptManager;

  private GrowsManager growsManager;

  private TableOptionFactory tableOptionFactory;

  private ScanTableOptionManager scanTableOptionManager;

  /**
   * Orders automatic paper sizes after fixed ones. Two fixed sizes, or two automatic ones, compare
   * equal, so a stable sort keeps their original order.
   */
  private int comparePaperSizes(final PaperSizeEnum p1, final PaperSizeEnum p2)
  {
    if (p1.isAutoPaperSize() && p2.isAutoPaperSize())
    {
      return 0;
    }
    if (p1.isAutoPaperSize() && !p2.isAutoPaperSize())
    {
      return 1;
    }
    if (!p1.isAutoPaperSize() && p2.isAutoPaperSize())
    {
      return -1;
    }
    return 0;
  }

  /**
   * Only the default paper size is read. A blank setting, or a name that getEnum maps to null,
   * leaves the map empty rather than adding a null value.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  Map<Class<? extends Enum>, Enum> getDefaultScanSettingOverridesForDevice(final long deviceId)
  {
    var overrides = new HashMap<Class<? extends Enum>, Enum>();

    var blah = getDeviceConfig(deviceId, "ext-device.scan.default-paper-size");

    Optional.of(blah).map(PaperSizeEnum::getEnum);

    Optional.of(getDeviceConfig(deviceId, "ext-device.scan.default-paper-size"))
        .filter(StringUtils::isNotBlank)
        .map(PaperSizeEnum::getEnum)
        .ifPresent(defaultPaperSize -> overrides.put(PaperSizeEnum.class, defaultPaperSize));

    return overrides;
  }

  /**
   * A setting gets a label only if the device reports at least one capability for it or the
   * setting is mandatory. A null capability map yields no labels at all, even for mandatory
   * settings.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<String, String> buildSettingFieldLabels(
      Locale locale,
      @Nullable Map<String, List<? extends Enum>> deviceCapabilities)
  {
    if (deviceCapabilities == null)
    {
      return Collections.emptyMap();
    }

    Map<String, String> settingFieldLabels = new HashMap<>();
    for (Map.Entry<String, Class<? extends Enum>> entry :
        ScanSettingsFactory.getJobSettingsEnumClassMapping().entrySet())
    {
      String settingKey = entry.getKey();
      Class<? extends Enum> settingClass = entry.getValue();

      List<? extends Enum> deviceKeyCapabilities = deviceCapabilities.get(settingKey);
      if ((deviceKeyCapabilities != null && !deviceKeyCapabilities.isEmpty())
          || ScanSettingsFactory.isMandatorySetting(settingClass))
      {
        String className = settingClass.getSimpleName();
        // The message key uses the enum class's simple name, so PaperSizeEnum looks up
        // "ExtDeviceIntegrationAPI.scan.settings.PaperSizeEnum".
        String label =
            Messages.getString(
                this.getClass(), locale, "ExtDeviceIntegrationAPI.scan.settings." + className);
        settingFieldLabels.put(settingKey, label);
      }
    }
    return settingFieldLabels;
  }

  @Override
  public boolean hasIntegratedScanActions(long deviceId, String userName, boolean enabledOnly)
  {
    List<BasicScanAction> result = getIntegratedScanActions(deviceId, userName, null);
    return result.stream().anyMatch(_enabled_scan_action);
  }

  private static final Predicate<BasicScanAction> _enabled_scan_action =
      BasicScanAction::isEnabled;

  public boolean isIntegratedScanningEnabled(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isIntegratedScanningEnabled(deviceId);
  }

  public String getScanRuntimeWebDavRootDirectory(
      com.papercut.server.lang.service.ConfigManager configManager)
  {
    return ScanJobUtils.getRuntimeWebDavDirectory((ConfigManager) configManager);
  }

  @Override
  public IntegratedScanResponse integratedScanJobStarted(
      long deviceId,
      String userName,
      long scanActionId,
      Set<ScanJobField> fields,
      ScanJobSettings<String> jobSettings,
      @Nullable Long sharedAccountId)
  {
    try
    {
      // A device id or scan action id of zero passes this check; only negative ids are rejected.
      // The detailed message reaches only the log, because the catch below turns it into the
      // generic error response.
      if (deviceId < 0
          || StringUtils.isBlank(userName)
          || scanActionId < 0
          || fields == null
          || jobSettings == null)
      {
        throw new ServiceException(
            "Handling of integratedScanJobStarted failed, illegal argument values: {deviceId="
                + deviceId
                + ", userName="
                + userName
                + ", scanActionId="
                + scanActionId
                + ", fields="
                + fields
                + ", jobSettings="
                + jobSettings
                + "}");
      }

      if (!isIntegratedScanningEnabled(deviceId))
      {
        logger.warn(
            "Handling integratedScanJobStarted failed, device doesn't support integrated scanning, deviceId: {}",
            deviceId);
        throw new ServiceException("Handling integratedScanJobStarted failed");
      }

      // The file type is looked up by its device-side type name, and that name must map to a MIME
      // type. Otherwise the job is refused before any validation or job creation.
      String mfdFileType = FileTypeEnum.getEnum(jobSettings.getFileType()).getMfdType().getName();
      MimeType mimeType = resolveMimeType(mfdFileType);
      if (mimeType == null)
      {
        throw new ServiceException("file type not supported: " + mfdFileType);
      }

      Locale locale = getUserLocale(deviceId);

      String validationMessage =
          scanActionManager.validateAdvancedScanActionUserInput(scanActionId, fields, locale);
      // Invalid user input returns the validator's message as an ERROR response, and no job is
      // created.
      if (validationMessage != null)
      {
        return new IntegratedScanResponse(
            null, IntegratedScanResponse.Status.ERROR, validationMessage);
      }

      // A null shared account id means the personal account. An unknown id throws, and that ends
      // in the generic error response.
      var accountName = getAccountName(sharedAccountId, locale);

      // The TreeSet gives createJob the fields in comparator order. Fields the comparator treats
      // as equal collapse to the first one added.
      Set<ScanJobField> sortedFields = Sets.newTreeSet(ScanFieldComparatorsFactory.scanJobField());
      sortedFields.addAll(fields);

      String scanJobId =
          scanJobManager.createJob(
              userName,
              locale,
              deviceId,
              scanActionId,
              sortedFields,
              jobSettings,
              accountName);

      return new IntegratedScanResponse(scanJobId, IntegratedScanResponse.Status.SUCCESS, "");
    }
    catch (OfflineServiceException e)
    {
      String exceptionMessage = e.getMessage();
      String message =
          (e.isLocalized() && StringUtils.isNotBlank(exceptionMessage))
              ? exceptionMessage
              : "Unable to create a scan job";
      logger.error("Unable to create scan job", e);
      return new IntegratedScanResponse(null, IntegratedScanResponse.Status.ERROR, message);
    }
    catch (Exception e)
    {
      logger.error("Unable to create scan job", e);
      return new IntegratedScanResponse(
          null, IntegratedScanResponse.Status.ERROR, "Unable to create a scan job");
    }
  }

  @Nullable
  private static MimeType resolveMimeType(String mfdFileType)
  {
    MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileExtension(mfdFileType);
    // Under a Turkish default locale, lower-casing "TIFF" gives a dotless i. The extension lookup
    // would not match that, so it is mapped back to "tiff".
    if (mimeType == null && StringUtils.lowerCase(mfdFileType).equals("t\u0131ff"))
    {
      mimeType = MimeTypeUtils.getMimeTypeFromFileExtension("tiff");
      logger.debug("The file type contained Turkish characters, default to TIFF");
    }
    return mimeType;
  }

  /**
   * For a shared account this returns its full name. Otherwise it returns the localized label for
   * the personal account.
   */
  private String getAccountName(@Nullable Long sharedAccountId, Locale locale)
  {
    if (sharedAccountId != null)
    {
      var sharedAccount = getSharedAccountById(sharedAccountId);
      if (sharedAccount == null)
      {
        throw new ServiceException("Unknown account id: " + sharedAccountId);
      }
      return sharedAccount.getAccountFullName();
    }
    else
    {
      return Messages.getString(
          ExtDeviceIntegrationAPI.class,
          locale,
          "ExtDeviceIntegrationAPI.scan.account.personal");
    }
  }

  @Override
  public void integratedScanJobUpdated(String scanJobId, ScanJobSettings<String> jobSettings)
  {
    scanJobManager.updateJob(scanJobId, jobSettings);
  }

  @Override
  public void integratedScanJobCompleted(String scanJobId, JobCompleteRequest jobCompleteRequest)
  {
    scanJobManager.completeJob(scanJobId, jobCompleteRequest.getReason());
  }

  public IntegratedScanResponse integratedScanJobAttachFile(String scanJobId, byte[] data)
  {
    // Only ServiceException is turned into an ERROR response; other exceptions propagate. The
    // array is wrapped, not copied, so it must not change while the file is being added.
    try
    {
      String filename = scanJobManager.addFile(scanJobId, new ByteArrayInputStream(data));
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.SUCCESS, "File attached: " + filename);
    }
    catch (ServiceException se)
    {
      logger.error("Unable to add file for scan job id: {}", scanJobId, se);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.ERROR, se.getMessage());
    }
  }

  @Override
  public IntegratedScanResponse integratedScanJobAttachFile(
      final String scanJobId, final InputStream stream)
  {
    try
    {
      String filename = scanJobManager.addFile(scanJobId, stream);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.SUCCESS, "File attached: " + filename);
    }
    catch (ServiceException se)
    {
      logger.error("Unable to add file for scan job id: {}", scanJobId, se);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.ERROR, se.getMessage());
    }
  }

  @Override
  public String getIntegratedScanJobStatus(String scanJobId)
  {
    try
    {
      // Any failure, including an unknown job id, yields an empty string rather than an exception.
      return scanJobManager.getStatus(scanJobId).toString();
    }
    catch (Exception e)
    {
      logger.error("Unable to get integrated scan job status", e);
      return "";
    }
  }

  public ScanJobSettings<String> createScanJobSettingsFromStringMap(
      Map<String, String> settingsMap)
  {
    return ScanSettingsFactory.fromStringMap(settingsMap);
  }

  @Override
  public void setUserLocale(long deviceId, Locale locale)
  {
    extDeviceStateManager.setUserLocale(deviceId, locale);
  }

  public Locale getUserLocale(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.getUserLocale(deviceId);
  }

  public void setUserDefaultLocale(String username, Locale locale)
  {
    // The locale is stored in its toString form, for example "en_US", and read back through
    // LocaleUtils.
    userManager.getUser(username).getAttributes().setString("user-default-locale", locale.toString());
  }

  @Override
  @Nullable
  public Locale getUserDefaultLocale(String username)
  {
    Optional<String> locale = userManager.getUser(username).getAttributes().getString("user-default-locale");
    // Returns null when the user has no stored default locale.
    return locale.map(LocaleUtils::getLocaleFromString).orElse(null);
  }

  /**
   * A null device id, a blank device setting or "GLOBAL" falls back to the global theme, which
   * defaults to "DEFAULT". Any value other than CLASSIC, matched case-insensitively and including
   * unknown values, counts as the modern UI.
   */
  public boolean isUseModernUi(Long deviceId)
  {
    String uiThemeStr;
    if (deviceId == null)
    {
      uiThemeStr = configManager.getString("ext-device.ui.theme", "DEFAULT");
    }
    else
    {
      String deviceUiThemeStr = getDeviceConfig(deviceId, "ext-device.ui.theme");
      if (StringUtils.isBlank(deviceUiThemeStr) || "GLOBAL".equalsIgnoreCase(deviceUiThemeStr))
      {
        uiThemeStr = configManager.getString("ext-device.ui.theme", "DEFAULT");
      }
      else
      {
        uiThemeStr = deviceUiThemeStr;
      }
    }
    return !ExtDeviceUIThemeEnum.CLASSIC.getName().equalsIgnoreCase(uiThemeStr);
  }

  public boolean isLanguageSelectionEnabled(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isLanguageSelectionEnabled(deviceId);
  }

  public List<Locale> getLanguageSelectionLocales(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.getLanguageSelectionLocales(deviceId);
  }

  private int getMaxAccountsToReturn()
  {
    return configManager.getIntegerWithDefault("ext-device.max-accounts-returned", -1);
  }

  /**
   * A configured maximum of zero or less, which is the default of -1, passes the caller's limit
   * through unchanged. With a maximum of 50, a limit of 20 stays 20, while limits of 100 or 0
   * become 50.
   */
  private int getAccountLimit(final int limit)
  {
    int configLimit = getMaxAccountsToReturn();
    if (configLimit <= 0)
    {
      return limit;
    }
    if (limit > 0 && limit <= configLimit)
    {
      return limit;
    }
    logger.debug(
        "Overriding provided search limit of {} with configured limit: {}", limit, configLimit);
    return configLimit;
  }

  public String getCopyDocumentName()
  {
    return ExtDeviceUtils.getCopyDocumentName();
  }

  public String getFaxDocumentName(final String faxNumber)
  {
    return ExtDeviceUtils.getFaxDocumentName(faxNumber);
  }

  public String getScanDocumentName(final String destination)
  {
    return ExtDeviceUtils.getScanDocumentName(destination);
  }

  @Override
  public boolean isPrintReleaseEnabled(final long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isPrintReleaseEnabled(deviceId);
  }

  public boolean isAccountSelectionRequired(final String username, final long deviceId)
  {
    return getUserAccountSelectionOptions(username, deviceId).isAccountSelectionRequired();
  }

  @Override
  public boolean isAccountConfirmationEnabled(final long deviceId)
  {
    // Any value starting with N after trimming, such as "N" or "No", turns confirmation off. A
    // blank value leaves it on.
    return !getDeviceConfig(deviceId, "system.account-confirmation")
        .trim()
        .toUpperCase()
        .startsWith("N");
  }

  public boolean isReleaseAllEnabled(final long deviceId)
  {
    // Only an exact "N", in either case, disables release-all, so "No" leaves it enabled, unlike
    // the account confirmation check above.
    return !"N".equalsIgnoreCase(getDeviceConfig(deviceId, "system.allow-release-all"));
  }

  public CurrencyFormatSymbols getCurrencyFormatSymbols(final Locale locale)
  {
    return creditUtilities.getCurrencyFormatSymbols();
  }

  public boolean isDeviceRegistered(final long deviceId)
  {
    return extDeviceStateManager.isDeviceRegistered(deviceId);
  }

  @Override
  public <T extends Device> Optional<T> findDevice(final long deviceId, final Class<T> deviceClass)
  {
    return extDeviceStateManager.findDevice(deviceId, deviceClass);
  }

  public long countDevicesByType(Predicate<String> filter)
  {
    // Deleted devices are excluded. The filter is applied to each device type's name.
    var printerFilter = new PrinterFilter();
    printerFilter.setDeleted(false);
    return printerManager.findBasicDevices(printerFilter, null, true, 0, 100_000).stream()
        .map(BasicPrinter::getDeviceType)
        .map(DeviceType::getName)
        .filter(filter)
        .count();
  }

  @Override
  @Nullable
  public Map<String, List<? extends Enum>> getDeviceCapabilities(final long deviceId)
  {
    return extDeviceStateManager.getDeviceCapabilities(deviceId);
  }

  @Nullable
  private List<Long> getSharedAccountsWhitelist(final Long deviceId, final long userId)
  {
    return extDeviceLoginScriptManager.getSharedAccountsWhitelist(deviceId, userId);
  }

  private void initialiseDeviceLoginScriptsAndRunLoginHooks(
      final long deviceId, final long userId)
  {
    extDeviceLoginScriptManager.initialiseDeviceScripts(deviceId, userId);
    extDeviceLoginScriptManager.runDeviceScriptLoginHooks(deviceId, userId);
  }

  private void initialiseJobScriptsAndRunJobHooks(
      final long deviceId, final long userId, final PrinterUsageLog usageLog)
  {
    extDeviceJobScriptManager.initialiseDeviceJobScripts(deviceId, userId, usageLog);
    extDeviceJobScriptManager.runDeviceJobScriptHooks(deviceId, userId, usageLog);
  }

  public GrowsIconInfoResponse getLocalizedGrowsIconInfoForLogin(Locale locale)
  {

    // Returns null when the login icon is disabled, so callers must handle a missing icon.
    if (!configManager.getBoolean("system.grows.enable-device-login-icon"))
    {
      logger.debug("The PaperCut Grows Icon is not enabled for login page.");
      return null;
    }

    return growsManager.getGrowsIconInfo(locale);
  }

  public boolean getAllowCreateNewIdPinConfig()
  {
    return configManager.getBoolean("ext-device.allow-new-pin-for-id-num", true);
  }

  @Override
  public List<TableOptionRow> getScanActionTableOptionRows(
      long scanActionId, String fieldId, String filter)
  {
    logger.debug("Getting table option rows for ScanAction ID: {}", scanActionId);

    ScanAction scanAction = scanActionManager.getScanActionById(scanActionId);
    if (scanAction == null)
    {
      throw new ServiceException(
          "Could not locate the specified scan action, scanActionId=" + scanActionId);
    }

    Capture capture = scanActionManager.getCaptureDefinition(scanAction);
    if (capture == null)
    {
      throw new ServiceException(
          "Unable to retrieve scan action template, scanActionId=" + scanActionId);
    }

    // The first field with a matching id is used. A null or unknown id throws.
    Field field =
        capture.getAllFields().stream()
            .filter(f -> f.getId().equals(fieldId))
            .findFirst()
            .orElseThrow(
                () ->
                    new ServiceException(
                        "Specified field is unknown, scanActionId="
                            + scanActionId
                            + ", fieldId="
                            + fieldId));

    if (field instanceof TableOptionTemplate template)
    {
      // Only CSV, dropdown and user-list sources can supply rows; any other source is refused.
      if (!TableOptionSource.CSV.equals(template.getSourceEnum())
          && !TableOptionSource.DROPDOWN.equals(template.getSourceEnum())
          && !TableOptionSource.USERS.equals(template.getSourceEnum()))
      {
        throw new ServiceException("Unsupported table option source type.");
      }

      // On a site server, templates that are not site-server friendly are read
      // through the table option manager instead of the factory
      if (ServerConfig.getInstance().getServerType().isSite()
          && !ScanTableOptionManager.isTemplateSiteServerFriendly(template))
      {
        return scanTableOptionManager.getRows(
            template.getSource(), template.getData(), filter);
      }

      // In all other cases the rows come from the wrapper the factory builds for the template,
      // filtered by the same text.
      var tableOptionWrapper = tableOptionFactory.get(template);
      return tableOptionWrapper.getRows(filter);
    }

    // Reached when the field exists but is not a table option template.
    throw new ServiceException(
        "Specified field is not of type table option, scanActionId="
            + scanActionId
            + ", fieldId="
            + fieldId);
  }
}
