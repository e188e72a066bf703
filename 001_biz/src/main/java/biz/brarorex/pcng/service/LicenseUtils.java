package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager.License;
import biz.brarorex.pcng.service.LicenseManager.License.OrganizationType;
import biz.brarorex.pcng.service.LicenseManager.LicenseStatusEnum;
import biz.brarorex.pcng.service.LicenseManager.ModuleLicenseStatus;
import biz.brarorex.pcng.service.LicenseManager.SubscriptionLicense;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.impl.LicenseManagerImpl;
import biz.brarorex.pcng.service.license.CanceledLicenses;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A license manager that looks at the license file and validates it.
 */
public class LicenseUtils {
  private static final Logger logger = LoggerFactory.getLogger(LicenseUtils.class);

  static final String OVERRIDE_MESSAGE_UNLICENSED_DEVICE =
      "Unlicensed Mode: Print release and Integrated Scanning are unavailable.";

  private static LicenseDataLoader licenseDataLoader = new LicenseDataLoader();

  static final String TRIAL_LICENSE_NAME = "Trial License";
  static final int TRIAL_LICENSE_DAYS = 40;

  static final int FREE_USERS = 5;  // default is to allow upto 5 free users when license is expired

  // The number of advanced clients an NG license always allows.
  static final int NG_FREE_ADVANCED_CLIENTS = 2;
  // The number of advanced clients an MF license always allows.
  static final int MF_FREE_ADVANCED_CLIENTS = 2;

  /**
   * Users allowed beyond the licensed count before the quota counts as exceeded.
   */
  static final int USER_LICENSE_EXTRA_ALLOWANCE = 5; 

  static final int GRACE_PERIOD_DAYS = TRIAL_LICENSE_DAYS; // Used for; grace period for exceeded 
                                                           // user quota   and  incorrect version
  static final String SERVER_HOSTNAME_CACHE_KEY = "ServerHostname";

  /**
   * A date used to infer that a license has no expiry. The precise value is irrelevant as long as it's in the distant
   * future; this concept is only used for the benefit of users.
   */
  static final Instant PERPETUAL_EXPIRY_DATE = Instant.parse("2200-01-01T00:00:00Z");

  private static final Object LOADING_LICENSE_LOCK = new Object();

  /**
   * Volatile so that getLicenseInternal can read it without the lock.
   */
  @GuardedBy("LOADING_LICENSE_LOCK")
  @Nullable
  static volatile License _cachedLicense;

  @GuardedBy("LicenseUtils.class")
  @Nullable
  private static Thread _trialLicenseInspector;

  /**
   * Replaced wholesale by initUsages, so it is only read or written under the class monitor.
   */
  @GuardedBy("LicenseUtils.class")
  static Map<String, Integer> usageMap = new HashMap<>();

  private static final LoadingCache<String, String> serverHostnameCache =
      Caffeine.newBuilder()
          .initialCapacity(1)
          .build(key -> lookupServerHostname(key));

  /**
   * Written only by setDeviceLicensed. Read only on the primary.
   */
  private static final Map<Long, Boolean> _deviceLicensedCache = Maps.newConcurrentMap();

  /**
   * Enforce license on number of advanced clients
   */
  public static int enforceAdvancedClientLicenseLimit(ConfigManager configManager,
      UserManager userManager, ApplicationLogManager applicationLogManager) {

    // ChargeBack has no advanced client limit, so nothing is changed.
    if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.ChargeBack) {
      // No support for this item
      return 0;
    }

    License license = LicenseUtils.getLicenceWithoutChecks(configManager);

    if (license.getOrganizationType() == OrganizationType.Professional) {
      // Professional - skip enforcement
      return 0;
    }

    // A negative licensed count means no limit, so nothing is enforced.
    if (license.getLicensedAdvancedClients() < 0) {
      // negative number licensed.  Skip enforcement
      return 0;
    }

    int numChanged = 0;
    List<User> advancedUsers = userManager.getUsersWithAdvancedClientEnabled();
    if (advancedUsers.size() > license.getLicensedAdvancedClients()) {
      // Users past the licensed count, in the order the user manager returns them, lose the
      // advanced client. With 2 licensed and 5 enabled, indices 2 to 4 are switched to the account
      // selection popup. A failure on one user is logged at debug and the loop moves on.
      // numChanged counts only users that were saved.
      for (int i = license.getLicensedAdvancedClients(); i < advancedUsers.size(); i++) {
        try {
          User user = advancedUsers.get(i);

          Attributes<UserAttribute> attrs = user.getAttributes();
          attrs.setEnum("print-account-selection-mode",
              PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
          attrs.setBoolean("can-charge-printing-to-account-from-list", true);
          attrs.setBoolean("can-charge-printing-to-account-with-pin", true);

          userManager.saveUser(user);

          applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.advanced-client-disabled",
              user.getUserName());

          numChanged++;
        } catch (Exception ex) {
          logger.debug("Unable to turn off advanced popup on user.", ex);
        }
      }
    }

    return numChanged;
  }

  public static synchronized void initialiseLicensing(ConfigManager configManager,
      final ServerManager serverManager,
      final ApplicationLogManager applicationLogManager,
      final Supplier<Integer> currentUserCountSupplier) {

    // Called early so that this major version's install date is recorded the first time licensing
    // starts, and the version grace period counts from then.
    getCurrentVersionInstalledDate(configManager); // calc version upgrade start date if not already calc'd

    // if we have a trial license, then launch monitoring
    if (_trialLicenseInspector == null) {
      final License license = LicenseUtils.getLicence(
          configManager,
          serverManager,
          applicationLogManager,
          Optional.of(currentUserCountSupplier.get()),
          Optional.<Supplier<List<Server>>>of(() -> serverManager.listServers(ServerTypeEnum.SITE, true, false)));

      if (license.isTrialLicense()) {
        _trialLicenseInspector = new Thread("TrialLicenseInspector") {
          @Override
          public void run() {
            try {
              // Rechecks the expiry every 30 seconds until interrupted. An interrupt during sleep
              // reaches the catch below, which logs it at error level and ends the thread.
              do {
                refreshLicenseExpiryState(LicenseUtils.getLicence(
                    configManager,
                    serverManager,
                    applicationLogManager,
                    Optional.of(currentUserCountSupplier.get()),
                    Optional.empty()));

                Thread.sleep(30000L);
              } while(true);
            } catch (Exception ex) {
              logger.error("Exception in trial license inspector", ex);
            }
          }
        };
        _trialLicenseInspector.start();
      }
    }
  }

  /**
   * Get the in memory license details cache. Note: Use {@link #getLicenceWithoutChecks} to get the licence without
   * applying validation or enforcement checks.
   *
   * @param configManager The config manager. Used to load the license and the stored grace period dates.
   * @param serverManager The server manager, allows the license manager to deactivate extra sites servers. This
   * could perhaps be removed.
   * @param applicationLogManager The application log manager, this is used to create a log entry if an extra site
   * server is deactivated. This could perhaps be removed.
   */
  public static License getLicence(ConfigManager configManager, final ServerManager serverManager,
      final ApplicationLogManager applicationLogManager,
      Optional<Integer> enforceUserCount,
      Optional<Supplier<List<Server>>> serversProvider) {

    License license = getLicenseInternal(configManager);
    logger.debug("License details (before checks): {}", license);

    // Also records the count in usageMap.
    enforceUserCount.ifPresent(usage -> setCurrentNumberOfUsers(license, usage));

    final long issuedDate = license.getIssuedDate().getTime();
    final long now = new Date().getTime();

    // A license issued more than two days in the future is INVALID. 2*24*60*60000 = 172,800,000 ms
    // = 48 hours, which still fits in an int before it is added to the long now. The allowance
    // covers clock skew between the issuer and this server.
    if ((issuedDate > (now + (2 * 24 * 60 * 60000)))) {
      license.setStatus(LicenseManager.LicenseStatusEnum.INVALID);
    }

    if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID && license.isExpired()) {
      // if total number of users <= free users then not expired
      if (isOverFreeUserLimit(license)) {
        license.setStatus(LicenseManager.LicenseStatusEnum.EXPIRED);
      } else {
        // The license is expired but within the free user count, so it stays VALID. Because this
        // is the cached instance, release stations and advanced clients stay at 0 for every caller
        // until the cache is reloaded.
        logger.debug("License not expired as it is within the free user level");
        // If we are not going to be expired, then we also should remove access to release stations and advanced clients
        license.setLicensedReleaseStations(0);
        license.setLicensedAdvancedClients(0);
      }
    }

    // Site servers are only trimmed on a primary that has site servers, for a VALID license with a
    // site-server limit (-1 means no limit), and only when a provider is passed. The trial
    // inspector passes Optional.empty(), so it never disables servers.
    if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID
        && license.getLicensedSiteServers() > -1
        && serversProvider.isPresent()
        && ServerConfig.getInstance().getServerType().isPrimary()
        && serverManager.isSiteServers()) {
      List<Server> serverList = serversProvider.get().get();

      if (serverList.size() > license.getAvailableSiteServers()) {
        // Servers past the available count are disabled in list order, so the provider's order
        // decides which ones survive. With 2 available and 5 listed, indices 2, 3 and 4 are
        // disabled. A negative available count starts at 0 and disables every listed server.
        for (int i = Math.max(license.getAvailableSiteServers(), 0); i < serverList.size(); i++) {
          serverList.get(i).setEnabled(false);
          serverManager.saveServer(serverList.get(i));

          logger.info("More site servers enabled than licensed. Disabled site server: {}({})",
              serverList.get(i).getDisplayName(),
              serverList.get(i).getServerName());

          applicationLogManager.logWarn(
              LicenseManagerImpl.class,
              "LicenseManager.site-server-disabled",
              serverList.get(i).getVerboseName());
        }
      }
    }

    license.updateStatusFromGracePeriod();

    // only check user numbers if we're not (thinking we're) expired. Note perhaps it would still be good to do it in all
    // cases, without messing with the grace-period.
    if (license.getStatus() == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD
        || license.getStatus() == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED
        || (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID
        && license.getNumberOfLicensedUsers() > 0)) {

      final int userCount = getNumberOfUsers(license);

      // fudge factor for user Quota
      final int realLimit = license.getAvailableUsers() + USER_LICENSE_EXTRA_ALLOWANCE;

      // The quota has a fixed allowance on top: with 100 available users, realLimit is 105, so 105
      // users passes and 106 starts the grace period. A count of 0 never triggers, so an unknown
      // count cannot push the license into an exceeded state.
      if (userCount > 0 && userCount > realLimit) {
        // The grace period runs GRACE_PERIOD_DAYS (40) from the stored first-exceeded date. That
        // date only moves when it is reset (or when it is found in the future), so repeated checks
        // do not extend the grace.
        license.setGracePeriodExpiry(calcGracePeriodExpiryDate(
            getLastExceededUsersWarnDate(configManager), LicenseUtils.GRACE_PERIOD_DAYS));
        if (license.hasGracePeriodExpired()) {
          license.setStatus(LicenseManager.LicenseStatusEnum.USERS_EXCEEDED);
        } else {
          license.setStatus(LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD);
        }
      } else {
        // Back within the quota: the stored warn date is dropped so a later overrun starts a fresh
        // 40 days. USERS_EXCEEDED and USERS_EXCEEDED_GRACE_PERIOD return to VALID here.
        resetLastWarnDate(configManager);

        license.setStatus(LicenseManager.LicenseStatusEnum.VALID);
      }
    }

    if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID) {
      if (!checkAllowedServerHosts(license)) {
        logger.info("The supplied license is only valid for the servers named: {}",
            Joiner.on(",").join(license.getAllowedServerHosts()));
        license.setStatus(LicenseManager.LicenseStatusEnum.INVALID);
      }
    }

    // Reload the module list, which will reset the module expiry to whatever it needs to be.
    reloadModuleStatuses(configManager, license);

    logger.debug("License details (after checks): {}", license);

    return license;
  }

  /**
   * Return the license details <strong>without</strong> any checks such as user quota enforcement, server host license
   * checks, etc. Mostly, you probably want to use {@link LicenseUtils#getLicence}, however sometimes you may want the
   * source license without any checks.
   *
   * @param configManager Used to load the license state.
   * @return no filtering or validation license details.
   */
  public static License getLicenceWithoutChecks(ConfigManager configManager) {
    return getLicenseInternal(configManager);
  }

  /**
   * @return the number of free 'user' accounts as defined by the license manager
   */
  public static int getNumberOfFreeUsers() {
    // Only NG has free users.
    return (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.NG ?
        FREE_USERS : 0);
  }

  /**
   * Get the module status from the active license.
   *
   * @param configManager Used to load the license state.
   * @param module The module to get the status for.
   * @return License reference giving the status.
   */
  public static ModuleLicenseStatus getModuleStatus(ConfigManager configManager, ApplicationModuleEnum module) {

    // Returns a new status that is never stored, instead of the license's own status object.
    if (!module.isAvailable()) {
      logger.debug("Module is not available in this build, so disable. Module: {}", module);
      ModuleLicenseStatus status = new ModuleLicenseStatus(module);
      status.setEnabled(false);
      status.setLicensed(false);
      status.setExpiryDate(null);
      return status;
    }

    ModuleLicenseStatus status = getLicenseInternal(configManager).getModuleStatus(module);
    logger.debug("Module status: {}", status);
    return status;
  }

  public static void initLicenseGracePeriodDevices(ConfigManager configManager) {
    License license = getLicenceWithoutChecks(configManager);

    // The devices grace lasts 7 days from the first-exceeded date. When disabled, -1 days puts the
    // expiry one day before that date, so the grace has already passed: a warn date of the 10th
    // gives the 17th, or the 9th.
    license.setGracePeriodDevicesExpiry(
        calcGracePeriodExpiryDate(getLastExceededDevicesWarnDate(configManager),
            configManager.getBoolean("license.disable-devices-grace") ? (-1) : 7));
  }

  /**
   * Validates a license. While the method name suggests that this method is not stateless, it does actually get the
   * current host details and can therefore return different results depending on which host this is run on. The
   * expiry date can also affect the result later.
   *
   * @param license The license to validate
   * @param applicationLogManager The application log manager. Used to write a log entry if the license is invalid.
   * @param configManager Used to check the license version
   * @param user The user name of the user installing the license
   * @return A pair giving the validity of the license. The first value indicates the result, regardless of whether the
   *     result is valid or not . If not Valid, you can get a (localised) reason for the invalid status from the Second
   *     value.
   */
  public static Pair<LicenseStatusEnum, String> validate(@Nullable License license, ApplicationLogManager applicationLogManager,
      ConfigManager configManager, String user) {

    return validate(license, applicationLogManager, null, configManager, user);
  }

  /**
   * Validates a license. While the method name suggests that this method is not stateless, it does actually get the
   * current host details and can therefore return different results depending on which host this is run on. The
   * expiry date can also affect the result later.
   *
   * @param license The license to validate
   * @param applicationLogManager The application log manager. Used to write a log entry if the license is invalid.
   * @param configManager Used to check the license version
   * @param user The user name of the user installing the license
   * @return A pair giving the validity of the license. The first value indicates the result, regardless of whether the
   *     result is valid or not . If not Valid, you can get a (localised) reason for the invalid status from the Second
   *     value.
   */
  public static Pair<LicenseStatusEnum, String> validate(@Nullable License license, ApplicationLogManager applicationLogManager,
      @Nullable SubscriptionsStateManager subscriptionsStateManager, ConfigManager configManager, String user) {

    // Check for a null licence.  This indicates problems loading the license from file.
    if (license == null) {
      logger.info("User '{}' attempted to install an invalid license.", user);
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-generic-message");
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check for detection of invalid offline packet
    if (license.getStatus() == LicenseManager.LicenseStatusEnum.INVALID_OFFLINE_PACKET) {
      logger.info(
          "User '{}' attempted to install an invalid offline packet. Please check the application log for more information.",
          user);
      final String errorMessage = Messages.getString(LicenseManagerImpl.class,
          "LicenseManager.offline-data-file-install-failed");
      applicationLogManager.logWarn(
          LicenseManagerImpl.class,
          "LicenseManager.OFFLINE_DATA_FILE_FAILED_ATTEMPT",
          user);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // check for non-offline activation
    if (subscriptionsStateManager != null
        && subscriptionsStateManager.isOperationModeOfflineActivated()
        && !license.isFromOfflinePacket()) {
      logger.info("User '{}' attempted to install a license file for a server that has already been activated offline.",
          user);
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.not-valid-offline-activated-mode");
      final String errorMessage = Messages.getString(LicenseManagerImpl.class,
          "LicenseManager.not-valid-offline-activated-mode");
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check for a cancelled license
    if (isLicenseCancelled(license)) {
      logger.info("User '{}' attempted to install an invalid license.", user);
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-cancelled");
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check for an expired license on installation time.
    if (license.isExpired()) {
      logger.info("License is expired, cannot be installed.");
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-expired");
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Extras not in ALLOWED_EXTRAS do not make the license invalid. They are reported once here.
    if (!LicenseManager.License.ALLOWED_EXTRAS.containsAll(license.getExtraKeys())) {
      // Warn about unsupported extras; they are ignored
      final ApplicationInfo appInfo = ApplicationInfo.getInstance();
      final String severVersion = appInfo.getVersion();
      final Set<String> difference = new HashSet<>(license.getExtraKeys());
      difference.removeAll(LicenseManager.License.ALLOWED_EXTRAS);
      final String warningMsg = "The current licence includes device brands that are not supported by "
          + "this PaperCut " + appInfo.getApplicationEdition() + " version " + severVersion + ": "
          + difference + ". These devices will be ignored. To use these devices, "
          + "please check the release notes for product inclusion";

      logger.warn(warningMsg);
      if (logger.isDebugEnabled()) {
        logger.debug("Licence file contains unsupported device brands: {}", difference);
      }
    }

    // Check if the license is allowed for this server.
    if (!checkAllowedServerHosts(license)) {
      logger.info("License is not valid for this server. Only allowed on: {}",
          Joiner.on(", ").join(license.getAllowedServerHosts()));
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-for-this-server",
          NetworkUtils.getComputerName(), Joiner.on(", ").join(license.getAllowedServerHosts()));
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check if the license was actually for this brand or not
    if (!checkBrand(license)) {
      logger.info("License is not valid for this application brand!");
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-brand");
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check for a license valid for this version on installation time
    if (!isLicenseVersionValid(license, configManager)) {
      logger.info("License not valid for this version, cannot be installed.");
      final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-version");
      applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
          user, errorMessage);
      return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
    }

    // Check if this is a valid edition
    ApplicationInfo appInfo = ApplicationInfo.getInstance();

    if (!isLicenseEditionValid(license, appInfo)) {

      // A ChargeBack license is accepted on NG. Every other edition mismatch is rejected.
      if (license.getEdition() == ApplicationEdition.ChargeBack &&
          appInfo.getApplicationEdition() == ApplicationEdition.NG) {

        // not a problem,  you can use a chargeback license in NG
        logger.info("Allowing using CB license in NG");
      } else {
        logger.info("License not valid this product edition.");
        final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-edition");
        applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
            user, errorMessage);
        return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
      }
    }

    // If all validation checks pass, then return success
    return Pair.from(LicenseManager.LicenseStatusEnum.VALID, "");
  }

  private static boolean isLicenseEditionValid(License license, ApplicationInfo applicationInfo) {
    return license.getEdition() == ApplicationEdition.Any ||
        license.getEdition() == applicationInfo.getApplicationEdition();
  }

  /**
   * This changes the license as a side effect. It sets the grace expiry, and once the 40 days from
   * this version's first install have passed it sets WRONG_VERSION. Inside the grace period the
   * status stays VALID and the check passes. Any other non-licensed status fails here too.
   */
  private static boolean isLicenseVersionValid(License license, ConfigManager configManager) {
    if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID) {
      if (getLicenseVersionStatus(license) == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
        // # of days grace period
        license.setGracePeriodExpiry(
            calcGracePeriodExpiryDate(getCurrentVersionInstalledDate(configManager), GRACE_PERIOD_DAYS));
        // When the grace period has expired, put in wrong version state
        if (license.hasGracePeriodExpired()) {
          license.setStatus(LicenseManager.LicenseStatusEnum.WRONG_VERSION);
        }
      }
    }

    return license.getStatus().isLicensed();
  }

  /**
   * Install a new license and gracefully handle loading a packed or unpacked license file.
   *
   * @param configManager the ConfigManager object to use
   * @param applicationLogManager the ApplicationLogManager object to use
   * @param user the user requesting the operation
   * @param file the existing location of the license file
   * @return the result of the operation, indicates if it was a success or not, and provides the reason if unsuccessful
   */
  public static Pair<LicenseStatusEnum, String> installLicense(ConfigManager configManager,
                                                               ApplicationLogManager applicationLogManager,
                                                               GrowsManager growsManager,
                                                               String user,
                                                               File file) {
    // The whole install runs under the load lock, so no reader can load or cache a license while
    // the file is being checked and replaced.
    synchronized (LOADING_LICENSE_LOCK) {
      // Loading to test the valid state of the supplied license.  This is a little inefficient...
      LicenseDataLoader licenseDataLoader = new LicenseDataLoader();
      // This first load reads the user's file as supplied and is used only for validation. The
      // authoritative load comes from the copy made below.
      License license = licenseDataLoader.loadLicenseFile(file);

      // Do some validation
      Pair<LicenseStatusEnum, String> validationResult =
          validate(license, applicationLogManager, configManager, user);
      if (!validationResult.get0().isLicensed()) {
        return Pair.from(validationResult.get0(), validationResult.get1());
      }

      // Load the license from a new temp name, this gives us a known good name state
      File defaultLicenseFile = new File(ServerConfig.getInstance().getServerConfigHome(),
          "application.license");
      try {
        // If the copy throws ServiceException, the finally block still tries to delete the
        // destination. The default-location file is always removed once loading is done, whether
        // or not the load succeeded.
        copyLicenseFileToDefaultLocation(file, defaultLicenseFile);
        license = licenseDataLoader.loadLicenseFile(defaultLicenseFile);
      } finally {
        if (!defaultLicenseFile.delete()) {
          logger.warn("License file was not deleted");
        }
      }

      // The status is checked again on the license loaded from the default location, because that
      // load may come out different from the one that was validated.
      if (!license.getStatus().isLicensed()) {
        logger.info("License is invalid after activation attempt, cannot be installed.");
        final String errorMessage = Messages.getString(LicenseManagerImpl.class, "LicenseManager.not-valid-generic-message");
        applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
            user, errorMessage);
        return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
      }

      if(license.isSubscriptionMode()) {
        logger.info("License is for CRN {} on subscriptions, cannot be installed.", license.getCustomerReferenceNo() );
        final String errorMessage = Messages.getString(LicenseManagerImpl.class,
            "LicenseManager.not-valid-crn-on-subscriptions");
        applicationLogManager.logWarn(LicenseManagerImpl.class, "LicenseManager.LICENSE_INVALID_ATTEMPT", //
                user, errorMessage);
        return Pair.from(LicenseManager.LicenseStatusEnum.INVALID, errorMessage);
      }

      // Installation was ok, but disable modules if they are not included in license
      List<ApplicationModuleEnum> licensedModules = license.getLicensedModules();
      // Modules the license does not include are switched off. Modules it does include are left as
      // they are, never switched on here.
      ApplicationModuleEnum.getEnumList()
          .stream()
          .filter(module -> !licensedModules.contains(module))
          .forEachOrdered(module -> setModuleEnabled(configManager, module, false));

      final OrganizationType orgType = license.getOrganizationType();
      if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.ChargeBack) {
        // ChargeBack always uses the default of Professional
        configManager.setOrgType(OrganizationType.Professional);
      } else if (orgType != null) {
        // If the organization type is not null, then set it to the config
        configManager.setOrgType(orgType);
      }

      reloadModuleStatuses(configManager, license);

      // Cache the installed license.
      _cachedLicense = license;
    }

    // Re-initialise the grows connection now the license has changed, outside the license lock.
    growsManager.initGrowsConnection();

    return Pair.from(LicenseManager.LicenseStatusEnum.VALID, "");
  }

  /**
   * Copies the license file from an end-user location to the default location.
   *
   * @param licenseFile The source license file
   * @param defaultLicenseFile The default location to copy to
   * @throws ServiceException if there is a problem with the copy
   */
  private static void copyLicenseFileToDefaultLocation(final File licenseFile, final File defaultLicenseFile) {
    try {
      IOUtils.copyFile(licenseFile, defaultLicenseFile);
    } catch (IOException e) {
      throw new ServiceException("Unable to copy license file to default the default location", e);
    }
  }

  /**
   * Returns false for modules missing from this build. The config is written only when the set
   * actually changes. The result says whether the module's status after the reload matches the
   * request, so enabling an unlicensed module whose trial has ended returns false, even though it
   * stays in the config list.
   */
  public static boolean setModuleEnabled(ConfigManager configManager, ApplicationModuleEnum module, boolean enable) {
    if (!module.isAvailable()) {
      return false;
    }

    String modsStr = configManager.getString("application.modules-enabled");
    Set<ApplicationModuleEnum> enabledMods = ApplicationModuleEnum.getModuleSetFromString(modsStr);

    boolean updated;
    if (enable) {
      updated = enabledMods.add(module);
    } else {
      updated = enabledMods.remove(module);
    }
    if (updated) {
      configManager.setString("application.modules-enabled",
          ApplicationModuleEnum.getStringFromModuleSet(enabledMods));
    }

    License license = getLicenseInternal(configManager);
    ModuleLicenseStatus status = license.getModuleStatus(module);
    reloadModuleStatus(configManager, license, status);

    return enable == status.isEnabled();
  }

  /**
   * Fetch the currently loaded license. This is cached if possible to optimise performance. This method also ensures
   * that the license is also fully initialised.
   *
   * @param configManager Used to load the license state.
   * @return The loaded license.
   */
  public static License getLicenseInternal(ConfigManager configManager) {
    // Double-checked load. The first read has no lock and relies on _cachedLicense being volatile.
    // The second read, under the lock, stops two threads from both loading the file. Callers get
    // the shared cached instance, so anything that changes the returned license changes it for
    // every later caller.
    if (_cachedLicense != null) {
      return _cachedLicense;
    }

    synchronized (LOADING_LICENSE_LOCK) {
      if (_cachedLicense != null) {
        return _cachedLicense;
      }

      // Site servers build a fresh unrestricted license on every call. It is never stored in
      // _cachedLicense, so none of the checks below run for it.
      if (ServerConfig.getInstance().getServerType().isSite()) {
        return getSiteLicense(configManager);
      }

      License license = licenseDataLoader.load();

      // If the loaded license has a "trial" status, then create a simple trial license.
      if (license.isTrialLicense()) {
        // The trial license replaces the loaded one but keeps the loaded status.
        license = getTrialLicence(configManager, license.getStatus());
      }

      // Expired only when over the free users. At or below the free users, the status is not
      // changed here.
      if (license.isExpired()) {
        // if total number of users <= free users then not expired
        if (isOverFreeUserLimit(license)) {
          license.setStatus(LicenseManager.LicenseStatusEnum.EXPIRED);
        }
      }

      reloadModuleStatuses(configManager, license);
      applyLicenseDefaults(license);

      // During the version grace period the status becomes WRONG_VERSION_GRACE_PERIOD, unlike
      // isLicenseVersionValid, which leaves it VALID.
      if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID) {
        if (getLicenseVersionStatus(license) == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
          // # of days grace period
          license.setGracePeriodExpiry(
              calcGracePeriodExpiryDate(getCurrentVersionInstalledDate(configManager), GRACE_PERIOD_DAYS));
          // When the grace period has expired, put in wrong version state
          if (license.hasGracePeriodExpired()) {
            license.setStatus(LicenseManager.LicenseStatusEnum.WRONG_VERSION);
          } else {
            license.setStatus(LicenseManager.LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD);
          }
        }
      }

      // Check to make sure the brand of the license matches the brand of the installation
      if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID) {
        if (!checkBrand(license)) {
          logger.error("License is not valid for this application!");
          license.setStatus(LicenseManager.LicenseStatusEnum.INVALID);
        }
      }

      if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID) {
        // A revoked or cancelled license is marked EXPIRED here, while validate reports it as
        // INVALID.
        if (isLicenseCancelled(license)) {
          logger.info("The supplied license has been actively cancelled");
          license.setStatus(LicenseManager.LicenseStatusEnum.EXPIRED);
        }
      }

      // The cache is set only after every status adjustment above. From then on, readers that skip
      // the lock see the finished license, and these checks do not run again until the cache is
      // cleared.
      _cachedLicense = license;
      licenseDataLoader.setLicenseDataLoadStatus(license.getStatus());
      return license;
    }
  }

  private static void applyLicenseDefaults(License license) {
    // Overwrite the application defaults
    if (license.getEdition() == ApplicationEdition.NG) {
      // The minimum is based on the license's edition, not the application's. An NG or MF license
      // with 0 or 1 advanced clients gets 2. A negative (unlimited) value is left unchanged.
      if (license.getLicensedAdvancedClients() >= 0
          && license.getLicensedAdvancedClients() < NG_FREE_ADVANCED_CLIENTS) {
        license.setLicensedAdvancedClients(NG_FREE_ADVANCED_CLIENTS);
      }
    }

    // Overwrite the application defaults
    if (license.getEdition() == ApplicationEdition.MF) {
      if (license.getLicensedAdvancedClients() >= 0
          && license.getLicensedAdvancedClients() < MF_FREE_ADVANCED_CLIENTS) {
        license.setLicensedAdvancedClients(MF_FREE_ADVANCED_CLIENTS);
      }
    }

    // Check license does not break the edition, this prevents a basic exploit
    // where a user replaces the bundled application.license file with a registered one.
    // A ChargeBack license is still allowed in NG.
    if (license.getStatus() == LicenseManager.LicenseStatusEnum.VALID
        && license.getEdition() != ApplicationEdition.Any
        && ApplicationInfo.getInstance().getApplicationEdition() != license.getEdition()) {
      if (!(license.getEdition() == ApplicationEdition.ChargeBack
          && ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.NG)) {
        license.setStatus(LicenseManager.LicenseStatusEnum.WRONG_EDITION);
      }
    }
  }

  /**
   * Uses the default time zone and calendar rollover: 25 January plus 40 days is 6 March in a
   * non-leap year.
   */
  public static Date calcGracePeriodExpiryDate(Date initialWarnDate, int days) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(initialWarnDate);
    cal.add(Calendar.DATE, days);
    return cal.getTime();
  }

  /**
   * Get the date that the current version upgrade grace period starts. This is when the user initially installed the
   * new version. Will be time-stamped where it doesn't already exist.
   *
   * @param configManager The config manager used to retrieve the installation date
   * @return The date the current version was initially installed.
   */
  public static Date getCurrentVersionInstalledDate(ConfigManager configManager) {
    final int currentVer = ApplicationInfo.getInstance().getMajorVersion();

    // Note - this is stored in a version dependant key so that changing version updates the key
    String key = "license.install-datestamp.v" + currentVer;
    String salt = key + "-" + currentVer;
    return configManager.getSecuredTimeStamp(key, salt);
  }

  /**
   * Get the initial date of license device quota expiration period
   */
  public static Date getLastExceededDevicesWarnDate(ConfigManager configManager) {
    // It's status datestamp -- used for the limited number of days to allow user to
    // amend device quota before expiring.
    // Keep salt consistent for migration between versions
    StringBuilder salt = new StringBuilder();
    salt.append('l').append('w').append("-#").append(1990);
    Date warnDate = configManager.getSecuredTimeStamp("license.warn-devices-datestamp", salt.toString());

    // A stored date in the future is cleared and read again.
    if (warnDate.after(new Date())) {
      // Key exists but in the future (and given that user authenticating
      // within grace period generally sends quota back in line if they are over
      // the limit) - we must have a clock change or when the code does have to
      // send user to unauthorised state - we can have wiped the in the future.
      // So we reset datestamp.
      logger.warn("Exceeded devices warning timestamp in future, reset.  Date: {}", warnDate);
      configManager.clearSecuredTimeStamp("license.warn-devices-datestamp");
      warnDate = configManager.getSecuredTimeStamp("license.warn-devices-datestamp", salt.toString());
    }

    return warnDate;
  }

  /**
   * Reset the "Exceeded Devices Quota Expiry Date".
   * <p/>
   * We are notified of this by message that the device count is in line with the purchased license information.
   *
   * @param configManager needed to get status from DB
   */
  public static void resetLastDevicesWarnDate(ConfigManager configManager) {
    // Nothing happens unless a devices warn date is stored. When one is, the cached license is set
    // back to VALID and its devices grace is removed.
    String warnDate = configManager.getString("license.warn-devices-datestamp", "");
    // no warning (good on trial license) => no key exists
    if (StringUtils.isNotBlank(warnDate)) {
      configManager.clearSecuredTimeStamp("license.warn-devices-datestamp");
      // Quota is in line again, so take the license out of the exceeded state
      License license = getLicenceWithoutChecks(configManager);
      license.setGracePeriodDevicesExpiry(null); // "standard" value
      license.setStatus(LicenseManager.LicenseStatusEnum.VALID);
    }
  }

  /**
   * Check if the device is licensed by looking up the cached device licence state in the database. This does not run
   * any enforcement of the license dates (trial expiry, grace period expiry, etc).
   *
   * @param deviceId The device id to get the license status for
   * @return True if the device is licensed, false otherwise
   */
  public static boolean isDeviceLicensed(PrinterManager printerManager, long deviceId) {
    // A missing device, or a device without the attribute, counts as unlicensed.
    Printer device = printerManager.getPrinterById(deviceId);
    if (device == null) {
      return false;
    }

    Attributes<PrinterAttribute> deviceAttributes = device.getAttributes();
    if (!deviceAttributes.exists("site-offline-start-allowed")) {
      logger.warn("Device license state is not set for '{}', retry using the device later", device.getDisplayName());
    }
    boolean result = deviceAttributes.getBoolean("site-offline-start-allowed", false);
    logger.debug("{} license state is {}", device.getDisplayName(), result ? "Licensed" : "Unlicensed");

    // On the primary, prefer the in-memory state over the db state when they differ.
    if (ServerConfig.getInstance().getServerType().isPrimary()) {
      Boolean cachedResult = _deviceLicensedCache.get(deviceId);
      if (cachedResult != null && cachedResult != result) {
        logger.error("License mismatch for device {}: mem={}, db={}",
            deviceId,
            cachedResult,
            result);
        result = cachedResult;
        deviceAttributes.setBoolean("site-offline-start-allowed", result);
      }
    }
    return result;
  }

  public static boolean isPackLicensed(ConfigManager configManager, String packName) {
    License license = LicenseUtils.getLicenceWithoutChecks(configManager);
    // A missing pack value defaults to -1, so a pack is licensed only with a value of 1 or more,
    // or when extras are unrestricted.
    return license.hasUnrestrictedExtras() || (license.getExtraValue(packName, -1) > 0);
  }

  public static boolean isOverFreeUserLimit(final License license) {
    // With 5 free users on NG, 5 users is within the limit and 6 is over. Other editions get 0
    // free users, so a single user is over.
    return license.getTotalUsers() > getNumberOfFreeUsers();
  }

  /**
   * Sets the device license status in the database for a device.
   *
   * @param printerManager PrinterManager needed to operate on printers
   * @param deviceId The id of the device to act on
   * @param licensed True for licensed, false for unlicensed
   */
  public static void setDeviceLicensed(PrinterManager printerManager, long deviceId, boolean licensed) {
    Printer device = printerManager.getPrinterById(deviceId);
    if (device != null) {
      logger.debug("Set licensed to {} for device {}", licensed, device);
      // The in-memory cache is written first, so isDeviceLicensed on the primary already returns
      // the new value even if the attribute change is not yet stored.
      _deviceLicensedCache.put(deviceId, licensed);
      device.getAttributes().setBoolean("site-offline-start-allowed", licensed);
    }
  }

  /**
   * Check if the license is valid for the server hostname. If no hostnames are specified then a default of wildcard is
   * returned and the license will be valid for all servers
   *
   * @return true if valid for this server, false if not.
   */
  private static boolean checkAllowedServerHosts(final License license) {
    // An empty host list allows every host. A hostname that cannot be found also passes, because
    // lookupServerHostname turns a null name into "".
    if (license.getAllowedServerHosts().isEmpty()) {
      return true;
    }

    // The single cache entry has no expiry, so the hostname is looked up once and a rename is not
    // seen until restart.
    final String thisHost = serverHostnameCache.get(SERVER_HOSTNAME_CACHE_KEY);

    if (Strings.isNullOrEmpty(thisHost)) {
      logger.debug("Unable to get server name to perform license test!");
      // We're unable to get the the server name to perform the exception test so we allow the server hosts test
      // to pass.
      return true;
    }

    for (final String host : license.getAllowedServerHosts()) {
      // The license entry is trimmed, lowercased and domain-stripped, so it compares in the same
      // form as the cached local name.
      String normalized = StringUtils.trimToEmpty(host).toLowerCase();
      normalized = NetworkUtils.stripDomainOffHostname(normalized);

      if (thisHost.equals(normalized)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if the license was or was not for this brand.
   *
   * @return True if this is valid, false otherwise
   */
  private static boolean checkBrand(final License license) {
    // We ignore trial license brands so that people can always install them.
    if (license.isTrialLicense()) {
      return true;
    }

    final ApplicationInfo appInfo = ApplicationInfo.getInstance();

    // If the brand is non blank and it's not the same as ours
    if (StringUtils.isNotBlank(license.getBrand()) &&
        !StringUtils.equalsIgnoreCase(license.getBrand(), appInfo.getApplicationBrand())) {
      logger.debug("License is not valid for this application!  License is for: {}", license.getBrand());
      return false;
    }

    // If we're not a paper cut application and our brand is not the same as the license brand
    if (!appInfo.isPaperCutBrand() &&
        !appInfo.getApplicationBrand().equals("@brand@") &&
        !StringUtils.equalsIgnoreCase(license.getBrand(), appInfo.getApplicationBrand())) {
      logger.debug("License is not valid for this application!");
      return false;
    }

    return true;
  }

  /**
   * Both helpers below may raise the license's licensed version before the comparison. The
   * returned status is computed on a local copy and never written to the license.
   */
  private static LicenseManager.LicenseStatusEnum getLicenseVersionStatus(final License license) {
    LicenseManager.LicenseStatusEnum status = license.getStatus();

    ApplicationInfo appInfo = ApplicationInfo.getInstance();
    Date updatesExpiryDate = license.getUpdatesExpiryDate();
    updateEffectiveLicenseVersionForGracePeriod(license, appInfo);

    if (updatesExpiryDate != null) {
      updateEffectiveLicenseVersionForUpdatesExpiry(license, updatesExpiryDate, appInfo);

      // This check ensures that when the license policy is NOT "allow when version released before expiry"
      // that if we have just simply passed the upgrade expiry, then the license becomes invalid so that
      // the user must pay to upgrade the licensed date.
      if (status == LicenseManager.LicenseStatusEnum.VALID
          && appInfo.getBuildDate().after(updatesExpiryDate)) {
        LicenseManager.LicenseUpdateExpiryPolicy policy = license.getUpdatesExpiryPolicy();
        if (policy == LicenseManager.LicenseUpdateExpiryPolicy.DENY_UPDATES) {
          logger.debug("Denying updates because version released after updates expiry date.");
          status = LicenseManager.LicenseStatusEnum.WRONG_VERSION;
        } else if (policy != LicenseManager.LicenseUpdateExpiryPolicy.ALLOW_UPDATES_WITHIN_SAME_VERSION) {
          logger.debug("Unknown update policy.  Updates are expired.");
          status = LicenseManager.LicenseStatusEnum.WRONG_VERSION;
        }
      }
    }

    // Check the original licensed version
    int licensedVersion = license.getLicensedVersion();
    // A licensed version of 0 or less skips the version check entirely.
    if (status == LicenseManager.LicenseStatusEnum.VALID
        && licensedVersion > 0
        && licensedVersion < appInfo.getMajorVersion()) {
      logger.debug("Invalid license version: {}, App version: {}, Original licensed version: {}",
          licensedVersion, appInfo.getMajorVersion(), license.getOriginalLicensedVersion());
      status = LicenseManager.LicenseStatusEnum.WRONG_VERSION;
    }

    return status;
  }

  /**
   * When issued within the grace period, set the effective licensed version to the version following the licensed
   * version.
   * <p>
   * The release dates and grace period start dates come from ApplicationInfo.
   */
  private static void updateEffectiveLicenseVersionForGracePeriod(final License license, final ApplicationInfo appInfo) {
    final int licensedVersion = license.getLicensedVersion();
    Map<Integer, Date> releaseDates = appInfo.getReleaseDates();

    // Only support apply this for the next version following the licensed version
    int nextVersion = licensedVersion + 1;
    final Date nextVersionReleaseDate = releaseDates.get(nextVersion);
    if (nextVersionReleaseDate == null) {
      return;
    }

    // Was the license issued before the next version was released?
    final Date issuedDate = license.getIssuedDate();
    // Issued on the release instant itself still counts as before the release, because after() is
    // strict.
    if (issuedDate.after(nextVersionReleaseDate)) {
      return;
    }

    // If there is a grace period start date specified, then this overrides
    // any other calculations.
    Map<Integer, Date> graceStartDates = appInfo.getReleaseUpgradeGracePeriodStartDates();
    Date graceStartDate = graceStartDates.get(nextVersion);
    if (graceStartDate == null) {
      final int graceMonths = appInfo.getLicenseVersionGraceMonths();
      if (graceMonths <= 0) {
        return;
      }

      graceStartDate = DateTimeUtils.addMonth(nextVersionReleaseDate, -graceMonths);
    }

    // The grace start is inclusive. Example: licensed version 20, version 21 released 1 June, 3
    // grace months gives a start of 1 March. A license issued on 10 April is treated as licensed
    // for 21.
    if (issuedDate.compareTo(graceStartDate) >= 0) {
      logger.debug("License was issued within the grace period ({} -> {}). " +
              "License issued on: {} " +
              "Licensed version: {} " +
              "Using effective licensed version: {}",
          graceStartDate,
          nextVersionReleaseDate,
          issuedDate,
          licensedVersion,
          nextVersion);
      license.setLicensedVersion(nextVersion);
    }
  }

  /**
   * Update the effective licensed version to be as many versions as possible up to and including the final version
   * that was released before the updates expiry date.
   * <p>
   * For example, following on in a sequence of releases after 2011-01-01:
   * <ul>
   * <li>Version 6: Released 2011-03-03</li>
   * <li>Version 7: Released 2011-07-07</li>
   * <li>Version 8: Released 2011-09-09</li>
   * </ul>
   * If a license has licensed version = 6 and expiry date = 2011-06-06, then it will be valid for version 7, but not
   * version 8.
   * <p>
   * The release dates are assumed to be sequential - if there is a gap in the version ordering, then the logic will
   * stop at that point. For example, if versions 7 and 8 were not released, then the licensed version would remain as
   * 6.
   * <p>
   * The release dates come from ApplicationInfo.
   */
  private static void updateEffectiveLicenseVersionForUpdatesExpiry(final License license,
      @Nullable final Date updatesExpiry, final ApplicationInfo appInfo) {

    if (updatesExpiry == null) {
      return;
    }

    int licensedVersion = license.getLicensedVersion();
    Map<Integer, Date> releaseDates = appInfo.getReleaseDates();

    // Walks forward one version at a time and stops at the first version that has no release date
    // or was released after the expiry. A release on the expiry instant itself still counts.
    for (int version = licensedVersion + 1; ; version++) {
      Date versionReleaseDate = releaseDates.get(version);
      if (versionReleaseDate == null || versionReleaseDate.after(updatesExpiry)) {
        break;
      }

      licensedVersion = version;

      logger.debug("Version {} released before updates expiry date. " +
              "Updates expiry: {} " +
              "Release date: {} " +
              "Licensed version: {} " +
              "Using effective licensed version: {}",
          version,
          updatesExpiry,
          versionReleaseDate,
          license.getLicensedVersion(),
          licensedVersion);
    }

    // Set once after the loop, so the log above shows the original licensed version alongside the
    // new effective one.
    license.setLicensedVersion(licensedVersion);
  }

  private static void reloadModuleStatuses(ConfigManager configManager, License license) {
    for (ModuleLicenseStatus moduleStatus : license.getModuleStatus()) {
      reloadModuleStatus(configManager, license, moduleStatus);
    }
  }

  /**
   * There are three outcomes. If the module is not in the config list, it is disabled with no
   * expiry. If it is licensed, or a trial license is active, it is enabled with no expiry. If it
   * is enabled but unlicensed, it gets its own 40-day trial from the first time it was enabled,
   * and it is disabled once that trial has passed.
   */
  private static void reloadModuleStatus(ConfigManager configManager, License license,
                                         ModuleLicenseStatus status) {
    if (!status.getModule().isAvailable()) {
      // Changes to these fields have no effect
      return;
    }

    String modsStr = configManager.getString("application.modules-enabled");
    Set<ApplicationModuleEnum> enabledMods = ApplicationModuleEnum.getModuleSetFromString(modsStr);
    if (enabledMods.contains(status.getModule())) {
      logger.debug("Module has been enabled in DB: {}", status.getModule());

      // Trial mode: if the module is not licensed and we're not under a trial license, then we enforce the cut off
      if (!status.isLicensed() && !license.isTrialLicense()) {
        logger.debug("Module is in trial mode.");

        Date enabledDate = getModuleFirstEnabledDate(configManager, status.getModule());
        // The module trial uses the same 40 days as the trial license.
        status.setExpiryDate(calcGracePeriodExpiryDate(enabledDate, TRIAL_LICENSE_DAYS));

        // If it's now expired, disable it.
        status.setEnabled(!status.isExpired());
      } else {
        // If it's licensed or in the trial license then enable it and clear the expiry date
        logger.debug("Module is licensed or we're in the trial license.");

        status.setEnabled(true);
        status.setExpiryDate(null);
      }
    } else {
      logger.debug("Module is not enabled in DB: {}", status.getModule());

      // Not in the list. It can't be valid, trial or licensed.
      status.setEnabled(false);
      status.setExpiryDate(null);
    }

    logger.debug("Module status: {}", status);
  }

  private static Date getModuleFirstEnabledDate(ConfigManager configManager, ApplicationModuleEnum module) {
    String key = "license.module-datestamp." + module.getName();
    return configManager.getSecuredTimeStamp(key, key + "x!$SS588");
  }

  /**
   * -1 means unlimited for users, release stations and advanced clients. Extras are unrestricted.
   */
  private static License getSiteLicense(ConfigManager configManager) {
    License license = new License();
    license.setOrganizationName(null);
    license.setLicensedModules(ApplicationModuleEnum.getEnumList());
    license.setEdition(ApplicationInfo.getInstance().getApplicationEdition());
    license.setNumberOfLicensedUsers(-1);
    license.setLicensedReleaseStations(-1);
    license.setLicensedAdvancedClients(-1);

    // must set the internal number too!
    license.setLicensedVersion(ApplicationInfo.getInstance().getMajorVersion());
    license.setIssuedDate(configManager.getInstallDate());
    license.setIssuedBy("[system]");

    // No trial, no restrictions
    license.setTrialLicense(false);
    license.setUnrestrictedExtras(true);

    return license;
  }

  /**
   * Create a new trial license
   */
  private static License getTrialLicence(ConfigManager configManager, LicenseManager.LicenseStatusEnum status) {
    // Trial license: all modules, unlimited users, release stations and advanced clients, 100 site
    // servers and an unlimited fax connector extra.
    License tl = new License();

    tl.setStatus(status);
    tl.setOrganizationName(TRIAL_LICENSE_NAME);

    tl.setLicensedModules(ApplicationModuleEnum.getEnumList());
    tl.setEdition(ApplicationInfo.getInstance().getApplicationEdition());
    tl.setNumberOfLicensedUsers(-1);

    // must set the internal number too!
    tl.setLicensedVersion(ApplicationInfo.getInstance().getMajorVersion());
    Date installDate = configManager.getInstallDate();
    tl.setIssuedDate(installDate);
    tl.setIssuedBy("[system]");

    // Every trial license ends 'TRIAL_LICENSE_DAYS' after install date
    // unless there is a gateway connectivity grace period expiry date.
    Date gracePeriodExpiryDate = calculateTrialExpiryDate(installDate);
    tl.setExpiryDate(gracePeriodExpiryDate);

    // No release station or controller restrictions in the trial license
    tl.setLicensedReleaseStations(-1);

    // Advanced jobs not restricted in trial license
    tl.setLicensedAdvancedClients(-1);

    tl.setTrialLicense(true);
    tl.setUnrestrictedExtras(true);
    tl.setLicensedSiteServers(100);
    tl.setExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), String.valueOf(SubscriptionLicense.UNLIMITED_FILE_LICENSE));

    return tl;
  }

  /**
   * A gateway connectivity grace date, when present, replaces the normal trial length.
   */
  private static Date calculateTrialExpiryDate(final Date installDate) {
    Date expiryDate;
    Date gatewayConnectivityGracePeriodExpiryDate = licenseDataLoader.getGatewayConnectivityGracePeriodExpiryDate();

    if (gatewayConnectivityGracePeriodExpiryDate != null) {
      expiryDate = gatewayConnectivityGracePeriodExpiryDate;
    } else if ((installDate.getTime() - System.currentTimeMillis()) >= 86400000L) {
      // an install date at least a day in the future expires the trial
      logger.debug("Install date is in the future");
      // An install date at least 86,400,000 ms (24 hours) ahead sets the expiry to one day before
      // now, so the trial is already expired. Otherwise the trial ends 40 days after install:
      // installed 1 March, it expires 10 April.
      expiryDate = DateTimeUtils.addDays(new Date(), -1);
    } else {
      expiryDate = DateTimeUtils.addDays(installDate, TRIAL_LICENSE_DAYS);
    }

    return expiryDate;
  }

  public static boolean needToDisplayGatewayConnectivityGracePeriodExpiryDate(final License license) {
    return license.isTrialLicense()
        && license.getStatus().isLicensed()
        && licenseDataLoader.hasGatewayConnectivityGracePeriod();
  }

  /**
   * Same pattern as the devices warn date, with its own key and salt.
   */
  private static Date getLastExceededUsersWarnDate(ConfigManager configManager) {
    // It's status datestamp -- used for the limited number of days to allow user to
    // amend user quota before expiring.
    // Keep salt consistent for migration between versions
    StringBuilder salt = new StringBuilder();
    salt.append('l').append('w').append("-#").append(9910);
    Date warnDate = configManager.getSecuredTimeStamp("license.warn-datestamp", salt.toString());

    if (warnDate.after(new Date())) {
      // Key exists but in the future (and given that user authenticating
      // within grace period generally sends quota back in line if they are over
      // the limit) - we must have a clock change or when the code does have to
      // send user to unauthorised state - we can have wiped the in the future.
      // So we reset datestamp.
      logger.warn("Exceeded users warning timestamp in future, reset.  Date: {}", warnDate);
      configManager.clearSecuredTimeStamp("license.warn-datestamp");
      warnDate = configManager.getSecuredTimeStamp("license.warn-datestamp", salt.toString());
    }

    return warnDate;
  }
  /**
   * Reset the "Exceeded User Quota Expiry Date".
   * <p/>
   * We are notified of this by message that the user count is in line with the purchased license information.
   */
  private static void resetLastWarnDate(ConfigManager configManager) {
    // A blank value means there is no stored date to clear.
    String warnDate = configManager.getString("license.warn-datestamp", "");

    // no warning (good on trial license) => no key exists
    if (StringUtils.isNotBlank(warnDate)) {
      configManager.clearSecuredTimeStamp("license.warn-datestamp");
    }
  }

  /**
   * Get a welcome panel message to show in the device specified
   *
   * @param configManager From which we can load the license details
   * @param licenseHelper Consulted to available licenses and DEMO LICENSE mode, etc
   */
  public static String getDeviceWelcomeMessageOverride(ConfigManager configManager, LicenseHelper licenseHelper,
      long deviceId) {
    License licence = LicenseUtils.getLicenceWithoutChecks(configManager);

    StringUtils.trimToEmpty(licence.getOrganizationName());
    String overrideMessage = "";
    if (licence.isNfr()) {
      if (licence.isExpired()) {
        overrideMessage = "Using expired DEMO LICENSE";
      } else {
        overrideMessage = "DEMO LICENSE, not for commercial use";
      }
    }

    // An expired trial overrides the NFR messages.
    if (licence.isExpired() && licence.isTrialLicenseOrExtension()) {
      overrideMessage = "Trial license expired";
    }

    // The unlicensed device message appears only when no license message was chosen above.
    if (overrideMessage.isEmpty() && !licenseHelper.isDeviceLicensed(deviceId)) {
      // unlicensed for print release and integrated scanning
      overrideMessage = OVERRIDE_MESSAGE_UNLICENSED_DEVICE;
    }

    return overrideMessage;
  }

  /**
   * Checks whether the license has been revoked or cancelled. A license is cancelled when its unique ID is on the
   * cancelled licenses list.
   * <p>
   * The revoked flag is checked first.
   *
   * @param license The license to check cancellation status
   * @return True if the license is revoked or cancelled, false otherwise
   */
  static boolean isLicenseCancelled(final License license) {
    final String uid = license.getUniqueID();
    // An empty or null unique ID is never looked up in the cancelled list, so only the revoked
    // flag can cancel such a license.
    return license.isRevoked() || (!Strings.isNullOrEmpty(uid) && CanceledLicenses.get().contains(uid));
  }

  /**
   * Reports whether the license is a current (not expired) trial, trial extension, or NFR license.
   *
   * @param license License to use as input
   * @return true if the license is a current trial, extension or NFR license, false otherwise
   */
  private static boolean isLicenseCurrentTrialOrNfr(final License license) {
    return !license.isExpired() && ((license.isTrialLicenseOrExtension()) || (license.isNfr()));
  }

  /**
   * Check for valid cloud document processing entitlement
   *
   * @param license License to check for entitlement
   * @return true if valid, false otherwise
   */
  private static boolean hasValidCloudDocProcEntitlement(final License license) {
    return license.getExtraValue(Entitlement.EXTRA_CLOUD_DOC_PROC.id(), 0) > 0;
  }

  /**
   * Currently checks for a valid license state. This is for all cloud service entitlements except Cloud Doc Proc.
   *
   * @param license License to check
   * @return true if cloud service entitlements can be acquired, false otherwise
   */
  public static boolean isLicenseEligibleForCloudServices(final License license) {
    if (isLicenseCurrentTrialOrNfr(license)) {
      return true;
    }

    // Outside subscription mode, eligibility depends only on active support.
    if (!license.isSubscriptionMode()) {
      // either Annual Support Licensing or out of support; entitlements not applicable
      return license.isSupportActive();
    }

    // Usage-based Commercial Licensing only requires the default Annual Support Licensing initial entitlements
    return !license.isExpired();
  }

  /**
   * Currently checks for a valid license state and for the presence of a Cloud Doc Proc entitlement
   *
   * @param license License to check
   * @return true if Cloud Doc Proc entitlement can be acquired, false otherwise
   */
  public static boolean isLicenseEligibleForCloudDocProc(final License license) {
    if (isLicenseCurrentTrialOrNfr(license)) {
      return true;
    }

    if (!license.isSubscriptionMode()) {
      // either Annual Support Licensing or out of support; entitlements not applicable
      return license.isSupportActive();
    }

    // In subscription mode, Cloud Doc Proc also needs a positive entitlement value. A missing
    // entitlement counts as 0.
    return !license.isExpired() && hasValidCloudDocProcEntitlement(license);
  }

  /**
   * Gets the number of users in the supplied license, or in the cached license if none is supplied. If there isn't a
   * license it returns 0 users.
   *
   * @param licence Licence to get the number of users for
   * @return The number of users in the current installation. Returns 0 if there is no license to check.
   */
  public static int getNumberOfUsers(@Nullable License licence) {
    // A null argument falls back to the cached license. With no cache either, the result is 0.
    licence = getCheckedLicence(licence);
    if (licence == null) {
      return 0;
    }

    return licence.getCurrentNumberOfUsers();
  }

  /**
   * @return the license from the cache if the supplied licence is null. Returns the supplied licence if not
   */
  @Nullable
  private static License getCheckedLicence(@Nullable final License licence) {
    return licence != null ? licence : _cachedLicense;
  }

  public static synchronized Map<String, Integer> getUsageMap() {
    // Returns a copy made under the class lock. Values must not be null, because Collectors.toMap
    // rejects null values.
    return usageMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public static synchronized void initUsages(Map<String, Integer> usages) {
    // Keeps the caller's map itself, not a copy. It must accept put, since setCurrentNumberOfUsers
    // writes into it.
    usageMap = usages;
  }

  /**
   * With neither a licence nor a cache, the usage is still recorded in usageMap.
   */
  public static synchronized void setCurrentNumberOfUsers(@Nullable License licence, int usage) {
    // Ensure we have licence to work on
    licence = licence != null ? licence : _cachedLicense;

    // If we have a licence, set the usage value
    if (licence != null) {
      licence.setCurrentNumberOfUsers(usage);
    }

    usageMap.put(Entitlement.USERS_LICENSED.id(), usage);
  }

  /**
   * Takes the class monitor and then LOADING_LICENSE_LOCK. Keep this order everywhere: no code may
   * hold LOADING_LICENSE_LOCK while waiting for the class monitor, or the two could deadlock. The
   * devices grace expiry is read from the old cached license before the cache is cleared, because
   * the freshly loaded license does not carry it. It is put back below for non-trial licenses.
   */
  public static synchronized void refreshCachedLicenseState(ConfigManager configManager, UserManager userManager) {
    final Date gracePeriodDevicesExpiry = _cachedLicense != null ? _cachedLicense.getGracePeriodDevicesExpiry() : null;

    synchronized (LOADING_LICENSE_LOCK) {
      // Only the clearing happens under the lock. The reload below takes the lock again inside
      // getLicenseInternal, so another thread may load the license first; either way the same
      // cached instance results.
      _cachedLicense = null;  // forces in-memory license reload
    }

    final License license = getLicenseInternal(configManager);
    reloadLicensedModules(license, configManager);
    setOrganizationType(license, configManager);
    setCurrentNumberOfUsers(license, userManager.countUsersWithAccount(null));
    refreshLicenseExpiryState(license);

    // Once the license is no longer a trial, the inspector is stopped and the devices grace
    // captured before the reload is restored.
    if (!license.isTrialLicense()) {
      stopTrialLicenseInspector();
      applyExistingGracePeriodDevicesExpiry(license, gracePeriodDevicesExpiry);
    }
  }

  public static boolean isSubscriptionMode(ConfigManager configManager) {
    return getLicenseInternal(configManager).isSubscriptionMode();
  }

  public static boolean isTrialLicense(ConfigManager configManager) {
    return getLicenseInternal(configManager).isTrialLicense();
  }

  /**
   * Null means no expiry. Any date on or after PERPETUAL_EXPIRY_DATE is also treated as perpetual.
   */
  public static boolean isPerpetualExpiryDate(@Nullable Date expiryDate) {
    return expiryDate == null || !expiryDate.toInstant().isBefore(PERPETUAL_EXPIRY_DATE);
  }

  private static void setOrganizationType(License license, ConfigManager configManager) {
    final OrganizationType orgType = license.getOrganizationType();
    if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.ChargeBack) {
      // ChargeBack always uses the default of Professional
      configManager.setOrgType(OrganizationType.Professional);
    } else if (orgType != null) {
      // If the organization type is not null, then set it to the config
      configManager.setOrgType(orgType);
    }
  }

  private static void reloadLicensedModules(License license, ConfigManager configManager) {
    List<ApplicationModuleEnum> licensedModules = license.getLicensedModules();
    ApplicationModuleEnum.getEnumList()
        .stream()
        .filter(module -> !licensedModules.contains(module))
        .forEachOrdered(module -> setModuleEnabled(configManager, module, false));
  }

  private static void stopTrialLicenseInspector() {
    if (_trialLicenseInspector != null) {
      _trialLicenseInspector.interrupt();
      _trialLicenseInspector = null;
    }
  }

  private static void applyExistingGracePeriodDevicesExpiry(License license,
                                                            @Nullable Date gracePeriodDevicesExpiry) {
    // set the grace expiry in case the license is over quota until such time as user quota reduced or new licenses
    // installed
    license.setGracePeriodDevicesExpiry(gracePeriodDevicesExpiry);
    license.updateStatusFromGracePeriod();
  }

  /**
   * Reverses only EXPIRED. Every other status is left as it is.
   */
  private static void refreshLicenseExpiryState(License license) {
    if (license.isExpired() && isOverFreeUserLimit(license)) {
      license.setStatus(LicenseStatusEnum.EXPIRED);
    } else if (license.getStatus() == LicenseStatusEnum.EXPIRED) {
      license.setStatus(LicenseStatusEnum.VALID);
    }
  }

  /**
   * Sets the cached license to the supplied license. <strong>Note: This will not write the license to disk</strong>.
   * This should only be used by tests, any write operations using this license will break things once the server is
   * restarted. Also, do not reboot the server or it will reload the system's authoritative copy.
   *
   * @param license The test data license to use.
   */
  public static void setCachedLicense(License license) {
    // Only test runtimes may replace the cache. Everywhere else this throws.
    if (ApplicationInfo.isTestRuntime()) {
      synchronized (LOADING_LICENSE_LOCK) {
        _cachedLicense = license;
      }
    } else {
      throw new UnsupportedOperationException("Operation not supported in production");
    }
  }

  static void setLicenseDataLoader(LicenseDataLoader licenseDataLoader) {
    if (ApplicationInfo.isTestRuntime()) {
      LicenseUtils.licenseDataLoader = licenseDataLoader;
    } else {
      throw new UnsupportedOperationException("Operation not supported in production");
    }
  }

  private static String lookupServerHostname(String key) throws Exception {
    // Lowercases with Locale.US so the result does not depend on the server's default locale.
    final String hostname = Strings.nullToEmpty(NetworkUtils.getComputerName()).toLowerCase(Locale.US);
    return NetworkUtils.stripDomainOffHostname(hostname);
  }
}
