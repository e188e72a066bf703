package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Interface for device integration developers.
 */
public interface ExtDeviceIntegrationAPI {

  int DEFAULT_INACTIVITY_TIMEOUT_SECS = 60;

  String CONFIG_PREFIX = "ext-device.";

  //----------------------------------------------------------------------------------------------------------------------------------
  //  Device Configuration Names
  //----------------------------------------------------------------------------------------------------------------------------------
  String DEVICE_CONFIG_DEVICE_FUNCTION = "system.device-function";

  String DEVICE_CONFIG_ALLOWED_AUTH_MODES = "system.allowed-auth-modes";

  String DEVICE_CONFIG_AUTO_LOGIN_USERNAME = "system.auto-login-user-name";

  // Just an authentication option
  String DEVICE_CONFIG_AUTH_ID_LOGIN_REQUIRES_PIN = "system.auth-id-login-requires-pin";

  String DEVICE_CONFIG_AUTH_MASK_ID_NUMBER = "system.auth-mask-id-number";

  String DEVICE_CONFIG_AUTH_CARD_LOGIN_REQUIRES_PIN = "system.auth-card-login-requires-pin";

  String DEVICE_CONFIG_ACCOUNT_CONFIRMATION = "system.account-confirmation";

  String DEVICE_CONFIG_AUTH_LOGIN_REQUIRES_PIN = "system.auth-login-requires-pin";

  String DEVICE_CONFIG_INACTIVITY_TIMEOUT_SECS = "system.inactivity-timeout-secs";

  /**
   * Device hostname, note that this can be set to an IP address as well.
   */
  String DEVICE_CONFIG_HOSTNAME = "system.hostname";
  String DEVICE_CONFIG_PORT = "system.port";

  String DEVICE_CONFIG_COPY_PRICE_LINE_COSTS = "system.copy-price-line-costs";

  String DEVICE_CONFIG_DISABLED_BY_ADMIN = "system.disabled-by-admin";

  String DEVICE_CONFIG_LAST_UPDATED = "system.config-last-updated";

  String DEVICE_CONFIG_RELEASE_ANY = "system.is-release-any";

  /**
   * If true, do not present the job release user interface to the user; held jobs are released on login.
   */
  String DEVICE_CONFIG_RELEASE_ALL_ON_LOGIN = "system.release-all-on-login";

  /**
   * Enables card self-registration for this device.
   */
  String DEVICE_CONFIG_CARD_SELF_REGISTRATION_ENABLED = "system.card-self-registration.enabled";

  /**
   * Settable for devices that use card self-registration and require PIN association.
   */
  String DEVICE_CONFIG_CARD_SELF_REGISTRATION_REQUIRES_PIN = "system.card-self-registration.requires-pin";

  /**
   * Selects which cost model getJobCostModel returns. Job details for cost calculation use the
   * matching JobDetails subclasses: CopyDetails, ScanJobDetails and FaxJobDetails.
   */
  enum JobType {
    /**
     * Copy job type.
     */
    COPY,
    /**
     * Scan job type.
     */
    SCAN,
    /**
     * Fax job type.
     */
    FAX
  }

  /**
   * (True) device integration is enabled.
   */
  public boolean isDeviceIntegrationEnabled();

  /**
   * Obtains available credit for the specified user.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param accountId    the shared account ID previously selected or {@code null} to use the current active account.
   * @return available credit.
   */
  public double getAvailableCredit(final long deviceID, final String userName, final Long accountId);

  /**
   * Obtains the various balances of the given user and shared account.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param accountId    the shared account ID previously selected or {@code null} to use the current active account.
   * @return array that contains the available credit and the balance.
   */
  public double[] getAvailableCreditAndBalance(final long deviceID, final String userName, final Long accountId);

  /**
   * Indicates if the user is allowed to make color copies.
   *
   * @param deviceID the device unique identity.
   * @param userName user name.
   * @return {@code true} if color copying is allowed.
   */
  public boolean allowColorCopying(final long deviceID, final String userName);

  /**
   * Begins an escrow transaction on the given user and shared account. The escrow transaction blocks off the cost of the job until a final
   * completion of the transaction or a cancellation of the transaction. The escrow amount is the maximum (or upper limit) of the actual job cost.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param accountId    the shared account ID to use or {@code null} to use the user's personal account.
   * @return {@code EscrowTransactionDetails} the escrow details or null if none.
   */
  public EscrowTransactionDetails beginEscrowTransaction(final long deviceID, final String userName, final Long accountId);

  /**
   * Completes and closes an escrow transaction.
   *
   * @param escrowTransactionId the escrow transaction ID.
   * @param actualAmount        the actual amount to charge to the user.
   * @param jobName             external job name to use with event logging.
   * @param isColor             {@code true} if the job is color or {@code false} if otherwise.
   * @param multipleJobCosts    the details of the jobs covered by this escrow transaction.
   */
  public void completeEscrowTransaction(
      final String escrowTransactionId,
      double actualAmount,
      final String jobName,
      final Boolean isColor,
      final List<JobDetails> multipleJobCosts);

  /**
   * Closes and cancels an escrow transaction.
   *
   * @param escrowTransactionId the escrow transaction ID.
   */
  public void cancelEscrowTransaction(final String escrowTransactionId);

  /**
   * Complete escrow transaction for copy jobs.
   *
   * @param escrowTransactionId the escrow transaction ID.
   * @param escrowAmount        the escrow amount to charge to the user.
   * @param jobName             external job name to use with event logging.
   * @param isColor             {@code true} if the job is color or {@code false} if otherwise.
   * @param pageCountsPerPrice  page counts for each of the device price lines used for the current job.
   */
  public void completeCopierEscrowTransaction(
      final String escrowTransactionId,
      double escrowAmount,
      final String jobName,
      final Boolean isColor,
      int[] pageCountsPerPrice);

  /**
   * Retrieve escrow transaction details if the user has already started one.
   */
  public EscrowTransactionDetails getIncompleteCopierTransaction(final long deviceID);

  /**
   * Get the price lines for the transaction page cost calculation. The costs are calculated separately but delivered in one call.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param account      account used or null otherwise.
   * @return a list of {@code DevicePriceLineWithCost}.
   */
  public List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(final long deviceID, final String userName, final SharedAccount account);

  /**
   * Calculates the cost of one single page.
   *
   * @param deviceID       the device unique ID.
   * @param userName       user name.
   * @param accountId      the shared account previously selected or {@code null} to use the personal account.
   * @param paperSize      the paper size.
   * @param isGrayscale    specify true for grayscale or false for color.
   * @param isDuplex       duplex or not.
   * @return the page cost.
   */
  public double calculatePageCost(final long deviceID,
      final String userName,
      final Long accountId,
      final PaperSizeEnum paperSize,
      final boolean isGrayscale,
      final boolean isDuplex);

  /**
   * Obtain job cost model by job type.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param accountId    the current shared account or {@code null} for none or personal account.
   * @param jobType      the job type to calculate costs against.
   */
  public JobCostModel getJobCostModel(final long deviceID, final String userName, final Long accountId, final JobType jobType);

  /**
   * Calculates the cost of multiple jobs.
   *
   * @param deviceID     the device unique ID.
   * @param userName     user name.
   * @param accountId    the current shared account or {@code null} for none or personal account.
   * @param jobs         job details that are used to determine the job cost.
   * @return total cost of all jobs.
   */
  public double calculateJobCost(final long deviceID, final String userName, final Long accountId, final List<JobDetails> jobs);

  /**
   * Used when adding credit to a user account. Call this to obtain the status and user balance. If the status code is SUCCESS you can invoke
   * addCreditToUser.
   *
   * @param deviceID        the external device ID.
   * @param cardNumber      the user card number.
   * @return {@code AddCreditToUserDetails} the credit details.
   */
  AddCreditToUserDetails beginAddCreditToUser(final long deviceID, final String cardNumber);

  /**
   * Add funds to the given user account.
   *
   * @param deviceID        the external device ID.
   * @param cardNumber      the card number.
   * @param amount          the amount to reload / dispense.
   * @param reference       a reference for easy identification.
   * @return {@code true} if operation was successful or {@code false} if failed or cannot be done.
   */
  public boolean addCreditToUser(
      final long deviceID,
      final String cardNumber,
      final double amount,
      final String reference);

  /**
   * Add funds to the given user account.
   *
   * @param deviceID        the external device ID.
   * @param cardNumber      the card number.
   * @param denominations   the amount to reload / dispense.
   * @param reference       a reference for easy identification.
   * @return {@code true} if operation was successful or {@code false} if failed or cannot be done.
   */
  public boolean addCreditToUser(
      final long deviceID,
      final String cardNumber,
      final List<DenominationDetails> denominations,
      final String reference);

  /**
   * Starts the acceptance of notes for the specified account.
   *
   * @param deviceID        the external device ID.
   * @param cardNumber      the user card number.
   * @return the value loader details that was received.
   */
  public ValueLoaderTransactionDetails beginValueLoaderTransaction(final long deviceID, final String cardNumber);

  /**
   * Commits and adds the amount to the user's account.
   *
   * @param valueLoaderTransactionId value loader transaction id
   * @param deviceID        the external device ID.
   * @param amount          the amount to add to the account.
   */
  public void completeValueLoaderTransaction(final String valueLoaderTransactionId, final long deviceID, final double amount);

  /**
   * Retrieve incomplete value loader transaction.
   *
   * @param deviceID        the device ID.
   * @return value loader details or {@code null} if none.
   */
  public ValueLoaderTransactionDetails getIncompleteAddValueTransaction(final long deviceID);

  /**
   * Status of releasing held print jobs.
   */
  public enum ReleaseEventStatus {
    /**
     * releaseHeldPrintEvent returns this on its own; the bulk release methods pair it with a
     * released-job count.
     */
    Success,
    NotEnoughCredit,
    NoPotentialRedirectQueues
  }

  /**
   * Generic response.
   */
  public static final class GeneralResponse
  {
    /**
     * The status code isSuccess compares against. AddCreditToUserDetails checks the same literal
     * without referring to this constant.
     */
    public static final String SUCCESS = "SUCCESS";
    private final String _statusCode;
    private final String _statusMessage;

    public GeneralResponse(String statusCode, String statusMessage)
    {
      _statusCode = statusCode;
      // The status message is trimmed and never null; the status code is kept as given.
      _statusMessage = StringUtils.trimToEmpty( statusMessage );
    }

    public boolean isSuccess()
    {
      // An exact, case-sensitive match on "SUCCESS"; a null code is not success.
      return SUCCESS.equals( _statusCode );
    }

    public synchronized String getStatusCode()
    {
      return _statusCode;
    }

    public synchronized String getStatusMessage()
    {
      return _statusMessage;
    }
  }

  /**
   * Adjusts a user's credit by the specified amount.
   *
   * @param deviceId         the device ID doing the adjustment.
   * @param userName         the user to adjust.
   * @param creditAdjustment the credit adjustment amount.
   * @param reference        optional reference describing the credit adjustment.
   * @return response details.
   */
  public GeneralResponse adjustUserCredit(final long deviceId, final String userName, final double creditAdjustment, final String reference);

  /**
   * Creates a device on the server from the web interface.
   *
   * @param friendlyName device friendly name
   * @param hostname     the external devices host name.
   * @param remoteAddr   the external device's remote IP address.
   * @param deviceTypeId the device type ID
   * @param functions    the new device functions
   * @return the created device
   */
  public Printer createDeviceFromWebInterface(final String friendlyName,
      final String hostname,
      final String remoteAddr,
      final String deviceTypeId,
      final Set<ExtDeviceFunction> functions);

  /**
   * Return the physical identifier to use as the device physical identifier.
   */
  public String getPhysicalIdentifier(final long deviceId);

  /**
   * Response required for external device registration.
   */
  public static final class RegisterDeviceResponse {
    private final boolean _success;
    private final long _deviceId;
    private final String _errorCode;
    private final String _errorMessage;

    public RegisterDeviceResponse(boolean success, long deviceId, String error, String errorMsg) {
      _success = success;
      _deviceId = deviceId;
      _errorCode = error;
      _errorMessage = errorMsg;
    }

    public final long getDeviceId() {
      return _deviceId;
    }

    public final String getErrorCode() {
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
          .append("errorMsg", _errorMessage)
          .toString();
    }
  }

  /**
   * Register the external device.
   *
   * @param hostname     the external device's hostname.
   * @param remoteAddr   the external device's remote ip address.
   * @param secret       the shared secret used between the device and the server.
   */
  public RegisterDeviceResponse registerDevice(final String hostname, final String remoteAddr, final String secret);

  /**
   * @return device IDs of all devices that use provided device type.
   */
  public List<String> getRegisteredDevicesOfType(final String deviceTypeId);

  /**
   * Obtain the device type information by providing the type identifier.
   *
   * @param deviceTypeId device type identifier
   * @return device type details or null if non found
   */
  public ExtDeviceType getRegisteredDeviceType(final String deviceTypeId);

  /**
   * Obtains the device type based on the provided device identifier.
   */
  public ExtDeviceType getRegisteredDeviceType(final long deviceId);

  /**
   * @return The currency configuration.
   */
  public CurrencySettings getCurrencySettings();

  /**
   * Obtain authentication settings for the external device.
   */
  public AuthenticationOptions getAuthenticationOptions(final long deviceId);

  /**
   * Indicates if the external device is setup/configured and ready to start authenticating with it.
   */
  public boolean isDeviceEnabled(final long deviceId);

  /**
   * Get device functions.
   */
  public Set<ExtDeviceFunction> getDeviceFunctions(final long deviceId);

  /**
   * Get configuration setting for a specific device.
   *
   * @param deviceId the device ID for which we want the config.
   * @param configKey the config key.
   * @return the device config or {@code null} not found.
   */
  public String getDeviceConfig(final long deviceId, final String configKey);

  /**
   * Gets a server-specific configuration setting.
   *
   * @param serverName server name.
   * @param configKey the config key.
   * @return the config value.
   */
  public String getServerConfig(final String serverName, final String configKey);

  /**
   * Gets all the configuration settings for a device.
   *
   * @param deviceId the device ID for which we want the config.
   * @return the device configs mapped by key name.
   */
  public Map<String, String> getAllDeviceConfig(final long deviceId);

  /**
   * Obtains a device messages.
   *
   * @param deviceId the device id
   */
  public Map<String, String> getAllDeviceMessages(final long deviceId);

  /**
   * Obtains a device messages.
   *
   * @param deviceId the device id
   * @param messageLocalelangCode message local
   * @return Map of messages
   */
  public Map<String, String> getAllDeviceMessages(final long deviceId, final String messageLocalelangCode);

  /**
   * Get message for the device / external device.
   */
  public String getDeviceMessage(final long deviceId, final String messageKey, final String defaultValue);

  /**
   * Get message for the device / external device.
   */
  public String getDeviceMessage(final long deviceId, final String localeId, final String messageKey, final String defaultValue);

  /**
   * Sets a device message.
   */
  public void setDeviceMessage(final long deviceId, final String messageKey, final String message);

  /**
   * Sets a device config value.
   */
  public void setDeviceConfig(final long deviceId, final String configKey, final String configValue);

  /**
   * Method to check if a device config key is set-able.
   *
   * @param deviceType device type
   * @param key        config key
   * @param isExternal indicate if non-protected config settings are accepted
   */
  public boolean checkIsSettableDeviceConfig(final ExtDeviceType deviceType, final String key, final boolean isExternal);

  /**
   * Sets the device's serial number.
   */
  public void setDeviceSerialNumber(final long deviceId, final String serialNumber);

  /**
   * Updates the current state of the device.
   */
  public void updateDeviceStatus(final long deviceId, final boolean isOnline, final String status);

  /**
   * Update device status's latest activity time.
   */
  public void updateDeviceStatusActivityTime(final long deviceId);

  /**
   * Sets an error state on the device.
   */
  public void setDeviceErrorState(final long deviceId, final Throwable error);

  /**
   * Sets an error state on the device.
   */
  public void setDeviceErrorState(final long deviceId, final String error);

  /**
   * Clears any error state that is set for the device.
   */
  void clearDeviceErrorState(final long deviceId);

  /**
   * Gets the full username of the currently logged in user.
   *
   * @param deviceId device id
   * @return username.
   */
  @CheckForNull
  String getLoggedInUsername(final long deviceId);

  /**
   * Indicates if all held jobs are released on login for the device.
   */
  boolean isReleaseAllOnLoginEnabled(final long deviceId);

  /* device-user interactions */

  /**
   * Authenticates a user with an identity number.
   */
  CardIDAuthResponse authenticateUserWithID(final long deviceId, final String idNumber, final String pin);

  /**
   * Authenticates a user with an identity number without logging the login.
   */
  CardIDAuthResponse authenticateUserWithIDNoLogging(final long deviceId, final String idNumber, final String pin);

  /**
   * Authenticates a user with a card number.
   */
  CardIDAuthResponse authenticateUserWithCard(final long deviceId, final String cardNumber, final String pin);

  /**
   * Authenticates a user with a card number without logging the login.
   */
  CardIDAuthResponse authenticateUserWithCardNoLogging(final long deviceId, final String cardNumber, final String pin);

  /**
   * Authenticates a user with username and password.
   */
  UserPasswordAuthResponse authenticateUserWithPassword(final long deviceId, final String userName, final String password);

  /**
   * Authenticates a user with username and password without logging the login.
   */
  UserPasswordAuthResponse authenticateUserWithPasswordNoLogging(final long deviceId, final String userName, final String password);

  /**
   * Authenticates as the device's auto-login user.
   */
  UserPasswordAuthResponse authenticateAsAutoLogin(final long deviceId);

  /**
   * Authenticates as the device's auto-login user without logging the login.
   */
  UserPasswordAuthResponse autoLoginNoLogging(final long deviceId);

  /**
   * Checks whether the user is allowed to log in to the device.
   */
  boolean checkDeviceLoginAccess(final long deviceId, final String userName);

  /**
   * Called after a successful login; releases the user's held jobs if required.
   *
   * @return number of released jobs.
   */
  int userLoginSuccessfulReleaseJobsIfRequired(final long deviceId, final String userName);

  /**
   * A common type for GeneralAuthStatus and CardIDAuthStatus, so AuthResponse can hold either. Any
   * enum implementing this gets name() from Enum.
   */
  public static interface AuthStatus {
    String name();

    /**
     * @return short description of the status. This is displayed in the audit log and reporting.
     */
    String getDescription();
  }

  /**
   * General authentication error response codes.
   */
  public static enum GeneralAuthStatus implements AuthStatus {
    SUCCESS("Success."),
    USER_DISABLED("User disabled."),
    ACCESS_DENIED("Access denied."),
    FAILED("Invalid login.");

    private String _description;

    private GeneralAuthStatus(String description) {
      _description = description;
    }

    @Override
    public String getDescription() {
      return _description;
    }
  }

  /**
   * Given additional authentication status's.
   */
  public static final class CardIDAuthResponse extends AuthResponse {
    /**
     * Additional ID & card auth status's.
     */
    public static enum CardIDAuthStatus implements AuthStatus {
      /**
       * These constants carry no text of their own; their descriptions come from Messages.
       */
      PIN_REQUIRED,
      NEW_PIN_REQUIRED,
      UNKNOWN_CARD_REQUEST_REGISTRATION,
      UNKNOWN_CARD_REQUEST_ASSOCIATION,
      UNKNOWN_CARD_INVALID_TYPE;

      public String getDescription() {
        // The description is looked up under "CardIDAuthStatus." plus the constant name, for
        // example "CardIDAuthStatus.PIN_REQUIRED". Renaming a constant changes its message key.
        return Messages.getString(CardIDAuthStatus.class, "CardIDAuthStatus." + name());
      }

      /**
       * Same key as above, looked up for the given locale.
       */
      public String getDescription(Locale dl) {
        return Messages.getString(CardIDAuthStatus.class, dl, "CardIDAuthStatus." + name());
      }
    }

    /**
     * Takes any AuthStatus, so a CardIDAuthStatus such as NEW_PIN_REQUIRED can be carried by this
     * response.
     */
    public CardIDAuthResponse(AuthStatus status, String userName, int autoReleasedJobs) {
      super(status, userName, autoReleasedJobs);
    }
  }

  /**
   * Password authentication response.
   */
  public static final class UserPasswordAuthResponse extends AuthResponse {
    private final String _error;

    /**
     * Accepts only GeneralAuthStatus. The realName argument becomes the base userName, which
     * getRealUserName returns.
     */
    public UserPasswordAuthResponse(GeneralAuthStatus status, String error, String realName, int autoReleasedJobs) {
      super(status, realName, autoReleasedJobs);
      _error = error;
    }

    /**
     * Error description.
     */
    public String getError() {
      return _error;
    }

    /**
     * Obtain the real username used to login.
     */
    public String getRealUserName() {
      return getUserName();
    }
  }

  /**
   * Response for SetPIN.
   */
  public static final class SetPINResponse {
    private final boolean _success;
    private final String _errorCode;
    private final String _errorMessage;

    public SetPINResponse(boolean success, String code, String msg) {
      _success = success;
      _errorCode = code;
      _errorMessage = msg;
    }

    public final String getErrorCode() {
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
          .append("code", _errorCode)
          .append("msg", _errorMessage)
          .toString();
    }
  }

  /**
   * Balances and cost settings keep separate decimal counts, so costs can be shown to a different
   * precision from balances.
   */
  public static final class CurrencySettings {
    private final String _currencySymbol;
    private final String _decimalSymbol;
    private final int _balanceDecimals;
    private final int _costSettingDecimals;

    /**
     * The costDecimals argument is stored as the cost-setting decimal count.
     */
    public CurrencySettings(String currencySymbol, String decimalSymbol, int balanceDecimals, int costDecimals) {
      _currencySymbol = currencySymbol;
      _decimalSymbol = decimalSymbol;
      _balanceDecimals = balanceDecimals;
      _costSettingDecimals = costDecimals;
    }

    public int getBalanceDecimals() {
      return _balanceDecimals;
    }

    public int getCostSettingDecimals() {
      return _costSettingDecimals;
    }

    public String getCurrencySymbol() {
      return _currencySymbol;
    }

    public String getDecimalSymbol() {
      return _decimalSymbol;
    }

    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Current shared account details from the user.
   */
  public static final class SharedAccount {
    private final long _accountId;
    private final String _accountFullName;
    private final String _parentAccountName;
    private final String _subAccountName;
    private final String _parentCode;
    private final String _subCode;
    private final AccountInvoiceOption _invoiceOption;
    private final AccountCommentOption _commentOption;
    private final boolean _enabled;
    private final int _subAccountCount;

    public SharedAccount(
        long accountId,
        String accountFullName,
        String parentName,
        String subName,
        String parentCode,
        String subCode,
        AccountInvoiceOption invoiceOption,
        AccountCommentOption commentOption,
        boolean enabled,
        int childCount) {
      _accountId = accountId;
      _accountFullName = accountFullName;
      // The sub-account name and both codes are trimmed to empty, so they are never null. The full
      // name and parent name are stored as given.
      _subAccountName = StringUtils.trimToEmpty(subName);
      _parentAccountName = parentName;
      _parentCode = StringUtils.trimToEmpty(parentCode);
      _subCode = StringUtils.trimToEmpty(subCode);
      _invoiceOption = invoiceOption;
      _commentOption = commentOption;
      _enabled = enabled;
      _subAccountCount = childCount;
    }

    /**
     * Account unique identifier.
     */
    public long getAccountId() {
      return _accountId;
    }

    /**
     * @return {@code Parent\Child} representing full name.
     */
    public String getAccountFullName() {
      return _accountFullName;
    }

    /**
     * Sub-account/child name or empty string for a parent.
     */
    public String getSubAccountName() {
      return _subAccountName;
    }

    /**
     * Parent account name.
     */
    public String getParentAccountName() {
      return _parentAccountName;
    }

    /**
     * Parent account if sub-account name is empty.
     */
    public boolean isParentAccount() {
      // Relies on the sub-account name having been trimmed in the constructor; a whitespace-only
      // sub name counts as a parent.
      return StringUtils.isBlank(_subAccountName);
    }

    /**
     * Number of child accounts.
     */
    public final int getSubAccountCount() {
      return _subAccountCount;
    }

    /**
     * If account is active.
     */
    public boolean isEnabled() {
      return _enabled;
    }

    /**
     * Shared parent account code, never {@code null}.
     */
    public final String getParentCode() {
      return _parentCode;
    }

    /**
     * Shared account sub-account code, never {@code null}.
     */
    public final String getSubCode() {
      return _subCode;
    }

    public final AccountInvoiceOption getInvoiceOption() {
      return _invoiceOption;
    }

    public final AccountCommentOption getCommentOption() {
      return _commentOption;
    }

    private static final String TRUNCATE_STR = "...";

    /**
     * Truncate name to the expected size.
     * @param str string name
     * @param width to truncate to.
     */
    private static String truncateName(final String str, int width) {
      // Keeps the first width - 3 characters and appends the marker, so the result is exactly
      // width long. For example, "Engineering" at width 8 gives "Engin...". Needs width of at
      // least 3 and str at least width - 3 long, otherwise substring throws
      // StringIndexOutOfBoundsException.
      return (str.substring(0, width - TRUNCATE_STR.length()).concat(TRUNCATE_STR));
    }

    /**
     * Truncated Account Full Name such that it fits a fixed character width. For a sub-account the parent name is replaced by
     * the truncation marker; if that is still too wide the result is truncated further.
     */
    public String getTruncatedAccountFullNameRemoveParent(final int width)
    {
      // The full name is returned as-is when it fits; only longer names are shortened.
      if (_accountFullName.length() <= width) {
        return _accountFullName;
      }
      // For a parent account the parent name, not the full name, is cut to width. It must be at
      // least width - 3 characters long for truncateName.
      if (isParentAccount()) {
        return truncateName(_parentAccountName, width);
      }
      // Drops the parent name entirely. "Science\Physics" at width 12 becomes "...\Physics" (11
      // characters). The literal is a single backslash, so the prefix is 4 characters.
      String newFullName = TRUNCATE_STR + "\\" + _subAccountName;
      if (newFullName.length() <= width) {
        return newFullName;
      }
      // Still too wide, so the marker-prefixed name is cut again. The same example at width 8
      // gives "...\P...".
      return truncateName(newFullName, width);
    }

    private static String getInternalTruncatedAccountFullName(
        final String fullName,
        final String parentName,
        final String subName,
        final int width)
    {
      // Names that already fit are returned unchanged, so short names never reach the arithmetic
      // below.
      if (fullName.length() <= width) {
        return fullName;
      }
      // A blank or null sub-account name means a parent account, and the whole width goes to the
      // parent name with one trailing marker. isBlank also covers the null subName the static
      // overload passes when the name has no backslash.
      if (StringUtils.isBlank(subName)) {
        return truncateName(parentName, width);
      }
      final int truncateStrLen = TRUNCATE_STR.length();
      final int accountSepLen = "\\".length();
      // Two truncation markers and one separator are set aside first: 2 * 3 + 1 = 7 characters.
      // Whatever is left of width is shared between the parent and child names.
      final int extraCharsLen = 2 * truncateStrLen + accountSepLen;
      // For width 15 this leaves 8 name characters and a halfWidth of 4. A width below 7 can make
      // charsWidth negative, and the substring calls below then throw
      // StringIndexOutOfBoundsException.
      int charsWidth = width - extraCharsLen;
      final int halfWidth = charsWidth / 2;
      int childWidth = halfWidth;
      int parentWidth = halfWidth;
      boolean parentTrunc = true;
      boolean childTrunc = true;
      // The shorter name is tested first. If it fits in half the space, it is kept whole and its
      // marker is dropped. The 3 freed characters, plus any unused part of its half, go to the
      // longer name. Example: parent "Arts", sub "Photography", width 15 gives charsWidth 8 and
      // half 4. "Arts" fits, so charsWidth becomes 11 and childWidth is 11 - 4 = 7. The result is
      // "Arts\Photogr..." (15 characters).
      if (parentName.length() < subName.length()) {
        if (parentName.length() <= halfWidth) {
          // An untruncated parent needs no marker, so those 3 characters go back to the pool.
          charsWidth += TRUNCATE_STR.length();
          parentTrunc = false;
          parentWidth = parentName.length();
        }
        // The child gets everything the parent did not use. When the parent is also truncated, an
        // odd charsWidth gives the extra character to the child.
        childWidth = charsWidth - parentWidth;
        // Capped at the name length so the substring below stays in range.
        childWidth = Math.min(childWidth, subName.length());
      }
      else {
        // Equal lengths land in this branch, so on a tie the sub-account name is the one tested
        // against halfWidth. Example: parent "Engineering", sub "Mechanical", width 15. Neither
        // fits in 4, so parentWidth is 8 - 4 = 4 and the result is "Engi...\Mech..." (15
        // characters).
        if (subName.length() <= halfWidth) {
          charsWidth += TRUNCATE_STR.length();
          childTrunc = false;
          childWidth = subName.length();
        }
        // The parent gets the remainder here, so with an odd charsWidth the parent takes the extra
        // character.
        parentWidth = charsWidth - childWidth;
        // Capped at the name length so the substring below stays in range.
        parentWidth = Math.min(parentWidth, parentName.length());
      }
      // The parts are joined as parent, optional marker, one backslash, child, optional marker.
      // The single backslash matches the separator the static overload splits on.
      String truncatedAccountFullName =
          parentName.substring(0, parentWidth)
              + (parentTrunc ? TRUNCATE_STR : "")
              + "\\"
              + subName.substring(0, childWidth)
              + (childTrunc ? TRUNCATE_STR : "");
      return truncatedAccountFullName;
    }

    /**
     * Truncated Account Full Name such that it fits a fixed character width, shortening both the parent and the sub-account name.
     */
    public String getTruncatedAccountFullName(final int width) {
      return getInternalTruncatedAccountFullName(_accountFullName, _parentAccountName, _subAccountName, width);
    }

    /**
     * Truncated Account Full Name such that it fits a fixed character width, shortening both the parent and the sub-account name.
     */
    public static String getTruncatedAccountFullName(final String fullName, final int width) {
      // Checked before splitting, so names that fit skip the parse.
      if (fullName.length() <= width) {
        return fullName;
      }
      String parentName = null;
      String subName = null;
      // Splits on the first backslash only; any later backslash stays in the sub-account name.
      // With no backslash, subName stays null and the parent-only branch is taken.
      int index = fullName.indexOf("\\");
      if (index == -1) {
        parentName = fullName;
      }
      else {
        parentName = fullName.substring(0, index);
        subName = fullName.substring(index + 1);
      }
      return getInternalTruncatedAccountFullName(fullName, parentName, subName, width);
    }

    @Override
    public String toString()
    {
      // Reflection-based, so every field appears in the output and new fields need no change here.
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Basic user details, enough to use in list selections.
   */
  public static class BasicUserDetails {
    private final String _fullName;
    private final String _emailAddress;

    public BasicUserDetails(final String fullName, final String emailAddress) {
      // Both values are trimmed to empty, so the getters never return null.
      _fullName = StringUtils.trimToEmpty(fullName);
      _emailAddress = StringUtils.trimToEmpty(emailAddress);
    }

    /**
     * Obtain users full name.
     */
    public final String getFullName() {
      return _fullName;
    }

    /**
     * Obtain users email address.
     */
    public final String getEmailAddress() {
      return _emailAddress;
    }

    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Device user details.
   */
  public static final class UserDetails extends BasicUserDetails {
    private final AccountSelectionOptions _accountSelectionOptions;
    private final double _balance;

    private final boolean _restricted;

    private final double _costMultiplier;

    public UserDetails(final String fullName,
        final String emailAddress,
        final AccountSelectionOptions options,
        final double balance,
        final boolean restricted,
        final double costMultiplier)
    {
      super(fullName, emailAddress);
      _accountSelectionOptions = options;
      _balance = balance;
      _restricted = restricted;
      _costMultiplier = costMultiplier;
    }

    public final AccountSelectionOptions getAccountSelectionOptions() {
      return _accountSelectionOptions;
    }

    /**
     * @return personal account balance.
     */
    public final double getBalance() {
      return _balance;
    }

    /**
     * Indicates if user is restricted.
     */
    public final boolean isRestricted() {
      return _restricted;
    }

    /**
     * Cost multiplier for user.
     */
    public final double getCostMultiplier() {
      return _costMultiplier;
    }

    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Account selection configuration for each user.
   */
  public static class AccountSelectionOptions {
    /**
     * A mutable holder; all flags start false and both accounts start null until set.
     */
    private boolean _chargePersonal = false;
    private boolean _chargeSharedAccountFromList = false;
    private boolean _chargeSharedAccountWithCode = false;
    private SharedAccount _autoChargeToSharedAccount;
    private boolean _advancedAccountOptions = false;
    private SharedAccount _defaultSharedAccount;
    private boolean _selectSharedChargePersonal = false;

    public boolean isChargePersonal() {
      return _chargePersonal;
    }

    public void setChargePersonal(boolean chargePersonal) {
      _chargePersonal = chargePersonal;
    }

    public boolean isChargeSharedAccountFromList() {
      return _chargeSharedAccountFromList;
    }

    public void setChargeSharedAccountFromList(boolean chargeSharedAccountFromList) {
      _chargeSharedAccountFromList = chargeSharedAccountFromList;
    }

    public boolean isChargeSharedAccountWithCode() {
      return _chargeSharedAccountWithCode;
    }

    public void setChargeSharedAccountWithCode(boolean chargeSharedAccountWithCode) {
      _chargeSharedAccountWithCode = chargeSharedAccountWithCode;
    }

    /**
     * If true, we have advanced account options then consider displaying the optional button to the user.
     */
    public final boolean hasAdvancedAccountOptions() {
      return _advancedAccountOptions;
    }

    public final void setAdvancedAccountOptions(boolean advancedAccountOptions) {
      _advancedAccountOptions = advancedAccountOptions;
    }

    /**
     * If set, skip account selection and charge this shared account.
     */
    public final SharedAccount getAutoChargeToSharedAccount() {
      return _autoChargeToSharedAccount;
    }

    public final void setAutoChargeToSharedAccount(SharedAccount chargeToSharedAccount) {
      _autoChargeToSharedAccount = chargeToSharedAccount;
    }

    /**
     * @return the default shared account that should be selected in the drop down.
     */
    @CheckForNull
    public SharedAccount getDefaultSharedAccount() {
      return _defaultSharedAccount;
    }

    /**
     * Passing null clears the default selection.
     */
    public void setDefaultSharedAccount(@Nullable SharedAccount defaultSharedAccount) {
      _defaultSharedAccount = defaultSharedAccount;
    }

    public boolean isSelectSharedChargePersonal() {
      return _selectSharedChargePersonal;
    }

    public void setSelectSharedChargePersonal(boolean selectSharedChargePersonal) {
      _selectSharedChargePersonal = selectSharedChargePersonal;
    }

    /**
     * Counts only the three charge modes a user can pick from, so the result is 0 to 3. The
     * auto-charge account, default account, advanced options and selectSharedChargePersonal are
     * not counted.
     */
    public int getEnabledOptionsCount() {
      int i = 0;
      if (_chargePersonal) {
        ++i;
      }
      if (_chargeSharedAccountFromList) {
        ++i;
      }
      if (_chargeSharedAccountWithCode) {
        ++i;
      }
      return i;
    }

    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * External device details.
   */
  public static final class ExtDeviceDetails {
    private final long _deviceId;
    private final String _serverName;
    private final String _deviceName;
    private final String _deviceType;

    public ExtDeviceDetails(final long deviceId,
        final String serverName,
        final String deviceName,
        final String deviceType)
    {
      _deviceId = deviceId;
      _serverName = serverName;
      _deviceName = deviceName;
      _deviceType = deviceType;
    }

    /**
     * Device Id.
     */
    public long getDeviceId() {
      return _deviceId;
    }

    /**
     * Device name.
     */
    public String getDeviceName() {
      return _deviceName;
    }

    /**
     * Server name.
     */
    public String getServerName() {
      return _serverName;
    }

    /**
     * Device type.
     */
    public String getDeviceType() {
      return _deviceType;
    }

    @Override
    public String toString()
    {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Obtain the account selection options of the given user.
   *
   * @param userName user to obtain accounts from.
   */
  public AccountSelectionOptions getUserAccountSelectionOptions(final String userName);

  /**
   * Obtains a shared account by its ID.
   */
  public SharedAccount getSharedAccountById(final long accountId);

  /**
   * Get system-wide shared account count.
   *
   * @return count
   */
  public int getSharedAccountCount();

  /**
   * Get a range of system-wide shared accounts.
   */
  public List<SharedAccount> getSharedAccounts(int startIndex, int endIndex);

  /**
   * Access the shared accounts that the user is allowed to use.
   *
   * @param userName        name of user to query shared accounts of
   * @param includeDisabled to include disabled accounts in the query.
   * @param offset          index to use in queries
   * @param limit           maximum number of accounts allowed to be returned
   * @return shared accounts
   */
  public List<SharedAccount> getUserSharedAccounts(final String userName, final boolean includeDisabled, int offset, int limit);

  /**
   * Access the shared accounts that the user is allowed to use for a given parent.
   *
   * @param userName   name of user to query shared accounts of
   * @param parentCode parent account code
   * @param offset     index to use in queries
   * @param limit      maximum number of accounts allowed to be returned
   * @return shared accounts
   */
  public List<SharedAccount> getUserSharedAccountsForParent(final String userName, final String parentCode, int offset, int limit);

  /**
   * Search the shared accounts that the user is allowed to use by name.
   *
   * @param userName        name of user to query shared accounts of
   * @param includeDisabled indicate to include disabled accounts
   * @param parentCode      parent account code
   * @param parentsOnly     indicates if only top level accounts should be returned
   * @param offset          list start index
   * @param accountCount    number of accounts to return
   * @return matched accounts
   */
  public List<SharedAccount> searchUserSharedAccountsByName(
      final String userName,
      final boolean includeDisabled,
      final String parentCode,
      final boolean parentsOnly,
      final int offset,
      final int accountCount);

  /**
   * Obtains a shared account the user is allowed to use by full account name: Parent\Child or Parent if no sub account exists.
   *
   * @param userName username
   * @return shared account
   */
  public SharedAccount getUserSharedAccountsByFullName(final String userName, final String code);

  /**
   * Obtains a shared account given the account code.
   *
   * @param parentCode parent account code
   * @param subCode sub-account code
   * @param userName username
   * @return shared account
   */
  public SharedAccount getSharedAccountByCode(final String parentCode, final String subCode, final String userName);

  /**
   * Obtains a shared account by full account code: Parent\Child or Parent if no sub account exists.
   *
   * @param userName username
   * @return shared account
   */
  public SharedAccount getSharedAccountByFullCode(final String userName, final String code);

  /**
   * Indicates if the account is invoiced.
   */
  public boolean isAccountInvoiced(final Boolean invoiceRequested, final Account account);

  /**
   * Indicates if the shared account with the given ID is invoiced.
   */
  public boolean isSharedAccountInvoiced(final Boolean invoiceRequested, final long accountId);

  /**
   * @return full user details.
   */
  public UserDetails getUserDetails(final long deviceId, final String userID);

  /**
   * @return limited user details.
   */
  public BasicUserDetails getBasicUserDetails(final String userID);

  /**
   * Convenient method to extract user account ID
   */
  public long getUserId(String userName);

  /**
   * Get the number of users.
   */
  public int getUserCount();

  /**
   * Get a range of user names.
   */
  public List<String> getUserNames(int offset, int limit);

  /**
   * Formats a balance using the currency settings.
   *
   * @param balance the balance amount to be formatted.
   * @return the formatted amount string.
   */
  public String formatBalance(final double balance);

  /**
   * Formats a cost using the currency settings.
   *
   * @param cost          the cost to be formatted.
   * @return the formatted cost string.
   */
  public String formatCost(final double cost);

  /**
   * Helper method to aid remotes to log info messages into app-log.
   *
   * @param deviceId device id value
   * @param message  log message
   */
  public void appLogInfo(final long deviceId, final String message);

  /**
   * Helper method to aid remotes to log warning messages into app-log.
   *
   * @param deviceId device id value
   * @param message  log message
   */
  public void appLogWarn(final long deviceId, final String message);

  /**
   * Helper method to aid remotes to log error messages into app-log.
   *
   * @param deviceId device id value
   * @param message  log message
   */
  public void appLogError(final long deviceId, final String message);

  /**
   * Access list of users held print jobs.
   *
   * @param deviceId    device id
   * @param userName    user name
   * @param startIndex  job start index
   * @param endIndex    last job index
   * @return list of held jobs
   */
  public List<HeldPrintJob> getHeldPrintJobs(final long deviceId, final String userName, final int startIndex, final int endIndex);

  /**
   * See getHeldPrintJobs signature above. This method also allows previously released jobs to be displayed.
   */
  public List<HeldPrintJob> getHeldPrintJobs(final long deviceId, final String userName, final boolean displayReleased, final int startIndex, final int endIndex);

  /**
   * Get a single held job.
   */
  public HeldPrintJob getHeldPrintJob(final long deviceId, final String userName, final String jobID);

  /**
   * Release the given held job.
   *
   * @return status of held print external event.
   */
  public ReleaseEventStatus releaseHeldPrintEvent(final long deviceId, final String userName, final String jobID);

  /**
   * Release the given held jobs.
   *
   * @return {@code ReleaseEventStatus} and how many jobs were released.
   */
  public Pair<ReleaseEventStatus, Integer> releaseHeldPrintEvents(final long deviceId, final String userName, final List<String> jobIDs);

  /**
   * Convenience method to release all held jobs.
   *
   * @return {@code ReleaseEventStatus} and how many jobs were released.
   */
  public Pair<ReleaseEventStatus, Integer> releaseAllHeldPrints(final long deviceId, final String userName);

  /**
   * Release the given held jobs with a payment.
   *
   * @return {@code true} if the release succeeded.
   */
  public boolean releaseHeldPrintEventWithPayment(
      final long deviceID,
      final String userName,
      final String jobID,
      final double collectedAmount,
      final List<DenominationDetails> denomList,
      final List<String> jobsToRelease,
      final String comment);

  /**
   * Delete the single held job.
   */
  public void cancelHeldPrintEvent(final String jobID);

  /**
   * Denomination related information.
   */
  public static final class DenominationDetails {
    public static enum DenominationType {
      Note,
      Coin
    }

    private final DenominationType _denominationType;
    private final double _denominationValue;
    private final int _count;

    /**
     * Nothing is validated here; getTotalCost is what ignores non-positive counts and values.
     */
    public DenominationDetails(DenominationType denominationType, double denominationValue, int count) {
      _denominationType = denominationType;
      _denominationValue = denominationValue;
      _count = count;
    }

    public final DenominationType getDenominationType() {
      return _denominationType;
    }

    public final double getDenominationValue() {
      return _denominationValue;
    }

    public final int getCount() {
      return _count;
    }

    /**
     * Returns a new instance and leaves this one unchanged. The count argument may be negative,
     * and the int sum wraps on overflow.
     */
    public final DenominationDetails addCount(int count) {
      return new DenominationDetails(_denominationType, _denominationValue, _count + count);
    }

    /**
     * Total cost of denomination
     */
    public double getTotalCost() {
      // A non-positive count or value yields 0.0 instead of a negative or zero product. Example: 3
      // notes of 5.0 give 15.0.
      if (_count > 0 && _denominationValue > 0) {
        return (_count * _denominationValue);
      }
      return 0.0;
    }

    @Override
    public String toString() {
      // A null type prints as null instead of throwing.
      return ObjectUtils.createToStringBuilder(this)
          .append("type", _denominationType == null ? null : _denominationType.name())
          .append("value", _denominationValue)
          .append("count", _count)
          .toString();
    }
  }

  /**
   * Base class for job details.
   */
  public static abstract class JobDetails {
  }

  /**
   * Scan job details.
   */
  public static final class ScanJobDetails extends JobDetails {
    private final String _destination;
    private final int _pages;

    public ScanJobDetails(String destination, int pages) {
      _destination = destination;
      _pages = pages;
    }

    public String getDestination() {
      return _destination;
    }

    public int getPages() {
      return _pages;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("destination", _destination)
          .append("pages", _pages)
          .toString();
    }
  }

  /**
   * Fax job details.
   */
  public static final class FaxJobDetails extends JobDetails {
    private final String _destination;
    private final int _pages;

    public FaxJobDetails(String destination, int pages) {
      _destination = destination;
      _pages = pages;
    }

    public String getDestination() {
      return _destination;
    }

    public int getPages() {
      return _pages;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("destination", _destination)
          .append("pages", _pages)
          .toString();
    }
  }

  /**
   * Copy job details.
   */
  public static final class CopyDetails extends JobDetails {
    private final String _paperSize;
    private final boolean _duplex;
    private final boolean _grayScale;
    private final int _pages;

    /**
     * Defaults to no pages, colour (grayScale false), simplex, and an empty paper size rather than
     * null.
     */
    public CopyDetails() {
      _pages = 0;
      _duplex = false;
      _grayScale = false;
      _paperSize = "";
    }

    /**
     * The argument order is grayScale before duplex, the reverse of the field order. Both are
     * booleans, so swapped arguments compile without error.
     */
    public CopyDetails(String paperSize, boolean grayScale, boolean duplex, int pages) {
      _paperSize = paperSize;
      _duplex = duplex;
      _grayScale = grayScale;
      _pages = pages;
    }

    /**
     * Job is duplex.
     */
    public boolean isDuplex() {
      return _duplex;
    }

    /**
     * Gray-scale job.
     */
    public boolean isGrayScale() {
      return _grayScale;
    }

    /**
     * Number of pages
     */
    public int getPages() {
      return _pages;
    }

    /**
     * Paper size.
     */
    public String getPaperSize() {
      return _paperSize;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("size", _paperSize)
          .append("grayscale", _grayScale)
          .append("duplex", _duplex)
          .append("pages", _pages)
          .toString();
    }
  }

  /**
   * Simple wrapper class that displays details about a held print job.
   */
  public static final class HeldPrintJob {
    private final String _jobEventId;
    private final String _documentName;
    private final String _clientMachine;
    private final double _jobCost;
    private final String _formattedJobCost;
    private final String _printedByUser;
    private final int _totalPages;
    private final String _printerName;
    private final Date _time;
    private final boolean _grayscale;
    private final String _paperSizeName;

    /**
     * Every value is read from the event once, here. The formatted cost comes from the caller and
     * is not derived from event.getCost().
     */
    public HeldPrintJob (PrintEvent event, String formattedJobCost) {
      _jobEventId = event.getEventID();
      _documentName = event.getDocumentName();
      _clientMachine = event.getClientMachineOrIp();
      _jobCost = event.getCost();
      _formattedJobCost = formattedJobCost;
      _printedByUser = event.getAssociatedUser();
      _totalPages = event.getTotalPages();
      // The printer name is stored as server, backslash, printer; server "srv" and printer "lab"
      // give "srv\lab".
      _printerName = event.getServerName() + "\\" + event.getPrinterName();
      _time = event.getEventTime();
      _grayscale = event.isGrayScale();
      _paperSizeName = event.getPaperSizeName();
    }

    public String getJobEventId() {
      return _jobEventId;
    }

    public String getDocumentName() {
      return _documentName;
    }

    public String getClientMachine() {
      return _clientMachine;
    }

    public String getFormattedJobCost() {
      return _formattedJobCost;
    }

    /**
     * Gets the unformatted job cost
     */
    public double getJobCost() {
      return _jobCost;
    }

    /**
     * Gets the user who printed the associated job
     */
    public String getPrintedByUser() {
      return _printedByUser;
    }

    /**
     * Gets the total number of pages printed
     */
    public int getTotalPages() {
      return _totalPages;
    }

    public String getPrinterName() {
      return _printerName;
    }

    /**
     * Gets the print job date/time.
     */
    public Date getTime() {
      // return a copy
      return new Date(_time.getTime());
    }

    public String getPaperSizeName() {
      return _paperSizeName;
    }

    public boolean isGrayscale() {
      return _grayscale;
    }
  }

  /**
   * Adding credit response.
   */
  public static final class AddCreditToUserDetails {
    private final String _statusCode;
    private final String _statusMessage;
    private final double _userBalance;

    public AddCreditToUserDetails(String statusCode, String statusMessage, double userBalance) {
      _statusCode = statusCode;
      _statusMessage = statusMessage;
      _userBalance = userBalance;
    }

    /**
     * Credit adding success result.
     */
    public final boolean isSuccess() {
      // Uses the same literal as GeneralResponse.SUCCESS, compared case-sensitively; a null status
      // code is not success. Unlike GeneralResponse, the status message is not trimmed and can be
      // null.
      return "SUCCESS".equals(_statusCode);
    }

    /**
     * The status of the begin credit add.
     */
    public final String getStatusCode() {
      return _statusCode;
    }

    /**
     * Message to display about result.
     */
    public final String getStatusMessage() {
      return _statusMessage;
    }

    /**
     * Users balance.
     */
    public final double getUserBalance() {
      return _userBalance;
    }
  }

  /**
   * Holder for valid auth detail.
   */
  public static class AuthResponse {
    private final AuthStatus _status;
    private final String _userName;
    private final int _autoReleasedJobs;

    public AuthResponse(AuthStatus status, String userName, int autoReleasedJobs) {
      _status = status;
      _userName = userName;
      _autoReleasedJobs = autoReleasedJobs;
    }

    /**
     * Indicates authentication succeeded.
     */
    public boolean isSuccess() {
      // Only GeneralAuthStatus.SUCCESS counts as success, and the comparison is by identity, which
      // holds for enum constants. Every CardIDAuthStatus, including PIN_REQUIRED, reports false,
      // so the follow-up step is only visible through getStatus().
      return (_status == GeneralAuthStatus.SUCCESS);
    }

    public AuthStatus getStatus() {
      return _status;
    }

    public String getUserName() {
      return _userName;
    }

    public int getAutoReleasedJobs() {
      return _autoReleasedJobs;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("status", _status)
          .append("userName", _userName)
          .append("autoReleasedJobs", _autoReleasedJobs)
          .toString();
    }
  }

  /**
   * The ID from getEscrowTransactionId is the one passed back to completeEscrowTransaction,
   * completeCopierEscrowTransaction or cancelEscrowTransaction.
   */
  public interface EscrowTransactionDetails
  {
    public String getEscrowTransactionId();
    public double getEscrowAmount();
    public double getBalance();
  }

  /**
   * getTransactionId supplies the ID passed to completeValueLoaderTransaction.
   */
  public interface ValueLoaderTransactionDetails
  {
    String getTransactionId();
    double getStartingBalance();
    String getErrorDescription();
  }

  /**
   * Set a card number against the user after verifying the user's password.
   * @param deviceId device id
   * @param cardNumber card number to set
   * @param userName username
   * @param password user password
   */
  GeneralAuthStatus associateCardNoWithUserWithUsernamePassword(long deviceId, String cardNumber, String userName, String password);

  /**
   * Obtains the user for the given {@code identityNumber}.
   */
  String getUserWithIdentityNo(String identityNumber);

  /**
   * Get user for the card number.
   */
  String getUserWithCardNo(long deviceId, String cardNumber);

  /**
   * True if system should allow internal users to register unknown users.
   */
  public boolean isInternalUserRegistrationEnabled(long deviceId);

  /**
   * True if card self-registration is allowed using the card number.
   */
  public boolean isCardNumberAllowedForSelfRegistration(long deviceId, String cardNumber);

  /**
   * Register a new internal user.
   */
  public InternalUserManager.CreateInternalUserResponse registerInternalUser(final long deviceId,
      final String userId,
      final String password,
      final String userFullName,
      final String userEmail,
      final String cardNo,
      final String userPIN);

  /**
   * Sets a new PIN for the user's identity number.
   */
  public SetPINResponse resetUserIDPin(final String idNumber, final String pin);

  /**
   * Sets a new PIN for the user's card.
   */
  public SetPINResponse resetUserCardPin(final long deviceId, final String cardNumber, final String pin);

  /**
   * Looks up a service by name.
   */
  Object getService(final String serviceName);
}
