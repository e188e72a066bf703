package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaPastPrintEvent;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaEventClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanClient;

import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.User;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import jp.co.toshibatec.e_studio.eventservice.WorkflowEventType;

public interface ToshibaDeviceManager {

    /**
     * Unlike showJobStatusButton, this takes no user name, so the answer is per device only.
     */
    public boolean showPrinterErrors(long deviceId);

    /**
     * Shall we show the "check job status" button?
     * 
     * @return
     *         true if the check job status button shall be shown, false
     *         otherwise
     */
    boolean showJobStatusButton(long deviceId, String userName);

    boolean noAccessOnPrinterErrors(long deviceId);

    /**
     * The device version is fixed at registration. unregisterDevice removes the mapping set up
     * here.
     */
    void registerDevice(long deviceId, String serialNumber, ToshibaDeviceVersion deviceVersion, String ipAddress,
            Set<ExtDeviceFunction> functions);

    /**
     * Remove the device-specific mapping information
     */
    void unregisterDevice(long deviceId);

    /**
     * Takes both the IP and the id. registerDeviceIPSerialNo records the IP-to-serial pairing used
     * for this lookup.
     */
    String getDeviceSerialNumber(String deviceIP, long deviceId);

    /**
     * Returns a primitive long, unlike the boxed Long from the IP lookup, so it can never return
     * null for an unknown serial.
     */
    long getDeviceIdFromSerialNumber(String deviceSN);

    /**
     * The three error getters each localise to the given Locale.
     */
    String getPrinterError(long deviceId, Locale locale);

    String getPrinterErrorShort(long deviceId, Locale locale);

    String getContinuousPrinterError(long deviceId, Locale locale);

    void processLoginEvent(long deviceId, String username, String pin);

    void processLogoutEvent(long deviceId);

    void logoutMds(long deviceId);

    /**
     * Takes a whole login session rather than a device id, unlike logoutMds.
     */
    void loginMds(final ToshibaLoginSession session);

    /**
     * Nullable, so callers must handle a device with no override.
     */
    @Nullable
    Locale getLocaleOverride(long deviceId);

    /**
     * Return the admin client with a session for the device in question
     */
    public ToshibaAdminClient createAdminClient(long deviceId, boolean secure) throws ToshibaConnectException;

    /**
     * Unlike createAdminClient, neither the scan client nor the event client declares
     * ToshibaConnectException.
     */
    public ToshibaScanClient createScanClient(long deviceId);

    public ToshibaEventClient createEventClient(long deviceId);

    /**
     * Get a String form of the time since login
     * 
     * @param deviceId
     *            the device ID
     */
    String getTimeIntervalSinceLogin(long deviceId);

    /**
     * Check if device uses SSL connection to send scanned documents over
     */
    boolean isConfigScannerSSLEnabled(long deviceId);

    /**
     * Get a login session for a device by IP address
     * 
     * @param ipAddress
     *            The IP address of the device to look up
     * @return a {@link ToshibaLoginSession} object
     */
    @Nullable
    ToshibaLoginSession getToshibaLoginSession(String ipAddress);

    /**
     * Retrieves a device ID by IP address
     * 
     * @param ipAddress
     *            The device IP address
     * @return The device ID
     */
    Long getToshibaDeviceIdFromIP(String ipAddress);

    /**
     * Get a login session for a device
     * 
     * @return a {@link ToshibaLoginSession} object
     */
    @Nullable
    ToshibaLoginSession getToshibaLoginSession(long deviceId);

    /**
     * Get a login session on a device for a given user
     * 
     * @param deviceId
     *            the deviceId of the session
     * @param userName
     *            the user name of the session
     * @return {@link ToshibaLoginSession} object for user on device
     */
    @Nullable
    ToshibaLoginSession getToshibaLoginSessionForUser(long deviceId, String userName);

    /**
     * Retrieves the last SNMP Login one of our devices has seen
     */
    String getLastSNMPLoginForDevice(String deviceIP);

    void registerDeviceIPSerialNo(String deviceIP, String SN);

    ExtDeviceType getDeviceType(long deviceId);

    /**
     * Takes the version-independent ToshibaConfig rather than a concrete option.
     * ToshibaConfig.option shows how the key differs by device version.
     */
    String getDeviceConfig(long deviceId, ToshibaConfig config);

    boolean getDeviceConfigBoolean(long deviceId, ToshibaConfig config);

    /**
     * Use this variant when an unset value needs a caller-chosen default.
     */
    boolean getDeviceConfigBooleanWithDefault(long deviceId, ToshibaConfig config, boolean defaultValue);

    void setDeviceConfig(long deviceId, ToshibaConfig config, String value);

    /**
     * Takes a raw key string, so no per-version mapping through ToshibaConfig applies.
     */
    void setDeviceConfigFullname(long deviceId, String key, String value);

    /**
     * The fully qualified name selects the commons-lang Enum over java.lang.Enum. A null map is
     * accepted.
     */
    void setDeviceCapabilities(long deviceId,
            @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities);

    void removeDeviceConfig(long deviceId, ToshibaConfig config);

    boolean getZeroLogoutQuotaConf(long deviceId);

    /**
     * Get the "logo" (welcome text) for the device
     */
    @Nullable
    String getWelcomeMessage(long deviceId);

    /**
     * Creates a login session.
     */
    void startDeviceSession(long deviceId, String userName, String card, boolean skipLockScreen);

    boolean checkIfUserHasCreditToCopy(long deviceId, String userName, boolean color);

    /**
     * If it is a Workflow User account event, this will verify and cache the
     * user to re-use
     */
    void cacheWorkflowUserAccount(long deviceId, WorkflowEventType eventType);

    void cacheWorkflowSuspended(long deviceId, String userName, String title, boolean secure);

    Workflow getCachedWorkflow(long deviceId, String workflowId);

    Map<String, Workflow> getSuspendedWorkflows(long deviceId);

    Map<String, Workflow> getIncompletePrintWorkflows(long deviceId);

    /**
     * The result feeds ToshibaDeviceIdValidator and ToshibaConfig.option.
     */
    ToshibaDeviceVersion getDeviceVersion(long deviceId);

    /**
     * Update if necessary the session for a given Device based on new shared
     * account selection
     */
    void updateSessionSharedAccount(long deviceId, @Nullable SharedAccount selectedSharedAccount);

    /**
     * Update balance for the user with a given selected account
     */
    void updateSessionCredit(long deviceId, @Nullable SharedAccount selectedAccount, boolean negate, double amount);

    /**
     * Get the adjusted credit taking into account printer overrun
     */
    double adjustCreditForOverrun(long deviceId, double credit);

    String deviceTypeToLogString(String deviceTypeName);

    boolean isSpecialBypassUser(String userName);

    /**
     * Counterpart of releaseLockedScreen. isLockedScreen is true only for a screen locked through
     * this call.
     */
    void lockScreenIfNecessary(final ToshibaLoginSession session, AccountSelectionOptions accountSelectionOptions);

    /**
     * Release any locked screen on the device.
     */
    void releaseLockedScreen(final ToshibaLoginSession session);

    /**
     * Returns a boolean indicating whether a given device is currently on the
     * account selection screen due to us having invoked lockScreenIfNecessary
     */
    boolean isLockedScreen(final ToshibaLoginSession session);

    boolean configuredForceAcctSelByQuota(long deviceId);

    boolean configuredForceAcctSelByLockScreen(long deviceId);

    void processPastPrintEvent(ToshibaPastPrintEvent event);
    
    PrinterInterface getPrinterById(long deviceId);
    User getUser(String userName);
    boolean isLdapServerStarted();

    /**
     * Unlocks the device to its native screen
     */
    void unlockDeviceToNativeScreen(final long deviceId) throws ToshibaConnectException;

    /**
     * Unlock the device then change the EWB (extensible workflow browser)
     * setting
     */
    void unlockDeviceAndChangeEwb(final long deviceId, final String newEwbSetting) throws ToshibaConnectException;

    /**
     * Returns whether or not a given device is in MDS mode
     * 
     *
     * @param deviceId
     *            Device ID
     * @return Boolean indicating whether or not the device is in MDS mode
     */
    boolean isMdsMode(long deviceId);

    /**
     * Sets whether or not a device is in MDS mode
     *
     * @param deviceId
     *            Device ID
     * @param mdsMode
     *            Boolean indicating whether or not the device should be in MDS
     *            mode
     */
    void setMdsMode(long deviceId, boolean mdsMode);

    /**
     * Returns MFP auto-logout timeout
     */
    @Nullable Integer getInactivityTimeout(long deviceId);

    /**
     * Sets MFP auto-logout timeout
     */
    void setInactivityTimeout(long deviceId, Integer timeout);


    /**
     * Nullable, so callers must handle a device with no stored permissions.
     */
    @Nullable
    ToshibaPermissions getDevicePermissions(final long deviceId);
    
    void setDevicePermissions(final long deviceId, final ToshibaPermissions permission);

    /**
     * Get the remaining quota for the session user
     */
    Optional<Double> getSessionQuota(long deviceId);

    @Nullable
    Integer getScannerServicePort(long deviceId);

    /**
     * Null is an accepted port value, matching the nullable getter.
     */
    void setScannerServicePort(long deviceId, @Nullable Integer port);

    /**
     * Returns the address of this server for the purpose of receiving scan event
     * notifications.
     * @param deviceId the id of the device which we want to send to this server
     * @return an IPv4 address string
     */
    String scanEventAddressOfThisServer(long deviceId);

    /**
     * Returns the application server URL
     */
    String getAppServerURL(long deviceId);

    void startRemoteMDSSession(long deviceId, String userName, String card);
    
    /**
     * Same as startRemoteMDSSession, but it also passes a PIN or password.
     */
    void startRemoteMDSSessionWithCredentials(long deviceId, String userName, String pinOrPassword, String card);

    /**
     * Takes a raw EWB config value, the same kind of value that unlockDeviceAndChangeEwb sets.
     */
    String extractEwbVersion(String ewbConfigValue);
    
    /**
     * Sets whether or not a device should auto change login user in MDS mode
     *
     * @param deviceId
     *            Device ID
     * @param autoChange
     *            Boolean indicating whether or not the device should auto change login user in MDS mode
     */
    void setAutoChangeLoginUser(long deviceId, boolean autoChange);
    
    /**
     * Reads the flag written by setAutoChangeLoginUser.
     */
    boolean isAutoChangeLoginUser(long deviceId);

    boolean skipPrintReleaseWhenNoPrintJobs(long deviceId);
}
