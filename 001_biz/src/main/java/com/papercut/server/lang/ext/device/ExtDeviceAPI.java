package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.papercut.server.lang.grows.GrowsIconInfoResponse;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.fax.FaxContact;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.service.CreateInternalUserResponse;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.enums.Enum;

/**
 * The server API offered to device integrations: authentication, accounts, transactions, held print jobs, device
 * configuration and status, and integrated scanning.
 */
public interface ExtDeviceAPI {

    /**
     * Response required for external device registration.
     */
    final class RegisterDeviceResponse {
        private final boolean _success;
        private final long _deviceId;
        private final String _errorCode;
        private final String _errorMessage;

        public RegisterDeviceResponse(boolean success, long deviceId, String errorCode, String errorMessage) {
            _success = success;
            _deviceId = deviceId;
            _errorCode = errorCode;
            _errorMessage = errorMessage;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        public String getErrorCode() {
            return _errorCode;
        }

        public String getErrorMessage() {
            return _errorMessage;
        }

        public boolean isSuccess() {
            return _success;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("success", _success)
                    .append("deviceId", _deviceId)
                    .append("errorCode", _errorCode)
                    .append("errorMessage", _errorMessage)
                    .toString();
        }
    }

    /**
     * Indicates if the external device is setup/configured and ready to start authenticating with it.
     */
    boolean isDeviceEnabled(long deviceId);

    /**
     * Get device functions.
     */
    Set<ExtDeviceFunction> getDeviceFunctions(long deviceId);

    /**
     * Obtains available credit for the specified user.
     */
    double getAvailableCredit(long deviceId, String userName, @Nullable Long sharedAccountId);

    /**
     * Obtains the various balances of the given user and shared account.
     */
    AvailableCreditAndBalance getAvailableCreditAndBalance(long deviceId, String userName, @Nullable Long sharedAccountId);

    boolean allowCopying(long deviceId, String userName);

    /**
     * Indicates if the user is allowed to make color copies.
     */
    boolean allowColorCopying(long deviceId, String userName);

    /**
     * Begins an escrow transaction on the given user and shared account.
     */
    EscrowTransactionDetails beginEscrowTransaction(long deviceId, String userName, @Nullable Long sharedAccountId);

    /**
     * Completes and closes an escrow transaction.
     */
    void completeEscrowTransaction(String escrowTransactionId, double costOverride, @Nullable String comment, @Nullable Boolean invoiced, List<JobDetails> jobDetails);

    @Nullable
    TransactionUserAccountDetails getTransactionUserAccountDetails(long deviceId, long time);

    /**
     * Indicates if the shared account with the given ID is invoiced.
     */
    boolean isSharedAccountInvoiced(@Nullable Boolean invoicedFromUser, long sharedAccountId);

    /**
     * Complete escrow transaction for copy jobs.
     */
    void completeCopierEscrowTransaction(String escrowTransactionId, double cost, @Nullable String comment, @Nullable Boolean invoiced, int[] priceLinePageCounts);

    /**
     * Closes and cancels an escrow transaction.
     */
    void cancelEscrowTransaction(String escrowTransactionId);

    /**
     * Starts the acceptance of notes for the specified account.
     */
    ValueLoaderTransactionDetails beginValueLoaderTransaction(long deviceId, String userName);

    /**
     * Commits and adds the amount to the user's account.
     */
    void completeValueLoaderTransaction(String addValueTransactionId, long deviceId, double valueAdded);

    /**
     * Obtain the device type information by providing the type identifier.
     */
    ExtDeviceType getRegisteredDeviceType(String name);

    /**
     * Obtain the device type information by providing the type identifier.
     */
    ExtDeviceType getRegisteredDeviceType(long deviceId);

    void setDeviceCapabilities(long deviceId, @Nullable Map<String, List<? extends Enum>> capabilities);

    /**
     * Retrieve incomplete value loader transaction.
     */
    ValueLoaderTransactionDetails getIncompleteAddValueTransaction(long deviceId);

    /**
     * Calculates the cost of one single page.
     */
    double calculatePageCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, PaperSizeEnum paperSize, boolean grayScale, boolean duplex);

    /**
     * Calculates the cost of multiple jobs.
     */
    double calculateJobCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, @Nullable List<JobDetails> jobDetails);

    /**
     * Retrieve escrow transaction details if the user has already started one.
     */
    @Nullable
    EscrowTransactionDetails getIncompleteCopierTransaction(long deviceId);

    void logDeviceTransaction(long deviceId, Date usageDate, String cardNo, List<JobDetails> jobDetails, double costOverride, @Nullable String comment, @Nullable Boolean invoiced);

    void logDeviceTransaction(long deviceId, Date usageDate, String username, @Nullable Long sharedAccountId, List<JobDetails> jobDetails, @Nullable String documentNameOverride, double costOverride, @Nullable String comment, @Nullable Boolean invoiced);

    /**
     * Get the price lines for the transaction page cost calculation.
     */
    List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(long deviceId, @Nullable String userName, @Nullable SharedAccount sharedAccount);

    CurrencySettings getCurrencySettings();

    /**
     * Obtain authentication settings for the external device.
     */
    AuthenticationOptions getAuthenticationOptions(long deviceId);

    /**
     * Get configuration setting for a specific device.
     */
    String getDeviceConfig(long deviceId, String configName);

    /**
     * Gets a server-specific configuration setting.
     */
    String getServerConfig(String configName, String defaultValue);

    /**
     * Obtains a device messages.
     */
    Map<String, String> getAllDeviceMessages(long deviceId);

    /**
     * Obtains a device messages.
     */
    Map<String, String> getAllDeviceMessages(long deviceId, @Nullable String languageCode);

    /**
     * Get message for the device / external device.
     */
    String getDeviceMessage(long deviceId, String messageKey, String defaultMessage);

    /**
     * Sets a device config value.
     */
    void setDeviceConfig(long deviceId, String configName, @Nullable String value);

    /**
     * Sets a device config value that holds an int: a blank value stores "DEFAULT", "DEFAULT" keeps the stored value,
     * and a value that is not an int stores "DEFAULT".
     */
    void setDeviceConfigInt(long deviceId, String configName, @Nullable String value);

    /**
     * As {@link #setDeviceConfigInt(long, String, String)}, for a long value.
     */
    void setDeviceConfigLong(long deviceId, String configName, @Nullable String value);

    /**
     * Sets the device's serial number.
     */
    void setDeviceSerialNumber(long deviceId, String serialNumber);

    void setDeviceDeploymentStatus(long deviceId, DeviceDeploymentStatus deploymentStatus);

    /**
     * Clears any error state that is set for the device.
     */
    void clearDeviceErrorState(long deviceId);

    /**
     * Sets an error state on the device.
     */
    void setDeviceErrorState(long deviceId, Throwable error);

    /**
     * Sets an error state on the device.
     */
    void setDeviceErrorState(long deviceId, String error);

    /**
     * Updates the current state of the device.
     */
    void updateDeviceStatus(long deviceId, boolean inUse, String statusDesc);

    DeviceStatus getDeviceStatus(long deviceId);

    boolean isDeviceStaged(long deviceId);

    /**
     * Update device status's latest activity time.
     */
    void updateDeviceStatusActivityTime(long deviceId);

    /**
     * Obtains a shared account given the account code.
     */
    SharedAccount getSharedAccountByCode(@Nullable Long deviceId, String userName, String parentCode, String subCode);

    /**
     * Obtains a shared account by full account code: Parent\Child or Parent if no sub account exists.
     */
    SharedAccount getSharedAccountByFullCode(@Nullable Long deviceId, String userName, String code);

    /**
     * Obtains a shared account by its ID.
     */
    SharedAccount getSharedAccountById(long accountId);

    /**
     * Access the shared accounts that the user is allowed to use.
     */
    List<SharedAccount> getUserSharedAccounts(@Nullable Long deviceId, String userName, boolean returnParentsOnly, int offset, int limit);

    /**
     * Access the shared accounts that the user is allowed to use for a given parent.
     */
    List<SharedAccount> getUserSharedAccountsForParent(@Nullable Long deviceId, String userName, String parentAccountIdStr, int offset, int limit);

    /**
     * Search the shared accounts that the user is allowed to use by name.
     */
    List<SharedAccount> searchUserSharedAccountsByName(@Nullable Long deviceId, String userName, boolean searchAndReturnParentsOnly, @Nullable String searchText, boolean startsWith, int offset, int limit);

    /**
     * Obtain the account selection options of the given user.
     */
    AccountSelectionOptions getUserAccountSelectionOptions(String userName, @Nullable Long deviceId);

    @Nullable
    BasicUserDetails getBasicUserDetails(String userName);

    @Nullable
    UserDetails getUserDetails(long deviceId, String userName);

    /**
     * Authenticates a user with a card number.
     */
    CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNo, @Nullable String pin);

    /**
     * Authenticates a user with an identity number.
     */
    CardIDAuthResponse authenticateUserWithID(long deviceId, String idNumber, @Nullable String pin);

    /**
     * The ID from getEscrowTransactionId is the one passed back to completeEscrowTransaction, completeCopierEscrowTransaction or cancelEscrowTransaction.
     */
    AuthResponse associateCardNoWithUserWithUsernamePassword(long deviceId, String userName, String password, String cardNo);

    /**
     * Get user for the card number.
     */
    @Nullable
    String getUserWithCardNo(long deviceId, String card);

    /**
     * Authenticates a user with username and password.
     */
    UserPasswordAuthResponse authenticateUserWithPassword(long deviceId, String userName, String password);

    /**
     * Authenticates as the device's auto-login user.
     */
    UserPasswordAuthResponse authenticateAsAutoLogin(long deviceId);

    boolean isDeviceNotLicensed(long deviceId);

    String deployDeviceByAutoSetup(AutoSetupParams params, @Nullable Runnable onComplete);

    @Nullable
    String getDeviceSiteServerUuid(long deviceId);

    /**
     * True if system should allow internal users to register unknown users.
     */
    boolean isInternalUserRegistrationEnabled(long deviceId);

    /**
     * Register a new internal user.
     */
    CreateInternalUserResponse registerInternalUser(long deviceId, String userName, String password, String fullName, String email, String cardNumberIn, String cardPin);

    /**
     * True if card self-registration is allowed using the card number.
     */
    boolean isCardNumberAllowedForSelfRegistration(long deviceId, String cardNumber);

    /**
     * Sets a new PIN for the user's card.
     */
    SetPINResponse resetUserCardPin(long deviceId, String cardNumber, String pin);

    /**
     * Sets a new PIN for the user's identity number.
     */
    SetPINResponse resetUserIDPin(String idNumber, String pin);

    /**
     * Formats a balance using the currency settings.
     */
    String formatBalance(double balance);

    /**
     * Formats a balance using the currency settings.
     */
    String formatBalance(double balance, Locale locale);

    /**
     * Formats a cost using the currency settings.
     */
    String formatCost(double cost);

    /**
     * Formats a cost using the currency settings, in the given locale.
     */
    String formatCost(double cost, Locale locale);

    /**
     * Helper method to aid remotes to log error messages into app-log.
     */
    void appLogError(long deviceId, String message);

    /**
     * Helper method to aid remotes to log info messages into app-log.
     */
    void appLogInfo(long deviceId, String message);

    /**
     * Helper method to aid remotes to log warning messages into app-log.
     */
    void appLogWarn(long deviceId, String message);

    /**
     * Access list of users held print jobs.
     */
    List<HeldPrintJob> getHeldPrintJobs(long deviceId, String userName, int offset, int limit);

    HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String userName);

    /**
     * Get a single held job.
     */
    @Nullable
    HeldPrintJob getHeldPrintJob(long deviceId, String userName, String eventId);

    /**
     * Indicates if all held jobs are released on login for the device.
     */
    @Deprecated
    boolean isReleaseAllOnLoginEnabled(long deviceId, String userName);

    /**
     * Indicates if all held jobs are released on login for the device, whatever the user.
     */
    boolean isReleaseAllOnLoginEnabled(long deviceId);

    /**
     * Delete the single held job.
     */
    void cancelHeldPrintEvent(String eventId);

    /**
     * Release the given held job.
     */
    JobReleaseResponse releaseHeldPrintEvent(long deviceId, String releasedByUsername, String eventId);

    /**
     * Release the given held jobs.
     */
    JobReleaseResponse releaseHeldPrintEvents(long deviceId, String releasedByUsername, List<String> jobEventIds);

    /**
     * Convenience method to release all held jobs.
     */
    JobReleaseResponse releaseAllHeldPrints(long deviceId, String releasedByUsername);

    /**
     * Looks up a service by name.
     */
    Object getService(String serviceName);

    /**
     * Obtain job cost model by job type.
     */
    @Nullable
    PerPageCostModel getJobCostModel(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, JobType jobType);

    @Nullable
    String getServerNetworkAddress();

    int getServerSslPort();

    List<BasicScanAction> getIntegratedScanActions(long deviceId, String userName, @Nullable Long accountId);

    @Nullable
    DetailedScanAction getIntegratedScanAction(long deviceId, String userName, long scanActionId, @Nullable Long sharedAccountId);

    List<FaxContact> getFaxPhonebook(String userName, long scanActionId, String searchFilter);

    boolean hasIntegratedScanActions(long deviceId, String userName, boolean enabledOnly);

    IntegratedScanResponse integratedScanJobStarted(long deviceId, String userName, long scanActionId, Set<ScanJobField> fields, ScanJobSettings<String> jobSettings, @Nullable Long sharedAccountId);

    void integratedScanJobUpdated(String scanJobId, ScanJobSettings<String> jobSettings);

    void integratedScanJobCompleted(String scanJobId, JobCompleteRequest jobCompleteRequest);

    IntegratedScanResponse integratedScanJobAttachFile(String scanJobId, InputStream stream);

    String getIntegratedScanJobStatus(String scanJobId);

    void setUserLocale(long deviceId, Locale locale);

    @Nullable
    Locale getUserDefaultLocale(String username);

    /**
     * Stores the user's default locale.
     */
    void setUserDefaultLocale(String username, Locale locale);

    boolean isPrintReleaseEnabled(long deviceId);

    boolean isAccountConfirmationEnabled(long deviceId);

    <T extends Device> Optional<T> findDevice(long deviceId, Class<T> deviceClass);

    @Nullable
    Map<String, List<? extends Enum>> getDeviceCapabilities(long deviceId);

    List<TableOptionRow> getScanActionTableOptionRows(long scanActionId, String fieldId, String filter);

    /**
     * Indicates if device integration is enabled on the server.
     */
    boolean isDeviceIntegrationEnabled();

    /**
     * Stops the device's handler.
     */
    void stopDevice(long deviceId);

    /**
     * Indicates if the user may use the device's admin functions.
     */
    boolean allowAdminAccess(long deviceId, String userName);

    /**
     * Indicates if the user may log in at the device.
     */
    boolean checkDeviceLoginAccess(long deviceId, String userName);

    /**
     * As {@link #authenticateUserWithID(long, String, String)}, without logging the attempt.
     */
    CardIDAuthResponse authenticateUserWithIDNoLogging(long deviceId, String idNumber, @Nullable String pin);

    /**
     * As {@link #authenticateUserWithPassword(long, String, String)}, without logging the attempt.
     */
    UserPasswordAuthResponse authenticateUserWithPasswordNoLogging(long deviceId, String userName, String password);

    /**
     * Authenticates a user with username and password for the device's admin web interface.
     */
    UserPasswordAuthResponse authenticateUserWithPasswordForDeviceAdminWebInterface(long deviceId, String userName, String password);

    /**
     * Get user for the identity number.
     */
    @Nullable
    String getUserWithIdentityNo(String identityNumber);

    /**
     * @return the user's ID, or -1 if the user is unknown.
     */
    long getUserId(String userName);

    /**
     * Called after a successful login: logs the login if asked and releases held jobs where the device releases all on
     * login.
     *
     * @return the number of jobs released, or -1 when no device is given (deviceId <= 0)
     */
    int userLoginSuccessfulReleaseJobsIfRequired(long deviceId, String userName, boolean logLogin);

    /**
     * The user's personal account, if the user may charge to it.
     */
    Optional<SharedAccount> getPersonalAccount(String username, Locale locale, long deviceId);

    /**
     * Obtains a shared account the user may use by its full name.
     */
    @Nullable
    SharedAccount getUserSharedAccountsByFullName(@Nullable Long deviceId, String userName, String fullName);

    JobReleasePrinterStatus getPrinterStatus(long deviceId);

    SNMPConfiguration getSNMPConfiguration(long deviceId);

    boolean isReleaseAllEnabled(long deviceId);

    boolean isIntegratedScanningEnabled(long deviceId);

    boolean isLanguageSelectionEnabled(long deviceId);

    Locale getUserLocale(long deviceId);

    /**
     * The document name logged for copy jobs.
     */
    String getCopyDocumentName();

    /**
     * The document name logged for a fax job to the given number.
     */
    String getFaxDocumentName(String faxNumber);

    /**
     * The document name logged for a scan job to the given destination.
     */
    String getScanDocumentName(String destination);
}
