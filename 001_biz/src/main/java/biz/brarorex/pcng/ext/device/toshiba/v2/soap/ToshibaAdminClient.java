package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaPermissions;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaMdsSettings;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaScreenConfig;
import biz.brarorex.pcng.util.EnumSetUtil;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.ext.device.BasicUserDetails;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.datatype.Duration;

import jp.co.toshibatec.e_studio.common.AddressListType;
import jp.co.toshibatec.e_studio.common.DeviceBasicInfoType;
import jp.co.toshibatec.e_studio.common.FaxQuotaType;
import jp.co.toshibatec.e_studio.common.ImportMethodNameType;
import jp.co.toshibatec.e_studio.common.JobQuotaType;
import jp.co.toshibatec.e_studio.common.LogNameType;
import jp.co.toshibatec.e_studio.common.MDSUserInfoType;
import jp.co.toshibatec.e_studio.common.NameEnableType;
import jp.co.toshibatec.e_studio.common.OperationResultType;
import jp.co.toshibatec.e_studio.common.PrintQuotaType;
import jp.co.toshibatec.e_studio.common.PrivilegeType;
import jp.co.toshibatec.e_studio.common.QuotaCategoryType;
import jp.co.toshibatec.e_studio.common.QuotaManagementSettingType;
import jp.co.toshibatec.e_studio.common.QuotaType;
import jp.co.toshibatec.e_studio.common.RoleSettingType;
import jp.co.toshibatec.e_studio.common.RoleTypeNameType;
import jp.co.toshibatec.e_studio.common.ScanQuotaType;
import jp.co.toshibatec.e_studio.common.SearchKeyType;
import jp.co.toshibatec.e_studio.common.SessionTokenType;
import jp.co.toshibatec.e_studio.common.SizeQuotaType;
import jp.co.toshibatec.e_studio.common.SoftwareInfoType;
import jp.co.toshibatec.e_studio.common.StringListType;
import jp.co.toshibatec.e_studio.common.UserAuthenticationModeNameType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AbstractNetworkSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.DPWSProtocolType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.DPWSScanAuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EMailAuthenticationModeNameType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBEnvironmentSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBMDSSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.MDSSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.NetworkUserAuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ODCAServiceType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PanelManagementSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PrintJobProcessingForUserType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ProgrammableKeyType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.RoleAuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.TopAccessAuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLListType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.UserAuthenticationSettingType;
import jp.co.toshibatec.e_studio.deviceservice.deviceinfo.SoftwareListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.FilterListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.PagingFilterType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType;
import jp.co.toshibatec.e_studio.eventservice.CredentialEventListSubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.UserEventListSubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.UserEventNameListType;
import jp.co.toshibatec.e_studio.eventservice.UserEventNameType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventListSubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
import jp.co.toshibatec.e_studio.userservice.OwnerMDSUserType;
import jp.co.toshibatec.e_studio.userservice.OwnerType;
import jp.co.toshibatec.e_studio.userservice.OwnerUserType;
import jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType;
import jp.co.toshibatec.e_studio.userservice.userauthentication.UserAuthenticationType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.message.internal.DataSourceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class calls SOAP Administrator API for the multiple targets.
 */
public class ToshibaAdminClient
    extends ToshibaOutputManagementClientBase
    implements AutoCloseable
{
  private static final Logger logger = LoggerFactory.getLogger(ToshibaAdminClient.class);

  private static final String EWB_APP_NAME = "EWB";
  private static final String ODCA_NETWORK_SETTINGS_TYPE = "ODCA";
  private static final String ODCA_PRE_EBN_SUPPORT_V3 = "V3.0";
  private static final String ODCA_SUPPORT_V4 = "V4.0";
  private static final String DPWS_NETWORK_SETTINGS_TYPE = "DPWS";

  private static final String AUTH_USER_JOB_LIST_FILTER = "UserName";
  private static final boolean AUTH_USER_ENABLE_GUEST = false;
  private static final String DPWS_EXTERNAL_APP_AUTH_MODE = "ExternalApp";

  private static final String USER_CREDENTIAL_EVENT_TYPE = "UserCredential";
  private static final String AUTH_SETTINGS = "Authentication";

  /**
   * Delay between openPageWithRetry attempts.
   */
  protected static final int CHANGE_EWB_DELAY_MILLIS = 1000;

  protected static final int MAXIMUM_RETRY_ATTEMPTS = 5;

  /**
   * Pause after each accepted network setting change.
   */
  private static final long SLEEP_AFTER_NETWORK_SETTING_MS = 5000;

  /**
   * Fault type that loginMdsToken treats as a missing language pack for the requested locale.
   */
  private static final String ERR_INVALID_VALUE = "ERR_EBS_COMMON_PAR_INVALID_VALUE";

  /**
   * Set by adminLogin and passed to every port call. It is replaced on re-login and logged out by
   * close.
   */
  private SessionTokenType session;

  /**
   * Set once getAllStandardSoftwareInfo fails with an internal server error. It is never cleared.
   */
  private boolean allStandardSoftwareInfoCriticalFailure = false;

  // Whether the device offers the EWB access permission.
  private boolean hasEwbAccess = false;

  // The EWB environment settings, cached lazily and refreshed when the EWB URLs are set.
  private EWBEnvironmentSettingType ewbSettings;

  public ToshibaAdminClient(final String hostname, final int port, final boolean secure, final boolean applyOkiFilter,
      final String adminUsername, final String adminPassword)
      throws ToshibaConnectException
  {
    super(hostname, port, secure, applyOkiFilter);

    try {
      adminLogin(adminUsername, adminPassword);
    } catch (final EBridgeServiceException ex) {
      // No object is returned when login fails, so close never runs. The port reference has to be
      // released here instead.
      portRef.release();

      // If ToshibaConnectException thrown then this object would not have been used again so safe to clear the port
      // factory
      throw new ToshibaConnectException("Error authenticating with the device at URI: " + uri, ex);
    } catch (final RuntimeException ex) {
      portRef.release();
      throw ex;
    }
    logger.debug("ToshibaAdminClient created for {}", hostname);
  }

  /**
   * @param handleSuspend add suspend event
   * @return workflow events to subscribe to
   */
  protected Set<WorkflowEventNameType> getWorkflowEvents(boolean handleSuspend) {
    // READY, COMPLETE and RUNNING are always included, and SUSPEND only on request. The same set
    // is used to subscribe and to check existing subscriptions for missing events.
    Set<WorkflowEventNameType> wfe = EnumSet.noneOf(WorkflowEventNameType.class);
    wfe.add(WorkflowEventNameType.READY);
    wfe.add(WorkflowEventNameType.COMPLETE);
    wfe.add(WorkflowEventNameType.RUNNING);
    if (handleSuspend) {
      wfe.add(WorkflowEventNameType.SUSPEND);
    }
    return wfe;
  }

  /**
   * Login using admin credentials.
   *
   * @param username The username for the user to log into
   * @param password The password for the user trying to log into
   *
   * @throws EBridgeServiceException Problem logging in.
   */
  private void adminLogin(final String username, final String password)
      throws EBridgeServiceException
  {
    logger.debug("Logging in admin user on device: {}...", hostname);
    final long startTime = System.currentTimeMillis();

    final UserAuthenticationType user = new UserAuthenticationType();
    user.setLoginName(username);
    user.setPassword(password);
    // Overwrites any earlier session token. setOdcaNetworkSetting relies on this to get a fresh
    // session after a network setting change.
    session = port.login(user);
    final long endTime = System.currentTimeMillis();
    logger.debug("Logged in admin user. Token: {} on device: {} took: {} milliseconds", (session == null ? null :
        session.getToken()), hostname, (endTime - startTime));
  }

  @Override
  public void close() {
    // A logout failure is logged, not thrown, and the port reference is released in every case.
    logger.debug("SOAP Method: logout. Token: {} on device: {}", session.getToken(), hostname);

    try {
      port.logout(session);
    } catch (final Exception e) {
      logger.error("Error occurred logging out device session on device: {} due to: {}", hostname, e.toString());
    } finally {
      portRef.release();
    }
  }

  /**
   * Get the mfd serial number
   *
   * @return The device serial number
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public String getSerialNumber()
      throws EBridgeServiceException
  {
    logger.debug("SOAP Method: getBasicDeviceInfo on device: {}", hostname);
    final DeviceBasicInfoType basicInfo = port.getBasicDeviceInfo(session);
    if (basicInfo == null) {
      logger.warn("basicInfo was null on device: {}", hostname);
    }
    final String serialNumber = basicInfo == null ? null : basicInfo.getMFPSerialNumber();
    logger.debug("Got basic info with serialNo = {} on device: {}", serialNumber, hostname);
    return serialNumber;
  }

  /**
   * Get software firmware version.. for a specified device
   *
   * @return The device firmware version
   */
  public String getFirmwareNumber() {
    logger.debug("SOAP Method: getAllStandardSoftwareInfo on device: {}", hostname);
    List<SoftwareInfoType> swList = null;
    // Once the latch is set, this client returns null without calling the device for the rest of
    // its life.
    if (allStandardSoftwareInfoCriticalFailure) {
      logger.debug("Preventing actual call due to previous critical failure");
      return null;
    } else {
      SoftwareListType infoList = null;
      try {
        infoList = port.getAllStandardSoftwareInfo(session);
      } catch (final Exception e) {
        // Only an "Internal server error" message sets the latch. Other failures return null, and
        // later calls try again.
        if (StringUtils.containsIgnoreCase(e.getMessage(), "Internal server error")) {
          allStandardSoftwareInfoCriticalFailure = true;
        }
        logger.debug("Failed to get firmware due to SOAP error: {}", e.getMessage(), e);
        return null;
      }
      swList = infoList == null ? null : infoList.getSoftware();
    }
    return getVersionFromSoftwareList(swList);
  }

  private String getVersionFromSoftwareList(final List<SoftwareInfoType> swareList) {

    if (swareList != null && !swareList.isEmpty()) {
      // The first entry's version is the default, and an entry named "SYSTEM SOFTWARE" (any case)
      // takes precedence. Example: [("ENGINE","A"), ("System Software","B")] gives "B". Without
      // that name the result is "A".
      final SoftwareInfoType type0 = swareList.getFirst();
      String version = type0.getVersion();
      for (final SoftwareInfoType type : swareList) {
        logger.debug("name: {} firmwareNo: {}", type.getName(), type.getVersion());
        if ("SYSTEM SOFTWARE".equalsIgnoreCase(type.getName())) {
          version = type.getVersion();
          break;
        }
      }
      logger.debug("Got software info with firmwareNo = {} on device: {}", version, hostname);
      return version;

    } else {
      logger.debug("Unable to get the firmwareNo on device: {}", hostname);
    }
    return null;
  }

  /**
   * Set balance for an owner id.. for a specified device.
   *
   * @param userId The OwnerId for this device
   * @param balance The balance to set for this id
   *
   * @return The success of the quota set.
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public boolean setQuota(final String userId, final double balance)
      throws EBridgeServiceException
  {
    final QuotaCategoryType quota = getQuotaCategoryType(balance);
    final OwnerUserType owner = new OwnerUserType();
    owner.setID(userId);
    return setQuotaWithRetry(userId, quota, owner);
  }

  /**
   * Set MDS quota for the provided user
   *
   * @param userName User to set MDS quota
   * @param balance amount of quota
   *
   * @return success of operation
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public boolean setMdsQuota(final String userName, final double balance)
      throws EBridgeServiceException
  {
    final QuotaCategoryType quota = getQuotaCategoryType(balance);
    final OwnerMDSUserType owner = new OwnerMDSUserType();
    owner.setUserName(userName);
    return setQuotaWithRetry(userName, quota, owner);
  }

  /**
   * Log in a user via MDS using loginMDSToken.
   *
   * @param username the username of the user logging in.
   * @param userDetails optional details of the user logging in.
   * @param permissions the role permissions the user has.
   * @param locale the device locale/default panel language setting
   *
   * @return true is login is successful, false otherwise
   *
   * @throws EBridgeServiceException on connection error or failure that can be drilled down to a connection error
   */
  public boolean loginMdsToken(final String username, @Nullable final BasicUserDetails userDetails,
      final ToshibaPermissions permissions, @Nullable final Locale locale)
      throws EBridgeServiceException {
    logger.info("Logging in user via MDS using loginMDSToken: {}, hostname: {}", username, hostname);

    final MDSUserInfoType mdsUser = createMdsUser(username, userDetails, permissions, locale, null, false);
    LoginMDSResponseType response;
    try {
      response = port.loginMDSToken(mdsUser, session);
    } catch (EBridgeServiceException e) {
      // An invalid value here is taken to mean the locale's language pack is not installed on the device
      if (e.getFaultInfo() != null && ERR_INVALID_VALUE.equals(e.getFaultInfo().getFaultType())) {
        // Retry, but use the device's default panel language
        logger.warn("Login failed for locale '{}' on host {} (language pack likely not installed), retrying without setting the "
            + "panel language", locale, hostname);
        // Only the panel language is cleared, and the call is retried once. An exception from the
        // retry propagates.
        mdsUser.getPreference().setPanelLanguage(null);
        response = port.loginMDSToken(mdsUser, session);
      } else {
        throw e;
      }
    }

    logger.debug("Logged in user via MDS using loginMDSToken: {}, hostname: {}, result: {}", username, hostname,
        (response != null ? response.getResult() : null));
    // A null response or any result other than OPERATION_SUCCEEDED gives false.
    return response != null && OperationResultType.OPERATION_SUCCEEDED == response.getResult();
  }

  /**
   * Set balance for an owner id.. for a specified device.
   *
   * @param userId the user id as the concept of SOAP call (which might be the same as username)
   * @param quota to apply
   * @param owner type of owner - user or MDS user
   *
   * @return The success of the quota set.
   */
  private boolean setQuotaWithRetry(final String userId, final QuotaCategoryType quota, final OwnerType owner)
      throws EBridgeServiceException {
    // Only "Job exists" faults are retried: up to 5 attempts in all, with 1000 ms between them, so
    // about 4 seconds of waiting. Any other fault is rethrown at once.
    final int errorLimit = 5;
    final int quotaErrorDelayMillis = 1000;

    final String balanceStr;
    // The balance text is used only for logging. A disabled quota logs as "disabled".
    if (quota.getTotal().isEnable()) {
      balanceStr = quota.getTotal().getBalance();
    } else {
      balanceStr = "disabled";
    }
    int attemptNumber = 1;
    while (true) {
      try {
        logger.debug("SOAP Method: setAllQuota (attempt {}) for userId: {}, balance: {} on device: {}", attemptNumber,
            userId, balanceStr, hostname);
        final long startTime = System.currentTimeMillis();
        final OperationResultType result = port.setAllQuota(owner, quota, session);
        final long endTime = System.currentTimeMillis();
        logger.debug("Set quota (attempt {} complete for userId: {} on device: {} took {} milliseconds", attemptNumber,
            userId, hostname, (endTime - startTime));

        // A non-success result returns false without a retry, because only exceptions are retried.
        return result == OperationResultType.OPERATION_SUCCEEDED;
      } catch (final EBridgeServiceException e) {
        if (StringUtils.containsIgnoreCase(e.getMessage(), "Job exists")) {
          // Once the attempt count reaches the limit, execution falls through to the rethrow.
          if (attemptNumber != errorLimit) {
            // Wait for a bit and retry
            logger.debug("Job exists error on set quota for userId: {} (attempt {}) - sleep for {} millis before"
                    + " retrying", userId, attemptNumber, quotaErrorDelayMillis);
            sleepMillis(quotaErrorDelayMillis);
            attemptNumber++;
            continue;
          }
        }

        // Either it's not a 'Job exists' error or we already exceeded the number of tries.
        logger.debug("Job exists error on set quota for userId: {} (attempt {}). Stop after {} attempts.", userId,
            attemptNumber, errorLimit);
        throw e;
      }
    }
  }

  /**
   * The sleep is not cut short by an interrupt. Protected, so a subclass can replace the wait.
   */
  protected void sleepMillis(long ms) {
    Uninterruptibles.sleepUninterruptibly(ms, TimeUnit.MILLISECONDS);
  }


  /**
   * Disable quota for an owner id.. for a specified device.
   *
   * @param userId The OwnerId for this device
   *
   * @return The success of the quota set.
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public boolean disableQuota(final String userId)
      throws EBridgeServiceException
  {
    logger.debug("Disable quota for userId: {} on device: {}", userId, hostname);
    final QuotaType disableQuota = new QuotaType();
    disableQuota.setEnable(false);
    final QuotaCategoryType quotaCategory = new QuotaCategoryType();
    quotaCategory.setTotal(disableQuota);

    final OwnerUserType owner = new OwnerUserType();
    owner.setID(userId);
    return setQuotaWithRetry(userId, quotaCategory, owner);
  }

  /**
   * Disable quota for an MDS owner id.. for a specified device.
   *
   * @param userName The MDS username for this device
   *
   * @return The success of the quota set.
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public boolean disableMdsQuota(final String userName)
      throws EBridgeServiceException
  {
    logger.debug("Disable quota for MDS username: {} on device: {}", userName, hostname);
    final QuotaType disableQuota = new QuotaType();
    disableQuota.setEnable(false);
    final QuotaCategoryType quotaCategory = new QuotaCategoryType();
    quotaCategory.setTotal(disableQuota);

    final OwnerMDSUserType owner = new OwnerMDSUserType();
    owner.setUserName(userName);
    return setQuotaWithRetry(userName, quotaCategory, owner);
  }

  /**
   * Set cost settings for a specified device.
   *
   * @param costs The computed costs for the device.
   *
   * @return The success of the quota set.
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  public boolean setQuotaSettings(final ToshibaCostSettings costs)
      throws EBridgeServiceException
  {
    // Costs are sent as Double.toString text. Example: 0.1 becomes "0.1", 2 becomes "2.0", and
    // 0.0001 becomes "1.0E-4".
    final double colorSmallCost = costs.getColorSmallCostPerPage();
    final double colorLargeCost = costs.getColorLargeCostPerPage();
    final double blackSmallCost = costs.getGrayscaleSmallCostPerPage();
    final double blackLargeCost = costs.getGrayscaleLargeCostPerPage();
    final double scanCost = costs.getScanCostPerPage();

    logger.debug("SOAP Method: setQuotaManagementSetting for {} colorSmallCost={} colorLargeCost={} blackSmallCost={} "
        + "blackLargeCost={} scanCost={}", hostname, colorSmallCost, colorLargeCost, blackSmallCost, blackLargeCost,
        scanCost);
    final QuotaManagementSettingType quotaSetting = new QuotaManagementSettingType();
    final JobQuotaType jobQuota = new JobQuotaType();
    final PrintQuotaType printQuota = new PrintQuotaType();
    final FaxQuotaType faxQuota = new FaxQuotaType();
    final ScanQuotaType scanQuota = new ScanQuotaType();
    final String colorSmallCostStr = Double.toString(colorSmallCost);
    final String colorLargeCostStr = Double.toString(colorLargeCost);
    final String blackSmallCostStr = Double.toString(blackSmallCost);
    final String blackLargeCostStr = Double.toString(blackLargeCost);
    final String scanCostStr = Double.toString(scanCost);

    final SizeQuotaType printBlack = new SizeQuotaType();
    printBlack.setLarge(blackLargeCostStr);
    printBlack.setSmall(blackSmallCostStr);
    final SizeQuotaType printFullColor = new SizeQuotaType();
    printFullColor.setLarge(colorLargeCostStr);
    printFullColor.setSmall(colorSmallCostStr);
    // Twin colour pages are charged at the full colour rates.
    final SizeQuotaType printTwinColor = new SizeQuotaType();
    printTwinColor.setLarge(colorLargeCostStr);
    printTwinColor.setSmall(colorSmallCostStr);
    printQuota.setBlack(printBlack);
    printQuota.setFullColor(printFullColor);
    // No mono color quota
    printQuota.setMonoColor(null);
    printQuota.setTwinColor(printTwinColor);

    // Don't need fax quota
    scanQuota.setBlackScan(scanCostStr);
    scanQuota.setColorScan(scanCostStr);
    jobQuota.setEnable(true);
    // The fax quota is an empty object with no costs set.
    jobQuota.setFax(faxQuota);
    jobQuota.setPrint(printQuota);
    jobQuota.setScan(scanQuota);
    quotaSetting.setLocalQuota(jobQuota);
    final long startTime = System.currentTimeMillis();
    final OperationResultType result = port.setQuotaManagementSetting(quotaSetting, session);
    final long endTime = System.currentTimeMillis();
    logger.debug("Set quota settings complete on device: {} took {} milliseconds", hostname, (endTime - startTime));
    return result == OperationResultType.OPERATION_SUCCEEDED;
  }

  /**
   * Retrieves a part of the log from a specified device.
   *
   * @param startId The minimum ID of the logs.
   * @param startEntry The starting entry.
   * @param maxEntries The maximum number of entries we are interested in.
   *
   * @return The LogType object.
   *
   * @throws EBridgeServiceException Problem getting logs.
   */
  public LogType getLogs(final int startId, final int startEntry, final int maxEntries)
      throws EBridgeServiceException
  {
    logger.debug("SOAP Method: getLog for: {} - startID: {}, startEntry: {}, maxEntries: {}", hostname, startId,
        startEntry, maxEntries);

    final PagingFilterType pagingFilter = new PagingFilterType();
    pagingFilter.setStartEntry(startEntry);
    pagingFilter.setMaxCount(maxEntries);

    // Logs the inclusive entry range. Example: startEntry 1 and maxEntries 100 log "1 - 100".
    logger.debug("pagingFilter: {} - {}", startEntry, (startEntry + maxEntries - 1));

    final FilterListType filterList = new FilterListType();
    final List<SearchKeyType> keyFilter = filterList.getFilter();

    final SearchKeyType searchKey = new SearchKeyType();
    searchKey.setKey("Id");

    // Filter on the Id range from startId up to an arbitrarily large sentinel value.
    searchKey.getValue().add(String.format("%d-1999888999", startId));
    logger.debug("Filter: key='{}', value='{}'", searchKey.getKey(), searchKey.getValue().getFirst());
    keyFilter.add(searchKey);

    // Only print, scan and sent fax logs are requested.
    final List<LogNameType> logTypes = new ArrayList<>();
    logTypes.add(LogNameType.PRINT);
    logTypes.add(LogNameType.SCAN);
    logTypes.add(LogNameType.FAX_SENT);

    return port.getLog(logTypes, filterList, pagingFilter, session);
  }

  private AddressListType addressList(final String appServerUrl) {
    final AddressListType addressList = new AddressListType();
    final List<String> addresses = addressList.getAddress();
    addresses.add(appServerUrl);
    return addressList;
  }

  /**
   * Unsubscribe from User Events.
   *
   * @param appServerUrl The destination address of the pages to be delivered to.
   * @throws EBridgeServiceException
   */
  public void unsubscribeUserEvent(final String appServerUrl, final ToshibaDeviceVersion version)
      throws EBridgeServiceException
  {
    // Uses the same version-dependent event list as subscribeUserEvent, so the same set is
    // removed. Credential events are removed only on versions that support external app
    // authentication.
    final UserEventNameListType supportedEvents = getSupportedEvents(version);
    final AddressListType addressList = addressList(appServerUrl);

    OperationResultType result = port.unsubscribeUserEvent(supportedEvents, addressList, session);
    logger.debug("Unsubscribed from user event with result: {}", result);

    if (version.isExternalAppAuthSupported()) {
      unsubscribeFromUserCredentialEvents(appServerUrl);
    }
  }

  /**
   * Set destination URL for events based on the supported events by version of the device.
   *
   * @param appServerUrl The destination address of the pages to be delivered to.
   * @throws EBridgeServiceException Problem subscribing.
   */
  public void subscribeUserEvent(final String appServerUrl, final ToshibaDeviceVersion version)
      throws EBridgeServiceException
  {

    logger.debug("Subscribing to user events for device: {} and app server: {}", hostname, appServerUrl);

    final AddressListType addressList = addressList(appServerUrl);

    // Register to obtain LOG_IN LOG_OUT events.
    final SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
    subscriptionInfo.setAddressList(addressList);

    final UserEventNameListType supportedEvents = getSupportedEvents(version);
    try {
      OperationResultType result = port.subscribeUserEvent(supportedEvents, subscriptionInfo, session);
      logger.debug("Subscribed to user events with result: {}", result);
    } catch (EBridgeServiceException e) {
      // Only an "already registered" fault triggers the check and resubscribe. Any other fault is
      // rethrown unchanged.
      if (e.getMessage().contains("already registered")) {
        // Each subscription entry contributes only its first event name. The comparison ignores
        // order but counts each name, so [LOG_IN, LOG_OUT] matches [LOG_OUT, LOG_IN].
        List<UserEventListSubscriptionInfoType> subscribedEventsInfo = port.getAllUserEventSubscriptionInfo(session);
        List<UserEventNameType> subscribedEvents = subscribedEventsInfo.stream()
          .map(event -> event.getEventNameList().getEventName().getFirst())
          .collect(Collectors.toList());
        if (!CollectionUtils.isEqualCollection(supportedEvents.getEventName(), subscribedEvents)) {
          // Just unsubscribe and resubscribe again
          logger.debug("Subscribed events do not match supported events. "
            + "Calling unsubscribeUserEvent & subscribeUserEvent again.");
          // A null event list is sent for this address, both when unsubscribing and when renewing
          // below. The subscribe that follows uses the version-dependent list.
          port.unsubscribeUserEvent(null, addressList, session);
          OperationResultType result = port.subscribeUserEvent(supportedEvents, subscriptionInfo, session);
          logger.debug("Re-subscribed to user events with result: {}", result);
        } else {
          logger.debug("Renewing user event subscription. Calling renewUserEventSubscription.");
          OperationResultType result = port.renewUserEventSubscription(null, subscriptionInfo, session);
          logger.debug("Renewed user event subscription with result: {}", result);
        }
      } else {
        throw e;
      }
    }
  }

  private StringListType credentialEventList() {
    final StringListType eventList = new StringListType();
    eventList.getItem().add(USER_CREDENTIAL_EVENT_TYPE);
    return eventList;
  }

  /**
   * Set destination URL for events.
   *
   * @param appServerUrl The destination address of the pages to be delivered to.
   * @throws EBridgeServiceException Problem subscribing.
   */
  public void subscribeToUserCredentialEvents(final String appServerUrl)
      throws EBridgeServiceException, SOAPFaultException
  {
    logger.debug("Subscribing to user credential events for device: {} and app server: {}", hostname, appServerUrl);

    final AddressListType addressList = addressList(appServerUrl);

    // Register to obtain user credential events.
    final SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
    subscriptionInfo.setAddressList(addressList);

    try {
      final OperationResultType result = port.subscribeCredentialEvent(credentialEventList(),
          subscriptionInfo, session);
      logger.debug("Subscribed to user events with result: {}", result);
    } catch (EBridgeServiceException | SOAPFaultException e) {
      // When the subscription limit is reached, the existing credential subscription is renewed
      // instead. SOAP faults from the port are handled the same way as EBridge faults.
      if(e.getMessage().contains("limit reached")) {
        logger.debug("Renew credential event subscriptions for address: {}", appServerUrl);
        final OperationResultType result = port.renewCredentialEventSubscription(credentialEventList(),
            subscriptionInfo, session);
        logger.debug("Renewed credential event subscription with result: {}", result);
      } else {
        logger.debug("Failed to subscribe to user credential events: {}", e.getMessage(), e);
        throw e;
      }
    }
  }

  /**
   * Unsubscribe from User Credential Events.
   *
   * @param appServerUrl The destination address of the pages to be delivered to.
   * @throws EBridgeServiceException
   */
  private void unsubscribeFromUserCredentialEvents(final String appServerUrl)
      throws EBridgeServiceException
  {
    logger.debug("Subscribing to user credential events for device: {} and app server: {}", hostname, appServerUrl);
    port.unsubscribeCredentialEvent(credentialEventList(), addressList(appServerUrl), session);
    logger.debug("Subscribed to user credential events for device: {} and app server: {}", hostname, appServerUrl);
  }


  /**
   * Returns the supported list of events we care about.
   *
   * @param version - toshiba device version
   * @return event names
   */
  private UserEventNameListType getSupportedEvents(final ToshibaDeviceVersion version) {
    UserEventNameListType supportedEventsWrapper = new UserEventNameListType();
    List<UserEventNameType> supportedEvents = supportedEventsWrapper.getEventName();
    supportedEvents.add(UserEventNameType.LOG_OUT);
    supportedEvents.add(UserEventNameType.LOG_IN);
    if (version.isCardReaderEventSupported()) {
      supportedEvents.add(UserEventNameType.CARD_READING);
    }
    return supportedEventsWrapper;
  }

  /**
   * Only addresses matching these patterns are removed by the cleanup methods. Subscriptions with
   * other addresses are left in place.
   */
  private Boolean isPaperCutSubscriptionUrl(final String address) {
    return address.endsWith("/device/toshiba/soap/")
        || address.contains("printerapp.vendor.example");
  }

  /**
   * Dumps the credential event subscriptions and unsubscribes any other server that has registered credential
   * events, so that we're not obscured by other subscribers.
   *
   * This is expecting only one server to be subscribed and might need updating once we have more than one papercut
   * server talking to the device (e.g App Server or Embedded MFD)
   *
   * @param message - logging message for context
   * @param unsubscribeOtherServersIfNoThisUrl - url of this server we're expecting, or null if not interested.
   * @return address of subscribed device I just unsubscribed, or null if nothing unsubscribed
   */
  public String dumpAndCleanupCredentialEventSubscriptions(final String message, final String unsubscribeOtherServersIfNoThisUrl) {
    if (!logger.isDebugEnabled() && unsubscribeOtherServersIfNoThisUrl == null) {
      // No need to do anything if not in debug mode, or nothing to clean up.
      return null;
    }
    String otherServerAddr = null;
    try {
      logger.debug("SOAP Method: getAllCredentialEventSubscriptionInfo");
      List<CredentialEventListSubscriptionInfoType> subscribedEventsInfo =
          port.getAllCredentialEventSubscriptionInfo(session);
      for (CredentialEventListSubscriptionInfoType i : subscribedEventsInfo) {
        String event = String.join(", ", i.getEventNameList().getItem());
        SubscriptionInfoType infoType = i.getSubscriptionInfo();
        AddressListType addressList = infoType.getAddressList();
        String addressStr = String.join(", ", addressList.getAddress());
        Duration duration = infoType.getExpiry();
        logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, event, addressStr,
            duration);
        // If the caller is interested then remove subscribed events for other servers
        if (unsubscribeOtherServersIfNoThisUrl != null
            && addressList.getAddress().size() == 1) {
          String address = addressList.getAddress().getFirst();
          if (!address.equals(unsubscribeOtherServersIfNoThisUrl) && isPaperCutSubscriptionUrl(address)) {
            try {
              // Recorded before the unsubscribe is tried, so the address is returned even if that
              // call fails. When several entries match, the last one wins.
              otherServerAddr = address;
              // There was a credential event subscription.. so unsubscribe it.
              logger.info("SOAP Method: unsubscribeCredentialEvent: {}, events: {}", address, event);
              OperationResultType result = port.unsubscribeCredentialEvent(credentialEventList(), addressList, session);
              logger.debug("unsubscribeCredentialEvent result: {}", result);
            } catch (Exception e) {
              logger.debug("Unable to unsubscribe credential events: {} Events: {}. Error: {}", address, event,
                  e.getMessage());
            }
          }
        }
      }
    } catch (EBridgeServiceException e) {
      logger.debug("Failed to get user credential events subscription information: {}", e.getMessage());
    }
    return otherServerAddr;
  }

  /**
   * Dumps the user event subscriptions and unsubscribes any other server that has registered user events, so that
   * we're not obscured by other subscribers.
   *
   * This is expecting only one server to be subscribed and might need updating once we have more than one papercut
   * server talking to the device (e.g App Server or Embedded MFD)
   *
   * @param message - log message for context
   * @param unsubscribeOtherServersIfNoThisUrl - The url that we want to be subscribed to, or null if not interested
   * @return The address of the subscribed device we just unsubscribed.
   */
  public String dumpAndCleanupUserEventSubscriptions(final String message,
                                                     final String unsubscribeOtherServersIfNoThisUrl) {
    if (!logger.isDebugEnabled() && unsubscribeOtherServersIfNoThisUrl == null) {
      // Not interested if not debugging or if there's nothing for us to clean up.
      return null;
    }
    String foundOtherServerAddr = null;
    try {
      logger.debug("SOAP Method: getAllUserEventSubscriptionInfo");
      List<UserEventListSubscriptionInfoType> infoList = port.getAllUserEventSubscriptionInfo(session);
      for (UserEventListSubscriptionInfoType info : infoList) {
        UserEventNameListType eventList = info.getEventNameList();
        String eventStr = StringUtils.join(eventList.getEventName(), ", ");
        SubscriptionInfoType subInfo = info.getSubscriptionInfo();
        AddressListType addrList = subInfo.getAddressList();
        String addrStr = StringUtils.join(addrList.getAddress(), ", ");
        Duration duration = subInfo.getExpiry();
        logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, eventStr, addrStr,
            duration);
        // If the caller is interested then remove subscribed events for other servers
        if (unsubscribeOtherServersIfNoThisUrl != null
            && addrList.getAddress().size() == 1) {
          String addr = addrList.getAddress().getFirst();
          if (!addr.equals(unsubscribeOtherServersIfNoThisUrl) && isPaperCutSubscriptionUrl(addr)) {
            try {
              foundOtherServerAddr = addr;
              // There was a user event subscription.. so unsubscribe it.
              logger.info("SOAP Method: unsubscribeUserEvent: {}, events: {}", addr, eventStr);
              OperationResultType res = port.unsubscribeUserEvent(eventList, addrList, session);
              logger.debug("unsubscribeUserEvent result: {}", res);
            } catch (Exception e) {
              logger.debug("Unable to unsubscribe: {} Events: {}. Error: {}", addr, eventStr, e.getMessage(), e);
            }
          }
        }
      }
    } catch (EBridgeServiceException e) {
      logger.debug("Failed to get user event subscription information");
    }
    return foundOtherServerAddr;
  }

  /**
   * Dump all the workflow events and clean/unsubscribe from other external servers for our appServerUrl
   * @param message - message to use for context
   * @param appServerUrl - the url of this server
   * @param checkEventSubscriptions - whether to clean up the subscriptions
   * @return The address of the subscribed device we just unsubscribed.
   */
  public String dumpAndCleanupWorkflowEventSubscriptions(final String message, final String appServerUrl,
                                                         final boolean checkEventSubscriptions, final boolean handleSuspend) {
    if (!logger.isDebugEnabled() && !checkEventSubscriptions) {
      return null;
    }
    List<WorkflowEventNameType> workflowEvents = new ArrayList<>();
    String foundOtherServerAddr = null;
    try {
      logger.debug("SOAP Method: getAllWorkflowEventSubscriptionInfo");
      List<WorkflowEventListSubscriptionInfoType> infoList = port.getAllWorkflowEventSubscriptionInfo(session);
      for (WorkflowEventListSubscriptionInfoType info : infoList) {
        WorkflowEventNameListType eventList = info.getEventNameList();
        String eventStr = getEventString(eventList);
        SubscriptionInfoType subInfo = info.getSubscriptionInfo();
        AddressListType addrList = subInfo.getAddressList();
        String addrStr = StringUtils.join(addrList.getAddress(), ", ");
        Duration duration = subInfo.getExpiry();
        logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, eventStr, addrStr,
            duration);

        // Event names are gathered only from subscriptions for appServerUrl before checking for
        // missing ones.
        if (checkEventSubscriptions) {
          List<WorkflowEventNameType> eventNames = eventList.getEventName();
          if (addrList.getAddress().contains(appServerUrl)) {
            workflowEvents.addAll(eventNames);
          }

          if (addrList.getAddress().size() == 1) {
            String addr = addrList.getAddress().getFirst();
            // StringUtils.equals is null-safe. With a null appServerUrl, every matching address
            // counts as another server.
            if (isPaperCutSubscriptionUrl(addr) && !StringUtils.equals(appServerUrl, addr)) {
              try {
                foundOtherServerAddr = addr;
                logger.info("SOAP Method: unsubscribeWorkflowEvent: {}, events: {}", addr, eventStr);
                OperationResultType res = port.unsubscribeWorkflowEvent(eventList, addrList,
                    StringUtils.trimToNull(info.getWorkflowId()), session);
                logger.debug("unsubscribeWorkflowEvent result: {}", res);
              } catch (Exception e) {
                logger.debug("Unable to unsubscribe: {} Events: {}. Error: {}", addr, eventStr, e.getMessage(), e);
              }
            }
          }
        }
      }
      // Runs only if a subscription for appServerUrl was listed. If any wanted event appears in
      // none of them, all workflow events for appServerUrl are unsubscribed and nothing is
      // resubscribed here. Example: with handleSuspend true and only READY, COMPLETE and RUNNING
      // listed, SUSPEND is missing, so the unsubscribe runs.
      if (checkEventSubscriptions && !workflowEvents.isEmpty()) {
        // Removal is done on a copy, so the set built by getWorkflowEvents is left as it was.
        Set<WorkflowEventNameType> wantedEvents = EnumSetUtil.copyOf(WorkflowEventNameType.class, getWorkflowEvents(handleSuspend));
        workflowEvents.forEach(wantedEvents::remove);
        if (!wantedEvents.isEmpty()) {
          logger.debug("Discovered missing events on workflow subscription and so unsubscribe them all");
          try {
            unsubscribeWorkflowEvent(appServerUrl);
          } catch (Exception e) {
            logger.debug("Unable to unsubscribe all events for: {}. Error: {}", appServerUrl, e.getMessage(), e);
          }
        }
      }
    } catch (EBridgeServiceException e) {
      logger.debug("Failed to get workflow event subscription information");
    }
    return foundOtherServerAddr;
  }

  /**
   * Get single event string from the list
   *
   * @param eventList wrapper
   * @return single comma delimited event string
   */
  private static String getEventString(WorkflowEventNameListType eventList) {
    return StringUtils.join(eventList.getEventName(), ", ");
  }

  /**
   * Attempt to clear out our Workflow event subscriptions to stop subsequent subscriptions.
   *
   * @param appServerUrl The destination address of the pages to be delivered to.
   * @throws EBridgeServiceException Problem unsubscribing.
   */
  public void unsubscribeWorkflowEvent(final String appServerUrl)
      throws EBridgeServiceException
  {
    // Sends an empty event list and no workflow id for this one address.
    // dumpAndCleanupWorkflowEventSubscriptions calls this when wanted events are missing.
    final WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();

    final AddressListType addressList = new AddressListType();
    final List<String> addresses = addressList.getAddress();

    logger.debug("SOAP Method: unsubscribeWorkflowEvent for device: {}", hostname);
    addresses.add(appServerUrl);
    final OperationResultType result =
        port.unsubscribeWorkflowEvent(workflowEventNameList, addressList, null, session);
    logger.debug("Unsubscribed from workflow event with result: {}", result);
  }

  /**
   * Subscribe to workflow event
   *
   * @param appServerUrl to send events to
   * @param eventTypes workflow event types wanted
   * @throws EBridgeServiceException
   */
  private void subscribeWorkflowEvent(final String appServerUrl, Set<WorkflowEventNameType> eventTypes)
      throws EBridgeServiceException
  {
    final WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();

    final SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();

    final AddressListType addressList = new AddressListType();
    final List<String> addresses = addressList.getAddress();

    logger.debug("SOAP Method: subscribeWorkflowEvent: completion on device: {}", hostname);
    addresses.add(appServerUrl);
    subscriptionInfo.setAddressList(addressList);

    final List<WorkflowEventNameType> events = workflowEventNameList.getEventName();
    events.addAll(eventTypes);

    // Always null, so both the subscribe and the renew go out without a workflow id.
    final String workflowId = null;

    try {
      final OperationResultType result =
          port.subscribeWorkflowEvent(workflowEventNameList, subscriptionInfo, workflowId, session);
      logger.debug("Subscribed to workflow event with result: {}", result);
    } catch (EBridgeServiceException e) {
      // An "already registered" fault leads to a renew with the same event list and address. Any
      // other fault is rethrown.
      if (e.getMessage().contains("already registered")) {
        logger.debug("SOAP Method: renewWorkflowEventSubscription");
        final OperationResultType result =
            port.renewWorkflowEventSubscription(workflowEventNameList, subscriptionInfo, workflowId, session);
        logger.debug("Renewed workflow event with result: {}", result);
      } else {
        throw e;
      }
    }
  }

  /**
   * Subscribe to workflow for completion
   *
   * @param appServerUrl to send events to
   * @param handleSuspend - whether to handle suspend events
   * @throws EBridgeServiceException
   */
  public void subscribeWorkflowEvent(final String appServerUrl, final boolean handleSuspend)
    throws EBridgeServiceException {
    subscribeWorkflowEvent(appServerUrl, getWorkflowEvents(handleSuspend));
  }

  public ToshibaPermissions getAllUserPermissions() throws EBridgeServiceException {
    // The Administrator role with disabled permissions included is taken as the full permission
    // set the device offers.
    ToshibaPermissions allDevicePerms = getUserRolePermissions("Administrator", true);
    allDevicePerms.logSanityTestPermissions(getHostname());
    return allDevicePerms;
  }

  /**
   * Sets hasEwbAccess as a side effect, and importRoleInfoFile reads that flag. createRoles must
   * run first on the same instance, or the no-access mapping is left out of the imported file.
   */
  public void createRoles() throws EBridgeServiceException {
    // Base the roles on the permissions available on the device
    logger.debug("Create the PaperCut roles we need");
    ToshibaPermissions allPerms = getAllUserPermissions();

    createRole("userfullaccess", allPerms.getPermissions());

    ToshibaPermissions noCopyPerms = new ToshibaPermissions(allPerms.getPermissions(), false);
    noCopyPerms.remove("CopyJob");
    createRole("usernocopy", noCopyPerms.getPermissions());

    ToshibaPermissions noColorPerms = new ToshibaPermissions(allPerms.getPermissions(), false);
    noColorPerms.remove("ColorPrint");
    createRole("usernocolor", noColorPerms.getPermissions());

    Set<String> printOnlyPerms;
    // The print-only role uses one of two fixed sets, chosen by whether ColorPrint exists on the
    // device. It is not built from the device list.
    if (!allPerms.contains("ColorPrint")) {
      // Either we only have only colour disabled permissions or B/W only permissions
      printOnlyPerms = ToshibaPermissions.PRINT_ONLY_PERMS_BW_ONLY_V2;
    } else {
      printOnlyPerms = ToshibaPermissions.PRINT_ONLY_PERMS_COLOUR_V2;
    }
    createRole("userprintonly", printOnlyPerms);

    if (allPerms.contains("EWBAccess")) {
      hasEwbAccess = true;
      // This role holds only the EWBAccess permission.
      createRole("usernoaccess", Collections.singleton("EWBAccess"));
    }
  }

  /**
   * Get all permissions for a given role
   * @param roleName - role to get all perms for
   * @param includeDisabled - whether to also include the disabled permission
   * @return set of permissions for the provided role
   * @throws EBridgeServiceException on error
   */
  private Set<String> getRolePermissions(String roleName, boolean includeDisabled) throws EBridgeServiceException {
    logger.debug("SOAP Method: getRole: {} includeDisabled: {} for device: {}", roleName, includeDisabled, hostname);
    RoleSettingType roleSetting = port.getRole(roleName, session);
    List<PrivilegeType> privileges = roleSetting.getPrivilege();
    // Permissions from all privileges are merged into one set, so duplicates collapse. With
    // includeDisabled false, only enabled ones are kept.
    Set<String> permissions = privileges
        .stream()
        .flatMap(p -> p.getPermission().stream())
        .filter(p -> includeDisabled || p.isEnable())
        .map(NameEnableType::getName)
        .collect(Collectors.toSet());
    logger.debug("getRole enabled permissions result: {}", permissions);
    return permissions;
  }

  /**
   * Get all permissions for a given user role
   * @param roleName - role to get all perms for
   * @param includeDisabled - whether to also include the disabled permission
   * @return all user permissions in the provided role
   * @throws EBridgeServiceException on error
   */
  private ToshibaPermissions getUserRolePermissions(String roleName, boolean includeDisabled) throws EBridgeServiceException {
    Set<String> perms = getRolePermissions(roleName, includeDisabled);
    return new ToshibaPermissions(perms, false);
  }

  /**
   * Get all permissions for the Administrator role
   * @return all user permissions in the provided role
   * @throws EBridgeServiceException on error
   */
  public ToshibaPermissions getAdminRolePermissions() throws EBridgeServiceException {
    Set<String> perms = getRolePermissions("Administrator", true);
    return new ToshibaPermissions(perms, true);
  }

  /**
   * Delete role
   * @param roleName - name of role to delete
   */
  private void deleteRole(String roleName) {
    // Every failure is logged and swallowed, so createRole goes on to the second create even when
    // this delete did not happen.
    try {
      OperationResultType result = port.deleteRole(roleName, session);
      logger.debug("Delete role: {}", result);
    } catch (Exception e) {
      logger.debug("Delete role: {}", e.getMessage(), e);
    }
  }

  /**
   * Create a role on the device
   *
   * @param roleName The name of the role
   * @param permSet permissions to add
   *
   * @throws EBridgeServiceException Problem getting device info.
   */
  private void createRole(final String roleName, final Set<String> permSet)
    throws EBridgeServiceException {

    logger.debug("SOAP Method: createRole: {} for device: {}, perms: {}", roleName, hostname, permSet);

    // Every role is created as type ADMIN, with one privilege named after the role. The
    // description repeats the name.
    final RoleSettingType roleSetting = new RoleSettingType();
    final PrivilegeType privilege = new PrivilegeType();

    roleSetting.setName(roleName);
    roleSetting.setDescription(roleName);
    roleSetting.setType(RoleTypeNameType.ADMIN);

    final List<PrivilegeType> privileges = roleSetting.getPrivilege();
    privileges.add(privilege);

    privilege.setName(roleName);
    final List<NameEnableType> permissions = privilege.getPermission();
    for (final String perm : permSet) {
      // Null or empty names are skipped rather than sent as blank permissions.
      if (StringUtils.isEmpty(perm)) { // unlikely to happen
        continue;
      }
      final NameEnableType nameEnableType = new NameEnableType();
      permissions.add(nameEnableType);
      nameEnableType.setEnable(true);
      nameEnableType.setName(perm);
    }

    try {
      OperationResultType result = port.createRole(roleSetting, session);
      logger.debug("Create role result: {}", result);
    } catch (EBridgeServiceException e) {
      // Recreate the role if it exists in case the permissions have changed
      if (e.getMessage().contains("already exists")) {
        logger.debug("Role already registered");

        final ToshibaPermissions existingPerms = getUserRolePermissions(roleName, false);
        logger.debug("existing perms: {}", existingPerms);
        logger.debug("desired perms: {}", permSet);
        if (existingPerms.equals(new ToshibaPermissions(permSet, false))) {
          logger.debug("Permissions on role: {} have not changed so leave alone", roleName);
        } else {
          // Permissions have changed so recreate
          logger.debug("Existing role doesn't match with the permissions we need so recreate role: {}", roleName);
          deleteRole(roleName);
          OperationResultType result = port.createRole(roleSetting, session);
          logger.debug("Recreate role result: {}", result);
        }
      } else if (StringUtils.containsIgnoreCase(e.getMessage(), "limit reached")) {
        String msg = "Unable to create roles. PaperCut requires 3 roles and Toshiba allows a maximum of 30 roles. "
            + "Please delete unneeded roles in TopAccess.";
        throw new EBridgeServiceException(msg, e.getFaultInfo());
      } else {
        throw e;
      }
    }
  }

  public void importRoleInfoFile()
    throws EBridgeServiceException, IOException {

    logger.debug("SOAP Method: importRoleInfoFile for device: {}", hostname);

    // Create Role Mapping file
    final String roleMappingString = // NOSONAR
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<RoleSetting xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns=\"http://www.toshibatec.co.jp/e-STUDIO/2009/12/System/RoleMap/v1.3\">\n" + // NOSONAR

            "<RoleSet>\n" +
            "<Condition>\n" +
            "<AttributeName>department</AttributeName>\n" +
            "<AttributeValue>" + "user-full-access" + "</AttributeValue>\n" +
            "</Condition>\n" +
            "<Role>" + "userfullaccess" + "</Role>\n" +
            "</RoleSet>\n" +

            "<RoleSet>\n" +
            "<Condition>\n" +
            "<AttributeName>department</AttributeName>\n" +
            "<AttributeValue>" + "user-no-copy" + "</AttributeValue>\n" +
            "</Condition>\n" +
            "<Role>" + "usernocopy" + "</Role>\n" +
            "</RoleSet>\n" +

            "<RoleSet>\n" +
            "<Condition>\n" +
            "<AttributeName>department</AttributeName>\n" +
            "<AttributeValue>" + "user-no-color" + "</AttributeValue>\n" +
            "</Condition>\n" +
            "<Role>" + "usernocolor" + "</Role>\n" +
            "</RoleSet>\n" +

            "<RoleSet>\n" +
            "<Condition>\n" +
            "<AttributeName>department</AttributeName>\n" +
            "<AttributeValue>" + "user-print-only" + "</AttributeValue>\n" +
            "</Condition>\n" +
            "<Role>" + "userprintonly" + "</Role>\n" +
            "</RoleSet>\n" +

            // Only map the no-access role when the device has the EWB access permission
            (hasEwbAccess ? ("<RoleSet>\n" +
                "<Condition>\n" +
                "<AttributeName>department</AttributeName>\n" +
                "<AttributeValue>" + "user-no-access" + "</AttributeValue>\n" +
                "</Condition>\n" +
                "<Role>" + "usernoaccess" + "</Role>\n" +
                "</RoleSet>\n") : "") +
            "</RoleSetting>\n";

    // The bytes are UTF-8, matching the encoding named in the XML declaration.
    final DataHandler dh = new DataHandler(new DataSourceProvider.ByteArrayDataSource(
        new ByteArrayInputStream(roleMappingString.getBytes(StandardCharsets.UTF_8)),
        "application/octet-stream"));

    // Imported with OVERWRITE, so this file replaces the device's whole role mapping rather than
    // adding to it.
    final OperationResultType result = port.importRoleInfoFile("LDAP_Role_Mapping.xml",
        dh, ImportMethodNameType.OVERWRITE, session);
    logger.debug("Result for importRoleInfoFile: {}", result);
  }

  /**
   * Releases the device screen.
   *
   * @throws EBridgeServiceException
   */
  public void releaseScreen()
      throws EBridgeServiceException
  {

    logger.debug("Releasing screen");
    final OperationResultType result = port.releaseScreen(session);
    logger.debug("Result of releaseScreen: {}", result);
  }

  /**
   * Locks the device screen.
   *
   * @throws EBridgeServiceException
   */
  public void lockScreen()
      throws EBridgeServiceException
  {

    logger.debug("Locking screen");
    final OperationResultType result = port.lockScreen(session);
    logger.debug("Result of lockScreen: {}", result);
  }

  /**
   * Ends the given workflow on the device.
   *
   * @param workflowId the workflow to end
   * @throws EBridgeServiceException
   */
  void endWorkflow(final String workflowId)
      throws EBridgeServiceException
  {

    final OperationResultType result = port.endWorkflow(workflowId, session);
    logger.debug("Result for endWorkflow: {}", result);
  }

  @Nonnull
  public ToshibaMdsSettings getMdsSettings() {
    final MDSSettingType deviceMdsSetting;
    try {
      deviceMdsSetting = port.getMDSSetting(session);
      // A null setting and a device error both give "unsupported", so this method never throws
      // EBridgeServiceException.
      if (deviceMdsSetting == null) {
        logger.error("Unable to get the MDS setting for the device");
        return ToshibaMdsSettings.unsupported();
      }

      final ToshibaMdsSettings mdsSettings = internalizeMdsSettings(deviceMdsSetting);
      logger.debug("MDS mode on {}: {}", hostname, deviceMdsSetting);
      return mdsSettings;
    } catch (final EBridgeServiceException e) {
      logDeviceError("MDS settings not found or return an error", e);
      return ToshibaMdsSettings.unsupported();
    }
  }

  @Nonnull
  public ToshibaMdsSettings updateMdsConfiguration(final boolean mdsMode, final ToshibaMdsSettings previousMdsSettings)
      throws EBridgeServiceException
  {
    // The device is written only when the mode changes or visualization still needs enabling.
    // Visualization is always sent as enabled, even when MDS is being turned off. Example: the
    // device is enabled without visualization and mdsMode is false, so enable=false and
    // visualization=true are sent.
    if (previousMdsSettings.isSupported()) {
      final boolean changingMode = previousMdsSettings.isEnabled() != mdsMode;
      final boolean needToEnableVisualization = mdsMode && !previousMdsSettings.isDisplayVisualization();
      if (changingMode || needToEnableVisualization) {
        final MDSSettingType newMdsSettings = new MDSSettingType();
        newMdsSettings.setEnable(mdsMode);
        newMdsSettings.setEnableDisplayVisualization(true);
        final OperationResultType result = port.setMDSSetting(newMdsSettings, session);
        logger.debug("Configuring MDS for {}, result: {}", newMdsSettings, result);
        // On OPERATION_FAILED the device is read again. Any other result is taken to mean the
        // values sent are now in effect.
        return result == OperationResultType.OPERATION_FAILED ? getMdsSettings() :
            internalizeMdsSettings(newMdsSettings);
      } else {
        logger.debug("MDS settings already configured on {}", hostname);
      }
    } else {
      logger.error("MDS not supported on {}, skipping MDS configuration", hostname);
    }
    // Unsupported devices, and settings that are already correct, return the previous settings
    // unchanged.
    return previousMdsSettings;
  }

  static ToshibaMdsSettings internalizeMdsSettings(final MDSSettingType mds) {
    // Use TRUE.equals() as 'displayVisualization' may be null
    return new ToshibaMdsSettings(mds.isEnable(), Boolean.TRUE.equals(mds.isEnableDisplayVisualization()));
  }

  public void disableMdsMode() {
    try {
      updateMdsConfiguration(false, getMdsSettings());
    } catch (EBridgeServiceException e) {
      logDeviceError("Unable to disable MDS configuration for the device", e);
    }
  }

  /**
   * The settings are cached on first use. forceRefresh re-reads them from the device. A null from
   * the device is cached as null and fetched again on the next call.
   */
  private EWBEnvironmentSettingType getEwbSettings(final boolean forceRefresh) throws EBridgeServiceException {
    if (this.ewbSettings == null || forceRefresh) {
      this.ewbSettings = (EWBEnvironmentSettingType)port.getApplicationEnvironmentSetting(EWB_APP_NAME, session);
    }
    return this.ewbSettings;
  }

  private void logEwbSettings(@Nullable final EWBEnvironmentSettingType e, @Nullable final String msg) {
    if (e != null) {
      final EWBMDSSettingType setting = e.getMDS();
      final String bootUpURL = setting == null ? "\"\"" : setting.getBootUpURL();
      final String homePage = e.getHomePage();
      final String prefix = msg == null ? "" : (msg + ": ");
      logger.debug("{}home url: {}; boot url {}", prefix, homePage == null ? "\"\"" : homePage,
          bootUpURL == null ? "\"\"" : bootUpURL);
    }
  }

  /**
   * Sets the EWB boot-up and home page URLs on the device, if they differ from the current ones.
   *
   * @param bootUrl the boot-up URL
   * @param homePageUrl the home page URL
   */
  public synchronized void setEwbUrls(final String bootUrl, final String homePageUrl) {
    // Synchronized on the same monitor as getEwbBootUpUrl and getEwbHomePageUrl, so those reads do
    // not see the cache being replaced partway through.
    try {
      getEwbSettings(true); // Grab from the device and cache
      logEwbSettings(this.ewbSettings, "Retrieved EWB urls for possible setting");
      final String currentHomePageUrl = getEwbHomePageUrl();
      final boolean homePageUrlChanged = !StringUtils.equals(homePageUrl, currentHomePageUrl);
      final boolean bootUpUrlChanged = !StringUtils.equals(bootUrl, getEwbBootUpUrl());
      // Deep copy made through serialization, so edits to the new settings do not touch the cached
      // object unless the device accepts them.
      EWBEnvironmentSettingType newEwbSettings = (EWBEnvironmentSettingType) SerializationUtils.clone(this.ewbSettings);
      if (homePageUrlChanged) {
        newEwbSettings.setHomePage(homePageUrl);
        newEwbSettings.setWarningScreenAutoChange(true);
        URLListType urlListWrapper = newEwbSettings.getURLList();
        if (urlListWrapper != null) {
          // Every entry whose address equals the old home page URL is pointed at the new one.
          List<URLSettingType> urlList = urlListWrapper.getURL();
          if (urlList != null) {
            // Note even if no occurrences to replace this will still set the home page to the new url.
            urlList.stream()
                .filter(url -> url != null && url.getAddress().equals(currentHomePageUrl))
                .forEach(url -> url.setAddress(homePageUrl));
          }
        } else {
          // If the device has no URL list, one entry with ID 1 is created for the new home page.
          urlListWrapper = new URLListType();
          // Populate every field of the new URL entry.
          URLSettingType urlSettingType = new URLSettingType();
          urlSettingType.setAddress(homePageUrl);
          urlSettingType.setName("PaperCut");
          urlSettingType.setWarningScreenAutoChange(true);
          urlSettingType.setID(1);
          urlListWrapper.getURL().add(urlSettingType);
          newEwbSettings.setURLList(urlListWrapper);
        }
      }
      if (bootUpUrlChanged) {
        // A boot URL change replaces the whole MDS sub-setting with one that holds only the boot
        // URL.
        final EWBMDSSettingType mds = new EWBMDSSettingType();
        mds.setBootUpURL(bootUrl);
        newEwbSettings.setMDS(mds);
      }
      if (homePageUrlChanged || bootUpUrlChanged) {
        // A proxy with a blank host name is dropped before sending.
        ensureNoNullProxy(newEwbSettings);
        logEwbSettings(newEwbSettings, "New Toshiba URL settings change");
        OperationResultType result = port.setApplicationEnvironmentSetting(newEwbSettings, session);
        // Any result other than OPERATION_FAILED counts as applied, and only then does the edited
        // copy replace the cache. A failed write keeps the settings read at the start of this
        // call.
        if (result != OperationResultType.OPERATION_FAILED) {
          // No new copy if failure
          this.ewbSettings = newEwbSettings;
        }
      }
    } catch (final EBridgeServiceException e) {
      logDeviceError("Unable to get/set EWB URLs for the device", e);
    }
  }

  private void ensureNoNullProxy(final EWBEnvironmentSettingType ewb) {
    if (ewb.getProxy() != null && StringUtils.isBlank(ewb.getProxy().getHostName())) {
      ewb.setProxy(null);
    }
  }

  /**
   * Makes an extra device call to get the serial number. A failure there is only warned about, so
   * the original error is still logged.
   */
  private void logDeviceError(final String message, final EBridgeServiceException exception) {
    String serialNumber = null;
    try {
      serialNumber = getSerialNumber();
    } catch (EBridgeServiceException e) {
      logger.warn("Can't get serial number for a device: {}", e.getMessage());
    }
    logger.error("{}: {}, fault type: {}, device error code: {}, serial number: {}, host: {})",
        message,
        exception.getMessage(),
        exception.getFaultInfo() == null ? null : exception.getFaultInfo().getFaultType(),
        exception.getFaultInfo() == null ? null : exception.getFaultInfo().getDeviceErrorCode(),
        serialNumber,
        hostname);
  }

  @Nullable
  synchronized String getEwbBootUpUrl() throws EBridgeServiceException {
    // Reads the cached settings, which are fetched only when nothing is cached yet.
    final EWBMDSSettingType mds = getEwbSettings(false).getMDS();
    return mds != null ? mds.getBootUpURL() : null;
  }

  @Nullable
  synchronized String getEwbHomePageUrl() throws EBridgeServiceException {
    return getEwbSettings(false).getHomePage();
  }

  public ToshibaDeviceVersion initOdcaSupport(final ToshibaDeviceVersion version, final String adminUsername,
    final String adminPassword)
      throws EBridgeServiceException
  {
    // Only V3 and later are accepted. V4.0 is tried first and V3.0 is the fallback, used when the
    // V4.0 write throws or returns OPERATION_FAILED. An exception from the V3.0 attempt
    // propagates.
    if (version.before(ToshibaDeviceVersion.V3)) {
      throw new IllegalArgumentException("Not ODCA-capable version: " + version);
    }

    logger.debug("Setting ODCA support version to {}, host: {}", ODCA_SUPPORT_V4, hostname);
    // The same setting list is used for both attempts. After a failed V4.0 attempt it still holds
    // "V4.0", so the V3.0 attempt sees a difference and always sends its change.
    final List<AbstractNetworkSettingType> setting = getNetworkSettings(ODCA_NETWORK_SETTINGS_TYPE);
    boolean odcaV4Supported = false;
    try {
      odcaV4Supported = setOdcaNetworkSetting(setting, ODCA_SUPPORT_V4, adminUsername, adminPassword);
    } catch (EBridgeServiceException e) {
      logger.warn("Setting ODCA support version {}, is not supported on device {}: {}", ODCA_SUPPORT_V4, hostname,
        e.getMessage());
    }
    if (!odcaV4Supported) {
      setOdcaNetworkSetting(setting, ODCA_PRE_EBN_SUPPORT_V3, adminUsername, adminPassword);
    }
    return odcaV4Supported ? ToshibaDeviceVersion.V4 : ToshibaDeviceVersion.V3;
  }

  private List<AbstractNetworkSettingType> getNetworkSettings(String settingType) throws EBridgeServiceException {
    final StringListType odcaHolder = new StringListType();
    odcaHolder.getItem().add(settingType);
    return port.getNetworkSetting(odcaHolder, session);
  }

  private boolean setOdcaNetworkSetting(final List<AbstractNetworkSettingType> setting, final String value, final String adminUsername,
    final String adminPassword)
    throws EBridgeServiceException
  {
    // Only the first entry is used, and it must be an ODCAServiceType. If the device already
    // reports the wanted version, this returns true with no write and no re-login.
    ODCAServiceType odcaServiceType = (ODCAServiceType)setting.get(0);
    String supportVersion = odcaServiceType.getSupportVersion();
    if (value.equals(supportVersion)) {
      logger.debug("Device ODCA support version is already: {}, host: {}", supportVersion, hostname);
      // nothing to do
      return true;
    }
    odcaServiceType.setSupportVersion(value);
    OperationResultType result = setNetworkSetting(setting);
    logger.debug("Result of Setting ODCA support version to {}: {}", value, result);
    // Log in again after the network setting change
    adminLogin(adminUsername, adminPassword);
    // The re-login above happens even when the write failed. Any result other than
    // OPERATION_FAILED counts as success.
    return result != OperationResultType.OPERATION_FAILED;
  }

  private OperationResultType setNetworkSetting(final List<AbstractNetworkSettingType> setting)
      throws EBridgeServiceException {
    // The pause follows only results other than OPERATION_FAILED. Its length comes from
    // getSleepAfterNetworkSetting, which a subclass can override.
    OperationResultType result = port.setNetworkSetting(setting, session);
    // give the device a break to restart its services
    if (result != OperationResultType.OPERATION_FAILED) {
      sleepMillis(getSleepAfterNetworkSetting());
    }
    return result;
  }

  /**
   * Enable or disable SSL for the MFP embedded scanner.
   *
   * @param wantEnableSSL Whether the scanner SSL support should be enabled
   */
  public void setScannerEnableSSL(final boolean wantEnableSSL)
      throws EBridgeServiceException
  {
    final List<AbstractNetworkSettingType> setting = getNetworkSettings(DPWS_NETWORK_SETTINGS_TYPE);
    // Only the first entry is used, and it must be a DPWSProtocolType. Nothing is sent when SSL is
    // already in the wanted state.
    final DPWSProtocolType type = (DPWSProtocolType)setting.getFirst();
    final boolean currentSSLSetting = type.isEnableSSL();
    if (currentSSLSetting != wantEnableSSL) {
      type.setEnableSSL(wantEnableSSL);
      final OperationResultType result = setNetworkSetting(setting);
      logger.debug("Result of setting Scanning SSL support from: {} to: {} - {}", !wantEnableSSL, wantEnableSSL,
          result != OperationResultType.OPERATION_FAILED);

      if (result != OperationResultType.OPERATION_FAILED) {
        sleepMillis(getSleepAfterNetworkSetting());
      }
    }
  }

  /**
   * Reads the scanner service port
   *
   * @param version the version
   *
   * @return the scanner service port or {@code null} if it's not set up yet
   *
   * @throws IllegalArgumentException on unhandled version
   */
  public Integer getScannerServicePort(final ToshibaDeviceVersion version)
      throws EBridgeServiceException
  {
    // V1 and V2 are rejected. The returned port is null when the device has none set.
    switch (version) {
      case V1:
      case V2:
        throw new IllegalArgumentException("Not supporting the scanner service in version : " + version);
      case V3:
      case V4:
        logger.debug("Reading the scanner service port, host: {}", hostname);
        final List<AbstractNetworkSettingType> setting = getNetworkSettings(
          DPWS_NETWORK_SETTINGS_TYPE);
        final DPWSProtocolType type = (DPWSProtocolType)setting.getFirst();
        final Integer scannerPort = type.getScannerPortNumber();
        logger.debug("Scanner service port: {}, host: {}", scannerPort, hostname);
        return scannerPort;
      default:
        throw new IllegalArgumentException("Unknown version: " + version);
    }
  }

  /**
   * Set "Authentication" settings to MFD Local Authentication mode
   */
  public void prepareLocalAuthMode(final AuthenticationSettingType authSetting) {
    // Edits the given settings in place without calling the device. setAuthenticationSettings has
    // to send them.
    logger.debug("Setting to MFD Local Authentication mode, host: {}", hostname);

    authSetting.setUserAuthenticationMode(UserAuthenticationModeNameType.MFP_LOCAL_AUTHENTICATION);
    authSetting.setEMailAuthenticationMode(EMailAuthenticationModeNameType.DISABLE);

    final UserAuthenticationSettingType userAuthSetting = authSetting.getUserAuthentication();
    userAuthSetting.setPrintJob(PrintJobProcessingForUserType.PRINT);
    userAuthSetting.setEnableGuestUser(AUTH_USER_ENABLE_GUEST);
    userAuthSetting.setJobListFilter(AUTH_USER_JOB_LIST_FILTER);
    authSetting.setUserAuthentication(userAuthSetting);

    final NetworkUserAuthenticationSettingType network = authSetting.getNetworkUserAuthentication();
    final TopAccessAuthenticationSettingType topAccessAuthSetting = network.getTopAccessAuthentication();
    topAccessAuthSetting.setAuthenticationMode(DPWS_EXTERNAL_APP_AUTH_MODE);

    network.setTopAccessAuthentication(topAccessAuthSetting);
    authSetting.setNetworkUserAuthentication(network);
  }

  /**
   * Set "Authentication" settings to DPWS authentication mode
   *
   * @throws IllegalArgumentException on lower version
   */
  public void prepareDpwsAuthMode(final AuthenticationSettingType authSetting, final ToshibaDeviceVersion version) {
    // V1 and V2 throw. V3 logs a warning and leaves the settings untouched. From V4 on, missing
    // nested objects are created before the mode is set.
    if (version.before(ToshibaDeviceVersion.V3)) {
      throw new IllegalArgumentException("Not supporting init DPWS mode in version: " + version);
    } else if (version.before(ToshibaDeviceVersion.V4)) {
      logger.warn("Setting DPWS mode with ODCA support version: {} on device {} is not supported, skipping.", version,
        hostname);
      return;
    }

    NetworkUserAuthenticationSettingType network = authSetting.getNetworkUserAuthentication();
    if (network == null) {
      network = new NetworkUserAuthenticationSettingType();
      authSetting.setNetworkUserAuthentication(network);
    }
    DPWSScanAuthenticationSettingType type = network.getDPWSScanAuthentication();
    if (type == null) {
      type = new DPWSScanAuthenticationSettingType();
      network.setDPWSScanAuthentication(type);
    }
    type.setAuthenticationMode(DPWS_EXTERNAL_APP_AUTH_MODE);
  }

  /**
   * Return current device "Authentication" settings, or empty settings if the device returns none
   */
  @Nonnull
  public AuthenticationSettingType getAuthenticationSettings() throws EBridgeServiceException {
    // A null from the device becomes an empty settings object, so callers can edit it without a
    // null check.
    AuthenticationSettingType authSetting = (AuthenticationSettingType)port.getSecuritySetting(AUTH_SETTINGS, session);
    if (authSetting == null) {
      authSetting = new AuthenticationSettingType();
    }
    return authSetting;
  }

  public void setAuthenticationSettings(@Nonnull final AuthenticationSettingType authSetting)
      throws EBridgeServiceException {
    // The role-based LDAP server is cleared on the caller's object before it is sent.
    ensureNoLdapIDs(authSetting.getUserAuthentication());
    port.setSecuritySetting(authSetting, session);
  }

  private void ensureNoLdapIDs(final UserAuthenticationSettingType userAuthSetting) {
    if (userAuthSetting != null) {
      RoleAuthenticationSettingType roleAuthType = userAuthSetting.getRoleBasedAccess();
      if (roleAuthType != null) {
        roleAuthType.setLDAPServer(null);
      }
    }
  }

  /**
   * Add URL to MFD's trusted server list.
   *
   * @param url The URL to add
   *
   * @throws EBridgeServiceException in case of a problem
   */
  public void addToTrustedServerList(final String url)
      throws EBridgeServiceException
  {
    logger.debug("Adding url {} to trusted server list, host: {}", url, hostname);
    // The cached settings object is edited and sent directly.
    final EWBEnvironmentSettingType env = getEwbSettings(false);
    StringListType trustedUrls = env.getTrustedServerList();
    if (trustedUrls == null) {
      trustedUrls = new StringListType();
    }

    List<String> list = trustedUrls.getItem();
    logger.debug("Current trusted servers url list: {}, host: {}", list, hostname);
    // The URL is not added twice, and nothing is sent when it is already present.
    if (!list.contains(url)) {
      list.add(url);
      env.setTrustedServerList(trustedUrls);
      OperationResultType result = port.setApplicationEnvironmentSetting(env, session);
      logger.debug("Result of adding url ro trusted server list: {}", result);
    } else {
      logger.debug("Current trusted servers url list already contains url: {}, list is: {}, host: {}", url, list, hostname);
    }
  }

  /**
   * Remove URL from MFD's trusted server list.
   *
   * @param url The URL to remove
   *
   * @throws EBridgeServiceException in case of a problem
   */
  public void removeFromTrustedServerList(final String url)
      throws EBridgeServiceException
  {
    logger.debug("Removing url {} to trusted server list, host: {}", url, hostname);
    // Forces a refresh before removing. If the device has no trusted list, nothing is done. Only
    // the first matching entry is removed.
    final EWBEnvironmentSettingType env = getEwbSettings(true);
    StringListType trustedUrls = env.getTrustedServerList();
    if (trustedUrls == null) {
      return;
    }

    List<String> list = trustedUrls.getItem();
    logger.debug("Current trusted servers url list: {}, host: {}", list, hostname);
    if (list.remove(url)) {
      env.setTrustedServerList(trustedUrls);
      OperationResultType result = port.setApplicationEnvironmentSetting(env, session);
      logger.debug("Result of removing url ro trusted server list: {}", result);
    } else {
      logger.debug("Current trusted servers url list doesn't contain url: {}, list is: {}, host: {}", url, list, hostname);
    }
  }

  public void openDeviceScreen(ToshibaScreenConfig deviceScreen) throws EBridgeServiceException {
    logger.debug("Opening device screen ({}) on {}", deviceScreen.getNativeScreenName(), hostname);
    port.selectScreen(deviceScreen.getNativeScreenName(), session);
  }

  @Override
  public String getHostname() {
    return hostname;
  }

  private boolean openPage(final String page, final Map<String, String> params) throws EBridgeServiceException {
    String fullUrl = ewbUrlOf(page);
    // A null or empty map adds no query string.
    if (params != null && !params.isEmpty()) {
      String paramsStr = queryParamsAsString(params);
      fullUrl = fullUrl + "?" + paramsStr;
    }

    logger.debug("Opening {} screen on device {} with params: {}", page, hostname, params);
    return openPageWithRetry(fullUrl);
  }

  public boolean openPageWithRetry(final String fullUrl) throws EBridgeServiceException {
    // Only exceptions are retried. A non-success result returns false at once. With 5 attempts and
    // a 1000 ms delay, a call can wait about 4 seconds before the last exception is rethrown.
    for (int attempt = 1; attempt <= MAXIMUM_RETRY_ATTEMPTS; attempt++) {
      try {
        logger.debug("SOAP Method: changeEWBUrl (attempt {} of {}) : ", attempt, MAXIMUM_RETRY_ATTEMPTS);
        OperationResultType result = port.changeEWBURL(fullUrl, session);
        return (result == OperationResultType.OPERATION_SUCCEEDED);
      } catch (final EBridgeServiceException e) {
        String message = e.getMessage();
        logger.debug("SOAP Method: changeEWBUrl (attempt {}) failed due to: {}", attempt, message);
        if (attempt == MAXIMUM_RETRY_ATTEMPTS) {
          logger.error("Failed after {} attempts to change EWB", attempt);
          throw e;
        } else {
          logger.debug("SOAP Method: changeEWBUrl - sleeping for {} milliseconds before retrying", CHANGE_EWB_DELAY_MILLIS);
          sleepMillis(CHANGE_EWB_DELAY_MILLIS);
        }
      }
    }
    return false;
  }

  public boolean openLoginPage(final Map<String, String> params) throws EBridgeServiceException {
    String paramsStr = queryParamsAsString(params);
    final String fullUrl = getEwbBootUpUrl() + "?" + paramsStr;
    logger.debug("Opening login screen on device {} with params: {}", hostname, params);
    return openPageWithRetry(fullUrl);
  }

  public boolean openScanProgressPage(final Map<String, String> params) throws EBridgeServiceException {
    return openPage("scan-in-progress", params);
  }

  public boolean openScanPromptPage(final Map<String, String> params) throws EBridgeServiceException {
    return openPage("scan-prompt", params);
  }

  public boolean openScanCompletePage(final Map<String, String> params) throws EBridgeServiceException {
    return openPage("scan-complete", params);
  }

  public boolean openScanSendPage(final Map<String, String> params) throws EBridgeServiceException {
    return openPage("scan-send", params);
  }

  public boolean openLogoutPage() throws EBridgeServiceException {
    return openPage("logout", null);
  }

  /**
   * Keys and values are UTF-8 form-encoded and joined in the map's iteration order. Example:
   * {"user":"a b"} becomes "user=a+b".
   */
  private String queryParamsAsString(final Map<String, String> queryParams) {
    return queryParams.entrySet().stream()
        .map(e -> urlenc(e.getKey()) + "=" + urlenc(e.getValue()))
        .collect(Collectors.joining("&"));
  }

  private String ewbUrlOf(final String page) throws EBridgeServiceException {
    // The "home$" pattern strips "home" only at the very end. Example: ".../ewb/home" with page
    // "logout" becomes ".../ewb/logout". A URL ending in "homepage" gets the page name appended
    // unchanged.
    return getEwbHomePageUrl().replaceFirst("home$", "") + page;
  }

  private static String urlenc(final String s) {
    return URLEncoder.encode(s, Charsets.UTF_8);
  }

  @Nullable
  public Integer getInactivityTimeout() throws EBridgeServiceException {
    // Zero, negative and missing auto-clear values all give null.
    Integer autoClearSecs = port.getEnergySaveSetting(session).getAutoClear();
    return autoClearSecs != null && autoClearSecs > 0 ? autoClearSecs : null;
  }
 
  long getSleepAfterNetworkSetting() {
    // Pause after a network settings change before making further changes.
    return SLEEP_AFTER_NETWORK_SETTING_MS;
  }

  public void startRemoteMdsSession(final String username, final String sessionId, @Nullable final BasicUserDetails userDetails,
      final ToshibaPermissions permissions, @Nullable final Locale locale, final boolean authenticated,
      final double balance, final boolean unrestricted) throws EBridgeServiceException {
    // The response result is only logged and does not affect the outcome. Failures surface only as
    // exceptions.
    MDSUserInfoType mdsUser = createMdsUser(username, userDetails, permissions, locale, balance, unrestricted);
    LoginMDSResponseType response = port.remoteMDSSessionStart(mdsUser, sessionId, authenticated, session);
    logger.debug("remoteMDSSessionStart with user: {}, hostname: {}, result: {}", username, hostname,
        (response != null ? response.getResult() : null));
  }

  public void setProgrammableKeyShortcut(final ToshibaDeviceVersion version) {
    if (!version.isPanelManagementSupported()) {
      logger.debug("setPanelManagementSetting failed, device version is not supported: {}", version);
      return;
    }

    try {
      final PanelManagementSettingType panelType = port.getPanelManagementSetting(session);
      // Programmable key 1 is written only when its function is not already EWB. Device faults are
      // logged and not rethrown.
      final ProgrammableKeyType keyType = panelType.getProgrammableKey().getProgrammableKey1();
      if (!EWB_APP_NAME.equals(keyType.getFunction())) {
        keyType.setFunction(EWB_APP_NAME);
        OperationResultType result = port.setPanelManagementSetting(panelType, session);
        logger.debug("setPanelManagementSetting with ProgrammableKeyType 1 set to {} result: {}", EWB_APP_NAME, result);
      }
    } catch (EBridgeServiceException e) {
      String errorCode = e.getFaultInfo() != null ? e.getFaultInfo().getDeviceErrorCode() : null;
      String description = e.getFaultInfo() != null ? e.getFaultInfo().getDescription() : null;
      logger.error("setPanelManagementSetting with ProgrammableKeyType 1 set to {} failed with error code: {}, description: {}",
          EWB_APP_NAME, errorCode, description);
    } catch (SOAPFaultException e) {
      logger.debug("setPanelManagementSetting failed: {}", e.getMessage());
    }
  }
}
