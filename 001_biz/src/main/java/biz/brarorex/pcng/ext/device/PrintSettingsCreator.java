/*
 * Decides which print-job settings (grayscale, duplex, copies and account) a user may change at a
 * release station. userEditable builds a per-user baseline from configuration and from whether the
 * site is offline. jobEditable then narrows that baseline for one job. A delegated job becomes
 * fully read-only, and the account setting is dropped when the printer disables account selection.
 * Grayscale, duplex and copies are locked for page description languages not in the list. Three
 * Guava caches, shared by all calls on this service and expiring 5 seconds after write, hold the
 * printer, release-on-behalf and release-any lookups so repeated calls avoid hitting the managers
 * each time.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationAccountSelectionConfig;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.lang.ext.device.release.PrintSettingsEditable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PrintSettingsCreator {

  private static final Logger logger = LoggerFactory.getLogger(PrintSettingsCreator.class);

  /**
   * Matched case-insensitively. A job whose language is not listed, or is null, gets grayscale,
   * duplex and copies locked.
   */
  private static final List<String> EDITABLE_PRINTER_LANGUAGES =
      Arrays.asList("PostScript", "PCL5", "PCL6", "CANON UFR", "XPS");

  /**
   * Keyed by "server\printer". On a miss the printer manager is queried and the answer is reused
   * for up to 5 seconds.
   */
  private final Cache<String, Boolean> accountSelectionDisabledOnPrinterCache =
      CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();

  /**
   * Keyed by the username exactly as passed in, not normalised, so differently cased names get
   * separate entries.
   */
  private final Cache<String, Set<String>> releaseOnBehalfUsernamesCache =
      CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();

  private final Cache<Long, Boolean> releaseAnyEnabledOnDeviceCache =
      CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();

  private final ConfigManager configManager;

  private final PrinterManager printerManager;

  private final UserManager userManager;

  private final ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

  private final ServerStateManager serverStateManager;

  private final ReleaseStationAccountSelectionConfig releaseStationAccountSelectionConfig;

  @Autowired
  public PrintSettingsCreator(ConfigManager configManager, PrinterManager printerManager,
      UserManager userManager,
      ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations,
      ServerStateManager serverStateManager,
      ReleaseStationAccountSelectionConfig releaseStationAccountSelectionConfig) {
    this.configManager = configManager;
    this.printerManager = printerManager;
    this.userManager = userManager;
    this.extDeviceIntegrationAPIOperations = extDeviceIntegrationAPIOperations;
    this.serverStateManager = serverStateManager;
    this.releaseStationAccountSelectionConfig = releaseStationAccountSelectionConfig;
  }

  public PrintSettingsEditable userEditable(String username) {
    // When this is false, the account-selection lookup below is skipped entirely.
    if (!isChangePrintSettingsEnabled()) {
      return PrintSettingsEditable.readOnly();
    }
    boolean grayscaleEditable =
        configManager.getBoolean("ext-device.change-print-job-settings.grayscale.enabled");
    boolean duplexEditable =
        configManager.getBoolean("ext-device.change-print-job-settings.duplex.enabled");
    boolean copiesEditable =
        configManager.getBoolean("ext-device.change-print-job-settings.copies.enabled");
    // Because of the short-circuit, the account options lookup (called with a null second
    // argument) runs only when the release-station config enables editing.
    boolean accountEditable = releaseStationAccountSelectionConfig.isEditingEnabled()
        && extDeviceIntegrationAPIOperations.getUserAccountSelectionOptions(username,
                null).isAccountSelectionRequired();

    return new PrintSettingsEditable(grayscaleEditable, duplexEditable, copiesEditable,
        accountEditable);
  }

  /**
   * Computes the user baseline and delegates. Callers handling many jobs for one user can compute
   * userEditable once and pass it to the four-argument overload.
   */
  public PrintSettingsEditable jobEditable(long deviceId, String username, PrintEvent printEvent) {
    PrintSettingsEditable userEditableState = userEditable(username);
    return jobEditable(deviceId, username, printEvent, userEditableState);
  }

  public PrintSettingsEditable jobEditable(long deviceId, String username, PrintEvent printEvent,
      PrintSettingsEditable userEditableState) {
    // The delegation check, with its cached lookups, runs only when the baseline reports editable.
    if (!userEditableState.isEditable() || isDelegatedPrintJob(deviceId, username, printEvent)) {
      return PrintSettingsEditable.readOnly();
    }

    // Account editability does not depend on the page description language, so it is worked out
    // first and survives the early return below.
    boolean accountEditable = userEditableState.isAccountEditable()
        && !isAccountSelectionDisabledOnPrinter(printEvent.getServerName(),
            printEvent.getPrinterName());

    String printerLanguage = printEvent.getPrinterLanguage();

    if (!isPageDescriptionLanguageEditable(printerLanguage)) {
      logger.debug("PDL '{}' used in job is not editable", printerLanguage);
      return new PrintSettingsEditable(false, false, false, accountEditable);
    }

    // A setting can only be switched on if the job doesn't already use it. For example, if the
    // user may edit grayscale but the job is already grayscale, the result is false; duplex works
    // the same way.
    boolean grayscaleEditable =
        userEditableState.isGrayscaleEditable() && !printEvent.isGrayScale();
    boolean duplexEditable = userEditableState.isDuplexEditable() && !printEvent.isDuplex();
    boolean copiesEditable = userEditableState.isCopiesEditable();

    return new PrintSettingsEditable(grayscaleEditable, duplexEditable,
        copiesEditable, accountEditable);
  }
  
  private boolean isChangePrintSettingsEnabled() {
    // An online site always allows changes. An offline site allows them only when the offline flag
    // is set, which defaults to false.
    return !serverStateManager.getServerState().isSiteOffline() || configManager
        .getBooleanWithDefault("system.site.offline.change-print-job-settings.enabled", 
            false);
  }

  private boolean isPageDescriptionLanguageEditable(@Nullable String language) {
    return EDITABLE_PRINTER_LANGUAGES.stream().anyMatch(
        editableLanguage -> StringUtils.equalsIgnoreCase(editableLanguage, language));
  }

  private boolean isAccountSelectionDisabledOnPrinter(String serverName, String printerName) {
    // For example, server "srv1" and printer "lab" give the key "srv1\lab".
    String resultIdentifier = serverName + "\\" + printerName;

    Boolean result = accountSelectionDisabledOnPrinterCache.getIfPresent(resultIdentifier);
    if (result == null) {
      logger.debug("Checking if account selection is disabled on printer {}", resultIdentifier);
      result = printerManager.isUserAccountSelectionPopupDisabled(serverName, printerName);
      accountSelectionDisabledOnPrinterCache.put(resultIdentifier, result);
    }

    return result;
  }

  private boolean isDelegatedPrintJob(long deviceId, String username, PrintEvent printEvent) {
    String  associatedUser = printEvent.getAssociatedUser();

    // A job that belongs to the user, or any job on a release-any device, is never treated as
    // delegated.
    if (UserUtils.userNamesAreEqual(associatedUser, username)
        || isReleaseAnyEnabledOnDevice(deviceId)) {
      return false;
    }

    Set<String> releaseOnBehalfUsernames = releaseOnBehalfUsernamesCache.getIfPresent(username);
    if (releaseOnBehalfUsernames == null) {
      logger.debug("Retrieving usernames that {} can release on behalf of", username);
      releaseOnBehalfUsernames = userManager.getReleaseOnBehalfUsernames(username);
      releaseOnBehalfUsernamesCache.put(username, releaseOnBehalfUsernames);
    }

    // The job's owner is normalised before lookup. A job owned by someone the user releases on
    // behalf of counts as delegated, so jobEditable makes it read-only.
    return releaseOnBehalfUsernames.contains(UserUtils.normaliseUsername(associatedUser));
  }

  private boolean isReleaseAnyEnabledOnDevice(long deviceId) {
    Boolean releaseAnyEnabled = releaseAnyEnabledOnDeviceCache.getIfPresent(deviceId);
    if (releaseAnyEnabled == null) {
      logger.debug("Retrieving release-any configuration for device {}", deviceId);
      releaseAnyEnabled = extDeviceIntegrationAPIOperations.isDeviceReleaseAnyEnabled(deviceId);
      releaseAnyEnabledOnDeviceCache.put(deviceId, releaseAnyEnabled);
    }

    return releaseAnyEnabled;
  }
}
