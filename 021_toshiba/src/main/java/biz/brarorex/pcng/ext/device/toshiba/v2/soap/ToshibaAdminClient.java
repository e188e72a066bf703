/*
 * Holds one logged-in admin SOAP session on a multifunction device and wraps the device calls a
 * server needs: quotas and cost settings, job logs, event subscriptions, roles and their directory
 * mapping, MDS mode, EWB URLs, network and authentication settings, and opening pages on the
 * panel. The constructor logs in and stores the session token, and each later SOAP call passes
 * that token to the port. close logs out and releases the port reference, so each instance should
 * end with close. EWB environment settings are cached in a field that some methods refresh and
 * others read as is. createRoles sets a flag that importRoleInfoFile reads, so that pair must run
 * in that order on the same instance.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaPermissions;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaMdsSettings;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaScreenConfig;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.sun.xml.ws.util.ByteArrayDataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.datatype.Duration;
import javax.xml.ws.soap.SOAPFaultException;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The port, portRef, hostname and uri used below come from the superclass. AutoCloseable lets
 * callers use try-with-resources, so close runs even when a call throws.
 */
public class ToshibaAdminClient extends ToshibaOutputManagementClientBase implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaAdminClient.class);
    /**
     * Application name passed to getApplicationEnvironmentSetting. The reply is cast to
     * EWBEnvironmentSettingType, so this name must select that settings type.
     */
    private static final String EWB_APP_NAME = "EWB";
    /**
     * Network setting type requested to get the ODCA entry; setOdcaNetworkSetting casts the first
     * returned item to ODCAServiceType.
     */
    private static final String ODCA_NETWORK_SETTINGS_TYPE = "ODCA";
    /**
     * Support-version strings written into the ODCA setting; initOdcaSupport tries the V4 value
     * first and falls back to the V3 value.
     */
    private static final String ODCA_PRE_EBN_SUPPORT_V3 = "V3.0";
    private static final String ODCA_SUPPORT_V4 = "V4.0";
    /**
     * Network setting type for the DPWS protocol entry, whose first item is cast to
     * DPWSProtocolType when reading the scanner port or the SSL flag.
     */
    private static final String DPWS_NETWORK_SETTINGS_TYPE = "DPWS";
    /**
     * Values that prepareLocalAuthMode writes into the user authentication settings: the job list
     * filter name, and guest access turned off.
     */
    private static final String AUTH_USER_JOB_LIST_FILTER = "UserName";
    private static final boolean AUTH_USER_ENABLE_GUEST = false;
    /**
     * Authentication mode name that prepareDpwsAuthMode sets on the DPWS scan authentication.
     */
    private static final String DPWS_EXTERNAL_APP_AUTH_MODE = "ExternalApp";
    /**
     * Sole item in every credential event list built by credentialEventList.
     */
    private static final String USER_CREDENTIAL_EVENT_TYPE = "UserCredential";
    /**
     * Security setting name whose reply getAuthenticationSettings casts to
     * AuthenticationSettingType.
     */
    private static final String AUTH_SETTINGS = "Authentication";
    /**
     * Delay between attempts in both retry loops, setQuotaWithRetry and openPageWithRetry. With 5
     * attempts the most added wait is 4 × 1000 = 4000 ms.
     */
    protected static final int CHANGE_EWB_DELAY_MILLIS = 1000;
    /**
     * Total attempts, counting the first call, in both retry loops.
     */
    protected static final int MAXIMUM_RETRY_ATTEMPTS = 5;
    /**
     * Pause after a network setting has been changed on the device
     */
    private static final long SLEEP_AFTER_NETWORK_SETTING_MS = 5_000;
    /**
     * Token from the admin login. It is passed to every device call and replaced whenever
     * adminLogin runs again, as it does after an ODCA network change.
     */
    private SessionTokenType session; //NOSONAR
    /**
     * Once set, getFirmwareNumber returns null without calling the device for the rest of this
     * instance's life; nothing clears it.
     */
    private boolean allStandardSoftwareInfoCriticalFailure = false;
    /**
     * Set only by createRoles, when the device lists the EWBAccess permission. importRoleInfoFile
     * reads it to add the no-access role mapping, so it stays false unless createRoles ran first
     * on this instance.
     */
    private boolean hasEwbAccess = false;
    /**
     * Cached EWB environment settings, loaded lazily by getEwbSettings. setEwbUrls swaps in a new
     * object after a write whose result is not OPERATION_FAILED, and the trusted-server methods
     * change the cached object in place.
     */
    private EWBEnvironmentSettingType ewbSettings; //NOSONAR


    /**
     * Logs in right away, so the instance is usable once built. On any failure during login the
     * port reference is released before the exception leaves, because no object is returned and
     * close can never run for it. Service exceptions are wrapped in ToshibaConnectException with
     * the device URI; runtime exceptions pass through unchanged.
     */
    public ToshibaAdminClient(String hostname, int port, boolean secure, boolean applyOkiFilter, String adminUsername, String adminPassword) throws ToshibaConnectException {
        super(hostname, port, secure, applyOkiFilter);
        try {
            adminLogin(adminUsername, adminPassword);
        } catch (EBridgeServiceException ex) {
            portRef.release();
            throw new ToshibaConnectException("Error authenticating with the device at URI: " + uri, ex);
        } catch (RuntimeException ex) {
            portRef.release();
            throw ex;
        }
        logger.debug("ToshibaAdminClient created for {}", hostname);
    }

    /**
     * Builds the workflow events wanted for this server's subscription: READY, COMPLETE and
     * RUNNING, plus SUSPEND when handleSuspend is true, so 3 or 4 events. Both
     * subscribeWorkflowEvent and the missing-event check in
     * dumpAndCleanupWorkflowEventSubscriptions use it, which keeps the two consistent. It is
     * protected, so a subclass can change the set.
     */
    protected Set<WorkflowEventNameType> getWorkflowEvents(boolean handleSuspend) {
        Set<WorkflowEventNameType> wfe = new HashSet<>();
        wfe.add(WorkflowEventNameType.READY);
        wfe.add(WorkflowEventNameType.COMPLETE);
        wfe.add(WorkflowEventNameType.RUNNING);
        if (handleSuspend) {
            wfe.add(WorkflowEventNameType.SUSPEND);
        }
        return wfe;
    }

    /**
     * Sends the admin credentials and stores the returned token in session, overwriting any
     * earlier one. The constructor uses it, and so does each ODCA network change. A service
     * exception propagates and leaves session unchanged. Only the presence of a session and the
     * elapsed time are logged.
     */
    private void adminLogin(String username, String password) throws EBridgeServiceException {
        logger.debug("Logging in admin user on device: {}...", hostname);
        long startTime = System.currentTimeMillis();
        UserAuthenticationType user = new UserAuthenticationType();
        user.setLoginName(username);
        user.setPassword(password);  // TODO should obscure password?
        session = port.login(user);
        long endTime = System.currentTimeMillis();
        logger.debug("Logged in admin user. Session obtained: {} on device: {} took: {} milliseconds", session != null, hostname, endTime - startTime);
    }

    /**
     * Logs out the session and releases portRef in the finally block, even when logout throws.
     * Logout errors of any kind are only logged, so close itself does not throw them.
     */
    @Override
    public void close() {
        logger.debug("SOAP Method: logout on device: {}", hostname);
        try {
            port.logout(session);
        } catch (Exception e) {
            logger.error("Error occurred logging out device session on device: {} due to: {}", hostname, e.toString());
        } finally {
            portRef.release();
        }
    }

    /**
     * Reads the serial number from the basic device info and returns null, with a warning, when
     * the device sends no info object. Service exceptions propagate; logDeviceError catches and
     * logs them when it calls this.
     */
    public String getSerialNumber() throws EBridgeServiceException {
        logger.debug("SOAP Method: getBasicDeviceInfo on device: {}", hostname);
        DeviceBasicInfoType basicInfo = port.getBasicDeviceInfo(session);
        if (basicInfo == null) {
            logger.warn("basicInfo was null on device: {}", hostname);
        }
        String serialNumber = basicInfo == null ? null : basicInfo.getMFPSerialNumber();
        logger.debug("Got basic info with serialNo = {} on device: {}", serialNumber, hostname);
        return serialNumber;
    }

    /**
     * Returns the firmware version string or null. Any exception from the SOAP call is swallowed
     * and gives null. A message containing "Internal server error" in any case also sets a flag,
     * so all later calls on this instance skip the device and return null at once.
     */
    public String getFirmwareNumber() {
        logger.debug("SOAP Method: getAllStandardSoftwareInfo on device: {}", hostname);
        if (allStandardSoftwareInfoCriticalFailure) {
            logger.debug("Preventing actual call due to previous critical failure");
            return null;
        }
        SoftwareListType infoList;
        try {
            infoList = this.port.getAllStandardSoftwareInfo(session);
        } catch (Exception e) {
            if (StringUtils.containsIgnoreCase(e.getMessage(), "Internal server error")) {
                allStandardSoftwareInfoCriticalFailure = true;
            }
            logger.debug("Failed to get firmware due to SOAP error: {}", e.getMessage(), e);
            return null;
        }
        // A null software list object gives null here, which getVersionFromSoftwareList turns into
        // a null result.
        List<SoftwareInfoType> swList = infoList == null ? null : infoList.getSoftware();
        return getVersionFromSoftwareList(swList);
    }

    /**
     * Uses the entry named "SYSTEM SOFTWARE" (any case) if present, otherwise the first entry's
     * version. A null or empty list gives null.
     */
    private String getVersionFromSoftwareList(List<SoftwareInfoType> swareList) {
        String version;
        if (swareList != null && !swareList.isEmpty()) {
            // Starts from the first entry's version, so a list without a SYSTEM SOFTWARE entry
            // still yields a value. Example: entries ("Engine","A") then ("system software","B")
            // give "B"; a single ("Engine","A") gives "A". The loop stops at the first matching
            // name.
            SoftwareInfoType type0 = swareList.get(0);
            version = type0.getVersion();
            for (SoftwareInfoType type : swareList) {
                logger.debug("name: {} firmwareNo: {}", type.getName(), type.getVersion());
                if ("SYSTEM SOFTWARE".equalsIgnoreCase(type.getName())) {
                    version = type.getVersion();
                    break;
                }
            }
            logger.debug("Got software info with firmwareNo = {} on device: {}", version, hostname);
        } else {
            logger.debug("Unable to get the firmwareNo on device: {}", hostname);
            return null;
        }
        return version;
    }

    /**
     * Sets the quota of a local user identified by ID. The quota object comes from
     * getQuotaCategoryType and the call goes through setQuotaWithRetry, so a "Job exists" error is
     * retried. Returns true only when the device reports OPERATION_SUCCEEDED.
     */
    public boolean setQuota(String userId, double balance) throws EBridgeServiceException {
        QuotaCategoryType quota = getQuotaCategoryType(balance);
        OwnerUserType owner = new OwnerUserType();
        owner.setID(userId);
        return setQuotaWithRetry(userId, quota, owner);
    }

    /**
     * Same as setQuota, except the owner is an MDS user identified by user name rather than by ID.
     */
    public boolean setMdsQuota(String userName, double balance) throws EBridgeServiceException {
        QuotaCategoryType quota = getQuotaCategoryType(balance);
        OwnerMDSUserType owner = new OwnerMDSUserType();
        owner.setUserName(userName);
        return setQuotaWithRetry(userName, quota, owner);
    }

    /**
     * Logs a user in on the panel through MDS with loginMDSToken, using the admin session.
     */
    public boolean loginMdsToken(
            final String username,
            @Nullable final BasicUserDetails userDetails,
            final ToshibaPermissions permissions,
            @Nullable final Locale locale)
            throws EBridgeServiceException {
        logger.info("Logging in user via MDS using loginMDSToken: {}, hostname: {}", username, hostname);
        // No balance and unrestricted=false are passed here, unlike startRemoteMdsSession, which
        // supplies both.
        final MDSUserInfoType mdsUser = this.createMdsUser(
                username, userDetails, permissions, locale, null, false);
        final LoginMDSResponseType response = this.port.loginMDSToken(mdsUser, session);
        logger.debug("Logged in user via MDS using loginMDSToken: {}, hostname: {}, result: {}",
                username, hostname, (response != null ? response.getResult() : null));
        // A null response counts as failure, as does any result other than OPERATION_SUCCEEDED.
        return response != null && OperationResultType.OPERATION_SUCCEEDED == response.getResult();
    }

    /**
     * Calls setAllQuota, retrying only while the device answers with a message containing "Job
     * exists" in any case. Attempts run from 1 to MAXIMUM_RETRY_ATTEMPTS with
     * CHANGE_EWB_DELAY_MILLIS between them; with 5 and 1000 that is at most 5 calls and 4 seconds
     * of sleep. On attempt 5, or on any other service error, the exception is rethrown. Exceptions
     * of other types are not caught at all.
     */
    private boolean setQuotaWithRetry(String userId, QuotaCategoryType quota, OwnerType owner) throws EBridgeServiceException {
        int errorLimit = MAXIMUM_RETRY_ATTEMPTS;
        int quotaErrorDelayMillis = CHANGE_EWB_DELAY_MILLIS;
        // Text for the log lines only: the total balance when the total quota is enabled, else
        // "disabled". quota.getTotal() is read without a null check.
        String balanceStr = quota.getTotal().isEnable() ? quota.getTotal().getBalance() : "disabled";
        int i = 1;
        // Leaves only by returning a result or throwing; i counts the attempt just made.
        while (true) {
            try {
                logger.debug("SOAP Method: setAllQuota (attempt {}) for userId: {}, balance: {} on device: {}", i, userId, balanceStr, hostname);
                long startTime = System.currentTimeMillis();
                OperationResultType result = port.setAllQuota(owner, quota, session);
                long endTime = System.currentTimeMillis();
                logger.debug("Set quota (attempt {} complete for userId: {} on device: {} took {} milliseconds", i, userId, hostname, endTime - startTime);
                // Any result other than success, including null, returns false without retrying;
                // only exceptions trigger retries.
                return result == OperationResultType.OPERATION_SUCCEEDED;
            } catch (EBridgeServiceException e) {
                // The check i != errorLimit stops retrying once the 5th attempt has failed.
                if (StringUtils.containsIgnoreCase(e.getMessage(), "Job exists") && i != errorLimit) {
                    logger.debug("Job exists error on set quota for userId: {} (attempt {}) - sleep for {} millis before retrying", userId, i, quotaErrorDelayMillis);
                    sleepMillis(quotaErrorDelayMillis);
                    i++;
                } else {
                    logger.debug("Job exists error on set quota for userId: {} (attempt {}). Stop after {} attempts.", userId, i, errorLimit);
                    throw e;
                }
            }
        }
    }

    /**
     * Sleeps without stopping early on interrupt; Guava's helper restores the thread's interrupt
     * flag afterwards. Both retry loops and the network-setting pause go through here. It is
     * protected, so a subclass can replace the wait.
     */
    protected void sleepMillis(long ms) {
        Uninterruptibles.sleepUninterruptibly(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Disables a local user's quota by sending a category whose total quota is disabled and whose
     * other parts are left unset. It goes through the same retry as setQuota.
     */
    public boolean disableQuota(String userId) throws EBridgeServiceException {
        logger.debug("Disable quota for userId: {} on device: {}", userId, hostname);

        QuotaType disableQuota = new QuotaType();
        disableQuota.setEnable(false);

        QuotaCategoryType quotaCategory = new QuotaCategoryType();
        quotaCategory.setTotal(disableQuota);

        OwnerUserType owner = new OwnerUserType();
        owner.setID(userId);

        return setQuotaWithRetry(userId, quotaCategory, owner);
    }

    /**
     * MDS-user counterpart of disableQuota, keyed by user name instead of ID.
     */
    public boolean disableMdsQuota(String userName) throws EBridgeServiceException {
        logger.debug("Disable quota for MDS username: {} on device: {}", userName, hostname);
        QuotaType disableQuota = new QuotaType();
        disableQuota.setEnable(false);

        QuotaCategoryType quotaCategory = new QuotaCategoryType();
        quotaCategory.setTotal(disableQuota);

        OwnerMDSUserType owner = new OwnerMDSUserType();
        owner.setUserName(userName);

        return setQuotaWithRetry(userName, quotaCategory, owner);
    }

    /**
     * Set the device quota settings (i.e. costs).
     */
    public boolean setQuotaSettings(ToshibaCostSettings costs) throws EBridgeServiceException {
        // Builds the local job quota costs from the five per-page costs and sends them in one
        // setQuotaManagementSetting call. Returns true only on OPERATION_SUCCEEDED.
        double colorSmallCost = costs.getColorSmallCostPerPage();
        double colorLargeCost = costs.getColorLargeCostPerPage();
        double blackSmallCost = costs.getGrayscaleSmallCostPerPage();
        double blackLargeCost = costs.getGrayscaleLargeCostPerPage();
        double scanCost = costs.getScanCostPerPage();
        logger.debug("SOAP Method: setQuotaManagementSetting for {} colorSmallCost={} colorLargeCost={} blackSmallCost={} blackLargeCost={} scanCost={}", hostname, colorSmallCost, colorLargeCost, blackSmallCost, blackLargeCost, scanCost);
        QuotaManagementSettingType quotaSetting = new QuotaManagementSettingType();
        JobQuotaType jobQuota = new JobQuotaType();
        PrintQuotaType printQuota = new PrintQuotaType();
        FaxQuotaType faxQuota = new FaxQuotaType();
        ScanQuotaType scanQuota = new ScanQuotaType();

        // Costs are sent as Double.toString text. For example, 0.05 gives "0.05" and 2 gives
        // "2.0". Values below 0.001 switch to exponent form, so 0.0005 gives "5.0E-4".
        String colorSmallCostStr = Double.toString(colorSmallCost);
        String colorLargeCostStr = Double.toString(colorLargeCost);
        String blackSmallCostStr = Double.toString(blackSmallCost);
        String blackLargeCostStr = Double.toString(blackLargeCost);
        String scanCostStr = Double.toString(scanCost);

        // Print costs
        SizeQuotaType printBlack = new SizeQuotaType();
        printBlack.setLarge(blackLargeCostStr);
        printBlack.setSmall(blackSmallCostStr);
        SizeQuotaType printFullColor = new SizeQuotaType();
        printFullColor.setLarge(colorLargeCostStr);
        printFullColor.setSmall(colorSmallCostStr);
        // Twin-colour pages are charged the same large and small costs as full-colour pages.
        SizeQuotaType printTwinColor = new SizeQuotaType();
        printTwinColor.setLarge(colorLargeCostStr);
        printTwinColor.setSmall(colorSmallCostStr);
        printQuota.setBlack(printBlack);
        printQuota.setFullColor(printFullColor);
        printQuota.setMonoColor(null); // TODO can this be a realistically non-null value?
        printQuota.setTwinColor(printTwinColor);

        // Scan costs
        scanQuota.setBlackScan(scanCostStr);
        // Black and colour scans share one per-page cost.
        scanQuota.setColorScan(scanCostStr);

        // Job level costs
        jobQuota.setEnable(true);
        jobQuota.setFax(faxQuota); // Fine, but we don't allow the device to throw any costs on faxes // TODO: Should we allow the device to throw costs on? :)
        jobQuota.setPrint(printQuota);
        jobQuota.setScan(scanQuota);

        // Only the local job quota part of the management setting is filled, with its enable flag
        // set true above.
        quotaSetting.setLocalQuota(jobQuota);

        long startTime = System.currentTimeMillis();
        OperationResultType result = port.setQuotaManagementSetting(quotaSetting, session);
        long endTime = System.currentTimeMillis();
        logger.debug("Set quota settings complete on device: {} took {} milliseconds", hostname, endTime - startTime);
        return result == OperationResultType.OPERATION_SUCCEEDED;
    }

    /**
     * This method only gets print, scan and fax sent logs, for the period from startID onwards.
     */
    public LogType getLogs(int startId, int startEntry, int maxEntries) throws EBridgeServiceException {
        // Fetches one page of print, scan and fax-sent log entries whose Id is at least startId.
        // Paging by startEntry and maxEntries applies within that filtered result, so further
        // pages are read by raising startEntry with the same startId. The device's LogType is
        // returned as is.
        logger.debug("SOAP Method: getLog for: {} - startID: {}, startEntry: {}, maxEntries: {}", hostname, startId, startEntry, maxEntries);

        PagingFilterType pagingFilter = new PagingFilterType();
        pagingFilter.setStartEntry(startEntry);
        pagingFilter.setMaxCount(maxEntries);
        // Logs the inclusive entry range; for example, startEntry 1 with maxEntries 50 shows 1 -
        // 50.
        logger.debug("pagingFilter: {} - {}", startEntry, startEntry + maxEntries - 1);

        FilterListType filterList = new FilterListType();
        List<SearchKeyType> keyFilter = filterList.getFilter();

        SearchKeyType searchKey = new SearchKeyType();
        searchKey.setKey("Id");
        // The value is range text; for example, startId 42 gives "42-1999888999".
        searchKey.getValue().add(String.format("%d-1999888999", startId)); // Get all log entries from startId up to 1999888999 (an arbitrary large number)
        logger.debug("Filter: key='{}', value='{}'", searchKey.getKey(), searchKey.getValue().get(0));
        keyFilter.add(searchKey);

        List<LogNameType> logTypes = new ArrayList<>();
        logTypes.add(LogNameType.PRINT);
        logTypes.add(LogNameType.SCAN);
        logTypes.add(LogNameType.FAX_SENT);

        return port.getLog(logTypes, filterList, pagingFilter, session);
    }

    /**
     * Wraps one URL in a fresh single-entry address list, the form that the subscription and
     * unsubscription calls take addresses in.
     */
    private AddressListType addressList(String appServerUrl) {
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();
        addresses.add(appServerUrl);
        return addressList;
    }

    /**
     * Removes this server's user event subscription for the same event set that subscribeUserEvent
     * uses for this version. When the version supports external app authentication, it then
     * removes the credential event subscription too. The user event result is only logged, and a
     * service exception stops the method before the credential step.
     */
    public void unsubscribeUserEvent(String appServerUrl, ToshibaDeviceVersion version) throws EBridgeServiceException {
        UserEventNameListType supportedEvents = getSupportedEvents(version);
        AddressListType addressList = addressList(appServerUrl);
        OperationResultType result = port.unsubscribeUserEvent(supportedEvents, addressList, session);
        logger.debug("Unsubscribed from user event with result: {}", result);

        if (version.isExternalAppAuthSupported()) {
            unsubscribeFromUserCredentialEvents(appServerUrl);
        }
    }

    /**
     * Subscribes appServerUrl to the version's user events. When the device says the subscription
     * is "already registered", it compares what is registered with what is wanted: a mismatch
     * leads to unsubscribe then subscribe again, and a match leads to a renewal. Any other service
     * error is rethrown.
     */
    public void subscribeUserEvent(String appServerUrl, ToshibaDeviceVersion version) throws EBridgeServiceException {
        logger.debug("Subscribing to user events for device: {} and app server: {}", hostname, appServerUrl);
        AddressListType addressList = addressList(appServerUrl);
        SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
        subscriptionInfo.setAddressList(addressList);
        UserEventNameListType supportedEvents = getSupportedEvents(version);
        try {
            OperationResultType result = port.subscribeUserEvent(supportedEvents, subscriptionInfo, session);
            logger.debug("Subscribed to user events with result: {}", result);
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already registered")) { // If the service was already registered for some reason
                List<UserEventListSubscriptionInfoType> subscribedEventsInfo = port.getAllUserEventSubscriptionInfo(session);
                // Takes only the first event name of each subscription on the device, across every
                // address, not only appServerUrl.
                List<UserEventNameType> subscribedEvents = subscribedEventsInfo.stream()
                        .map(event -> event.getEventNameList().getEventName().get(0))
                        .collect(Collectors.toList());
                // Compares as collections with counts, ignoring order. Wanted LOG_OUT, LOG_IN,
                // CARD_READING against registered first names LOG_IN, LOG_OUT is a mismatch;
                // LOG_IN, LOG_OUT against LOG_OUT, LOG_IN is a match.
                if (!CollectionUtils.isEqualCollection(supportedEvents.getEventName(), subscribedEvents)) {
                    logger.debug("Subscribed events do not match supported events. Calling unsubscribeUserEvent & subscribeUserEvent again.");
                    // Sends a null event list with this server's address, then subscribes the
                    // wanted set again; errors from either call propagate.
                    port.unsubscribeUserEvent(null, addressList, session);
                    OperationResultType result = port.subscribeUserEvent(supportedEvents, subscriptionInfo, session);
                    logger.debug("Re-subscribed to user events with result: {}", result);
                } else {
                    logger.debug("Renewing user event subscription. Calling renewUserEventSubscription.");
                    // The renewal also passes a null event list, with the same subscription info
                    // as the failed subscribe.
                    OperationResultType result = port.renewUserEventSubscription(null, subscriptionInfo, session);
                    logger.debug("Renewed user event subscription with result: {}", result);
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds a new one-item list holding the user credential event name on each call.
     */
    private StringListType credentialEventList() {
        StringListType eventList = new StringListType();
        eventList.getItem().add(USER_CREDENTIAL_EVENT_TYPE);
        return eventList;
    }

    /**
     * Subscribes appServerUrl to credential events. Both service exceptions and SOAP faults are
     * caught. A message containing "limit reached" (case-sensitive) leads to a renewal with the
     * same list and address; anything else is logged and rethrown.
     */
    public void subscribeToUserCredentialEvents(String appServerUrl) throws EBridgeServiceException, SOAPFaultException {
        logger.debug("Subscribing to user credential events for device: {} and app server: {}", hostname, appServerUrl);
        AddressListType addressList = addressList(appServerUrl);
        SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
        subscriptionInfo.setAddressList(addressList);
        try {
            OperationResultType result = this.port.subscribeCredentialEvent(credentialEventList(), subscriptionInfo, session);
            logger.debug("Subscribed to user events with result: {}", result);
        } catch (EBridgeServiceException | SOAPFaultException e) {
            if (e.getMessage().contains("limit reached")) {
                logger.debug("Renew credential event subscriptions for address: {}", appServerUrl);
                OperationResultType result = this.port.renewCredentialEventSubscription(credentialEventList(), subscriptionInfo, session);
                logger.debug("Renewed credential event subscription with result: {}", result);
            } else {
                logger.debug("Failed to subscribe to user credential events: {}", e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Removes the credential event subscription for appServerUrl. unsubscribeUserEvent calls it
     * only when the version supports external app authentication.
     */
    private void unsubscribeFromUserCredentialEvents(String appServerUrl) throws EBridgeServiceException {
        logger.debug("Subscribing to user credential events for device: {} and app server: {}", hostname, appServerUrl);
        this.port.unsubscribeCredentialEvent(credentialEventList(), addressList(appServerUrl), session);
        logger.debug("Subscribed to user credential events for device: {} and app server: {}", hostname, appServerUrl);
    }

    /**
     * Event set for user event subscriptions: LOG_OUT and LOG_IN, plus CARD_READING when the
     * version supports card reader events, so 2 or 3 entries in that order.
     */
    private UserEventNameListType getSupportedEvents(ToshibaDeviceVersion version) {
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
     * Tests whether an address has the form of this server software's subscription URLs, by a
     * fixed path suffix or a fixed host fragment. The cleanup methods only unsubscribe addresses
     * that pass this test.
     */
    private Boolean isPaperCutSubscriptionUrl(String address) {
        return address.endsWith("/device/toshiba/soap/")
                || address.contains("devices.printco.example");
    }

    /**
     * Return the address of an "other" server whose subscription was found for unsubscribing, if any
     */
    public String dumpAndCleanupCredentialEventSubscriptions(String message, String unsubscribeOtherServersIfNoThisUrl) {
        // With debug logging off and no URL to keep, there is nothing to log and nothing to clean,
        // so the device is not called.
        if (!logger.isDebugEnabled() && unsubscribeOtherServersIfNoThisUrl == null) {
            return null;
        }
        // Holds the last matching other-server address. It is set before the unsubscribe call, so
        // it is returned even when that call fails.
        String otherServerAddr = null;
        try {
            logger.debug("SOAP Method: getAllCredentialEventSubscriptionInfo");
            List<CredentialEventListSubscriptionInfoType> subscribedEventsInfo = port.getAllCredentialEventSubscriptionInfo(session);
            for (CredentialEventListSubscriptionInfoType i : subscribedEventsInfo) {
                // Event and address lists are flattened to comma-joined text for the debug line.
                String event = i.getEventNameList().getItem().stream().collect(Collectors.joining(", "));
                SubscriptionInfoType infoType = i.getSubscriptionInfo();
                AddressListType addressList = infoType.getAddressList();
                String addressStr = addressList.getAddress().stream().collect(Collectors.joining(", "));
                Duration duration = infoType.getExpiry();
                logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, event, addressStr, duration);
                if (unsubscribeOtherServersIfNoThisUrl != null) {
                    // Only single address subscriptions of ours are cleaned up
                    if (addressList.getAddress().size() == 1) {
                        String address = addressList.getAddress().get(0);
                        // Unsubscribes a single-address subscription only when it is not the URL
                        // to keep and passes the address test. For example, if this server's URL
                        // is kept while a second URL of the same form is registered, the second
                        // one is removed.
                        if (!address.equals(unsubscribeOtherServersIfNoThisUrl) && isPaperCutSubscriptionUrl(address)) {
                            try {
                                otherServerAddr = address;
                                logger.info("SOAP Method: unsubscribeCredentialEvent: {}, events: {}", address, event);
                                // The unsubscribe passes a fresh credential event list together
                                // with the found subscription's own address list.
                                OperationResultType result = this.port.unsubscribeCredentialEvent(credentialEventList(), addressList, session);
                                logger.debug("unsubscribeCredentialEvent result: {}", result);
                            } catch (Exception e) {
                                // Don't throw an exception here as this is a recovery routine
                                logger.debug("Unable to unsubscribe credential events: {} Events: {}. Error: {}", address, event, e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (EBridgeServiceException e) {
            // A failed listing is logged, and the method then returns null.
            logger.debug("Failed to get user credential events subscription information: {}", e.getMessage());
        }
        return otherServerAddr;
    }

    /**
     * Return the address of an "other" server whose subscription was found for unsubscribing, if any
     */
    public String dumpAndCleanupUserEventSubscriptions(String message, String unsubscribeOtherServersIfNoThisUrl) {
        // Same early exit and return rule as dumpAndCleanupCredentialEventSubscriptions, applied
        // to user event subscriptions.
        if (!logger.isDebugEnabled() && unsubscribeOtherServersIfNoThisUrl == null) {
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
                logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, eventStr, addrStr, duration);
                if (unsubscribeOtherServersIfNoThisUrl != null) {
                    // Only single address subscriptions of ours are cleaned up
                    if (addrList.getAddress().size() == 1) {
                        String addr = addrList.getAddress().get(0);
                        if (!addr.equals(unsubscribeOtherServersIfNoThisUrl) && isPaperCutSubscriptionUrl(addr)) {
                            try {
                                foundOtherServerAddr = addr;
                                logger.info("SOAP Method: unsubscribeUserEvent: {}, events: {}", addr, eventStr);
                                // The found subscription's own event list and address list are
                                // passed back unchanged to unsubscribeUserEvent.
                                OperationResultType res = port.unsubscribeUserEvent(eventList, addrList, session);
                                logger.debug("unsubscribeUserEvent result: {}", res);
                            } catch (Exception e) {
                                // Don't throw an exception here as this is a recovery routine
                                logger.debug("Unable to unsubscribe: {} Events: {}. Error: {}", addr, eventStr, e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } catch (EBridgeServiceException e) {
            // A failed listing is logged, and the method then returns null.
            logger.debug("Failed to get user event subscription information");
        }
        return foundOtherServerAddr;
    }

    /**
     * Return the address of an "other" server whose subscription was found for unsubscribing, if any
     *
     * @param checkEventSubscriptions : If true we will go in search of subscriptions not for this server
     *                                and attempt to unsubscribe them, and check this server's
     *                                subscription for missing events.
     */
    public String dumpAndCleanupWorkflowEventSubscriptions(String message, String appServerUrl, boolean checkEventSubscriptions,
                                                           boolean handleSuspend) {
        // Here the early exit depends on checkEventSubscriptions rather than on a URL, and
        // appServerUrl is the address to keep.
        if (!logger.isDebugEnabled() && !checkEventSubscriptions) {
            return null;
        }
        // Collects the event names of every subscription whose address list includes appServerUrl,
        // for the missing-event check after the loop.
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
                logger.debug("Subscription for {} [events: {}] [addresses: {}] [duration: {}]", message, eventStr, addrStr, duration);

                if (checkEventSubscriptions) {
                    List<WorkflowEventNameType> eventNames = eventList.getEventName();
                    if (addrList.getAddress().contains(appServerUrl)) {
                        workflowEvents.addAll(eventNames);
                    }
                    // Only single address subscriptions of ours are cleaned up
                    if (addrList.getAddress().size() == 1) {
                        String addr = addrList.getAddress().get(0);
                        // StringUtils.equals treats a null appServerUrl as different from any
                        // address. So with a null URL, each single-address subscription that
                        // passes the address test is removed.
                        boolean otherServerAddress = isPaperCutSubscriptionUrl(addr) && !StringUtils.equals(appServerUrl, addr);
                        if (otherServerAddress) {
                            try {
                                foundOtherServerAddr = addr;
                                logger.info("SOAP Method: unsubscribeWorkflowEvent: {}, events: {}", addr, eventStr);
                                // A blank workflow id is sent as null through trimToNull; the
                                // registered event list and address list are passed back
                                // unchanged.
                                OperationResultType res = port.unsubscribeWorkflowEvent(eventList, addrList, StringUtils.trimToNull(info.getWorkflowId()), session);
                                logger.debug("unsubscribeWorkflowEvent result: {}", res);
                            } catch (Exception e) {
                                // Don't throw an exception here as this is a recovery routine
                                logger.debug("Unable to unsubscribe: {} Events: {}. Error: {}", addr, eventStr, e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            // With no subscription for this server nothing is unsubscribed here; subscribing is
            // left to the caller.
            if (checkEventSubscriptions && !workflowEvents.isEmpty()) {
                // Computes wanted minus present. With handleSuspend true and READY, COMPLETE,
                // RUNNING present, SUSPEND remains, so unsubscribeWorkflowEvent drops the
                // subscription for appServerUrl. With handleSuspend false and all four present,
                // nothing remains and nothing changes, because extra events are never removed
                // here.
                Set<WorkflowEventNameType> wantedEvents = new HashSet<>(getWorkflowEvents(handleSuspend));
                wantedEvents.removeAll(workflowEvents);
                if (!wantedEvents.isEmpty()) {
                    logger.debug("Discovered missing events on workflow subscription and so unsubscribe them all");
                    try {
                        unsubscribeWorkflowEvent(appServerUrl);
                    } catch (Exception e) {
                        // Don't throw an exception here as this is a recovery routine
                        logger.debug("Unable to unsubscribe all events for: {}. Error: {}", appServerUrl, e.getMessage(), e);
                    }
                }
            }
        } catch (EBridgeServiceException e) {
            // A failed listing is logged, and the method then returns null.
            logger.debug("Failed to get workflow event subscription information");
        }
        return foundOtherServerAddr;
    }

    private static String getEventString(WorkflowEventNameListType eventList) {
        return StringUtils.join(eventList.getEventName(), ", ");
    }

    /**
     * Sends an empty event list with no workflow id for appServerUrl.
     * dumpAndCleanupWorkflowEventSubscriptions calls this to drop all events for that address.
     * Errors propagate.
     */
    public void unsubscribeWorkflowEvent(String appServerUrl) throws EBridgeServiceException {
        WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();
        logger.debug("SOAP Method: unsubscribeWorkflowEvent for device: {}", hostname);
        addresses.add(appServerUrl);
        OperationResultType result = this.port.unsubscribeWorkflowEvent(workflowEventNameList, addressList, null, session);
        logger.debug("Unsubscribed from workflow event with result: {}", result);
    }

    /**
     * Subscribes appServerUrl to the given events with no workflow id. An "already registered"
     * reply becomes a renewal with the same list; any other service error is rethrown.
     */
    private void subscribeWorkflowEvent(String appServerUrl, Set<WorkflowEventNameType> eventTypes) throws EBridgeServiceException {
        WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();
        SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();
        logger.debug("SOAP Method: subscribeWorkflowEvent: completion on device: {}", hostname);
        addresses.add(appServerUrl);
        subscriptionInfo.setAddressList(addressList);
        List<WorkflowEventNameType> events = workflowEventNameList.getEventName();
        events.addAll(eventTypes);
        // Stays null here, for both the subscribe and the renewal.
        String workflowId = null;
        try {
            OperationResultType result = port.subscribeWorkflowEvent(workflowEventNameList, subscriptionInfo, workflowId, session);
            logger.debug("Subscribed to workflow event with result: {}", result);
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already registered")) { // If the service was already registered for some reason
                logger.debug("SOAP Method: renewWorkflowEventSubscription");
                OperationResultType result = port.renewWorkflowEventSubscription(workflowEventNameList, subscriptionInfo, workflowId, session);
                logger.debug("Renewed workflow event with result: {}", result);
            } else {
                throw e;
            }
        }
    }

    /**
     * Public entry point that subscribes with the event set from getWorkflowEvents.
     */
    public void subscribeWorkflowEvent(String appServerUrl, boolean handleSuspend) throws EBridgeServiceException {
        subscribeWorkflowEvent(appServerUrl, getWorkflowEvents(handleSuspend));
    }

    /**
     * Reads every permission name of the Administrator role, disabled ones included, as the set of
     * permissions the device offers, and logs a sanity check of it.
     */
    public ToshibaPermissions getAllUserPermissions() throws EBridgeServiceException {
        ToshibaPermissions allDevicePerms = getUserRolePermissions("Administrator", true);
        allDevicePerms.logSanityTestPermissions(getHostname());
        return allDevicePerms;
    }

    /**
     * Creates or updates four or five roles from the device's permission set: full access, all but
     * CopyJob, all but ColorPrint, a fixed print-only set, and an EWBAccess-only role when
     * EWBAccess exists. Each role goes through createRole, so an existing role with other
     * permissions is replaced. This method also sets hasEwbAccess for importRoleInfoFile.
     */
    public void createRoles() throws EBridgeServiceException {
        logger.debug("Create the PrintCo roles we need");
        ToshibaPermissions allPerms = getAllUserPermissions();

        // userfullaccess
        createRole("userfullaccess", allPerms.getPermissions());

        // usernocopy
        ToshibaPermissions noCopyPerms = new ToshibaPermissions(allPerms.getPermissions());
        noCopyPerms.remove("CopyJob");
        createRole("usernocopy", noCopyPerms.getPermissions());

        // usernocolor
        ToshibaPermissions noColorPerms = new ToshibaPermissions(allPerms.getPermissions());
        noColorPerms.remove("ColorPrint");
        createRole("usernocolor", noColorPerms.getPermissions());

        // userprintonly
        Set<String> printOnlyPerms;
        // Devices without ColorPrint get the black-and-white print-only set; all others get the
        // colour one.
        if (!allPerms.contains("ColorPrint")) {
            printOnlyPerms = ToshibaPermissions.PRINT_ONLY_PERMS_BW_ONLY_V2;
        } else {
            printOnlyPerms = ToshibaPermissions.PRINT_ONLY_PERMS_COLOUR_V2;
        }
        createRole("userprintonly", printOnlyPerms);

        // usernoaccess (only if the device has the EWB access permission)
        if (allPerms.contains("EWBAccess")) {
            // Set before createRole runs, so the flag is true even if creating this role then
            // throws.
            hasEwbAccess = true;
            createRole("usernoaccess", Collections.singleton("EWBAccess"));
        }
    }

    /**
     * Flattens the permissions of all privileges in the role into one set of names, so duplicates
     * across privileges collapse. With includeDisabled false only enabled permissions are kept,
     * which matches createRole enabling every permission it writes.
     */
    private Set<String> getRolePermissions(String roleName, boolean includeDisabled) throws EBridgeServiceException {
        logger.debug("SOAP Method: getRole: {} includeDisabled: {} for device: {}", roleName, includeDisabled, hostname);
        RoleSettingType roleSetting = port.getRole(roleName, session);
        List<PrivilegeType> privileges = roleSetting.getPrivilege();
        Set<String> permissions = privileges.stream()
                .flatMap(p -> p.getPermission().stream())
                .filter(p -> includeDisabled || p.isEnable())
                .map(NameEnableType::getName)
                .collect(Collectors.toSet());
        logger.debug("getRole enabled permissions result: " + permissions);
        return permissions;
    }

    /**
     * Wraps getRolePermissions in ToshibaPermissions so callers can use its operations, such as
     * equals in createRole.
     */
    private ToshibaPermissions getUserRolePermissions(String roleName, boolean includeDisabled) throws EBridgeServiceException {
        Set<String> perms = getRolePermissions(roleName, includeDisabled);
        return new ToshibaPermissions(perms);
    }

    /**
     * Best-effort delete: every exception is logged at debug level and dropped, so a failed delete
     * shows up only when the following createRole is rejected.
     */
    private void deleteRole(String roleName) {
        try {
            OperationResultType result = port.deleteRole(roleName, session);
            logger.debug("Delete role: {}", result);
        } catch (Exception e) {
            logger.debug("Delete role: {}", e.getMessage(), e);
        }
    }

    /**
     * If the role exists yet the permissions are different then delete the role and re-create with desired
     * permissions (otherwise ignore error and continue)
     */
    private void createRole(String roleName, Set<String> permSet) throws EBridgeServiceException {
        // Builds a role of type ADMIN with one privilege named after the role, holding each
        // non-empty permission name as enabled. On a creation error, "already exists" triggers the
        // compare-and-replace, and "limit reached" in any case becomes a new exception with a
        // message for the admin and the same fault info. Anything else is rethrown.
        logger.debug("SOAP Method: createRole: {} for device: {}, perms: {}", roleName, hostname, permSet);
        RoleSettingType roleSetting = new RoleSettingType();
        PrivilegeType privilege = new PrivilegeType();
        roleSetting.setName(roleName);
        roleSetting.setDescription(roleName);
        roleSetting.setType(RoleTypeNameType.ADMIN);
        List<PrivilegeType> privileges = roleSetting.getPrivilege();
        privileges.add(privilege);
        privilege.setName(roleName);
        List<NameEnableType> permissions = privilege.getPermission();
        for (String perm : permSet) {
            // Null and empty names are skipped, so no blank permissions are sent.
            if (StringUtils.isEmpty(perm)) {
                continue;
            }
            NameEnableType nameEnableType = new NameEnableType(); // TODO need to base each name on the list of features active on the device
            permissions.add(nameEnableType);
            nameEnableType.setEnable(true);
            nameEnableType.setName(perm);
        }
        try {
            OperationResultType result = port.createRole(roleSetting, session);
            logger.debug("Create role result: {}", result);
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already exists")) {
                logger.debug("Role already registered");
                ToshibaPermissions existingPerms = getUserRolePermissions(roleName, false);
                logger.debug("existing perms: {}", existingPerms);
                logger.debug("desired perms: {}", permSet);

                // Compares against enabled permissions only. For example, an existing role with
                // CopyJob disabled does not match a wanted set that includes CopyJob, so the role
                // is recreated.
                if (existingPerms.equals(new ToshibaPermissions(permSet))) {
                    logger.debug("Permissions on role: {} have not changed so leave alone", roleName);
                } else {
                    logger.debug("Existing role doesn't match with the permissions we need so recreate role: {}", roleName);
                    // The same roleSetting object is sent again after the delete; a second failure
                    // now propagates.
                    deleteRole(roleName);
                    OperationResultType result = port.createRole(roleSetting, session);
                    logger.debug("Recreate role result: {}", result);
                }
            } else if (StringUtils.containsIgnoreCase(e.getMessage(), "limit reached")) {
                String msg = "Unable to create roles. PrintCo requires 3 roles and Toshiba allows a maximum of 30 roles. Please delete unneeded roles in TopAccess.";
                throw new EBridgeServiceException(msg, e.getFaultInfo());
            } else {
                throw e;
            }
        }
    }

    /**
     * Set LDAP mapping to assign users to roles.
     */
    public void importRoleInfoFile() throws EBridgeServiceException {
        // Uploads a role-mapping XML that assigns roles by the directory attribute department:
        // user-full-access to userfullaccess, user-no-copy to usernocopy, user-no-color to
        // usernocolor, user-print-only to userprintonly, and user-no-access to usernoaccess only
        // when hasEwbAccess is true. The upload replaces the device's current mapping (OVERWRITE).
        logger.debug("SOAP Method: importRoleInfoFile for device: {}", hostname);
        String roleMappingString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<RoleSetting xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.toshibatec.co.jp/e-STUDIO/2009/12/System/RoleMap/v1.3\">\n" +
                "<RoleSet>\n" +
                "<Condition>\n" +
                "<AttributeName>department</AttributeName>\n" +
                "<AttributeValue>user-full-access</AttributeValue>\n" +
                "</Condition>\n" +
                "<Role>userfullaccess</Role>\n" +
                "</RoleSet>\n" +
                "<RoleSet>\n" +
                "<Condition>\n" +
                "<AttributeName>department</AttributeName>\n" +
                "<AttributeValue>user-no-copy</AttributeValue>\n" +
                "</Condition>\n" +
                "<Role>usernocopy</Role>\n" +
                "</RoleSet>\n" +
                "<RoleSet>\n" +
                "<Condition>\n" +
                "<AttributeName>department</AttributeName>\n" +
                "<AttributeValue>user-no-color</AttributeValue>\n" +
                "</Condition>\n" +
                "<Role>usernocolor</Role>\n" +
                "</RoleSet>\n" +
                "<RoleSet>\n" +
                "<Condition>\n" +
                "<AttributeName>department</AttributeName>\n" +
                "<AttributeValue>user-print-only</AttributeValue>\n" +
                "</Condition>\n" +
                "<Role>userprintonly</Role>\n" +
                "</RoleSet>\n" +
                (hasEwbAccess ?
                        "<RoleSet>\n" + // only if EWB access is supported
                                "<Condition>\n" +
                                "<AttributeName>department</AttributeName>\n" +
                                "<AttributeValue>user-no-access</AttributeValue>\n" +
                                "</Condition>\n" +
                                "<Role>usernoaccess</Role>\n" +
                                "</RoleSet>\n"
                        : "") +
                "</RoleSetting>\n";
        DataSource ds = null;
        // The XML is encoded as UTF-8 bytes, matching its declared encoding, and sent as a binary
        // attachment.
        ds = new ByteArrayDataSource(roleMappingString.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        DataHandler dh = new DataHandler(ds);
        // Only the result is logged; a non-success result does not raise an error.
        OperationResultType result = this.port.importRoleInfoFile("LDAP_Role_Mapping.xml", dh, ImportMethodNameType.OVERWRITE, session);
        logger.debug("Result for importRoleInfoFile: {}", result);
    }

    /**
     * This may not be needed. To counter-act lockScreen.
     */
    @SuppressWarnings("unused")
    public void releaseScreen() throws EBridgeServiceException {
        // Releases the screen lock taken by lockScreen; the result is only logged.
        logger.debug("Releasing screen");
        OperationResultType result = this.port.releaseScreen(session);
        logger.debug("Result of releaseScreen: {}", result);
    }

    /**
     * This may not be needed.
     */
    @SuppressWarnings("unused")
    public void lockScreen() throws EBridgeServiceException {
        // Locks the panel screen; the result is only logged.
        logger.debug("Locking screen");
        OperationResultType result = this.port.lockScreen(session);
        logger.debug("Result of lockScreen: {}", result);
    }

    /**
     * Ends the given workflow on the device. It is package-private, so only code in this package
     * can call it.
     */
    void endWorkflow(String workflowId) throws EBridgeServiceException {
        OperationResultType result = this.port.endWorkflow(workflowId, session);
        logger.debug("Result for endWorkflow: {}", result);
    }

    /**
     * Never returns null: a null reply or a service exception gives
     * ToshibaMdsSettings.unsupported(), and the exception is logged with device details.
     */
    @Nonnull
    public ToshibaMdsSettings getMdsSettings() {
        try {
            MDSSettingType deviceMdsSetting = port.getMDSSetting(session);
            if (deviceMdsSetting == null) {
                logger.error("Unable to get the MDS setting for the device");
                return ToshibaMdsSettings.unsupported();
            }
            ToshibaMdsSettings mdsSettings = internalizeMdsSettings(deviceMdsSetting);
            logger.debug("MDS mode on {}: {}", hostname, deviceMdsSetting);
            return mdsSettings;
        } catch (EBridgeServiceException e) {
            logDeviceError("MDS settings not found or return an error", e);
            return ToshibaMdsSettings.unsupported();
        }
    }

    /**
     * Writes MDS settings only when needed and returns what the device should now hold. Example:
     * if MDS was enabled with visualization off and mdsMode is true, there is no mode change, but
     * visualization must be turned on, so a write happens. If MDS was disabled and mdsMode is
     * false, there is nothing to do and the input is returned. Unsupported devices are skipped.
     */
    @Nonnull
    public ToshibaMdsSettings updateMdsConfiguration(boolean mdsMode, ToshibaMdsSettings previousMdsSettings) throws EBridgeServiceException {
        if (previousMdsSettings.isSupported()) {
            boolean changingMode = previousMdsSettings.isEnabled() != mdsMode;
            boolean needToEnableVisualization = mdsMode && !previousMdsSettings.isDisplayVisualization();
            // Set MDS mode if needed
            if (changingMode || needToEnableVisualization) {
                MDSSettingType newMdsSettings = new MDSSettingType();
                newMdsSettings.setEnable(mdsMode);
                // Visualization is always sent as on, including when turning MDS off.
                newMdsSettings.setEnableDisplayVisualization(true);
                OperationResultType result = port.setMDSSetting(newMdsSettings, session);
                logger.debug("Configuring MDS for {}, result: {}", newMdsSettings, result);
                // On an explicit failure the device is read again to learn its real state.
                // Otherwise the values just sent are assumed, without a read.
                return result == OperationResultType.OPERATION_FAILED ? getMdsSettings() : internalizeMdsSettings(newMdsSettings);
            } else {
                // No need to set mdsMode
                logger.debug("MDS settings already configured on {}", hostname);
            }
        } else {
            logger.error("MDS not supported on {}, skipping MDS configuration", hostname);
        }
        return previousMdsSettings;
    }

    /**
     * A null visualization flag counts as false through Boolean.TRUE.equals.
     */
    static ToshibaMdsSettings internalizeMdsSettings(MDSSettingType mds) {
        return new ToshibaMdsSettings(mds.isEnable(), Boolean.TRUE.equals(mds.isEnableDisplayVisualization()));
    }

    /**
     * Turns MDS off using the current settings read from the device; service errors are logged,
     * not thrown. If the read fails, the unsupported result turns the update into a no-op.
     */
    public void disableMdsMode() {
        try {
            updateMdsConfiguration(false, getMdsSettings());
        } catch (EBridgeServiceException e) {
            logDeviceError("Unable to disable MDS configuration for the device", e);
        }
    }

    /**
     * Returns the cached EWB settings, loading them on first use or when forceRefresh is true. The
     * device reply is cast to EWBEnvironmentSettingType. A null reply is cached as null and
     * fetched again on the next call.
     */
    private EWBEnvironmentSettingType getEwbSettings(boolean forceRefresh) throws EBridgeServiceException {
        if (ewbSettings == null || forceRefresh) {
            ewbSettings = (EWBEnvironmentSettingType) port.getApplicationEnvironmentSetting(EWB_APP_NAME, session);
        }
        return ewbSettings;
    }

    /**
     * Debug-logs the home and boot URLs, printing "" for missing values; does nothing when the
     * settings are null.
     */
    private void logEwbSettings(@Nullable EWBEnvironmentSettingType e, @Nullable String msg) {
        if (e != null) {
            EWBMDSSettingType setting = e.getMDS();
            String bootUpURL = setting == null ? "\"\"" : setting.getBootUpURL();
            String homePage = e.getHomePage();
            String prefix = (msg == null ? "" : msg + ": ");
            logger.debug("{}home url: {}; boot url {}", prefix, homePage == null ? "\"\"" : homePage,
                    bootUpURL == null ? "\"\"" : bootUpURL);
        }
    }

    /**
     * Sets the EWB home page and boot-up URLs, writing only when at least one differs from the
     * device's current value. It is synchronized with the cached-URL getters, so they do not read
     * the cache halfway through an update. Service errors are logged, not thrown.
     */
    public synchronized void setEwbUrls(String bootUrl, String homePageUrl) {
        try {
            // Forces a fresh read, so the comparison below uses the device's current values rather
            // than an older cache.
            getEwbSettings(true);
            logEwbSettings(ewbSettings, "Retrieved EWB urls for possible setting");

            String currentHomePageUrl = getEwbHomePageUrl();
            boolean homePageUrlChanged = !StringUtils.equals(homePageUrl, currentHomePageUrl);
            boolean bootUpUrlChanged = !StringUtils.equals(bootUrl, getEwbBootUpUrl());
            // Edits a deep copy made through Java serialization, so the cache keeps the old values
            // if the write fails.
            EWBEnvironmentSettingType newEwbSettings = (EWBEnvironmentSettingType) SerializationUtils.clone(ewbSettings);

            if (homePageUrlChanged) {
                newEwbSettings.setHomePage(homePageUrl);
                newEwbSettings.setWarningScreenAutoChange(true);
                URLListType urlListWrapper = newEwbSettings.getURLList();
                if (urlListWrapper != null) {
                    List<URLSettingType> urlList = urlListWrapper.getURL();
                    if (urlList != null) {
                        // Any URL list entry that pointed at the old home page is moved to the new
                        // one; entries with other addresses are left alone.
                        urlList.stream().filter(url -> url != null && url.getAddress().equals(currentHomePageUrl)).forEach(url -> url.setAddress(homePageUrl));
                    }
                } else {
                    // With no URL list, one entry is created for the new home page, with ID 1 and
                    // warning auto-change on.
                    urlListWrapper = new URLListType();
                    URLSettingType urlSettingType = new URLSettingType();
                    urlSettingType.setAddress(homePageUrl);
                    urlSettingType.setName("PrintCo");
                    urlSettingType.setWarningScreenAutoChange(true);
                    urlSettingType.setID(1);
                    urlListWrapper.getURL().add(urlSettingType);
                    newEwbSettings.setURLList(urlListWrapper);
                }
            }
            if (bootUpUrlChanged) {
                // A fresh MDS sub-setting holding only the boot-up URL replaces any existing one.
                EWBMDSSettingType mds = new EWBMDSSettingType();
                mds.setBootUpURL(bootUrl);
                newEwbSettings.setMDS(mds);
            }
            if (homePageUrlChanged || bootUpUrlChanged) {
                // A proxy with a blank host name is dropped before sending.
                ensureNoNullProxy(newEwbSettings);
                logEwbSettings(newEwbSettings, "New Toshiba URL settings change");
                OperationResultType result = port.setApplicationEnvironmentSetting(newEwbSettings, session);
                // A null result also updates the cache, since only OPERATION_FAILED counts as
                // failure.
                if (result != OperationResultType.OPERATION_FAILED) {
                    ewbSettings = newEwbSettings;
                }
            }
        } catch (EBridgeServiceException e) {
            logDeviceError("Unable to get/set EWB URLs for the device", e);
        }
    }

    /**
     * Removes the proxy block when its host name is null, empty or whitespace; a proxy with a real
     * host stays.
     */
    private void ensureNoNullProxy(EWBEnvironmentSettingType ewb) {
        if (ewb.getProxy() != null && StringUtils.isBlank(ewb.getProxy().getHostName())) {
            ewb.setProxy(null);
        }
    }

    /**
     * Logs the error with its fault type, device error code, serial number and host. Getting the
     * serial number is another device call; if that throws a service exception, a warning is
     * logged and the serial number shows as null.
     */
    private void logDeviceError(String message, EBridgeServiceException exception) {
        String serialNumber = null;
        try {
            serialNumber = getSerialNumber();
        } catch (EBridgeServiceException e) {
            logger.warn("Can't get serial number for a device: {}", e.getMessage());
        }
        logger.error(message + ": {}, fault type: {}, device error code: {}, serial number: {}, host: {})",
            exception.getMessage(),
            exception.getFaultInfo() == null ? null : exception.getFaultInfo().getFaultType(),
            exception.getFaultInfo() == null ? null : exception.getFaultInfo().getDeviceErrorCode(),
            serialNumber, hostname);
    }

    /**
     * Reads from the cache without refreshing, so it can return a value older than the device's;
     * setEwbUrls refreshes it. Returns null when there is no MDS sub-setting.
     */
    @Nullable
    synchronized String getEwbBootUpUrl() throws EBridgeServiceException {
        EWBMDSSettingType mds = getEwbSettings(false).getMDS();
        return mds != null ? mds.getBootUpURL() : null;
    }

    /**
     * Cached home page URL, loaded on first use; ewbUrlOf uses it to build page URLs.
     */
    @Nullable
    synchronized String getEwbHomePageUrl() throws EBridgeServiceException {
        return getEwbSettings(false).getHomePage();
    }

    /**
     * Sets the ODCA support version, trying V4 first and falling back to V3, and returns the
     * device version that matches what was set. Versions before V3 are rejected. A service error
     * on the V4 attempt is only logged, but an error on the V3 fallback propagates.
     */
    public ToshibaDeviceVersion initOdcaSupport(ToshibaDeviceVersion version, String adminUsername, String adminPassword) throws EBridgeServiceException {
        if (version.before(ToshibaDeviceVersion.V3)) {
            throw new IllegalArgumentException("Not ODCA-capable version: " + version);
        }
        logger.debug("Setting ODCA support version to {}, host: {}", ODCA_SUPPORT_V4, hostname);
        // Read once and reused for both attempts, so a failed V4 attempt leaves "V4.0" written
        // into the shared object until the V3 value replaces it.
        List<AbstractNetworkSettingType> setting = this.getNetworkSettings(ODCA_NETWORK_SETTINGS_TYPE);
        boolean odcaV4Supported = false;
        try {
            odcaV4Supported = this.setOdcaNetworkSetting(setting, ODCA_SUPPORT_V4, adminUsername, adminPassword);
        } catch (EBridgeServiceException e) {
            logger.warn("Setting ODCA support version {}, is not supported on device {}: {}", ODCA_SUPPORT_V4, hostname, e.getMessage());
        }
        if (!odcaV4Supported) {
            this.setOdcaNetworkSetting(setting, ODCA_PRE_EBN_SUPPORT_V3, adminUsername, adminPassword);
        }
        return odcaV4Supported ? ToshibaDeviceVersion.V4 : ToshibaDeviceVersion.V3;
    }

    private List<AbstractNetworkSettingType> getNetworkSettings(String settingType) throws EBridgeServiceException {
        StringListType odcaHolder = new StringListType();
        odcaHolder.getItem().add(settingType);
        return port.getNetworkSetting(odcaHolder, session);
    }

    /**
     * Writes value into the ODCA entry unless it already matches; in that case nothing is sent and
     * true is returned. After a write the admin logs in again, replacing session, whatever result
     * the device gives; a thrown error skips the new login. Returns false only for
     * OPERATION_FAILED.
     */
    private boolean setOdcaNetworkSetting(List<AbstractNetworkSettingType> setting, String value, String adminUsername, String adminPassword) throws EBridgeServiceException {
        // Takes the list's first element as the ODCA entry; an empty list throws
        // IndexOutOfBoundsException.
        ODCAServiceType odcaServiceType = (ODCAServiceType) setting.get(0);
        String supportVersion = odcaServiceType.getSupportVersion();
        if (value.equals(supportVersion)) {
            logger.debug("Device ODCA support version is already: {}, host: {}", supportVersion, hostname);
            return true;
        }
        odcaServiceType.setSupportVersion(value);
        OperationResultType result = this.setNetworkSetting(setting);
        logger.debug("Result of Setting ODCA support version to {}: {}", value, result);
        this.adminLogin(adminUsername, adminPassword);
        return result != OperationResultType.OPERATION_FAILED;
    }

    /**
     * Sends the network setting list. For any result other than OPERATION_FAILED, null included,
     * it then waits getSleepAfterNetworkSetting() milliseconds, 5000 by default, before returning.
     */
    private OperationResultType setNetworkSetting(List<AbstractNetworkSettingType> setting) throws EBridgeServiceException {
        OperationResultType result = port.setNetworkSetting(setting, session);
        if (result != OperationResultType.OPERATION_FAILED) {
            this.sleepMillis(getSleepAfterNetworkSetting());
        }
        return result;
    }

    /**
     * Set SSL for Scanning - ScanService SSL / TLS encryption
     */
    public void setScannerEnableSSL(boolean wantEnableSSL) throws EBridgeServiceException {
        // Reads the DPWS setting, taking its first entry as the protocol entry, and writes it back
        // only when the SSL flag differs from wantEnableSSL.
        List<AbstractNetworkSettingType> setting = this.getNetworkSettings(DPWS_NETWORK_SETTINGS_TYPE);
        DPWSProtocolType type = (DPWSProtocolType) setting.get(0);
        boolean currentSSLSetting = type.isEnableSSL();
        if (currentSSLSetting != wantEnableSSL) {
            type.setEnableSSL(wantEnableSSL);
            OperationResultType result = this.setNetworkSetting(setting);
            logger.debug("Result of setting Scanning SSL support from: {} to: {} - {}", !wantEnableSSL, wantEnableSSL, result != OperationResultType.OPERATION_FAILED);
            if (result != OperationResultType.OPERATION_FAILED) {
                this.sleepMillis(getSleepAfterNetworkSetting());
            }
        }
    }

    /**
     * Returns the DPWS scanner port for V3 and V4 devices. V1, V2 and any other version constant
     * throw IllegalArgumentException. The port is whatever Integer the device reports.
     */
    public Integer getScannerServicePort(ToshibaDeviceVersion version) throws EBridgeServiceException {
        switch (version) {
            case V1:
            case V2:
                throw new IllegalArgumentException("Not supporting the scanner service in version : " + version);
            case V3: // fall trough
            case V4:
                logger.debug("Reading the scanner service port, host: {}", hostname);
                break;
            default:
                throw new IllegalArgumentException("Unknown version: " + version);
        }
        List<AbstractNetworkSettingType> setting = this.getNetworkSettings(DPWS_NETWORK_SETTINGS_TYPE);
        DPWSProtocolType type = (DPWSProtocolType) setting.get(0);
        Integer scannerPort = type.getScannerPortNumber();
        logger.debug("Scanner service port: {}, host: {}", scannerPort, hostname);
        return scannerPort;
    }

    /**
     * Edits the given settings in place: local MFP authentication, e-mail authentication off, jobs
     * printed for the user, no guest user, and the user-name job list filter. Nothing is sent to
     * the device; the caller passes the object to setAuthenticationSettings.
     * getUserAuthentication() must not be null.
     */
    public void prepareLocalAuthMode(AuthenticationSettingType authSetting) throws EBridgeServiceException {
        logger.debug("Setting to MFD Local Authentication mode, host: {}", hostname);
        authSetting.setUserAuthenticationMode(UserAuthenticationModeNameType.MFP_LOCAL_AUTHENTICATION);
        authSetting.setEMailAuthenticationMode(EMailAuthenticationModeNameType.DISABLE);
        UserAuthenticationSettingType userAuthSetting = authSetting.getUserAuthentication();
        userAuthSetting.setPrintJob(PrintJobProcessingForUserType.PRINT);
        userAuthSetting.setEnableGuestUser(AUTH_USER_ENABLE_GUEST);
        userAuthSetting.setJobListFilter(AUTH_USER_JOB_LIST_FILTER);
        authSetting.setUserAuthentication(userAuthSetting);
    }

    /**
     * Edits the given settings in place to use the external app mode for DPWS scan authentication.
     * Before V3 it throws. From V3 up to V4 it only logs a warning and leaves the settings as they
     * were. From V4 on it creates any missing nested objects before setting the mode. Nothing is
     * sent to the device.
     */
    public void prepareDpwsAuthMode(AuthenticationSettingType authSetting, ToshibaDeviceVersion version) {
        if (version.before(ToshibaDeviceVersion.V3)) {
            throw new IllegalArgumentException("Not supporting init DPWS mode in version: " + version);
        }
        if (version.before(ToshibaDeviceVersion.V4)) {
            logger.warn("Setting DPWS mode with ODCA support version: {} on device {} is not supported, skipping.", version, hostname);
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
     * Never returns null: when the device sends no settings, a new empty AuthenticationSettingType
     * is returned.
     */
    @Nonnull
    public AuthenticationSettingType getAuthenticationSettings() throws EBridgeServiceException {
        AuthenticationSettingType authSetting = (AuthenticationSettingType) port.getSecuritySetting(AUTH_SETTINGS, session);
        if (authSetting == null) {
            // This is really unlikely to happen, but for robustness treat it as a create instead of an update
            authSetting = new AuthenticationSettingType();
        }
        return authSetting;
    }

    /**
     * Clears the LDAP server on the role-based access part of the caller's object, then writes the
     * whole object; the device result is not checked.
     */
    public void setAuthenticationSettings(@Nonnull AuthenticationSettingType authSetting) throws EBridgeServiceException {
        ensureNoLdapIDs(authSetting.getUserAuthentication());
        port.setSecuritySetting(authSetting, session);
    }

    /**
     * Handles null at both levels: missing user authentication or role-based access settings leave
     * the object untouched.
     */
    private void ensureNoLdapIDs(UserAuthenticationSettingType userAuthSetting) {
        if (userAuthSetting != null) {
            RoleAuthenticationSettingType roleAuthType = userAuthSetting.getRoleBasedAccess();
            if (roleAuthType != null) {
                roleAuthType.setLDAPServer(null);
            }
        }
    }

    /**
     * Adds url to the EWB trusted server list if it is absent, then writes the EWB settings back.
     * Uses the cached settings without refreshing and changes that cached object in place. A url
     * already in the list causes no write.
     */
    public void addToTrustedServerList(String url) throws EBridgeServiceException {
        logger.debug("Adding url {} to trusted server list, host: {}", url, hostname);
        EWBEnvironmentSettingType env = getEwbSettings(false);
        StringListType trustedUrls = env.getTrustedServerList();
        if (trustedUrls == null) {
            trustedUrls = new StringListType();
        }
        List<String> list = trustedUrls.getItem();
        logger.debug("Current trusted servers url list: {}, host: {}", list, hostname);
        if (!list.contains(url)) {
            list.add(url);
            env.setTrustedServerList(trustedUrls);
            OperationResultType result = this.port.setApplicationEnvironmentSetting(env, session);
            logger.debug("Result of adding url ro trusted server list: {}", result);
        } else {
            logger.debug("Current trusted servers url list already contains url: {}, list is: {}, host: {}", url, list, hostname);
        }
    }

    /**
     * Removes url from the trusted server list after a fresh read of the EWB settings, and writes
     * back only when something was removed. A missing list means there is nothing to remove.
     */
    public void removeFromTrustedServerList(String url) throws EBridgeServiceException {
        logger.debug("Removing url {} to trusted server list, host: {}", url, hostname);
        EWBEnvironmentSettingType env = getEwbSettings(true);
        StringListType trustedUrls = env.getTrustedServerList();
        if (trustedUrls == null) {
            return;
        }
        List<String> list = trustedUrls.getItem();
        logger.debug("Current trusted servers url list: {}, host: {}", list, hostname);
        // List.remove drops only the first equal entry, so a duplicated url leaves one copy
        // behind.
        if (list.remove(url))             // returns true if removed or false if did not contain
        {
            env.setTrustedServerList(trustedUrls);
            OperationResultType result = port.setApplicationEnvironmentSetting(env, session);
            logger.debug("Result of removing url ro trusted server list: {}", result);
        } else {
            logger.debug("Current trusted servers url list doesn't contain url: {}, list is: {}, host: {}", url, list, hostname);
        }
    }

    /**
     * Switches the panel to the screen named by the config's native screen name; the result is not
     * checked.
     */
    public void openDeviceScreen(ToshibaScreenConfig deviceScreen) throws EBridgeServiceException {
        logger.debug("Opening device screen ({}) on {}", deviceScreen.getNativeScreenName(), hostname);
        port.selectScreen(deviceScreen.getNativeScreenName(), session);
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    /**
     * Display the page. Set "set query params" to null or an empty map for no params.
     */
    private boolean openPage(String page, Map<String, String> params) throws EBridgeServiceException {
        // Builds the page URL from the home page location and appends the encoded query only for a
        // non-null, non-empty map, then opens it with retries.
        String fullUrl = ewbUrlOf(page);
        if (params != null && !params.isEmpty()) {
            String paramsStr = queryParamsAsString(params);
            fullUrl = fullUrl + "?" + paramsStr;
        }
        logger.debug("Opening {} screen on device {} with params: {}", page, hostname, params);
        return openPageWithRetry(fullUrl);
    }

    /**
     * Causes the device to open the given page via SOAP, retrying up to MAXIMUM_RETRY_ATTEMPTS times on errors.
     */
    public boolean openPageWithRetry(String fullUrl) throws EBridgeServiceException {
        // Unlike setQuotaWithRetry, this retries every service exception, whatever its message: up
        // to 5 calls with 1000 ms between them. A result other than OPERATION_SUCCEEDED returns
        // false at once without retrying. The fifth failure rethrows the last exception.
        int i = 1;
        while (i <= MAXIMUM_RETRY_ATTEMPTS) {
            try {
                logger.debug("SOAP Method: changeEWBUrl (attempt {} of {}) : ", i, MAXIMUM_RETRY_ATTEMPTS);
                OperationResultType result = port.changeEWBURL(fullUrl, session);
                return result == OperationResultType.OPERATION_SUCCEEDED;
            } catch (EBridgeServiceException e) {
                String message = e.getMessage();
                logger.debug("SOAP Method: changeEWBUrl (attempt {}) failed due to: {}", i, message);
                if (i == MAXIMUM_RETRY_ATTEMPTS) {
                    logger.error("Failed after {} attempts to change EWB", i);
                    throw e;
                } else {
                    logger.debug("SOAP Method: changeEWBUrl - sleeping for {} milliseconds before retrying", CHANGE_EWB_DELAY_MILLIS);
                    sleepMillis(CHANGE_EWB_DELAY_MILLIS);
                    i++;
                }
            }
        }
        return false;
    }

    /**
     * Opens the cached EWB boot-up URL with the encoded parameters. The '?' is appended even when
     * params is empty, giving a URL that ends in '?'.
     */
    public boolean openLoginPage(Map<String, String> params) throws EBridgeServiceException {
        String paramsStr = queryParamsAsString(params);
        String fullUrl = getEwbBootUpUrl() + "?" + paramsStr;
        logger.debug("Opening login screen on device {} with params: {}", hostname, params);
        return openPageWithRetry(fullUrl);
    }

    /**
     * The scan page methods differ only in the page name that ewbUrlOf joins to the home page
     * location.
     */
    public boolean openScanProgressPage(Map<String, String> params) throws EBridgeServiceException {
        return openPage("scan-in-progress", params);
    }

    public boolean openScanPromptPage(Map<String, String> params) throws EBridgeServiceException {
        return openPage("scan-prompt", params);
    }

    public boolean openScanCompletePage(Map<String, String> params) throws EBridgeServiceException {
        return openPage("scan-complete", params);
    }

    public boolean openScanSendPage(Map<String, String> params) throws EBridgeServiceException {
        return openPage("scan-send", params);
    }

    /**
     * Opens the logout page with no query string.
     */
    public boolean openLogoutPage() throws EBridgeServiceException {
        return openPage("logout", null);
    }

    /**
     * Convert the supplied query parameters into a query string.
     *
     * @return encoded query parameters
     */
    private String queryParamsAsString(Map<String, String> queryParams) {
        // Encodes each key and value with URLEncoder in UTF-8; for example, user "a b" and lang
        // "en" give user=a+b&lang=en. Pair order follows the map's iteration order.
        return queryParams.entrySet().stream()
                .map(e -> urlenc(e.getKey()) + '=' + urlenc(e.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * Examples: a home URL ending /app/home gives /app/scan-prompt, and one ending /app/ also
     * gives /app/scan-prompt. Any other ending has the page name joined directly, with no slash
     * added.
     */
    private String ewbUrlOf(String page) throws EBridgeServiceException {
        // Pages sit next to the home page, so replace a trailing "home" with the page name
        return getEwbHomePageUrl().replaceFirst("home$", "") + page;
    }

    /**
     * Encodes one query component as UTF-8 form data. Every Java platform must support UTF-8, so
     * the catch is not expected to run and becomes an AssertionError if it does.
     */
    private static String urlenc(String s) {
        try {
            return URLEncoder.encode(s, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError("UTF-8 not supported");
        }
    }

    /**
     * Returns the panel auto-clear time in seconds, or null when the device gives null, 0 or a
     * negative number. For example, 45 gives 45 and 0 gives null.
     */
    @Nullable
    public Integer getInactivityTimeout() throws EBridgeServiceException {
        Integer autoClearSecs = port.getEnergySaveSetting(session).getAutoClear();
        return autoClearSecs != null && autoClearSecs > 0 ? autoClearSecs : null;
    }

    /**
     * Pause length used by setNetworkSetting. It is package-private and not final, so a subclass
     * in this package can shorten it.
     */
    long getSleepAfterNetworkSetting() {
        return SLEEP_AFTER_NETWORK_SETTING_MS;
    }

    /**
     * Starts an MDS session on the panel for username under the given session id, passing through
     * the balance, the restriction flag and the authenticated flag. The response is only logged,
     * so a failed result does not raise an error; service exceptions propagate.
     */
    public void startRemoteMdsSession(String username, String sessionId, @Nullable BasicUserDetails userDetails, ToshibaPermissions permissions,
            @Nullable final Locale locale, boolean authenticated, double balance,
            final boolean unrestricted) throws EBridgeServiceException {
        final MDSUserInfoType mdsUser = this.createMdsUser(username, userDetails, permissions, locale, balance, unrestricted);
        final LoginMDSResponseType response = port.remoteMDSSessionStart(mdsUser, sessionId, authenticated, session);
        logger.debug("remoteMDSSessionStart with user: {}, hostname: {}, result: {}",
                username, hostname, (response != null ? response.getResult() : null));
    }

    /**
     * Makes programmable key 1 open the EWB function when the version supports panel management
     * and the key is set to anything else. Service errors are logged with the device error code
     * and description, and SOAP faults only at debug level; neither is rethrown.
     */
    public void setProgrammableKeyShortcut(ToshibaDeviceVersion version) {
        if (!version.isPanelManagementSupported()) {
            logger.debug("setPanelManagementSetting failed, device version is not supported: {}", version);
            return;
        }
        try {
            // The settings object read here is modified and written back, so all other panel
            // settings are sent back as they were read.
            PanelManagementSettingType panelType = port.getPanelManagementSetting(session);
            ProgrammableKeyType keyType = panelType.getProgrammableKey().getProgrammableKey1();
            // If it's not been set before or someone's set to something else - fallback to the EBN app
            if (!"EWB".equals(keyType.getFunction())) {
                keyType.setFunction("EWB");
                OperationResultType result = port.setPanelManagementSetting(panelType, session);
                logger.debug("setPanelManagementSetting with ProgrammableKeyType 1 set to {} result: {}",
                        "EWB", result);
            }
        } catch (EBridgeServiceException e) {
            // Fault info may be null, so both fields fall back to null.
            String errorCode = e.getFaultInfo() != null ? e.getFaultInfo().getDeviceErrorCode() : null;
            String description = e.getFaultInfo() != null ? e.getFaultInfo().getDescription() : null;
            logger.error("setPanelManagementSetting with ProgrammableKeyType 1 set to {} failed with error code: {}, description: {}",
                    "EWB", errorCode, description);
        } catch (SOAPFaultException e) {
            logger.debug("setPanelManagementSetting failed: {}", e.getMessage());
        }
    }
}
