/*
 * Builds outbound links for licensing actions, update checks, news and support information, each
 * followed by a long query string of version, license, environment and usage figures. getUrl
 * chooses a base address per URLType in getBaseDestinationUrl. It then appends the parameter
 * string from buildVersionURLParams through the memoized versionURLBuilder, and for SupportInfo
 * lets configuration overwrite order-ref and license-id. generateCallHomeDataMap calls the same
 * parameter builder directly and decodes its output into a key/value map. The builder reads many
 * injected managers and statistics collectors, plus a list of scan actions captured once by init
 * after construction.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerKeyStore;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseManager.License;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.auth.SamlConfigMethod;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJob;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreator;
import biz.brarorex.pcng.service.mobilityprint.MobilityPrintServerStatusCache;
import biz.brarorex.pcng.service.scan.ScanActionCallHome;
import biz.brarorex.pcng.service.statistics.GlobalPrintStats;
import biz.brarorex.pcng.service.statistics.PrintProviderStats;
import biz.brarorex.pcng.service.statistics.PrinterCounts;
import biz.brarorex.pcng.service.statistics.PrinterStatsGenerator;
import biz.brarorex.pcng.service.statistics.ReleaseStationStatsCollector;
import biz.brarorex.pcng.service.statistics.RestrictedStatistics;
import biz.brarorex.pcng.service.statistics.UserActivityStats;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Memoizer;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.util.DeviceLanguageSelectionEnum;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.ext.device.ExtDeviceUIThemeEnum;
import com.papercut.server.lang.license.LicenseKeys;

import jakarta.annotation.PostConstruct;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.togglz.core.util.Strings;

/**
 * Registered as a Spring service under the bean name "externalUrlManager", which is the name other
 * beans can look it up by.
 */
@Service("externalUrlManager")
public class ExternalUrlManagerImpl implements ExternalUrlManager {

  private static final Logger logger = LoggerFactory.getLogger(ExternalUrlManagerImpl.class);

  /**
   * Collaborators injected through the constructor; apart from licenseManager and configManager,
   * which getUrl also uses, they are only read while assembling the statistics string in
   * buildVersionURLParams.
   */
  private final LicenseManager licenseManager;
  private final ConfigManager configManager;
  private final PrinterManager printerManager;
  private final ReleaseStationManager releaseStationManager;
  private final ReportManager reportManager;
  private final ExtAccountManager extAccountManager;
  private final AccountManager accountManager;
  private final ScanActionManager scanActionManager;
  private final HealthApiCallReporter healthApiCallReporter;
  private final WebPrintManager webPrintManager;
  private final ReleaseStationStatsCollector releaseStationStatsCollector;
  private final MobilityPrintServerStatusCache mobilityPrintServerStatusCache;
  private final PrintProviderStats printProviderStats;
  private final GlobalPrintStats globalPrintStats;
  private final PrinterStatsGenerator printerStatsGenerator;
  private final ReleaseStationFeatureStats releaseStationFeatureStats;
  private final RestrictedStatistics restrictedStatistics;
  private final UserActivityStats userActivityStats;
  private final BatchDeviceCreator batchDeviceCreator;
  private final DataExportEventHandler dataExportEventHandler;
  private final ExtDeviceManager extDeviceManager;
  private final SubscriptionsStateManager subscriptionsStateManager;
  private final SsoManager ssoManager;
  private final DeviceEndOfLifeService deviceEndOfLifeService;

  /**
   * Scan actions loaded once in init; the four scan action count methods read this list rather
   * than querying scanActionManager again, so it reflects the actions that existed when init ran.
   * Starts empty so the counts are zero rather than failing if init has not run.
   */
  private List<ScanAction> allScanActions = new ArrayList<>();

  /**
   * Wraps buildVersionURLParams with Memoizer.memoize and a one-minute duration, so repeated
   * getUrl calls can avoid rebuilding the parameter string, which opens a database connection and
   * runs many count queries. generateCallHomeDataMap calls buildVersionURLParams directly and does
   * not go through this wrapper.
   */
  private final Function<License, String> versionURLBuilder = Memoizer.memoize(
      this::buildVersionURLParams,
      1L,
      TimeUnit.MINUTES
  );

  /**
   * Only stores the collaborators; no lookups happen here, so allScanActions stays empty until the
   * container calls init.
   */
  @Autowired
  public ExternalUrlManagerImpl(
      final LicenseManager licenseManager,
      final ConfigManager configManager,
      final PrinterManager printerManager,
      final ReleaseStationManager releaseStationManager,
      final ReportManager reportManager,
      final ExtAccountManager extAccountManager,
      final AccountManager accountManager,
      final ScanActionManager scanActionManager,
      final HealthApiCallReporter healthApiCallReporter,
      final WebPrintManager webPrintManager,
      final ReleaseStationStatsCollector releaseStationStatsCollector,
      final MobilityPrintServerStatusCache mobilityPrintServerStatusCache,
      final PrintProviderStats printProviderStats,
      final GlobalPrintStats globalPrintStats,
      final PrinterStatsGenerator printerStatsGenerator,
      final ReleaseStationFeatureStats releaseStationFeatureStats,
      final UserActivityStats userActivityStats,
      final RestrictedStatistics restrictedStatistics,
      final BatchDeviceCreator batchDeviceCreator,
      final DataExportEventHandler dataExportEventHandler,
      final ExtDeviceManager extDeviceManager,
      final SubscriptionsStateManager subscriptionsStateManager,
      final SsoManager ssoManager,
      final DeviceEndOfLifeService deviceEndOfLifeService) {
    this.licenseManager = licenseManager;
    this.configManager = configManager;
    this.printerManager = printerManager;
    this.releaseStationManager = releaseStationManager;
    this.reportManager = reportManager;
    this.extAccountManager = extAccountManager;
    this.accountManager = accountManager;
    this.scanActionManager = scanActionManager;
    this.healthApiCallReporter = healthApiCallReporter;
    this.webPrintManager = webPrintManager;
    this.releaseStationStatsCollector = releaseStationStatsCollector;
    this.mobilityPrintServerStatusCache = mobilityPrintServerStatusCache;
    this.printProviderStats = printProviderStats;
    this.globalPrintStats = globalPrintStats;
    this.printerStatsGenerator = printerStatsGenerator;
    this.releaseStationFeatureStats = releaseStationFeatureStats;
    this.userActivityStats = userActivityStats;
    this.restrictedStatistics = restrictedStatistics;
    this.batchDeviceCreator = batchDeviceCreator;
    this.dataExportEventHandler = dataExportEventHandler;
    this.extDeviceManager = extDeviceManager;
    this.subscriptionsStateManager = subscriptionsStateManager;
    this.ssoManager = ssoManager;
    this.deviceEndOfLifeService = deviceEndOfLifeService;
  }

  /**
   * Checks only that a base address exists for the type; version parameters are not built, so this
   * is cheap. Passing false for the https preference does not change the result because the
   * conversion only rewrites the scheme of a non-blank address.
   */
  @Override
  public boolean hasUrl(URLType type) {
    return StringUtils.isNotBlank(getBaseDestinationUrl(type, false));
  }

  /**
   * Convenience overload that leaves the license null, so the three-argument form loads one
   * itself.
   */
  @Override
  @Transactional
  public String getUrl(final URLType type, boolean preferHttps) {
    return getUrl(type, preferHttps, null);
  }

  /**
   * Returns "" when the type has no base address, otherwise the base address with the version
   * parameter string appended after "?" or "&". Runs in a transaction because building the
   * parameters reads counts from several managers.
   */
  @Override
  @Transactional
  public String getUrl(final URLType type, boolean preferHttps, @Nullable final License license) {
    String url = getBaseDestinationUrl(type, preferHttps);
    // Returning early here avoids loading the license and building the costly parameter string for
    // a type that has no address.
    if (StringUtils.isBlank(url)) {
      return "";
    }

    // A caller that already holds a license can pass it to skip the lookup; otherwise the license
    // is loaded without checks so that URL building still works when the license is in a bad
    // state.
    License useLicense = license;
    if (useLicense == null) {
      logger.debug("No license provided when generating URL, load now");
      useLicense = licenseManager.getLicenceWithoutChecks();
    }

    // The parameter string includes order-ref only when the license has an order reference, and
    // always includes license-id, so the overrides below either add or overwrite those parameters.
    url = appendVersionParamsToUrl(url, useLicense);

    // Support information links only: non-blank configuration values replace the license's own
    // order reference and license id in the finished query string.
    if (type == URLType.SupportInfo) {
      String orderRefOverride = configManager.getString("support-info.order-no-override", "");
      if (StringUtils.isNotBlank(orderRefOverride)) {
        // UriBuilder.replaceQueryParam removes every existing value of the named parameter and
        // sets the new one, adding the parameter if it was not there. For example,
        // "...&order-ref=A1" becomes "...&order-ref=B2" when the override is "B2".
        url = UriBuilder
            .fromUri(url)
            .replaceQueryParam("order-ref", orderRefOverride)
            .build()
            .toString();
      }

      String licenseIdOverride = configManager.getString("support-info.license-id-override", "");
      if (StringUtils.isNotBlank(licenseIdOverride)) {
        url = UriBuilder
            .fromUri(url)
            .replaceQueryParam("license-id", licenseIdOverride)
            .build()
            .toString();
      }
    }

    return url;
  }

  /**
   * Runs once after Spring has injected the collaborators, because the scan action manager is not
   * available in the field initialiser.
   */
  @PostConstruct
  public void init() {
    allScanActions = scanActionManager.getAllScanActions();
  }

  /**
   * Chooses the base address for each URLType before version parameters are added. Licensing types
   * share the licensing address and differ only in the action parameter; for example a base "/buy"
   * for AddMoreUsers becomes "/buy?action=ADD_USERS". Types not listed in the switch end up as "".
   */
  private String getBaseDestinationUrl(final URLType type, boolean preferHTTPS) {
    String url = null;
    switch (type) {
      // Each licensing case appends its action only when the licensing address is non-blank;
      // appending to a blank value would produce a bare "?action=..." that hasUrl would treat as a
      // real address.
      case UsersExceeded:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=USER_LIMIT_EXCEEDED");
        }
        break;
      case DevicesExceeded:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=DEVICE_LIMIT_EXCEEDED");
        }
        break;
      case AddMoreUsers:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=ADD_USERS");
        }
        break;
      case ObtainPremiumSupport:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=OBTAIN_SUPPORT");
        }
        break;
      case ObtainNewLicense:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=OBTAIN_NEW_LICENSE");
        }
        break;
      // The update check address is used as configured: it gets no action parameter and is not
      // switched to https.
      case UpdateCheck:
        url = getAppInfo().getUpdateCheckURL();
        break;
      case ObtainUpgradedLicense:
        url = getAppInfo().getLicensingURL();
        if (StringUtils.isNotBlank(url)) {
          url = appendParamToURL(url, "action=OBTAIN_UPGRADED_LICENSE");
        }
        break;
      // News and dashboard news are the only application-info addresses that honour the https
      // preference.
      case News:
        url = getAppInfo().getSupportNewsURL();
        url = convertToURLIfRequired(url, preferHTTPS);
        break;
      case DashboardNews:
        url = getAppInfo().getDashboardNewsURL();
        url = convertToURLIfRequired(url, preferHTTPS);
        break;
      // Support information is only produced when the brand check passes; for other brands url
      // stays null and becomes "".
      case SupportInfo: {
        if (getAppInfo().isPaperCutBrand()) {
          url = buildSupportInfoBase(preferHTTPS);
        }
        break;
      }
      default:
        break;
    }
    // Normalises null and surrounding whitespace to "" so callers can rely on StringUtils.isBlank
    // to detect "no address".
    return StringUtils.trimToEmpty(url);
  }

  /**
   * Returns the default support information address, or, when "support-info.base-url-override" is
   * set, the default rebuilt with the override's scheme, host, port and path. The https preference
   * applies only to the default; an override keeps its own scheme.
   */
  private String buildSupportInfoBase(boolean preferHTTPS) {
    // Default base address; it uses plain http so the https preference can be applied later by
    // convertToURLIfRequired.
    String url = "http://www.vendor.example/api/supportinformation/v1/";

    String baseOverride = configManager.getString("support-info.base-url-override", "");
    if (StringUtils.isNotBlank(baseOverride)) {
      try {
        URI base = new URI(baseOverride);

        // URI.getPort returns -1 when the override has no port, and passing -1 to UriBuilder.port
        // removes the default address's port instead of keeping it. path appends the override path
        // to the default path.
        var uriBuilder = UriBuilder.fromUri(url)
            .scheme(base.getScheme())
            .host(base.getHost())
            .port(base.getPort())
            .path(base.getPath());

        // Because path above appends rather than replaces, a non-empty override path must replace
        // the whole path. An override without a path keeps the default path.
        if (!base.getPath().isEmpty()) {
          uriBuilder.replacePath(base.getPath());
        }

        url = uriBuilder.build().toString();
      } catch (URISyntaxException e) {
        logger.error("Invalid URI: {}", e.getMessage(), e);
      }
    } else {
      url = convertToURLIfRequired(url, preferHTTPS);
    }

    return url;
  }

  /**
   * Static because it uses only the application info singleton. It switches to https only when
   * https is requested, the address is non-blank and the brand check passes; any other combination
   * returns the input unchanged, null included.
   */
  private static String convertToURLIfRequired(final String url, final boolean convertToHTTPS) {
    if (!convertToHTTPS) {
      return url;
    }
    if (StringUtils.isBlank(url)) {
      return url;
    }
    if (!getAppInfo().isPaperCutBrand()) {
      return url;
    }

    return url.replace("http://", "https://");
  }

  /**
   * Joins with "&" when the address already has a query and "?" otherwise. For example, "x" plus
   * "a=1" gives "x?a=1", and "x?a=1" plus "b=2" gives "x?a=1&b=2". The param must already be in
   * "name=value" form and URL encoded.
   */
  private static String appendParamToURL(final String url, final String param) {
    if (url.contains("?")) {
      return url + "&" + param;
    } else {
      return url + "?" + param;
    }
  }

  /**
   * Goes through versionURLBuilder, so the parameter string may come from the memoized result
   * rather than a fresh build.
   */
  private String appendVersionParamsToUrl(final String url, final License license) {
    return appendParamToURL(url, versionURLBuilder.apply(license));
  }

  /**
   * Exposes the same figures as the version parameters as a map, for example
   * "ver-major=5&org=Acme%20Co" becomes {ver-major=5, org=Acme Co}. A key with nothing after "="
   * maps to "". Collectors.toMap throws IllegalStateException if the same key appears twice.
   */
  public Map<String, String> generateCallHomeDataMap() {
    // Builds directly instead of through versionURLBuilder, so every call recomputes all counts.
    String callHomeUrlParameters = buildVersionURLParams(licenseManager.getLicence());
    // Decoding happens on the whole string before splitting, so keys and values come out in
    // readable form.
    String decodedParameters = URLDecoder.decode(callHomeUrlParameters, StandardCharsets.UTF_8);
    return Arrays.stream(decodedParameters.split("&"))
        .map(s -> s.split("="))
        .collect(Collectors.toMap(
            arr -> arr[0],
            arr -> arr.length > 1 ? arr[1] : ""
        ));
  }

  /**
   * Assembles the query string, without a leading "?", from the license, application version,
   * database, operating system, runtime and many usage counts. Values that can contain arbitrary
   * text go through encode, while numbers, booleans and fixed tokens are appended as they are. The
   * order of parameters from HashMap and multiset iteration is not fixed.
   */
  private String buildVersionURLParams(final License license) {
    logger.debug("buildVersionURLParams for license: {}", license);

    // Server configuration is fetched once and reused for the central reports count, database
    // type, version and driver version, and the high availability flag.
    final ServerConfig serverConfig = ServerConfig.getInstance();

    // All dates in the string share this pattern, for example "2024-03-07" style year-month-day
    // with two-digit month and day.
    String dateFormatPattern = "yyyy-MM-dd";
    String installDate = Formatter.formatDateOfPattern(configManager.getInstallDate(),
        dateFormatPattern);
    String expiryDate = "";
    if (license.getExpiryDate() != null) {
      expiryDate = Formatter.formatDateOfPattern(license.getExpiryDate(), dateFormatPattern);
    }

    // In subscription mode the license expiry date stands in for the support expiry date, so
    // support-exp-date and support-current describe the subscription.
    Date supportOrSubscriptionExpiryDate = license.isSubscriptionMode()
        ? license.getExpiryDate()
        : license.getSupportExpiryDate();

    // Without any date, support-exp-date is sent empty and support-current is "N". With a date,
    // support-current is "Y" only when the date is strictly after the current time.
    String supportExpiryDate = "";
    String supportCurrent = "N";
    if (supportOrSubscriptionExpiryDate != null) {
      supportExpiryDate = Formatter
          .formatDateOfPattern(supportOrSubscriptionExpiryDate, dateFormatPattern);
      supportCurrent = supportOrSubscriptionExpiryDate.after(new Date()) ? "Y" : "N";
    }

    // An absent organization type is sent as an empty value; otherwise the enum name in lower
    // case.
    String orgType = "";
    if (license.getOrganizationType() != null) {
      orgType = license.getOrganizationType().name().toLowerCase();
    }

    ApplicationInfo appInfo = ApplicationInfo.getInstance();
    StringBuilder params = new StringBuilder();
    // ver-suffix and ver-build are appended without encoding, so they are expected to be URL-safe
    // already.
    params.append("ver-major=").append(appInfo.getMajorVersion());
    params.append("&ver-minor=").append(appInfo.getMinorVersion());
    params.append("&ver-patch=").append(appInfo.getPatchVersion());
    params.append("&ver-suffix=").append(appInfo.getPreReleaseVersion());
    params.append("&ver-build=").append(appInfo.getBuildID());
    params.append("&install-date=").append(installDate);
    // Subscription licenses always report "mfs"; otherwise the edition enum name in lower case.
    params
        .append("&edition=")
        .append(
            license.isSubscriptionMode()
                ? "mfs"
                : appInfo.getApplicationEdition().name().toLowerCase()
        );
    params.append("&app-name=").append(encode(appInfo.getApplicationName()));
    params.append("&org=").append(encode(license.getOrganizationName()));
    // crn is left out entirely when the customer reference is empty, instead of being sent with an
    // empty value.
    if (!license.getCustomerReferenceNo().isEmpty()) {
      params.append("&crn=").append(encode(license.getCustomerReferenceNo()));
    }
    params.append("&org-type=").append(orgType);
    params.append("&exp-date=").append(expiryDate);
    params.append("&modules=").append(license.getLicensedModulesString().toLowerCase());
    // A missing install id becomes an empty value because the default is "".
    params.append("&server-uid=").append(encode(configManager.getString("system.install-id", "")));
    params.append("&licensed-users=").append(license.getNumberOfLicensedUsers());
    params.append("&purchased-users=").append(license.getNumberOfPurchasedUsers());
    params.append("&licensed-release-stations=").append(license.getLicensedReleaseStations());
    params.append("&license-id=").append(encode(license.getUniqueID()));
    // order-ref is left out when blank, which is why getUrl's support override may have to add it
    // rather than replace it.
    if (StringUtils.isNotBlank(license.getOrderReference())) {
      params.append("&order-ref=").append(encode(license.getOrderReference()));
    }
    params.append("&support-exp-date=").append(supportExpiryDate);
    params.append("&support-current=").append(supportCurrent);
    // Reports how many central reports database configurations exist, not whether any is
    // reachable.
    params
        .append("&central-reports-servers=")
        .append(serverConfig.getAllCentralReportsDatabaseConfig().size());

    // The flag is only added when offline activation is on; when it is off the parameter is absent
    // rather than "false".
    if (subscriptionsStateManager.isOperationModeOfflineActivated()) {
      params.append("&offline-activated=true");
    }

    // deviceMap counts device definitions per license extra key, eolDeviceMap counts the
    // end-of-life subset of those keys, and multiset counts definitions per device type. Passing
    // null to getExtDeviceDefinitions is the call used here to get the definitions counted.
    HashMap<String, Integer> deviceMap = new HashMap<>();
    HashMap<String, Integer> eolDeviceMap = new HashMap<>();
    Multiset<String> multiset = HashMultiset.create();
    for (ExtDeviceDefinition deviceDefinition : extDeviceManager
        .getExtDeviceDefinitions(null)
    ) {
      // Device types without a license extra key are not counted in either map, but they still
      // count in the type multiset below.
      String deviceKey = deviceDefinition.getDeviceType().getLicenseExtraKey();
      if (deviceKey != null) {
        deviceMap.merge(deviceKey, 1, Integer::sum);

        if (deviceDefinition.getDeviceType().isEndOfLife()) {
          eolDeviceMap.merge(deviceKey, 1, Integer::sum);
        }
      }

      // Counted for every definition regardless of license key; only types starting with "EXT_"
      // are reported later.
      multiset.add(deviceDefinition.getDeviceType().getType());
    }

    // Keys are renamed from the "ext-devices-" prefix to "dev-", for example three definitions
    // with key "ext-devices-abc" give "&dev-abc=3". String.replace changes every occurrence of the
    // prefix, not just the first.
    for (Map.Entry<String, Integer> device : deviceMap.entrySet()) {
      params
          .append("&")
          .append(device.getKey().replace("ext-devices-", "dev-"))
          .append("=")
          .append(device.getValue());
    }

    // Same keys as above with the prefix changed to "eol-", counting only end-of-life types; keys
    // with no end-of-life definitions are absent.
    for (Map.Entry<String, Integer> device : eolDeviceMap.entrySet()) {
      params
          .append("&")
          .append(device.getKey().replace("ext-devices-", "eol-"))
          .append("=")
          .append(device.getValue());
    }

    // A type "EXT_FOO_BAR" seen twice gives "&device-ext-foo-bar=2": lower-cased with underscores
    // turned into hyphens. Types without the "EXT_" prefix are dropped.
    for (Multiset.Entry<String> device : multiset.entrySet()) {
      if (StringUtils.startsWith(device.getElement(), "EXT_")) {
        params
            .append("&device-" + device.getElement().toLowerCase().replace('_', '-'))
            .append("=")
            .append(device.getCount());
      }
    }

    // License extras and the device grace period expiry are only reported when the license has at
    // most 20 extra keys; with more, both are omitted.
    if (license.getExtraKeys().size() <= 20) {
      if (license.getGracePeriodDevicesExpiry() != null) {
        params
            .append("&devices-grace-period-expiry=")
            .append(
                Formatter.formatDateOfPattern(license.getGracePeriodDevicesExpiry(),
                    dateFormatPattern)
            );
      }

      // Only extras with a positive value are sent. Device keys whose entitlement is not known are
      // skipped; other extras are named through shortenLicenseExtra.
      for (final String extraName : license.getExtraKeys()) {
        int count = license.getExtraValue(extraName, 0);
        if (count > 0) {
          if (LicenseKeys.isDeviceKey(extraName) && !Entitlement.fromId(extraName).isKnown()) {
            continue;
          }

          params.append("&").append(shortenLicenseExtra(extraName)).append("=").append(count);
        }
      }
    }

    // db-version opens a fresh database connection on every build; when that fails it is reported
    // as "N/A".
    params.append("&db-type=").append(serverConfig.getDatabaseType());
    params
        .append("&db-version=")
        .append(encode(dbVersion(serverConfig).orElse("N/A")));
    params
        .append("&db-driver-version=")
        .append(encode(serverConfig.getDatabaseDriverVersion()));

    PlatformInfo pi = PlatformInfo.getPlatformInfo();
    params.append("&os=").append(encode(pi.getOSName()));
    params.append("&os-version=").append(encode(pi.getOSVersion()));
    params.append("&os-arch=").append(encode(pi.getOSArch()));
    params.append("&os-host=").append(encode(NetworkUtils.getComputerName()));
    params.append("&runtime-version=").append(encode(pi.getJVMVersion()));
    params.append("&runtime-arch=").append(encode(pi.getJVMArch()));
    // maxMemory is in bytes, so 536870912 bytes becomes 512.0 MB, printed with no decimals as
    // "512".
    double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
    params.append("&sys-max-memory-mb=").append(String.format("%.0f", maxMemoryMB));
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    params.append("&sys-cpus=").append(availableProcessors);

    // Fetched once so all ten printer and device figures below come from the same snapshot.
    PrinterCounts printerCounts = printerStatsGenerator.printerCounts();

    params.append("&sys-printers=").append(printerCounts.printers);
    params.append("&sys-unique-network-printers=").append(printerCounts.uniqueNetworkPrinters);
    params.append("&sys-unique-local-printers=").append(printerCounts.uniqueLocalPrinters);
    params.append("&direct-printers=").append(printerCounts.directPrinters);
    params.append("&direct-virtual-printers=").append(printerCounts.directVirtualPrinters);
    params.append("&direct-print-queues=").append(printerCounts.directPrintQueues);
    params.append("&direct-virtual-print-queues=").append(printerCounts.directVirtualQueues);
    params.append("&direct-max-print-queues=").append(printerCounts.directMaxPrintQueues);

    params.append("&sys-devices=").append(printerCounts.devices);
    params.append("&sys-virtual=").append(printerCounts.virtualPrinters);

    // Proxy settings are reported as stored; sys-network-proxy-required-auth only says whether a
    // proxy user name is set, not the name itself.
    params
        .append("&sys-network-proxy-address=")
        .append(configManager.getString("system.network-proxy-address"));
    params
        .append("&sys-network-proxy-port=")
        .append(configManager.getInteger("system.network-proxy-port"));
    params
        .append("&sys-network-proxy-required-auth=")
        .append(StringUtils.isNotBlank(configManager.getString("system.network-proxy-user")));

    // The JVM default locale, for example "en_US", encoded because it can contain characters
    // outside the plain set.
    params.append("&syslocale=").append(encode(Locale.getDefault().toString()));

    params.append("&user-count=").append(LicenseUtils.getNumberOfUsers(license));
    params
        .append("&print-logs=")
        .append(configManager.getInteger("db-stats.print-log-count"));
    params
        .append("&print-logs-last-week=")
        .append(configManager.getInteger("db-stats.print-log-count.last-week"));

    // Counts only shared accounts that are not disabled.
    SharedAccountFilter sharedAccounts = new SharedAccountFilter();
    sharedAccounts.setDisabled(false);
    params
        .append("&active-shared-accounts=")
        .append(accountManager.countSharedAccounts(sharedAccounts));

    // gcp-printers is always reported as 0.
    params.append("&gcp-printers=0");
    // Printers with an email address attribute are only counted while email printing is enabled;
    // otherwise 0 is sent without querying.
    if (configManager.getBoolean("email-printing.enabled")) {
      final PrinterFilter f = printerFilterWith(
          pf -> pf.setAttribHasValue("email-printing.email", true)
      );
      params.append("&etp-printers=").append(printerManager.countPrinters(f));
    } else {
      params.append("&etp-printers=0");
    }
    // Web print printers are likewise only counted when user web print is enabled.
    if (configManager.getBoolean("user.web-print.enable")) {
      final PrinterFilter f = printerFilterWith(pf -> pf.setWebPrintEnabled(true));
      params.append("&webprint-printers=").append(printerManager.countPrinters(f));
    } else {
      params.append("&webprint-printers=0");
    }

    // Watermarking used
    final PrinterFilter waterMarkHeader = waterMarkPositionFilter(WatermarkPositionEnum.TOP);
    // Four separate counts of printers whose watermark position attribute equals TOP, BOTTOM,
    // CROSS or CUSTOM; printers with no position set fall into none of them.
    params
        .append("&watermarking-header=")
        .append(printerManager.countPrinters(waterMarkHeader));

    final PrinterFilter waterMarkFooter = waterMarkPositionFilter(WatermarkPositionEnum.BOTTOM);
    params
        .append("&watermarking-footer=")
        .append(printerManager.countPrinters(waterMarkFooter));

    final PrinterFilter waterMarkFull = waterMarkPositionFilter(WatermarkPositionEnum.CROSS);
    params
        .append("&watermarking-fullpage=")
        .append(printerManager.countPrinters(waterMarkFull));

    final PrinterFilter waterMarkCustom = waterMarkPositionFilter(WatermarkPositionEnum.CUSTOM);
    params
        .append("&watermarking-custom=")
        .append(printerManager.countPrinters(waterMarkCustom));

    // Sent as "true" or "false" from the release station setting.
    final boolean isBlockWebReleaseOnPrinterErrorEnabled = configManager.getBoolean(
        "release-station.block-web-release-on-printer-error");
    params
        .append("&block-web-release-on-printer-error=")
        .append(isBlockWebReleaseOnPrinterErrorEnabled);

    // Counts devices, not printers, whose release-on-error attribute is set to DISALLOW.
    final PrinterFilter pieEnabled = printerFilterWith(
        pf -> pf
            .setWithAttribute(
                "ext-device.allow-release-on-error",
                PrinterInterface.ReleaseOnErrorMode.DISALLOW.name()
            )
    );
    params
        .append("&block-release-on-error-devices=")
        .append(printerManager.countDevices(pieEnabled));

    params
        .append("&archiving-printers=")
        .append(printerManager.getPrinterCountWithArchivingEnabled());

    final boolean isEncryptionEnabled = configManager.getBoolean("encryption.enabled");
    params.append("&spool-file-encryption=").append(isEncryptionEnabled);

    // This filter is used twice: for script-printers here and for script-devices further down.
    final PrinterFilter scripted = printerFilterWith(
        pf -> pf.setWithAttribute("script.enabled", "Y")
    );

    params.append("&script-printers=").append(printerManager.countPrinters(scripted));

    // Web Cashier
    params
        .append("&webcash-enabled=")
        .append(configManager.getBoolean("web-cashier.enable"));
    // Counts running release stations that require licenses, as reported by the release station
    // manager.
    params
        .append("&rel-stations=")
        .append(releaseStationManager.getRunningReleaseStationCountThatRequireLicenses());

    // External Account
    if (extAccountManager.isEnabled()) {
      // The provider name is only sent when an external account provider is enabled; otherwise the
      // parameter is absent.
      params
          .append("&ext-account-name=")
          .append(encode(extAccountManager.safeGetProviderName()));
    }

    // Reports
    params
        .append("&daily-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.DAILY));
    params
        .append("&weekly-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.WEEKLY));
    params
        .append("&fortnightly-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.FORTNIGHTLY));
    params
        .append("&monthly-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.MONTHLY));
    params
        .append("&quarterly-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.QUARTERLY));
    params
        .append("&yearly-reports=")
        .append(reportManager.countScheduledReports(ReportSchedulePeriod.YEARLY));
    // Sent as 1 when any of the three scanning report ids has a schedule, 0 otherwise.
    params.append("&scan-reporting=").append(hasScanReportsScheduled() ? 1 : 0);

    // A null list of export configurations is treated as zero integrations.
    int numDataExportConfig = 0;
    if (dataExportEventHandler.getDataExportConfigs() != null) {
      numDataExportConfig = dataExportEventHandler.getDataExportConfigs().size();
    }

    params
        .append("&data-integrations=")
        .append(numDataExportConfig);

    // Appended as the string form of whatever getAllExportTypes returns, without encoding.
    params
        .append("&data-integration-export-types=")
        .append(dataExportEventHandler.getAllExportTypes());

    // Scanning reporting

    final ScanActionCallHome scanActionCallHome = new ScanActionCallHome(scanActionManager,
        configManager
    );
    // A new ScanActionCallHome is created for each build, and each of its getters supplies one
    // scan-actions figure.
    params
        .append("&scan-actions=")
        .append(scanActionCallHome.getScanActionsAll());
    params
        .append("&scan-actions-email=")
        .append(scanActionCallHome.getScanActionsEmail());
    params
        .append("&scan-actions-folder=")
        .append(scanActionCallHome.getScanActionsFolder());
    params
        .append("&scan-actions-cloud=")
        .append(scanActionCallHome.getScanActionsCloud());
    params
        .append("&scan-actions-fax-manual=")
        .append(scanActionCallHome.getScanActionsFaxManual());
    params
        .append("&scan-actions-fax-fixed=")
        .append(scanActionCallHome.getScanActionsFaxFixed());
    params
        .append("&scan-actions-fax-manual-usage=")
        .append(scanActionCallHome.getScanActionsFaxManualUsage());
    params
        .append("&scan-actions-fax-fixed-usage=")
        .append(scanActionCallHome.getScanActionsFaxFixedUsage());
    params
        .append("&scan-actions-fax-providers=")
        .append(scanActionCallHome.getScanActionsFaxProviders());
    params
        .append("&scan-actions-ocr=")
        .append(scanActionCallHome.getScanActionsWithOCR());
    params
        .append("&scan-actions-pdfa=")
        .append(scanActionCallHome.getScanActionsWithPdfA());

    params
        .append("&scan-actions-blank-page-splitting=")
        .append(scanActionCallHome.getScanActionsWithBlankPageSplitting());
    params
        .append("&scan-actions-blank-page-removal=")
        .append(scanActionCallHome.getScanActionsWithBlankPageRemoval());
    params
        .append("&scan-actions-n-page-splitting=")
        .append(scanActionCallHome.getScanActionsWithNPageSplitting());

    params
        .append("&scan-actions-deskew=")
        .append(scanActionCallHome.getScanActionsWithDeskew());
    params
        .append("&scan-actions-despeckle=")
        .append(scanActionCallHome.getScanActionsWithDespeckle());

    // 1 when scan archiving is enabled, 0 otherwise.
    params
        .append("&scan-archiving=")
        .append(configManager.getBoolean("scan.archiving.enabled") ? 1 : 0);

    // Shared filter for devices with integrated scanning enabled; it drives the device count and
    // both job sums below.
    final PrinterFilter integratedScanning = printerFilterWith(
        pf -> pf.setWithAttribute("ext-device.integrated-scanning.enabled", "Y")
    );
    params
        .append("&int-scan-devices=")
        .append(printerManager.countDevices(integratedScanning));
    params.append("&doc-proc-devices=").append(extDeviceManager.findNumberOfDocProcDevices());

    params
        .append("&system-doc-proc-mode=")
        .append(configManager.getString("system.scan.ocr.mode"));

    // Sums an integer attribute across the matching devices; the second sum counts jobs that used
    // the automatic paper size setting.
    params
        .append("&int-scan-total-jobs=")
        .append(
            printerManager.sumIntAttribute(integratedScanning, "scan.stats.total.jobs")
        );
    params
        .append("&int-scan-total-jobs-auto-paper-size=")
        .append(
            printerManager.sumIntAttribute(
                integratedScanning, "scan.stats.total.jobs.settings.paper-size.auto"
            )
        );
    // Counts devices whose language selection option allows users to choose a language.
    final PrinterFilter languageSelection = printerFilterWith(
        pf -> pf.setWithAttribute(
            "ext-device.language-selection.option",
            DeviceLanguageSelectionEnum.ALLOW_LANGUAGE_SELECTION.getName()
        )
    );
    params
        .append("&language-selection-devices=")
        .append(printerManager.countDevices(languageSelection));
    // The license status is sent by its display name, encoded.
    params
        .append("&status=")
        .append(encode(license.getStatus().getName()));

    // The health reporter supplies its own "name=value" pairs, so only the joining "&" is added
    // here; the release station collector below works the same way.
    params.append("&").append(healthApiCallReporter.getReportAsUrlParameters());
    params
        .append("&webprint-sandbox-servers=")
        .append(webPrintManager.getMicrosoftSupportingServerCount());

    params.append("&").append(releaseStationStatsCollector.getReleaseStatisticsAsUrlParameters());
    params.append("&secondary-servers=").append(printProviderStats.printProviderCount());
    // Counts every status entry in the mobility print cache, not only healthy servers.
    params.append("&mobility-print-servers=").append(
        mobilityPrintServerStatusCache.getAllStatuses().size());

    // if using self-signed, assume we're not CA signed.
    params.append("&CA-signed=").append(!ServerKeyStore.usingSelfSignedCertificate());

    // grayscale-settings and duplex-settings come from global print statistics, while the two chps
    // figures below come from configuration counters.
    params
        .append("&pages-converted-grayscale-settings=")
        .append(globalPrintStats.getTotalPagesConvertedToGrayscale());
    params
        .append("&sheets-saved-duplex-settings=")
        .append(globalPrintStats.getTotalPagesConvertedToDuplex());

    params
        .append("&pages-converted-grayscale-chps=")
        .append(
            configManager.getInteger("print.stats.total.pages.converted.grayscale.settings.chps")
        );
    params.append("&sheets-saved-duplex-chps=").append(
        configManager.getInteger("print.stats.total.sheets.saved.duplex.settings.chps"));

    params
        .append("&primary-sync-source=").append(configManager.getString("user-source.type"));
    // The secondary source type is only reported when the second user source is enabled; otherwise
    // "NONE".
    params
        .append("&secondary-sync-source=")
        .append(configManager.getBoolean("user-source.2.enabled")
            ? configManager.getString("user-source.2.type") :
            "NONE");

    params
        .append("&release-station-acct-sel-jobs=")
        .append(releaseStationFeatureStats.getNumberOfReleaseStationAccountSelectionJobs());
    params
        .append("&release-station-acct-sel-mobility-jobs=")
        .append(releaseStationFeatureStats.getNumberOfReleaseStationAccountSelectionMobilityJobs());
    // One call returns all four active user windows so the figures are consistent with each other.
    UserActivityStats.ActiveUsers activeUsers = userActivityStats.invoke();
    params.append("&active-users-week=").append(activeUsers.getLastWeek());
    params.append("&active-users-month=").append(activeUsers.getLastMonth());
    params.append("&active-users-3-months=").append(activeUsers.getLastThreeMonths());
    params.append("&active-users-6-months=").append(activeUsers.getLastSixMonths());

    params
        .append("&user-sync-win-ad-upn=")
        .append(configManager.getBoolean("user-source.ad.upn-as-username"));
    params
        .append("&user-sync-gsuite-username-with-domain=")
        .append(configManager.getBoolean("user-source.gsuite.username-with-domain"));
    // Domain counts are only non-zero when that user source uses the G_SUITE_LDAP type.
    params
        .append("&user-sync-gsuite-domains-primary=")
        .append(getPrimaryGSuiteDomainCount());
    params
        .append("&user-sync-gsuite-domains-secondary=")
        .append(getSecondaryGSuiteDomainCount());

    // Reuses the script filter from above, but counts devices instead of printers.
    params.append("&script-devices=").append(printerManager.countDevices(scripted));

    // Number of jobs and the total of successfully created devices across the jobs returned by
    // pollLatestCompletedJobs.
    final List<BatchDeviceCreationJob> latestBatchDeviceCreationJobs =
        batchDeviceCreator.pollLatestCompletedJobs();
    params
        .append("&bulk-device-creation-jobs-run=")
        .append(latestBatchDeviceCreationJobs.size());
    params
        .append("&bulk-device-creation-jobs-devices-created=")
        .append(latestBatchDeviceCreationJobs.stream()
            .mapToInt(BatchDeviceCreationJob::getNumSuccessCreatedDevices).sum());

    params.append("&high-availability=").append(serverConfig.isHighAvailabilityGuardEnabled());

    // Adds two configuration counters; for example 2 wizard uploads and 1 server command upload
    // give "&fd-csv-all=3".
    params.append(
        "&fd-csv-all=").append(
        configManager.getInteger("fleet-deploy.wizard.csv-upload")
            + configManager.getInteger(
                "fleet-deploy.server-command.csv-upload")
    );

    // Likewise the sum of devices created through the app and through sites.
    params.append(
        "&fd-device-creation-all=")
        .append(
            configManager.getInteger("fleet-deploy.app.devices")
                + configManager.getInteger(
                    "fleet-deploy.site.devices"));

    // The top-up plugin name is appended as stored, followed by the number of top-up requests.
    params.append(
        "&payment-gateway-topup-plugin=")
        .append(configManager.getString("payment-gateway.stats.on-demand.plugin"));

    params.append(
        "&payment-gateway-topup-requests=")
        .append(configManager.getInteger("payment-gateway.stats.on-demand.request.top-up"));

    params.append(
        "&universal-print-enabled=")
        .append(configManager.getBoolean("universal-print.enabled"));

    // Devices that defer to the global enhanced mode setting; they only count as enhanced when
    // that global setting is on, otherwise 0 is sent.
    final int hpDevicesOnGlobally = printerManager.countDevices(printerFilterWith(
        printerFilter -> printerFilter
            .setWithAttribute("ext-device.hp-oxpd.enhanced-mode",
                "GLOBAL"
            )
    ));
    final boolean enhancedHPGlobalSetting =
        configManager.getBoolean("ext-device.hp-oxpd.enhanced-mode");
    params
        .append("&enhanced-hp-devices-global=")
        .append(enhancedHPGlobalSetting ? hpDevicesOnGlobally : 0);

    // Devices whose own setting turns enhanced mode on, reported whatever the global setting is.
    final int hpDevicesWithEnhancedModeOverridden = printerManager.countDevices(printerFilterWith(
        printerFilter -> printerFilter
            .setWithAttribute(
                "ext-device.hp-oxpd.enhanced-mode",
                "Y"
            )
    ));
    params
        .append("&enhanced-hp-devices-override=")
        .append(hpDevicesWithEnhancedModeOverridden);

    // Three counts taken from the restricted statistics collector.
    params.append("&restricted-group-count=").append(restrictedStatistics.getRestrictedGroupCount());
    params.append("&restricted-user-count=").append(restrictedStatistics.getRestrictedUserCount());
    params
        .append("&restricted-account-count=")
        .append(restrictedStatistics.getRestrictedAccountCount());

    // Reads the same "system.scan.ocr.mode" value already sent as system-doc-proc-mode, under a
    // second name.
    params.append("&doc-proc-mode=").append(getDocProcMode());

    // These five figures read the allScanActions list captured by init and a device count, rather
    // than ScanActionCallHome.
    params.append("&scan-actions-total=").append(countAllScanActions());
    params.append("&scan-actions-standard=").append(countScanActionsStandard());
    params.append("&scan-actions-advanced=").append(countScanActionsAdvanced());
    params.append("&scan-actions-interactive=").append(countScanActionsInteractive());
    params.append("&devices-with-advanced-scan=").append(countAllDevicesWithAdvancedScanEnabled());

    // An empty global theme is reported as "DEFAULT".
    final String globalUiTheme = configManager.getString("ext-device.ui.theme");
    params.append("&global-ui-theme=").append(globalUiTheme.isEmpty() ? "DEFAULT" : globalUiTheme);

    // Each theme count is a separate device query on the "ext-device.ui.theme" attribute.
    final int devicesUsingDefaultUiTheme = printerManager.countDevices(
        printerFilterWith(pf -> pf.setWithAttribute("ext-device.ui.theme", "DEFAULT"))
    );
    final int explicitGlobalTheme = printerManager.countDevices(
        printerFilterWith(pf -> pf.setWithAttribute("ext-device.ui.theme", "GLOBAL"))
    );
    // Devices with no theme value are counted as following the global theme.
    int implicitGlobalTheme = printerManager.countDevices(
        printerFilterWith(pf -> pf.setAttribHasValue("ext-device.ui.theme", false))
    );
    // For example 4 devices set to GLOBAL and 6 with no value give global=10.
    final int devicesUsingGlobalUiTheme = explicitGlobalTheme + implicitGlobalTheme;
    final int devicesUsingModernUiTheme = printerManager.countDevices(
        printerFilterWith(
            pf -> pf.setWithAttribute("ext-device.ui.theme", ExtDeviceUIThemeEnum.MODERN.getName())
        )
    );
    final int devicesUsingClassicUiTheme = printerManager.countDevices(
        printerFilterWith(
            pf -> pf.setWithAttribute("ext-device.ui.theme", ExtDeviceUIThemeEnum.CLASSIC.getName())
        )
    );

    // Packed into one parameter as comma-separated pairs, for example
    // "global=10,default=2,modern=5,classic=1"; the "=" and "," inside the value are not encoded.
    params
        .append("&ui-theme-devices-override=")
        .append("global=")
        .append(devicesUsingGlobalUiTheme)
        .append(",default=")
        .append(devicesUsingDefaultUiTheme)
        .append(",modern=")
        .append(devicesUsingModernUiTheme)
        .append(",classic=")
        .append(devicesUsingClassicUiTheme);

    // Unified auth defaults to false when the setting is missing.
    params.append("&unified-auth=").append(configManager.getBoolean("auth.unified.enabled", false));

    params.append("&eol-devices-enabled=").append(deviceEndOfLifeService.isEndOfLifeDevicesAllowed());

    // Collects IdP hostnames from the SAML2 entries returned by ssoManager.findAll(true); entries
    // whose hostname cannot be resolved (null or blank) are dropped, and the rest are joined with
    // commas.
    String samlProviders = ssoManager.findAll(true).stream()
        .filter(s -> s.getType() == SsoTypeEnum.SAML2)
        .map(this::resolveIdpHostname)
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.joining(","));
    // Encoding turns the separating commas into "%2C"; with no SAML providers the value is empty.
    params.append("&saml-providers=").append(encode(samlProviders));

    // The returned string starts with "ver-major=" and has no leading "?" or "&", which
    // appendParamToURL relies on.
    return params.toString();
  }

  /**
   * Returns the host part of the IdP address, or null when none is configured or it cannot be
   * parsed. For META_URL configurations the metadata URL is used; all others use the SSO URL.
   */
  @Nullable
  private String resolveIdpHostname(final Sso sso) {
    String url = SamlConfigMethod.META_URL.equals(sso.getSamlConfigMethod())
        ? sso.getAttributes().getString("saml2.idp-metadata-url").orElse("")
        : sso.getAttributes().getString("saml2.idp-sso-url").orElse("");

    if (StringUtils.isBlank(url)) {
      return null;
    }

    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      // URI.getHost is null when the authority is not a valid server name, for example one
      // containing an underscore. The authority up to the first ":" is then used, so
      // "idp_host:8443" yields "idp_host".
      if (host == null && uri.getAuthority() != null) {
        host = uri.getAuthority().split(":")[0];
      }
      return host;
    } catch (URISyntaxException e) {
      // Parse failures are logged at debug level and the provider is left out of the list.
      logger.debug("Failed to extract hostname from SAML IdP URL for configuration '{}'", sso.getName(), e);
      return null;
    }
  }

  /**
   * Static helper returning a non-template printer filter that matches one watermark position by
   * its name.
   */
  private static PrinterFilter waterMarkPositionFilter(final WatermarkPositionEnum watermarkPosition) {
    return printerFilterWith(pf -> pf.setWithAttribute("watermark.position", watermarkPosition.getName()));
  }

  /**
   * Reports the database product name and version, for example a name followed by "15.4", using a
   * short-lived connection that the try-with-resources statement closes. Any SQLException is
   * logged and yields an empty Optional.
   */
  private static Optional<String> dbVersion(final ServerConfig serverConfig) {
    try (
        Connection connection = SchemaUtils.openConnection(serverConfig.getBootConfig())
    ) {
      DatabaseMetaData md = connection.getMetaData();
      return Optional
          .of(String.format("%s %s", md.getDatabaseProductName(), md.getDatabaseProductVersion()));
    } catch (SQLException e) {
      // Only the exception's string form is logged, without the stack trace.
      logger.error("Failed to detect database version: {}", String.valueOf(e));
    }

    return Optional.empty();
  }

  /**
   * Maps a license extra name to its parameter name. Device keys and device entitlements become
   * "dev-..." with "-purchased" added, for example "ext-devices-abc" gives "dev-abc-purchased".
   * Payment gateway extras become "pg-..." and all others are unchanged.
   */
  private static String shortenLicenseExtra(final String extraName) {
    String shortName;
    // Only the first "ext-devices-" is replaced, and a device name without that prefix still gets
    // the "-purchased" ending.
    if (LicenseKeys.isDeviceKey(extraName) || Entitlement.fromId(extraName).isDeviceEntitlement()) {
      shortName = StringUtils.replace(extraName, "ext-devices-", "dev-", 1) + "-purchased";
    } else if (extraName.startsWith("payment-gateways-")) {
      shortName = StringUtils.replace(extraName, "payment-gateways-", "pg-", 1);
    } else {
      shortName = extraName;
    }
    return shortName;
  }

  /**
   * Starts from PrinterFilter.nonTemplatePrinters() and lets the caller set extra criteria, so
   * every filter in this class shares that base; each call returns a new filter instance.
   */
  private static PrinterFilter printerFilterWith(final Consumer<PrinterFilter> pf) {
    final PrinterFilter printerFilter = PrinterFilter.nonTemplatePrinters();
    pf.accept(printerFilter);
    return printerFilter;
  }

  /**
   * The primary user source has no enabled flag, so an empty Optional makes the enabled check
   * pass.
   */
  private int getPrimaryGSuiteDomainCount() {
    return getGSuiteDomainCount(
        Optional.empty(),
        "user-source.type",
        "ldap.base-dn"
    );
  }

  /**
   * The secondary source is only counted when "user-source.2.enabled" is true.
   */
  private int getSecondaryGSuiteDomainCount() {
    return getGSuiteDomainCount(
        Optional.of("user-source.2.enabled"),
        "user-source.2.type",
        "ldap.2.base-dn"
    );
  }

  /**
   * Counts the domains listed in the given base DN setting, but only when the source is enabled
   * and its type is G_SUITE_LDAP; otherwise returns 0.
   */
  private int getGSuiteDomainCount(
      final Optional<String> userSourceEnabled, final String userSourceType,
      final String baseDn) {
    // An empty Optional maps to true, so only the type check decides for the primary source.
    if (userSourceEnabled.map(configManager::getBoolean).orElse(true)
        && OptionsUserSourceType.getEnum(configManager.getString(userSourceType))
            == OptionsUserSourceType.G_SUITE_LDAP
    ) {
      String domains = configManager.getString(baseDn);
      // A blank domain list counts as zero rather than being passed to the splitter.
      if (Strings.isBlank(domains)) {
        return 0;
      }

      // The splitting rules for the domain list belong to
      // UserDirectoryFactoryImpl.splitDomainNames.
      return UserDirectoryFactoryImpl.splitDomainNames(domains).size();
    } else {
      return 0;
    }
  }

  /**
   * URL-encodes a value for the query string; null becomes "" so optional license fields never
   * show up as "null".
   */
  private String encode(@Nullable final String s) {
    if (s == null) {
      return "";
    }
    // URLEncoder encodes spaces as "+", which are turned into "%20" here, so "Acme Co" becomes
    // "Acme%20Co". A literal "+" in the input has already been encoded as "%2B", so only spaces
    // are affected.
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * True when at least one of the three scanning report ids has a schedule.
   */
  private boolean hasScanReportsScheduled() {

    return reportManager.hasScheduledReportsForReportIds(List.of(
        ReportID.SCANNING_INTEGRATED_NATIVE_BREAKDOWN,
        ReportID.SCANNING_DESTINATION_BREAKDOWN,
        ReportID.SCANNING_DESTINATION_BY_USER
    ));
  }

  /**
   * Static accessor used by the static helpers, which cannot reach instance fields.
   */
  private static ApplicationInfo getAppInfo() {
    return ApplicationInfo.getInstance();
  }

  /**
   * Reads the same OCR mode setting that buildVersionURLParams also sends as system-doc-proc-mode.
   */
  private String getDocProcMode() {
    return configManager.getString("system.scan.ocr.mode");
  }

  /**
   * Counts the list captured by init, so actions created after startup are not included.
   */
  private int countAllScanActions() {
    return allScanActions.size();
  }

  /**
   * Each mode count filters the startup list by the mode ScanActionUtils derives for an action and
   * narrows the long count to int.
   */
  private int countScanActionsStandard() {
    return (int) allScanActions.stream()
        .filter(it -> ScanActionUtils.getScanActionMode(it).equals(ScanActionModeEnum.STANDARD))
        .count();
  }

  private int countScanActionsAdvanced() {
    return (int) allScanActions.stream()
        .filter(it -> ScanActionUtils.getScanActionMode(it).equals(ScanActionModeEnum.ADVANCED))
        .count();
  }

  private int countScanActionsInteractive() {
    return (int) allScanActions.stream()
        .filter(it -> ScanActionUtils.getScanActionMode(it).equals(ScanActionModeEnum.INTERACTIVE))
        .count();
  }

  /**
   * Counts devices whose advanced scan-to-fax attribute equals "Y"; devices without that attribute
   * are not counted.
   */
  private int countAllDevicesWithAdvancedScanEnabled() {
    String scanActionAdvancedFlag = "Y";
    PrinterFilter advancedScanFilter = printerFilterWith(
        pf -> pf.setWithAttribute(
            "ext-device.scan-to-fax.advanced.enabled",
            scanActionAdvancedFlag
        )
    );
    int advancedScanDevicesCount = printerManager.countDevices(advancedScanFilter);

    return advancedScanDevicesCount;
  }
}
