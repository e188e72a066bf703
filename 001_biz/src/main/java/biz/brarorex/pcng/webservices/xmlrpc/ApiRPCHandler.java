package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.util.CryptoUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.plugin.CommandPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * RPC handler class which provides all of the remote API functionality
 */
public class ApiRPCHandler {
  /**
   * List of the possible user properties. named to be compatible with XML-RPC
   * property naming conventions.
   */
  public enum UserProperty {
    /**
     * Some properties work in one direction only. The print and net statistics can only be read.
     * Password can only be set; reading it falls through to the default branch and throws.
     */
    Balance("balance"), CardNumber("card-number"), CardPIN("card-pin"), Department("department"), DisabledNet(
        "disabled-net"), DisabledPrinting("disabled-print"), Email("email"), FullName("full-name"), Notes(
        "notes"), Office("office"), Password("password"), PrintStatsJobCount("print-stats.job-count"), PrintStatsPageCount(
        "print-stats.page-count"), NetStatsDataMB("net-stats.data-mb"), NetStatsTimeHours("net-stats.time-hours"), Restricted("restricted");

    private String _publicName;

    private UserProperty(String publicName) {
      _publicName = publicName;
    }

    /**
     * The lookup is exact and case-sensitive and returns null for unknown names. Callers
     * lower-case their input first, which works because every public name is lower-case.
     */
    public static UserProperty getByPublicName(String publicName) {
      for (UserProperty up : UserProperty.values()) {
        if (up.getPublicName().equals(publicName)) {
          return up;
        }
      }

      return null;
    }

    public String getPublicName() {
      return _publicName;
    }
  }

  /**
   * List of the possible shared account. properties. named to be compatible
   * with XML-RPC property naming conventions.
   */
  public enum SharedAccountProperty {
    /**
     * All of these properties can be read and set. Access lists are passed as comma-separated
     * names.
     */
    AccessGroups("access-groups"), AccessUsers("access-users"), Balance("balance"), CommentOption("comment-option"), Disabled("disabled"), InvoiceOption("invoice-option"), Notes("notes"), Pin("pin"), Restricted("restricted");

    private String _publicName;

    private SharedAccountProperty(String publicName) {
      _publicName = publicName;
    }

    /**
     * The lookup is exact and case-sensitive and returns null for unknown names.
     * getSharedAccountProperty and setSharedAccountProperty lower-case the name before calling it.
     */
    public static SharedAccountProperty getByPublicName(String publicName) {
      for (SharedAccountProperty sap : SharedAccountProperty.values()) {
        if (sap.getPublicName().equals(publicName)) {
          return sap;
        }
      }

      return null;
    }

    public String getPublicName() {
      return _publicName;
    }
  }

  /**
   * List of the possible printer properties. named to be compatible with
   * XML-RPC property naming conventions.
   */
  public enum PrinterProperty {
    /**
     * Statistics and cost model can only be read. The two override properties can only be set, and
     * reading them falls through to the default branch and throws.
     */
    Disabled("disabled"), PrintStatsJobCount("print-stats.job-count"), PrintStatsPageCount("print-stats.page-count"), CostModel("cost-model"), Custom1("custom-field-1"), Custom2("custom-field-2"), Custom3("custom-field-3"), Custom4("custom-field-4"), Custom5("custom-field-5"), Custom6(
        "custom-field-6"), OverrideUserLevelSettings("override-user-level-settings"), OverriderUserLevelSettingsChargeTo("override-user-level-settings-charge-to");

    private String _publicName;

    private PrinterProperty(String publicName) {
      _publicName = publicName;
    }

    /**
     * The lookup is exact and case-sensitive and returns null for unknown names. The printer
     * property methods lower-case the name before calling it.
     */
    public static PrinterProperty getByPublicName(String publicName) {
      for (PrinterProperty pp : PrinterProperty.values()) {
        if (pp.getPublicName().equals(publicName)) {
          return pp;
        }
      }

      return null;
    }

    public String getPublicName() {
      return _publicName;
    }
  }

  private static final Log logger = LogFactory.getLog(ApiRPCHandler.class);

  private AccountManager _accountManager;
  private AccountSyncOperations _accountSyncOperations;
  private ApplicationLogManager _applicationLogManager;
  private BackgroundTaskManager _backgroundTaskManager;
  private ConfigManager _configManager;
  private GroupMemberFunctions _groupMemberFunctions;
  private GroupManager _groupManager;
  private PrintEventManager _printEventManager;
  private PrinterManager _printerManager;
  private SynchronisationManager _synchronisationManager;
  private SystemManager _systemManager;
  private TopUpCardManager _topUpCardManager;
  private UserManager _userManager;
  private UserSyncOperations _userSyncOperations;
  /**
   * This field is volatile because request threads write it and getTaskStatus reads it from other
   * threads.
   */
  private volatile TaskStatus _currentTaskStatus = null;

  /**
   * Get the value of the configuration setting with the specified name
   *
   * @param authToken auth token
   * @param configName name of the config variable
   * @return config setting value
   */
  public String getConfigValue(String authToken, String configName) {
    // An unset setting is returned as an empty string, not null.
    validateAuthToken(authToken);
    logAPIUse("getConfigValue", configName);
    return getConfigManager().getString(configName, "");
  }

  /**
   * Set the value of the configuration setting with the specified name.
   *
   * @param authToken auth token
   * @param configName name of the config variable
   * @param configValue config variable value
   * @return true on success
   */
  public boolean setConfigValue(String authToken, String configName, String configValue) {
    validateAuthToken(authToken);
    logAPIUse("setConfigValue", configName, configValue);
    getConfigManager().setString(configName, configValue);
    return true;
  }

  /**
   * Change the password of current admin user
   *
   * @param authToken auth token
   * @param newPassword new password
   * @return true on success and false if the new password is blank.
   */
  public boolean changeInternalAdminPassword(String authToken, String newPassword) {
    validateAuthToken(authToken);
    // The new password is never passed to the log.
    logAPIUse("changeInternalAdminPassword", "[password hidden]");
    
    // A blank new password is refused with false rather than an exception, and the stored password
    // is left unchanged.
    if (StringUtils.isBlank(newPassword)) {
      return false;
    }
    
    // The admin password is also accepted as an auth token, so changing it here changes which
    // tokens later calls accept. The admin user name is kept; only the password is replaced.
    ServerConfig conf = ServerConfig.getInstance(); 
    conf.saveAdminUserAndPassword(conf.getAdminUserName(), newPassword);
    return true;
  }

  /**
   * Determine whether a user exists with the supplied user name
   *
   * @param authToken auth token
   * @param username user name
   * @return true if user exists, false otherwise
   */
  public boolean isUserExists(String authToken, String username) {
    validateAuthToken(authToken);
    logAPIUse("isUserExists", username);
    User user = getUserManager().getUser(username);
    return (user != null);
  }

  /**
   * Get the user balance for the specified user
   *
   * @param authToken auth token
   * @param username username
   * @return account balance
   */
  public double getUserAccountBalance(String authToken, String username) {
    validateAuthToken(authToken);
    logAPIUse("getUserAccountBalance", username);
    return getTotalUserBalance(username);
  }

  /**
   * Get the balance of the named user account, or the total of all the user
   * accounts belonging to the user if no account name is given
   *
   * @param authToken auth token
   * @param username Username
   * @param accountName Name of the account
   * @return account balance
   */
  public double getUserAccountBalance(String authToken, String username, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("getUserAccountBalance", username, accountName);
    if (StringUtils.isBlank(accountName)) {
      return getTotalUserBalance(username);
    } else {
      return getExistingUserAccount(username, accountName).getBalance();
    }
  }

  /**
   * Retrieve a named property from a user. Valid property names can be found
   * within the ApiRPCHandler.UserProperty enumeration.
   *
   * @param authToken auth token
   * @param userName user name
   * @param propertyName property name
   * @return property value, or an empty string if property is not set
   * @throws ServiceException if an invalid property name is supplied
   */
  public String getUserProperty(String authToken, String userName, String propertyName) {
    validateAuthToken(authToken);
    // Names are trimmed and lower-cased before lookup. The public names are all lower-case, so
    // "Full-Name" matches "full-name".
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    logAPIUse("getUserProperty", userName, propertyName);

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The supplied user name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    User u = getExistingUser(userName);

    UserProperty property = UserProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    switch (property) {
      case Balance:
        return String.valueOf(getAccountManager().getTotalUserBalance(u));
      case CardNumber:
        return StringUtils.trimToEmpty(u.getCardNumber());
      case CardPIN:
        return StringUtils.trimToEmpty(u.getAttributes().getString("card-pin", ""));
      case Department:
        return StringUtils.trimToEmpty(u.getDepartment());
      case DisabledNet:
        return String.valueOf(u.isDisabledNet());
      case DisabledPrinting:
        return String.valueOf(u.isDisabledPrinting());
      case Email:
        return StringUtils.trimToEmpty(u.getEmail());
      case FullName:
        return StringUtils.trimToEmpty(u.getFullName());
      case Notes:
        return StringUtils.trimToEmpty(u.getNotes());
      case Office:
        return StringUtils.trimToEmpty(u.getOffice());
      case PrintStatsJobCount:
        return String.valueOf(u.getPrintStatistics().getTotalJobs());
      case PrintStatsPageCount:
        return String.valueOf(u.getPrintStatistics().getTotalPages());
      case NetStatsDataMB:
        return String.valueOf(u.getNetStatistics().getTotalMegabytes());
      case NetStatsTimeHours:
        return String.valueOf(u.getNetStatistics().getTotalTimeHours());
      case Restricted:
        return String.valueOf(u.getBuiltInUserAccount().isRestricted());
      default:
        throw new ServiceException("Unknown property '" + propertyName + "'");
    }
  }

  /**
   * Set a named property on a user. Valid property names can be found within
   * the ApiRPCHandler.UserProperty enumeration.
   *
   * @param authToken auth token
   * @param userName user name
   * @param propertyName property name
   * @param propertyValue property value
   * @return true on success
   * @throws ServiceException if an invalid property name or value is supplied.
   */
  synchronized public boolean setUserProperty(String authToken, String userName, String propertyName, String propertyValue) {
    validateAuthToken(authToken);
    // The name is lower-cased before the secret check, so "Password" or "CARD-PIN" is also kept
    // out of the log.
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    // keep secret values out of the log
    boolean secretValue = UserProperty.Password.getPublicName().equals(propertyName)
        || UserProperty.CardPIN.getPublicName().equals(propertyName);
    logAPIUse("setUserProperty", userName, propertyName, secretValue ? "[hidden]" : propertyValue);

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The supplied user name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    User u = getExistingUser(userName);

    UserProperty property = UserProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    switch (property) {
      case Balance:
        // When multiple personal accounts are enabled, the built-in account is not the whole
        // balance. Setting it through this property is therefore refused.
        if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
          throw new ServiceException("Cannot set balance using this method with multiple-personal-accounts enabled. Use the set or adjust balance mthods");
        }

        double balance;
        try {
          // A null or non-numeric value throws from Double.valueOf, and the catch turns that into
          // a ServiceException naming the user.
          balance = Double.valueOf(propertyValue);
        } catch (Exception exc) {
          throw new ServiceException("Balance '" + propertyValue + "' (for user '" + u.getUserName() + "') is not valid.");
        }

        getAccountManager().setBalance(u.getBuiltInUserAccount(), balance, AccountTransactionType.ADJUST, "");
        break;
      case CardNumber:
        // A duplicate card number is logged and skipped, not thrown. The method still saves and
        // returns true.
        if (!getUserManager().isCardNumberUnique(u.getUserName(), propertyValue)) {
          logger.error("Tried to set card/ID number for user \"" + u.getUserName() + "\", but number is " + "not unique.  Card number: " + propertyValue);
        } else {
          u.setCardNumber(propertyValue);
        }
        break;
      case CardPIN:
        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(propertyValue);
        if (validity.isValid()) {
          u.getAttributes().setString("card-pin", propertyValue);
        } else {
          throw new ServiceException("The card PIN for user '" + u.getUserName() + "' is not valid: " + validity.getLocalizedName(Locale.getDefault()));
        }

        break;
      case Department:
        u.setDepartment(propertyValue);
        break;
      case DisabledNet:
        // Boolean.valueOf yields true only for "true" in any case. Every other value, including
        // null, disables nothing and re-enables the user.
        boolean disabledNet = Boolean.valueOf(propertyValue);
        u.setDisabledNet(disabledNet);
        // Re-enabling also clears any expiry time for the disable.
        if (!disabledNet) {
          u.setDisabledNetUntil(null);
        }

        break;
      case DisabledPrinting:
        boolean disabledPrinting = Boolean.valueOf(propertyValue);
        u.setDisabledPrinting(disabledPrinting);
        if (!disabledPrinting) {
          u.setDisabledPrintingUntil(null);
        }
        break;
      case Email:
        u.setEmail(propertyValue);
        break;
      case FullName:
        u.setFullName(propertyValue);
        break;
      case Notes:
        u.setNotes(propertyValue);
        break;
      case Office:
        u.setOffice(propertyValue);
        break;
      case Restricted:
        u.getBuiltInUserAccount().setRestricted(Boolean.valueOf(propertyValue));
        break;
      case Password:
        // Only internal users have a stored password. The hash is computed from the user name
        // together with the new password, so it depends on both.
        if (u.isInternal()) {
          String calcDigest = CryptoUtils.getHashedInternalUserPassword(u.getUserName(), propertyValue);
          u.getAttributes().setString("internal-password", calcDigest);
        } else {
          throw new ServiceException("Password may only be set on internal users.");
        }
        break;
      default:
        throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    // This is the only save call in the method. Every branch above changes objects in memory and
    // relies on reaching this line.
    getAccountManager().saveAccount(u.getBuiltInUserAccount());

    return true;
  }

  /**
   * Look up the user name given card id or ID number
   *
   * @param authToken auth token
   * @param idNo ID Number or card number
   * @return The user name, or an empty string if no matching user was found
   */
  synchronized public String lookUpUserNameByIDNo(String authToken, String idNo) {
    validateAuthToken(authToken);

    logAPIUse("lookUpUserNameByIDNo", idNo);

    if (StringUtils.isBlank(idNo)) {
      throw new ServiceException("The id number supplied was empty.");
    }

    User user = getUserManager().getUserByCardNumber(idNo);
    String userName = user == null ? "" : user.getUserName();
    return userName;
  }

  /**
   * Look up the user name given card id or ID number
   *
   * @param authToken auth token
   * @param cardNo ID Number or card number
   * @return The user name, or an empty string if no matching user was found
   */
  synchronized public String lookUpUserNameByCardNo(String authToken, String cardNo) {
    return lookUpUserNameByIDNo(authToken, cardNo);
  }

  /**
   * Add a user (locally) to an existing group.
   *
   * @param authToken auth token
   * @param userName user name
   * @param groupName group name
   * @return true if user was added to group or if user was already in the
   * group.
   */
  synchronized public boolean addUserToGroup(String authToken, String userName, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("addUserToGroup", userName, groupName);

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The user name supplied was empty.");
    }

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The group name supplied was empty.");
    }

    User user = getExistingUser(userName);
    Group group = getExistingGroup(groupName);

    // The membership check makes this call idempotent: adding an existing member changes nothing
    // and still returns true.
    if (!user.getGroups().contains(group)) {
      getGroupManager().addUserToGroup(group, user);
    }

    return true;
  }

  /**
   * Remove a user (locally) from an existing group.
   *
   * @param authToken auth token
   * @param userName user name
   * @param groupName group name
   * @return true if user was removed from group, or if the user wasn't in the
   * group in the first place.
   */
  synchronized public boolean removeUserFromGroup(String authToken, String userName, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("removeUserFromGroup", userName, groupName);

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The user name supplied was empty.");
    }

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The group name supplied was empty.");
    }

    User user = getExistingUser(userName);
    Group group = getExistingGroup(groupName);

    // Removing a user who is not a member changes nothing and still returns true.
    if (user.getGroups().contains(group)) {
      getGroupManager().removeUserFromGroup(group, user);
    }

    return true;
  }

  /**
   * Determine if a shared account exists with the supplied name. If the shared
   * account does not exist, you can add the shared account using the
   * <code>AddNewSharedAccount</code> method.
   *
   * @param authToken auth token
   * @param accountName Account display name, eg: Top Level/Sub Level Name
   * @return true if shared account exists
   */
  public boolean isSharedAccountExists(String authToken, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("isSharedAccountExists", accountName);

    // The display name is split into a parent part and a child part. The child part is empty for a
    // top-level account.
    String[] splitName = Account.splitSharedAccountDisplayName(accountName);
    Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
    return (a != null);
  }

  /**
   * Adjust a user account balance. The adjustment value may be positive or
   * negative.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment amount
   * @param comment Comment
   * @return true on success
   */
  synchronized public boolean adjustUserAccountBalance(String authToken, String username, double adjustment, String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalance", username, adjustment, comment);

    Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);
    getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
    return true;
  }

  /**
   * Adjust a user account balance. The adjustment value may be positive or
   * negative.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment amount
   * @param comment Comment
   * @param accountName Name of the account
   * @return true on success
   */
  synchronized public boolean adjustUserAccountBalance(String authToken, String username, double adjustment, String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalance", username, adjustment, comment, accountName);

    // A blank account name is only allowed while multiple personal accounts are disabled. In that
    // case it falls back to the built-in personal account.
    assertAccountNameNotBlankIfMPAEnabled(accountName);

    Account acct = getExistingUserAccount(username, accountName);
    getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
    return true;
  }

  /**
   * This check runs before any lookup, so the caller gets the multiple-personal-accounts message
   * instead of a not-found message.
   */
  private void assertAccountNameNotBlankIfMPAEnabled(String accountName) {
    if (StringUtils.isBlank(accountName) && getAccountManager().isMultiplePersonalAccountsEnabled()) {
      throw new ServiceException("Multiple personal accounts is enabled. Please provide the account name to adjust");
    }
  }

  /**
   * Adjust a user account balance if available funds are sufficient for the
   * transaction. <p/> A negative adjustment on a restricted account is only
   * applied if the available funds (including credit) are sufficient. If
   * available funds are insufficient, no transaction will be performed and the
   * method will return <code>false</code>.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment Adjustment amount
   * @param comment Comment
   * @return true if the adjustment was applied
   */
  synchronized public boolean adjustUserAccountBalanceIfAvailable(String authToken, String username, double adjustment, String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment);

    return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, null);
  }

  /**
   * Adjust a user account balance if available funds are sufficient for the
   * transaction. <p/> A negative adjustment on a restricted account is only
   * applied if the available funds (including credit) are sufficient. If
   * available funds are insufficient, no transaction will be performed and the
   * method will return <code>false</code>.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment Adjustment amount
   * @param comment Comment
   * @param accountName Name of the account
   * @return true if the adjustment was applied
   */
  synchronized public boolean adjustUserAccountBalanceIfAvailable(String authToken, String username, double adjustment, String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment, accountName);

    return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, accountName);
  }

  /**
   * Adjust a user account balance if available funds are sufficient for the
   * transaction. This method is identical to the
   * <code>AdjustUserAccountBalanceIfAvailable()</code> method with the
   * exception that it allows you to specify an amount of funds that should
   * always be left in the account, these values are used as the limit amount
   * for the transactions.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment Adjustment amount
   * @param leaveRemaining Amount that should always be left in the account
   * @param comment Comment
   * @return true if the adjustment was applied
   */
  synchronized public boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken, String username, double adjustment, double leaveRemaining, String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment);

    return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, null);
  }

  /**
   * Adjust a user account balance if available funds are sufficient for the
   * transaction. This method is identical to the
   * <code>AdjustUserAccountBalanceIfAvailable()</code> method with the
   * exception that it allows you to specify an amount of funds that should
   * always be left in the account, these values are used as the limit amount
   * for the transactions.
   *
   * @param authToken auth token
   * @param username Username
   * @param adjustment Adjustment amount
   * @param leaveRemaining Amount that should always be left in the account
   * @param comment Comment
   * @param accountName Name of the account
   * @return true if the adjustment was applied
   */
  synchronized public boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken, String username, double adjustment, double leaveRemaining, String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment, accountName);

    return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, accountName);
  }

  /**
   * This is the shared body of all four public "IfAvailable" variants. It is synchronized like its
   * callers, so the check and the adjustment run under the handler's lock. Java locks are
   * re-entrant, so calling it from an already synchronized method does not block.
   */
  synchronized private boolean adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(String username, double adjustment,
      double leaveRemaining, String comment, String accountName) {

    assertAccountNameNotBlankIfMPAEnabled(accountName);

    Account acct = getExistingUserAccount(username, accountName);

    boolean allow = true;
    // Only charges (negative adjustments) on restricted accounts are checked. Credits, and charges
    // on unrestricted accounts, are always applied and return true, whatever leaveRemaining is.
    if (adjustment < 0 && acct.isRestricted()) {
      // adjustment is negative (ie, a charge)
      double available = getAccountManager().getAvailableCredit(acct);
      // Charges are refused when they would push the available credit below leaveRemaining. For
      // example, with available credit 10.00, an adjustment of -7.50 and leaveRemaining 3.00, the
      // result is 2.50 < 3.00, so no transaction is made and false is returned. With
      // leaveRemaining 0.0, as the two shorter overloads pass, the same charge is applied and 2.50
      // remains.
      allow = (available + adjustment >= leaveRemaining);
    }

    if (allow) {
      getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
    }

    return allow;
  }

  /**
   * Adjust user account balance for all users in a given group, including sub
   * groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param adjustment Adjustment amount. May be positive or negative.
   * @param comment Comment
   * @return true once the adjustment has been scheduled
   */
  public boolean adjustUserAccountBalanceByGroup(String authToken, String group, final double adjustment, final String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment);

    // The group is resolved before scheduling, so an unknown group fails the call itself instead
    // of failing later in the background. These group tasks get their own TaskStatus and are not
    // reported by getTaskStatus.
    final Group g = getExistingGroup(group);
    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getGroupMemberFunctions().adjustBalance(new TaskStatus(), g, AccountTypeEnum.USER, adjustment, AccountTransactionType.ADJUST, comment);
      }
    });
    return true;
  }

  /**
   * Adjust user account balance for all users in a given group, including sub
   * groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param adjustment Adjustment amount. May be positive or negative.
   * @param comment Comment
   * @param accountName Account name
   * @return true once the adjustment has been scheduled
   */
  public boolean adjustUserAccountBalanceByGroup(String authToken, String group, final double adjustment, final String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment, accountName);

    assertAccountNameNotBlankIfMPAEnabled(accountName);

    final Group g = getExistingGroup(group);
    // The account type is resolved up front for the same reason: an unknown account name throws to
    // the caller before anything is scheduled.
    final AccountTypeEnum type = getUserAccountType(accountName);

    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getGroupMemberFunctions().adjustBalance(new TaskStatus(), g, type, adjustment, AccountTransactionType.ADJUST, comment);
      }
    });
    return true;
  }

  /**
   * Add credit to all users in a given group to set their accounts up to a
   * specified limit amount, including sub groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param adjustment Adjustment amount. Should be positive.
   * @param limit Target amount of available credit for user accounts after the
   * function has been performed.
   * @param comment Comment
   * @return true once the adjustment has been scheduled
   */
  public boolean adjustUserAccountBalanceByGroupUpTo(String authToken, String group, final double adjustment, final double limit, final String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment);

    final Group g = getExistingGroup(group);
    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getGroupMemberFunctions().addCreditUpToLimit(new TaskStatus(), g, AccountTypeEnum.USER, adjustment, AccountTransactionType.ADJUST, limit, comment);
      }
    });
    return true;
  }

  /**
   * Add credit to all users in a given group to set their accounts up to a
   * specified limit amount, including sub groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param adjustment Adjustment amount. Should be positive.
   * @param limit Target amount of available credit for user accounts after the
   * function has been performed.
   * @param comment Comment
   * @param accountName Account name
   * @return true once the adjustment has been scheduled
   */
  public boolean adjustUserAccountBalanceByGroupUpTo(String authToken, String group, final double adjustment, final double limit, final String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment, accountName);

    assertAccountNameNotBlankIfMPAEnabled(accountName);

    final Group g = getExistingGroup(group);
    final AccountTypeEnum type = getUserAccountType(accountName);

    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getGroupMemberFunctions().addCreditUpToLimit(new TaskStatus(), g, type, adjustment, AccountTransactionType.ADJUST, limit, comment);
      }
    });
    return true;
  }

  /**
   * Adjust a shared account balance. The adjustment value may be positive or
   * negative.
   *
   * @param authToken auth token
   * @param accountName Account display name to adjust, eg: Top Level/Child Name
   * @param adjustment Adjustment amount
   * @param comment Comment
   * @return true on success
   */
  public boolean adjustSharedAccountAccountBalance(String authToken, String accountName, double adjustment, String comment) {
    validateAuthToken(authToken);
    logAPIUse("adjustSharedAccountAccountBalance", accountName, adjustment, comment);

    Account acc = getExistingSharedAccount(accountName);
    getAccountManager().adjustBalance(acc, adjustment, AccountTransactionType.ADJUST, comment);
    return true;
  }

  /**
   * Set the balance value for a user account.
   *
   * @param authToken auth token
   * @param username Username
   * @param balance new balance value
   * @param comment Comment
   * @return true on success
   */
  public boolean setUserAccountBalance(String authToken, String username, double balance, String comment) {
    validateAuthToken(authToken);
    logAPIUse("setUserAccountBalance", username, balance, comment);

    Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);
    getAccountManager().setBalance(acct, balance, AccountTransactionType.ADJUST, comment);
    return true;
  }

  /**
   * Set the balance value of a user account.
   *
   * @param authToken auth token
   * @param username Username
   * @param balance new balance value
   * @param comment Comment
   * @param accountName Account name
   * @return true on success
   */
  public boolean setUserAccountBalance(String authToken, String username, double balance, String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("setUserAccountBalance", username, balance, comment, accountName);

    assertAccountNameNotBlankIfMPAEnabled(accountName);
    Account acct = getExistingUserAccount(username, accountName);

    getAccountManager().setBalance(acct, balance, AccountTransactionType.ADJUST, comment);
    return true;
  }

  /**
   * Set user account balance for all users in a given group, including sub
   * groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param balance New account balance
   * @param comment Comment
   * @return true once the change has been scheduled
   */
  public boolean setUserAccountBalanceByGroup(String authToken, String group, final double balance, final String comment) {
    validateAuthToken(authToken);
    logAPIUse("setUserAccountBalanceByGroup", group, balance, comment);

    final Group g = getExistingGroup(group);
    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        // The final true is passed unchanged to every group balance set; the shown code does not
        // say what it controls.
        getGroupMemberFunctions().setBalance(new TaskStatus(), g, AccountTypeEnum.USER, balance, AccountTransactionType.ADJUST, comment, true);
      }
    });
    return true;
  }

  /**
   * Set user account balance for all users in a given group, including sub
   * groups.
   *
   * @param authToken auth token
   * @param group Group name
   * @param balance New account balance
   * @param comment Comment
   * @param accountName Account name
   * @return true once the change has been scheduled
   */
  public boolean setUserAccountBalanceByGroup(String authToken, String group, final double balance, final String comment, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("setUserAccountBalanceByGroup", group, balance, comment, accountName);

    assertAccountNameNotBlankIfMPAEnabled(accountName);

    final Group g = getExistingGroup(group);
    final AccountTypeEnum type = getUserAccountType(accountName);

    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getGroupMemberFunctions().setBalance(new TaskStatus(), g, type, balance, AccountTransactionType.ADJUST, comment, true);
      }
    });
    return true;
  }

  /**
   * Get the a shared account balance
   *
   * @param authToken auth token
   * @param accountName The shared account display name, eg: Top Level/Child
   * @return shared account balance value
   */
  public double getSharedAccountAccountBalance(String authToken, String accountName) {
    validateAuthToken(authToken);
    logAPIUse("getSharedAccountAccountBalance", accountName);

    Account acc = getExistingSharedAccount(accountName);
    return acc.getBalance();
  }

  /**
   * Set the balancce value of a shared account.
   *
   * @param authToken auth token
   * @param accountName The shared account display name, eg: Top Level/Child
   * @param balance New balance value
   * @param comment Comment
   * @return true on success
   */
  public boolean setSharedAccountAccountBalance(String authToken, String accountName, double balance, String comment) {
    validateAuthToken(authToken);
    logAPIUse("setSharedAccountAccountBalance", accountName, balance, comment);

    Account acc = getExistingSharedAccount(accountName);

    getAccountManager().setBalance(acc, balance, AccountTransactionType.ADJUST, comment);
    // Setting a shared balance also updates the shared account modified time, so clients see the
    // change.
    getAccountManager().updateSharedAccountLastModifiedTime();
    return true;
  }

  /**
   * Reset the print and network statistics for the supplied user.
   *
   * @param authToken auth token
   * @param username Username
   * @param resetBy Who is resetting the user counts
   * @return true on success
   */
  public boolean resetUserCounts(String authToken, String username, String resetBy) {
    validateAuthToken(authToken);
    logAPIUse("resetUserCounts", username, resetBy);

    User user = getExistingUser(username);

    user.getPrintStatistics().resetAllCounts(resetBy);
    user.getNetStatistics().resetAllCounts(resetBy);

    getUserManager().saveUser(user);

    return true;
  }

  /**
   * Re-apply the initial user settings
   *
   * @param authToken auth token
   * @param username username
   * @return true on success
   */
  public boolean reapplyInitialUserSettings(String authToken, String username) {
    validateAuthToken(authToken);
    logAPIUse("reapplyInitialUserSettings", username);

    User user = getExistingUser(username);
    // Initial settings are reapplied by user id, after the user name has been checked to exist.
    getUserManager().applyInitialUserSettingsTxn(user.getId());
    return true;
  }

  /**
   * Configure an existing user to always automatically select the specified
   * shared account. Calls to <code>setUserAccountSelectionStandardPopup</code>
   * and <code>setUserAccountSelectionAutoChargePersonal</code> may be used to
   * reset the user settings.
   *
   * @param authToken auth token
   * @param userName username
   * @param accountName shared account display name to auto-select, eg: Top
   * Level/Child
   * @param chargeToPersonal whether to charge to personal when a shared account
   * option is selected.
   * @return true on success
   */
  public boolean setUserAccountSelectionAutoSelectSharedAccount(String authToken, String userName, String accountName, boolean chargeToPersonal) {
    validateAuthToken(authToken);
    // Only the user name is logged; the account name is not.
    logAPIUse("setUserAccountSelectionAutoSelectSharedAccount", userName);

    // check account exists
    String[] name = Account.splitSharedAccountDisplayName(accountName);
    Account a = getAccountManager().getSharedAccountByName(name[0], name[1]);

    if (a == null) {
      throw new ServiceException("The account '" + accountName + "' was not found.");
    }

    User user = getExistingUser(userName);
    user.getAttributes().setEnum("print-account-selection-mode",
        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
    // The account is stored by id, not by display name.
    user.getAttributes().setLong("auto-charge-shared-account-id", a.getId());

    if (chargeToPersonal) {
      // The same charge action attribute and values are used by
      // setUserAccountSelectionStandardPopup.
      user.getAttributes().setString("select-account-charge-action", "PERSONAL");
    } else {
      user.getAttributes().setString("select-account-charge-action", "SHARED");
    }

    return true;
  }

  /**
   * Configure an existing user to use the standard account selection popup
   * window. <p/> Calls to
   * <code>setUserAccountSelectionAutoSelectSharedAccount</code> and
   * <code>setUserAccountSelectionAutoChargePersonal</code> may be used to reset
   * the user settings.
   *
   * @param authToken auth token
   * @param userName username
   * @param allowPersonal whether to allow charging to personal account
   * @param allowListSelection whether to allow free-form list based account
   * selection
   * @param allowPinCode allow entry of account pin code
   * @param allowPrintingAsOtherUser allow printing as other users
   * @param chargeToPersonalWhenSharedSelected whether to charge to personal
   * when a shared account option is selected.
   * @return true on success
   */
  public boolean setUserAccountSelectionStandardPopup(String authToken, String userName, boolean allowPersonal,
      boolean allowListSelection, boolean allowPinCode, boolean allowPrintingAsOtherUser, boolean chargeToPersonalWhenSharedSelected) {

    validateAuthToken(authToken);
    logAPIUse("setUserAccountSelectionStandardPopup", userName);

    User user = getExistingUser(userName);
    user.getAttributes().setEnum("print-account-selection-mode",
        PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);

    user.getAttributes().setBoolean("can-charge-printing-to-personal-account", allowPersonal);
    user.getAttributes().setBoolean("can-charge-printing-to-account-from-list", allowListSelection);
    user.getAttributes().setBoolean("can-charge-printing-to-account-with-pin", allowPinCode);
    user.getAttributes().setBoolean("can-charge-printing-to-other-users", allowPrintingAsOtherUser);

    if (chargeToPersonalWhenSharedSelected) {
      user.getAttributes().setString("select-account-charge-action", "PERSONAL");
    } else {
      user.getAttributes().setString("select-account-charge-action", "SHARED");
    }

    return true;
  }

  /**
   * Configure an existing user to always automatically charge personal account.
   * <p/> Calls to <code>setUserAccountSelectionStandardPopup</code> and
   * <code>setUserAccountSelectionAutoSelectSharedAccount</code> may be used to
   * reset the user settings.
   *
   * @param authToken auth token
   * @param userName username
   * @return true on success
   */
  public boolean setUserAccountSelectionAutoChargePersonal(String authToken, String userName) {
    validateAuthToken(authToken);
    logAPIUse("setUserAccountSelectionAutoChargePersonal", userName);

    User user = getExistingUser(userName);
    user.getAttributes().setEnum("print-account-selection-mode",
        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    return true;
  }

  /**
   * Return the requested property for the given printer.
   *
   * @param authToken auth token
   * @param serverName server name the printer is attached to
   * @param printerName printer name (on server)
   * @param propertyName property name. Valid property names can be found within
   * the ApiRPCHandler.PrinterProperty enumeration.
   * @return requested property value
   */
  public String getPrinterProperty(String authToken, String serverName, String printerName, String propertyName) {
    validateAuthToken(authToken);
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    logAPIUse("getPrinterProperty", serverName, printerName, propertyName);

    if (StringUtils.isBlank(serverName)) {
      throw new ServiceException("The supplied server name was empty.");
    }

    if (StringUtils.isBlank(printerName)) {
      throw new ServiceException("The supplied printer name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
    }

    PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    switch (property) {
      case Disabled:
        return String.valueOf(p.isCurrentlyDisabled());
      case PrintStatsJobCount:
        return String.valueOf(p.getPrintStatistics().getTotalJobs());
      case PrintStatsPageCount:
        return String.valueOf(p.getPrintStatistics().getTotalPages());
      case CostModel:
        return p.getChargeType().getName();
      case Custom1:
        return p.getCustomField1();
      case Custom2:
        return p.getCustomField2();
      case Custom3:
        return p.getCustomField3();
      case Custom4:
        return p.getCustomField4();
      case Custom5:
        return p.getCustomField5();
      case Custom6:
        return p.getCustomField6();
      default:
        throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }
  }

  /**
   * Set the requested property for the given printer.
   *
   * @param authToken auth token
   * @param serverName Server name the printer is attached to
   * @param printerName Printer name (on server)
   * @param propertyName Property name, valid names can be found within the
   * ApiRPCHandler.PrinterProperty enumeration.
   * @param propertyValue Property value
   * @return true on success
   */
  public boolean setPrinterProperty(String authToken, String serverName, String printerName, String propertyName, String propertyValue) {
    validateAuthToken(authToken);
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    logAPIUse("setPrinterProperty", serverName, printerName, propertyName, propertyValue);

    if (StringUtils.isBlank(serverName)) {
      throw new ServiceException("The supplied server name was empty.");
    }

    if (StringUtils.isBlank(printerName)) {
      throw new ServiceException("The supplied printer name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
    }

    PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    switch (property) {
      case Disabled:
        p.setDisabled(Boolean.valueOf(propertyValue));
        break;
      case Custom1:
        p.setCustomField1(propertyValue);
        break;
      case Custom2:
        p.setCustomField2(propertyValue);
        break;
      case Custom3:
        p.setCustomField3(propertyValue);
        break;
      case Custom4:
        p.setCustomField4(propertyValue);
        break;
      case Custom5:
        p.setCustomField5(propertyValue);
        break;
      case Custom6:
        p.setCustomField6(propertyValue);
        break;
      case OverrideUserLevelSettings:
        p.getAttributes().setBoolean("override-user-level-settings", Boolean.valueOf(propertyValue));
        break;
      case OverriderUserLevelSettingsChargeTo:
        // The value "[personal]" (any case) charges the personal account and resets the shared id
        // to -1. Any other non-blank value must name an existing shared account. A blank value
        // clears both flags but leaves any stored shared id in place.
        if (!StringUtils.isBlank(propertyValue)) {
          if (propertyValue.equalsIgnoreCase("[personal]")) {
            p.getAttributes().setBoolean("override-no-popup-charge-personal", true);
            p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
            p.getAttributes().setLong("override-no-popup-charge-shared-id", -1);

          } else {
            p.getAttributes().setBoolean("override-no-popup-charge-shared", true);
            Account a = getExistingSharedAccount(propertyValue);
            p.getAttributes().setLong("override-no-popup-charge-shared-id", a.getId());
            p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
          }
        } else {
          p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
          p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
        }
        break;
      default:
        throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    getPrinterManager().savePrinter(p);
    return true;
  }

  /**
   * Configure the given printer to charge based on a simple per-page charge.
   *
   * @param authToken auth token
   * @param serverName Server name the printer is attached to
   * @param printerName Printer name (on server)
   * @param costPerPage Page cost
   * @return true on success
   */
  public boolean setPrinterCostSimple(String authToken, String serverName, String printerName, double costPerPage) {
    validateAuthToken(authToken);
    logAPIUse("setPrinterCostSimple", serverName, printerName, costPerPage);

    if (StringUtils.isBlank(serverName)) {
      throw new ServiceException("The supplied server name was empty.");
    }

    if (StringUtils.isBlank(printerName)) {
      throw new ServiceException("The supplied printer name was empty.");
    }

    // A cost of zero is allowed; only negative costs are refused.
    if (costPerPage < 0) {
      throw new ServiceException("Invalid page cost.");
    }

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
    }

    // The charge type is switched to SIMPLE together with setting the cost, so a printer on
    // another model is converted by this call.
    p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
    p.setDefaultCost(costPerPage);
    getPrinterManager().savePrinter(p);
    return true;
  }

  /**
   * Get the simple charging per-page cost for this printer.
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @return the simple cost per page amount
   */
  public double getPrinterCostSimple(String authToken, String serverName, String printerName) {
    validateAuthToken(authToken);
    logAPIUse("getPrinterCostSimple", serverName, printerName);

    if (StringUtils.isBlank(serverName)) {
      throw new ServiceException("The supplied server name was empty.");
    }

    if (StringUtils.isBlank(printerName)) {
      throw new ServiceException("The supplied printer name was empty.");
    }

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
    }

    // The simple per-page cost is only returned for SIMPLE printers. Other charge types throw and
    // report the type's name.
    if (!p.getChargeType().equals(PrinterChargeTypeEnum.SIMPLE)) {
      throw new ServiceException("This printer is configured to use an other charging model: " + p.getChargeType().getName());
    }

    return p.getDefaultCost();
  }

  /**
   * Reset all statistics for the supplied printer. This will reset all printer
   * statistics.
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @param resetBy Who is resetting the printer counts?
   * @return true on success
   */
  public boolean resetPrinterCounts(String authToken, String serverName, String printerName, String resetBy) {
    validateAuthToken(authToken);
    logAPIUse("resetPrinterCounts", serverName, printerName, resetBy);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer can not be found.");
    }

    p.getPrintStatistics().resetAllCounts(resetBy);
    getPrinterManager().savePrinter(p);
    return true;
  }

  /**
   * Add a printer to an existing printer group if not already a member
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @param printerGroupName The printer group name
   * @return true on success
   */
  public boolean addPrinterGroup(String authToken, String serverName, String printerName, String printerGroupName) {
    validateAuthToken(authToken);
    logAPIUse("addPrinterGroup", serverName, printerName, printerGroupName);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer can not be found.");
    }
    List<String> groupNames = new ArrayList<String>();
    groupNames.add(printerGroupName);
    getPrinterManager().addGroupsToPrinter(p.getId(), groupNames);
    return true;
  }

  /**
   * Set the list of printer groups the printer will belong to
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @param printerGroupNames A comma separated list of printer group names
   * @return true on success
   */
  public boolean setPrinterGroups(String authToken, String serverName, String printerName, String printerGroupNames) {
    validateAuthToken(authToken);
    logAPIUse("setPrinterGroups", serverName, printerName, printerGroupNames);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer can not be found.");
    }

    // The list is split on commas without trimming, and empty entries are dropped. For example,
    // "a,,b" becomes [a, b], while " a" keeps its leading space. printerGroupNames must not be
    // null.
    String[] groupNames = printerGroupNames.split(",");
    List<String> printerGroupList = new ArrayList<String>();

    for (String printerGroupName : groupNames) {
      if (printerGroupName.length() != 0) {
        printerGroupList.add(printerGroupName);
      }
    }

    // Groups are added first and then reduced to the given list, so the printer ends up in exactly
    // the listed groups. The retain step must stay last, or newly added groups could be removed
    // again.
    getPrinterManager().addGroupsToPrinter(p.getId(), printerGroupList);
    getPrinterManager().retainPrinterGroups(p.getId(), printerGroupList);
    return true;
  }

  /**
   * Enable a printer
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @return true on success
   */
  public boolean enablePrinter(String authToken, String serverName, String printerName) {
    validateAuthToken(authToken);
    logAPIUse("enablePrinter", serverName, printerName);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer can not be found.");
    }

    p.enablePrinter();
    getPrinterManager().savePrinter(p);
    return true;
  }

  /**
   * Disable a printer for the supplied number of minutes.
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server)
   * @param disableMins Number of minutes to disable for
   * @return true on success
   */
  public boolean disablePrinter(String authToken, String serverName, String printerName, int disableMins) {
    validateAuthToken(authToken);
    logAPIUse("disablePrinter", serverName, printerName, disableMins);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer can not be found.");
    }

    p.disablePrinter(disableMins);
    getPrinterManager().savePrinter(p);
    return true;
  }

  /**
   * Delete the selected printer from the system.
   *
   * @param authToken auth token
   * @param serverName Server name printer is attached to
   * @param printerName Printer name (on server), or '[All Printers]' to delete
   * all the printers
   * @return true on success
   */
  public boolean deletePrinter(String authToken, String serverName, String printerName) {
    validateAuthToken(authToken);
    logAPIUse("deletePrinter", serverName, printerName);

    // The name "[All Printers]" (any case) deletes every printer on the named server. Passing -1
    // for both offset and limit fetches all matches, the same convention the list methods
    // document. If the server has no printers, an exception is thrown instead of returning true.
    if (printerName.compareToIgnoreCase("[All Printers]") == 0) {
      PrinterFilter f = new PrinterFilter();
      f.setServerName(serverName);
      List<Printer> printers = getPrinterManager().findPrinters(f, null, true, -1, -1);

      if (printers.isEmpty()) {
        throw new ServiceException("No printers were found on the server named '" + serverName + "'.");
      }

      for (Printer printer : printers) {
        getPrinterManager().deletePrinter(printer);
      }
    } else {
      Printer p = getPrinterManager().getPrinter(serverName, printerName);
      if (p == null) {
        throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
      }

      getPrinterManager().deletePrinter(p);
    }

    return true;
  }

  /**
   * Rename a printer.
   *
   * @param authToken auth token
   * @param serverName Old server name
   * @param printerName Old printer name
   * @param newServerName New server name
   * @param newPrinterName New printer name
   * @return true on success
   */
  public boolean renamePrinter(String authToken, String serverName, String printerName, String newServerName, String newPrinterName) {
    validateAuthToken(authToken);
    logAPIUse("renamePrinter", serverName, printerName, newServerName, newPrinterName);

    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null) {
      throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
    }

    getPrinterManager().renamePrinter(p, newServerName, newPrinterName);
    return true;
  }

  /**
   * Disable printing for the supplied number of minutes for the given user.
   *
   * @param authToken auth token
   * @param userName Username to disable printing
   * @param disableMins The number of minutes to disable for
   * @return true on success
   */
  public boolean disablePrintingForUser(String authToken, String userName, int disableMins) {
    validateAuthToken(authToken);
    logAPIUse("disablePrintingForUser", userName, disableMins);

    User u = getExistingUser(userName);

    u.disablePrinting(disableMins);
    getUserManager().saveUser(u);

    return true;
  }

  /**
   * Adds a new group to the system and schedules a synchronization of that
   * group in the background.
   *
   * @param authToken auth token
   * @param groupName Name of the group to add
   * @return true if group was added or already existed
   */
  public boolean addNewGroup(String authToken, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("addNewGroup", groupName);

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The supplied group name was empty or invalid.");
    }

    // If the group already exists, true is returned without creating it or scheduling a sync, and
    // the tracked task status is left as it was.
    if (getGroupManager().getGroup(groupName) != null) {
      logger.debug("Asked to add the group '" + groupName + "', but the group already existed.");
      return true;
    }

    getGroupManager().createGroup(groupName);

    // Only the most recent background task is tracked. Each new task replaces this field, and the
    // field is volatile so getTaskStatus on another thread sees the new value. It is assigned
    // before scheduling, so a status poll made straight after this call already reports the new
    // task.
    _currentTaskStatus = new TaskStatus("Syncronizing new group: " + groupName, TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "syncGroup",
        new Object[] { groupName, _currentTaskStatus }, 500);
    return true;
  }

  /**
   * Set the quota options for the specified group.
   *
   * @param authToken auth token
   * @param groupName Group name
   * @param quotaAmount Quota amount
   * @param period Quota period name
   * @param quotaMaxAccumulation Quota max accumulation
   * @return true if quota options were applied
   */
  public boolean setGroupQuota(String authToken, String groupName, double quotaAmount, String period, double quotaMaxAccumulation) {
    validateAuthToken(authToken);
    logAPIUse("setGroupQuota", groupName, quotaAmount, period, quotaMaxAccumulation);

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The supplied group name was empty.");
    }

    if (StringUtils.isBlank(period)) {
      throw new ServiceException("The supplied schedule period is empty.");
    }

    // The period name is upper-cased before lookup, so "weekly" and "WEEKLY" are treated alike. An
    // unknown name gives null, and CUSTOM is rejected below.
    SchedulePeriodEnum periodEnum = SchedulePeriodEnum.getEnum(StringUtils.upperCase(period));

    if (periodEnum == null) {
      throw new ServiceException("The supplied schedule period '" + period + "' is " + "invalid or unsupported.");
    }

    // CUSTOM periods are refused even though the name parses.
    if (periodEnum.equals(SchedulePeriodEnum.CUSTOM)) {
      throw new ServiceException("CUSTOM period is current unsupported via this API.");
    }

    // A quota amount of zero is allowed; only negative amounts are refused.
    if (quotaAmount < 0) {
      throw new ServiceException("Invalid quotaAmount amount.");
    }

    Group g = getGroupManager().getGroup(groupName);

    if (g == null) {
      throw new ServiceException("The group '" + groupName + "' does not exist.");
    }

    g.setSchedulePeriod(periodEnum);
    g.setScheduleAmount(quotaAmount);

    // Zero or a negative value is stored as 0.
    if (quotaMaxAccumulation > 0) {
      g.setMaxAccumulationBalance(quotaMaxAccumulation);
    } else {
      g.setMaxAccumulationBalance(0);
    }

    getGroupManager().saveGroup(g);
    return true;
  }

  /**
   * Get the quota options for the specified group.
   *
   * @param authToken auth token
   * @param groupName Group name
   * @return Hashtable with quota settings: QuotaAmount: (Number) the quota
   * amount QuotaPeriod: (String) the quota period QuotaMaxAccumulation:
   * (Number) the quota max accumulation
   */
  public Hashtable<String, Object> getGroupQuota(String authToken, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("getGroupQuota", groupName);

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The supplied group name was empty.");
    }

    Group g = getGroupManager().getGroup(groupName);
    if (g == null) {
      throw new ServiceException("The group '" + groupName + "' does not exist.");
    }

    Hashtable<String, Object> r = new Hashtable<String, Object>();
    r.put("QuotaAmount", g.getScheduleAmount());
    // The period is returned by its name, and amounts are returned as numbers.
    r.put("QuotaPeriod", g.getSchedulePeriod().getName());
    r.put("QuotaMaxAccumulation", g.getMaxAccumulationBalance());
    return r;
  }

  /**
   * Returns the current status of the current task, if any. The task status can
   * provide information for tasks which may take a period of time to complete.
   * Only the most recently created task is tracked.
   *
   * @return A Hashtable with the following values:<br />
   * - completed: boolean true or false<br />- message: String providing
   * information about the current task
   */
  public Hashtable<String, Object> getTaskStatus() {
    String COMPLETED = "completed";
    String MESSAGE = "message";

    Hashtable<String, Object> r = new Hashtable<String, Object>();

    // Before any tracked task has been started, the status reports completed with an empty message
    // rather than null.
    if (_currentTaskStatus == null) {
      // no tasks yet run, so return completed successfully
      r.put(COMPLETED, true);
      r.put(MESSAGE, "");

      return r;
    }

    r.put(COMPLETED, _currentTaskStatus.isComplete());
    r.put(MESSAGE, StringUtils.trimToEmpty(_currentTaskStatus.getStatusMessage()));

    return r;
  }

  /**
   * Perform online database backup in the background.
   *
   * @param authToken auth token
   * @return true once the backup has been scheduled
   */
  public boolean performOnlineBackup(String authToken) {
    validateAuthToken(authToken);
    logAPIUse("performOnlineBackup");

    getBackgroundTaskManager().addSingleRunTask(getSystemManager(), "backupDatabaseNow", null, 500);
    return true;
  }

  /**
   * Perform a full group synchronization with the active user source
   *
   * @param authToken auth token
   * @return true once the synchronisation has been scheduled
   */
  public boolean performGroupSync(String authToken) {
    validateAuthToken(authToken);
    logAPIUse("performGroupSync");

    _currentTaskStatus = new TaskStatus("Group Sync", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "syncAllGroups",
        new Object[] { _currentTaskStatus }, 500);
    return true;
  }

  /**
   * Perform a full user and group synchronization with the active user source
   *
   * @param authToken auth token
   * @return true once the synchronisation has been scheduled
   */
  public boolean performUserAndGroupSync(String authToken) {
    validateAuthToken(authToken);
    logAPIUse("performUserAndGroupSync");

    final TaskStatus taskStatus = new TaskStatus("User and Group Sync", TaskStatus.getUniqueTaskID());
    _currentTaskStatus = taskStatus;
    // The update-details setting is read when the request is made, so a later change to the
    // setting does not affect a sync that is already queued.
    final boolean updateDetails = getConfigManager().getBoolean("user-source.update-user-details");
    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getSynchronisationManager().syncUsersAndGroups(false, updateDetails, taskStatus);
      }
    });

    return true;
  }

  /**
   * Perform a full user and group synchronization with the active user source
   * taking advanced parameters.
   * <p/>
   * The <code>deleteUsers</code> flag determines whether users who no longer
   * exist in the user source are deleted, and the
   * <code>updateUserDetails</code> flag determines whether existing user
   * details are updated from the user source.
   *
   * @param authToken auth token
   * @param deleteUsers flag for whether users should be deleted after sync
   * @param updateUserDetails flag for whether existing user details should be
   * updated
   * @return true once the synchronisation has been scheduled
   */
  public boolean performUserAndGroupSyncAdvanced(String authToken, boolean deleteUsers, boolean updateUserDetails) {
    validateAuthToken(authToken);
    logAPIUse("performUserAndGroupSyncAdvanced", deleteUsers, updateUserDetails);

    final TaskStatus taskStatus = new TaskStatus("User and Group Sync Advanced", TaskStatus.getUniqueTaskID());
    _currentTaskStatus = taskStatus;
    getBackgroundTaskManager().addSingleRunTask(new Runnable() {
      @Override
      public void run() {
        getSynchronisationManager().syncUsersAndGroups(deleteUsers, updateUserDetails, taskStatus);
      }
    });

    return true;
  }

  /**
   * Adds users found in the user source which are not yet in the local
   * database. The work is done in the background.
   *
   * @param authToken auth token
   * @return true once the task has been scheduled
   */
  public boolean addNewUsers(String authToken) {
    validateAuthToken(authToken);
    logAPIUse("addNewUsers");
    _currentTaskStatus = new TaskStatus("Add New Users", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "addNewUsers",
        new Object[] { _currentTaskStatus }, 500);
    return true;
  }

  /**
   * This method add a local copy of the user to the local database (ie: a
   * shadow copy).
   *
   * @param authToken auth token
   * @param username the user to import
   * @return true on success
   */
  public boolean addNewUser(String authToken, String username) {
    validateAuthToken(authToken);
    logAPIUse("addNewUser", username);
    if (StringUtils.isBlank(username)) {
      throw new ServiceException("The username supplied was empty.");
    }
    
    ServiceUtils.createUserIfRequired(getUserManager(), username, true);
    return true;
  }

  /**
   * Create a new shared account.
   *
   * @param authToken auth token
   * @param sharedAccountName Shared account display name, specify child accounts
   * as topLevelAccountName/SubAccount.
   * @return true on success
   */
  public boolean addNewSharedAccount(String authToken, String sharedAccountName) {
    validateAuthToken(authToken);
    logAPIUse("addNewSharedAccount", sharedAccountName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    Account a = null;
    String[] name = Account.splitSharedAccountDisplayName(sharedAccountName);
    // An empty child part means a top-level account. For a sub-account, the parent must already
    // exist and is looked up by name with an empty child part.
    if (name[1].equals("")) {
      a = new Account(name[0], AccountTypeEnum.SHARED);
    } else {
      Account parent = getAccountManager().getSharedAccountByName(name[0], "");
      if (parent == null) {
        throw new ServiceException("The parent account '" + name[0] + "' was not found.");
      }

      a = new Account(parent, name[1]);
    }

    getAccountManager().saveAccount(a);
    getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
        "ApiRPCHandler.created-shared-account", new String[] { a.getDisplayName() });

    return true;
  }

  /**
   * Retrieve a named property from a shared account. Valid property names can
   * be found within the ApiRPCHandler.SharedAccountProperty enumeration.
   * Boolean values are specified using true or false strings.
   *
   * @param authToken auth token
   * @param sharedAccountName Account display name to set property (eg, Top
   * Level/Child)
   * @param propertyName Property name
   * @return requested property value, if property name is not found or is
   * invalid an exception will be thrown
   */
  public String getSharedAccountProperty(String authToken, String sharedAccountName, String propertyName) {
    validateAuthToken(authToken);
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    logAPIUse("getSharedAccountProperty", sharedAccountName, propertyName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The supplied account name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    Account a = getExistingSharedAccount(sharedAccountName);

    SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    switch (property) {
      case AccessGroups:
        return Group.toString(a.getGroups());
      case AccessUsers:
        return User.toString(a.getUsers());
      case Balance:
        return String.valueOf(a.getBalance());
      case CommentOption:
        return a.getComments().getName();
      case Disabled:
        return String.valueOf(a.isCurrentlyDisabled());
      case InvoiceOption:
        return a.getInvoicing().getName();
      case Notes:
        return StringUtils.trimToEmpty(a.getNotes());
      case Pin:
        // A parent account reports its parent PIN and a sub-account its sub PIN. An unset PIN is
        // returned as an empty string.
        if (a.isParentAccount()) {
          return StringUtils.trimToEmpty(a.getParentPin());
        }

        return StringUtils.trimToEmpty(a.getSubPin());
      case Restricted:
        return String.valueOf(a.isRestricted());
      default:
        throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }
  }

  /**
   * Set a named property for a shared account. Valid property names can be
   * found within the ApiRPCHandler.SharedAccountProperty enumeration. Boolean
   * values are specified using true or false strings.
   *
   * @param authToken auth token
   * @param sharedAccountName Account display name to set property (eg, Top
   * Level/Child)
   * @param propertyName Property name
   * @param propertyValue Property value
   * @return true on success
   */
  public boolean setSharedAccountProperty(String authToken, String sharedAccountName, String propertyName, String propertyValue) {
    validateAuthToken(authToken);
    propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
    logAPIUse("setSharedAccountProperty", sharedAccountName, propertyName,
        SharedAccountProperty.Pin.getPublicName().equals(propertyName) ? "[hidden]" : propertyValue);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The supplied account name was empty.");
    }

    if (StringUtils.isBlank(propertyName)) {
      throw new ServiceException("The supplied property name was empty.");
    }

    Account a = getExistingSharedAccount(sharedAccountName);

    SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
    if (property == null) {
      throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    boolean notifyClients = false;

    switch (property) {
      case AccessGroups:
        List<Group> groups = new ArrayList<Group>();
        // Every group name is trimmed and looked up before any link is changed. An unknown name
        // therefore throws with the account's access left untouched.
        for (String groupName : propertyValue.split(",")) {
          groups.add(getExistingGroup(StringUtils.trimToEmpty(groupName)));
        }

        List<Group> existingGroups = a.getGroups();
        for (Group group : groups) {
          if (!existingGroups.contains(group)) {
            getAccountManager().linkAccountToGroup(a, group);
            notifyClients = true;
          }
        }

        // remove groups which were not specified
        for (Group group : existingGroups) {
          if (!groups.contains(group)) {
            getAccountManager().unlinkAccountToGroup(a, group);
            notifyClients = true;
          }
        }

        break;
      case AccessUsers:
        List<User> users = new ArrayList<User>();
        // User names are looked up as given, without trimming. As with groups, an unknown name
        // throws before any link changes.
        for (String userName : propertyValue.split(",")) {
          users.add(getExistingUser(userName));
        }

        List<User> existingUsers = a.getUsers();
        for (User user : users) {
          if (!existingUsers.contains(user)) {
            getAccountManager().linkAccountToUser(a, user);
            notifyClients = true;
          }
        }

        // remove users which were not specified
        for (User user : existingUsers) {
          if (!users.contains(user)) {
            getAccountManager().unlinkAccountToUser(a, user);
            notifyClients = true;
          }
        }
        break;

      case Balance:
        double balance;
        try {
          balance = Double.valueOf(propertyValue);
        } catch (Exception exc) {
          throw new ServiceException("Balance '" + propertyValue + "' (for account '" + a.getDisplayName() + "') is not valid.");
        }

        getAccountManager().setBalance(a, balance, AccountTransactionType.ADJUST, "");
        break;

      case CommentOption:
        AccountCommentOption aco = AccountCommentOption.getEnum(propertyValue);
        if (aco == null) {
          throw new ServiceException("Account comment option '" + propertyValue + "' is not valid.");
        }

        a.setComments(aco);
        notifyClients = true;
        break;

      case Disabled:
        a.setDisabled(Boolean.valueOf(propertyValue));
        notifyClients = true;
        break;

      case InvoiceOption:
        AccountInvoiceOption aio = AccountInvoiceOption.getEnum(propertyValue);
        if (aio == null) {
          throw new ServiceException("Account invoice option '" + propertyValue + "' is not valid.");
        }

        a.setInvoicing(aio);
        notifyClients = true;
        break;

      case Notes:
        a.setNotes(propertyValue);
        break;

      case Pin:
        // Parent accounts keep their PIN in the parent field and sub-accounts in the sub field.
        // The getter at the same property follows the same split.
        if (a.isParentAccount()) {
          String originalPin = a.getParentPin();
          a.setParentPin(propertyValue);

          // The new PIN is set on the account first, because the uniqueness check inspects the
          // account itself. On failure the old PIN is restored before throwing, so the in-memory
          // account is not left holding a duplicate.
          if (!getAccountManager().checkPinForUniqueness(a)) {
            a.setParentPin(originalPin);
            throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
          }
        } else {
          String originalPin = a.getSubPin();
          a.setSubPin(propertyValue);

          if (!getAccountManager().checkPinForUniqueness(a)) {
            a.setSubPin(originalPin);
            throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
          }
        }

        notifyClients = true;
        break;

      case Restricted:
        a.setRestricted(Boolean.valueOf(propertyValue));
        break;

      default:
        throw new ServiceException("The property '" + propertyName + "' is not valid.");
    }

    getAccountManager().saveAccount(a);

    // Only changes to access, comment option, disabled, invoice option and PIN update the shared
    // account modified time. Balance, notes and restricted changes are saved without it.
    if (notifyClients) {
      getAccountManager().updateSharedAccountLastModifiedTime();
    }

    return true;
  }

  /**
   * Associate a user to a shared account.
   *
   * @param authToken auth token
   * @param sharedAccountName Shared account display name to set access users
   * for, eg: Top Level/Child
   * @param userName Username to add to shared account access
   * @return true on success
   */
  public boolean addSharedAccountAccessUser(String authToken, String sharedAccountName, String userName) {
    validateAuthToken(authToken);
    logAPIUse("addSharedAccountAccessUser", sharedAccountName, userName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The user name supplied was empty.");
    }

    Account account = getExistingSharedAccount(sharedAccountName);
    User user = getExistingUser(userName);

    getAccountManager().linkAccountToUser(account, user);
    getAccountManager().updateSharedAccountLastModifiedTime();
    return true;
  }

  /**
   * Remove the association of a user to a shared account.
   *
   * @param authToken auth token
   * @param sharedAccountName Shared account display name to remove access from,
   * eg: Top Level/Child
   * @param userName Username
   * @return true on success
   */
  public boolean removeSharedAccountAccessUser(String authToken, String sharedAccountName, String userName) {
    validateAuthToken(authToken);
    logAPIUse("removeSharedAccountAccessUser", sharedAccountName, userName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    if (StringUtils.isBlank(userName)) {
      throw new ServiceException("The user name supplied was empty.");
    }

    Account account = getExistingSharedAccount(sharedAccountName);
    User user = getExistingUser(userName);

    getAccountManager().unlinkAccountToUser(account, user);
    getAccountManager().updateSharedAccountLastModifiedTime();
    return true;
  }

  /**
   * Associate a group to a shared account.
   *
   * @param authToken auth token
   * @param sharedAccountName Shared account display name to set group access
   * for, eg: Top Level/Child
   * @param groupName Group name to add to shared account access
   * @return true on success
   */
  public boolean addSharedAccountAccessGroup(String authToken, String sharedAccountName, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("addSharedAccountAccessGroup", sharedAccountName, groupName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    Account account = getExistingSharedAccount(sharedAccountName);

    getAccountManager().linkAccountToGroup(account, getExistingGroup(groupName));
    getAccountManager().updateSharedAccountLastModifiedTime();
    return true;
  }

  /**
   * Disassociate a group from a shared account.
   *
   * @param authToken auth token
   * @param sharedAccountName Shared account display name to remove access from,
   * eg: Top Level/Child
   * @param groupName Group name
   * @return true on success
   */
  public boolean removeSharedAccountAccessGroup(String authToken, String sharedAccountName, String groupName) {
    validateAuthToken(authToken);
    logAPIUse("removeSharedAccountAccessGroup", sharedAccountName, groupName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    if (StringUtils.isBlank(groupName)) {
      throw new ServiceException("The group name supplied was empty.");
    }

    Account account = getExistingSharedAccount(sharedAccountName);
    Group group = getExistingGroup(groupName);

    getAccountManager().unlinkAccountToGroup(account, group);
    getAccountManager().updateSharedAccountLastModifiedTime();
    return true;
  }

  /**
   * Initiates shared account synchronization against a client account file in
   * the background.
   * <p/>
   * The <code>test</code> flag may be used to test the batch import without any
   * updates to the server.
   *
   * @param authToken auth token
   * @param importFilePath full path on the server
   * @param test true to perform a test run, false otherwise.
   * @param deleteNonExistentAccounts true to delete accounts in the db which
   * are not in the file, false otherwise
   * @return a message saying the import was started
   */
  public String batchImportSharedAccounts(String authToken, String importFilePath, boolean test, boolean deleteNonExistentAccounts) {
    validateAuthToken(authToken);
    logAPIUse("batchImportSharedAccounts", importFilePath, test, deleteNonExistentAccounts);
    validateFileReadability(importFilePath);

    // don't log info when it's a test run.
    if (!test) {
      // Test runs write no application log entry, but they are still scheduled and tracked like a
      // real import.
      getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "ApiRPCHandler.initiated-account-sync", new String[0]);
    }

    _currentTaskStatus = new TaskStatus("Batch Shared Account Import", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getAccountSyncOperations(), "syncAccountsAgainstFile",
        new Object[] { _currentTaskStatus, importFilePath, test, deleteNonExistentAccounts }, 500);
    return "Operation started in the background";
  }

  /**
   * Initiates a batch data import for user information.
   * <p/>
   * The data import file is processed in a separate thread after this method
   * has returned. The <code>GetTaskStatus</code> method can be used to retrieve
   * information regarding the import.
   *
   * @param authToken auth token
   * @param importFile Full path on the server
   * @param createNewUsers true if you want non-existent users to be created,
   * otherwise false and non-existent users are skipped.
   * @return true if the data import file is able to be processed
   */
  public boolean batchImportUsers(String authToken, String importFile, boolean createNewUsers) {
    validateAuthToken(authToken);
    logAPIUse("batchUserDataImport", importFile, createNewUsers);
    validateFileReadability(importFile);

    _currentTaskStatus = new TaskStatus("Batch User Data Import", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "processBatchUserDataImportFile",
        new Object[] { importFile, createNewUsers, _currentTaskStatus }, 500);
    return true;
  }

  /**
   * Initiates a batch data import for internal user identifying information.
   * <p/>
   * The data import file is processed in a separate thread after this method
   * has returned. The <code>GetTaskStatus</code> method can be used to retrieve
   * information regarding the import.
   *
   * @param authToken auth token
   * @param importFile Full path on the server
   * @param overwriteExistingPasswords true if you want new passwords for
   * existing users to overwrite old passwords
   * @param overwriteExistingPINs true if you want new PINs for existing users
   * to overwrite old PINs
   * @return true if the data import file is able to be processed
   */
  public boolean batchImportInternalUsers(String authToken, String importFile, boolean overwriteExistingPasswords, boolean overwriteExistingPINs) {
    validateAuthToken(authToken);
    logAPIUse("batchImportInternalUsers", importFile, overwriteExistingPasswords, overwriteExistingPINs);
    validateFileReadability(importFile);

    _currentTaskStatus = new TaskStatus("Batch Internal User Import", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "processBatchInternalUserImportFile",
        new Object[] { importFile, overwriteExistingPasswords, overwriteExistingPINs, _currentTaskStatus }, 500);

    return true;
  }

  /**
   * This method can be used to set the card number or ID number for users.
   * <p/>
   * The data import file is processed in a separate thread after this method
   * has returned. The <code>GetTaskStatus</code> method can be used to retrieve
   * information regarding the import.
   *
   * @param authToken auth token
   * @param importFile Full path on the server
   * @param overwriteExistingPINs true if existing values are to be overwritten
   * @return true if the import file is able to be processed (not whether the
   * data was imported successfully)
   */
  public boolean batchImportUserCardIdNumbers(String authToken, String importFile, boolean overwriteExistingPINs) {
    validateAuthToken(authToken);
    logAPIUse("batchImportUserCardIdNumbers", importFile, overwriteExistingPINs);
    validateFileReadability(importFile);

    _currentTaskStatus = new TaskStatus("Batch User Card/ID Import", TaskStatus.getUniqueTaskID());
    getBackgroundTaskManager().addSingleRunTask(getSynchronisationManager(), "processBatchUserCardIDImportFile",
        new Object[] { importFile, overwriteExistingPINs, _currentTaskStatus }, 500);
    return true;

  }

  /**
   * Rename a user account.
   *
   * @param authToken auth token
   * @param currentUserName The current username
   * @param newUserName The new username
   * @return true on success
   */
  public boolean renameUserAccount(String authToken, String currentUserName, String newUserName) {
    validateAuthToken(authToken);
    logAPIUse("renameUserAccount", currentUserName, newUserName);
    
    ServiceUtils.renameUser(getUserManager(), currentUserName, newUserName);
    return true;
  }

  /**
   * Delete an existing user from the system.
   *
   * @param authToken auth token
   * @param username Username
   * @return true on success
   */
  public boolean deleteExistingUser(String authToken, String username) {
    validateAuthToken(authToken);
    logAPIUse("deleteExistingUser", username);

    if (StringUtils.isBlank(username)) {
      throw new ServiceException("The username supplied was empty.");
    }

    // Only a blank name is checked here; what happens with an unknown name is left to the user
    // manager.
    getUserManager().deleteUser(username);
    return true;
  }

  /**
   * List all user accounts stored in the database. 
   * @param authToken auth token
   * @param offset Result offset
   * @param limit Number max results, a value of -1 will return all results
   * @return Vector of user account names
   */
  public Vector<String> listUserAccounts(String authToken, int offset, int limit) {
    validateAuthToken(authToken);
    logAPIUse("listUserAccounts", offset, limit);
    // The names come back in a Vector, the list type XML-RPC can return.
    return new Vector<String>(getUserManager().getUserNames(offset, limit));
  }

  /**
   * List all of the shared accounts present the database
   * @param authToken auth token
   * @param offset Result offset
   * @param limit Number max results, a value of -1 will return all results
   * @return Vector of shared account names
   */
  public Vector<String> listSharedAccounts(String authToken, int offset, int limit) {
    validateAuthToken(authToken);
    logAPIUse("listSharedAccounts", offset, limit);

    SharedAccountFilter filter = new SharedAccountFilter();
    filter.setIncludeParentAccounts(true);
    filter.setIncludeSubAccounts(true);
    filter.setIncludeTemplateAccount(false);

    // Shared accounts sorted by name.
    List<Account> accounts = getAccountManager().findSharedAccounts(filter, "accountName", false, offset, limit);
    Vector<String> accountNames = new Vector<String>(accounts.size());
    for (Account account : accounts) {
      accountNames.add(account.getDisplayName());
    }

    return accountNames;
  }

  /**
   * List all accounts which an existing user has access to.
   * @param userName username
   * @param authToken auth token
   * @param offset Result offset
   * @param limit Number max results, a value of -1 will return all results
   * @return Vector of shared account names the user has access to (may be empty)
   */
  public Vector<String> listUserSharedAccounts(String authToken, String userName, int offset, int limit) {
    validateAuthToken(authToken);
    logAPIUse("listUserSharedAccounts", userName, offset, limit);

    User u = getUserManager().getUser(userName);
    if (u == null) {
      // An unknown user gives an empty list rather than an error.
      return new Vector<String>(0);
    }

    // Offset and limit are applied in memory, after all of the user's shared accounts have been
    // fetched.
    List<Account> accounts = ListUtils.applyOffsetAndLimit(getAccountManager().getSharedAccountsForUser(u), offset, limit);
    Vector<String> accountNames = new Vector<String>(accounts.size());
    for (Account account : accounts) {
      accountNames.add(account.getDisplayName());
    }
    return accountNames;
  }

  /**
   * Deletes a shared account from the system.
   *
   * @param authToken auth token
   * @param sharedAccountName Account display name to delete, eg Top Level/Child
   * @return true on success
   */
  public boolean deleteExistingSharedAccount(String authToken, String sharedAccountName) {
    validateAuthToken(authToken);
    logAPIUse("deleteExistingSharedAccount", sharedAccountName);

    if (StringUtils.isBlank(sharedAccountName)) {
      throw new ServiceException("The account name supplied was empty.");
    }

    Account account = getExistingSharedAccount(sharedAccountName);
    getAccountManager().deleteAccount(account.getId());

    getAccountManager().updateSharedAccountLastModifiedTime();

    getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "ApiRPCHandler.deleted-shared-account",
        new String[] { sharedAccountName });
    return true;
  }

  /**
   * Returns a status indicating whether the server setup has been completed.
   *
   * @param authToken auth token
   * @return true if server is completely setup
   */
  public boolean isServerSetupComplete(String authToken) {
    return getConfigManager().getBoolean("system.setup-completed");
  }

  /**
   * Use a top-up card on behalf of the specified user.
   *
   * @param authToken auth token
   * @param userName Username to apply the top-up to
   * @param cardNumber Card number to use as credit for the user.
   * @return A success or failure message
   * @throws ServiceException If the card number is invalid or cannot be used
   * for the selected user.
   */
  public String useCard(String authToken, String userName, String cardNumber) {
    validateAuthToken(authToken);
    logAPIUse("useCard", userName, cardNumber);

    userName = StringUtils.trimToEmpty(userName);
    cardNumber = StringUtils.trimToEmpty(cardNumber);
    // The values are trimmed after logging, so the log shows them as they were sent. The returned
    // text is the name of the result from the top-up card manager.
    return getTopUpCardManager().useTopUpCard(userName, cardNumber).getName();
  }

  /**
   * Create a client/client-accounts.dat file.
   *
   * @param authToken auth token
   * @return true on success
   */
  public boolean createUserClientAccountsFile(String authToken) {
    validateAuthToken(authToken);
    logAPIUse("createUserClientAccountsFile");

    SharedAccountFilter f = new SharedAccountFilter();
    f.setIncludeTemplateAccount(false);

    // Account PINs are only written to the file when the pin-is-visible setting is on. The setting
    // defaults to false.
    boolean sendPin = getConfigManager().getBoolean("account.pin-is-visible", false);
    List<Account> accounts = getAccountManager().findSharedAccounts(f, null, false, -1, -1);
    if (logger.isDebugEnabled()) {
      logger.debug("Retrieved " + accounts.size() + " accounts to save to client account file.");
    }

    List<ClientAccount> clientAccounts = new ArrayList<ClientAccount>(accounts.size());
    for (Account account : accounts) {
      clientAccounts.add(account.sharedAccountToClientAccount(sendPin));
    }

    // The reference to the full account list is dropped once it has been converted, before the
    // file is written.
    accounts = null;

    try {
      File file = new File(ServerConfig.getInstance().getDataPath(), "client/client-accounts.dat");
      String fileName = file.getAbsolutePath();
      ClientAccountFile.writeClientAccountFile(fileName, clientAccounts, 3);
    } catch (Exception e) {
      logger.error("Error writing client account list file: " + e.getMessage(), e);
      return false;
    }

    return true;
  }

  /**
   * Process Job method
   *
   * @param authToken auth token
   * @param jobDetails job details in a comma seperated string format. Required
   * fields, <b>user</b>, <b>server</b> and <b>printer</b>.
   * @return true on success
   */
  public boolean processJob(String authToken, String jobDetails) {
    validateAuthToken(authToken);
    logAPIUse("processJob");

    final Map<String, String> jobDetailsMap;
    PastPrintEvent pastPrintEvent;
    try {
      jobDetailsMap = convertJobDetailsToMap(jobDetails);
      validatePastPrintEventRequiredFields(jobDetailsMap);
      Map<String, String> pastPrintEventMap = convertJobDetailsMapToPastPrintEventMap(jobDetailsMap);
      pastPrintEvent = PastPrintEvent.buildFromMap(pastPrintEventMap);
    } catch (Exception e) {
      String errorMsg = "Error processing job details: " + e.getMessage();
      // The original exception is not kept; only its message reaches the caller.
      logger.error(errorMsg);
      throw new ServiceException(errorMsg);
    }

    // Defaults are applied after the event is built, and they test the caller's original key names
    // ("time", not "event-time"). Otherwise a supplied value would be mistaken for a missing one.
    pastPrintEvent = applyPastPrintEventDefaults(pastPrintEvent, jobDetailsMap);

    try {
      getPrintEventManager().processPastPrintEvent(pastPrintEvent);
    } catch (Exception e) {
      String errorMsg = "Error processing job: " + e.getMessage();
      logger.error(errorMsg);
      throw new ServiceException(errorMsg);
    }

    return true;
  }

  /**
   * Parses the comma separated key=value job details into a map.
   */
  private Map<String, String> convertJobDetailsToMap(String jobDetails) {
    final Map<String, String> m = new HashMap<String, String>();

    // An IOException from the reader is swallowed, and whatever was parsed up to that point is
    // returned. The required-field check that follows is what rejects an incomplete map.
    try {
      // The details are parsed as CSV with the standard preference, so a quoted field may contain
      // commas. Every record read is merged into one map, and a repeated key keeps the last value
      // seen.
      ICsvListReader reader = new CsvListReader(new StringReader(jobDetails), CsvPreference.STANDARD_PREFERENCE);
      List<String> fields;
      while ((fields = reader.read()) != null) {
        for (String field : fields) {
          // The limit of 2 splits on the first '=' only, so a value may itself contain '='. For
          // example, "comment=a=b" gives key "comment" and value "a=b". A field with no '=' at all
          // throws, which processJob turns into a ServiceException.
          String[] keyAndValue = field.split("=", 2);

          if (keyAndValue.length != 2) {
            throw new ServiceException("Invalid item: " + field);
          }

          m.put(keyAndValue[0], keyAndValue[1]);
        }
      }
    } catch (IOException ioe) {
      // ignore
    }

    return m;
  }

  private void validatePastPrintEventRequiredFields(Map<String, String> jobDetailsMap) throws ServiceException {
    String errorMsg = null;
    String errorPrefix = "Job details missing required field: ";
    // Only the first missing field is reported, checked in the order user, server, printer. The
    // event is only built if all three keys are present.
    if (!jobDetailsMap.containsKey("user")) {
      errorMsg = errorPrefix + "user";
    } else if (!jobDetailsMap.containsKey("server")) {
      errorMsg = errorPrefix + "server";
    } else if (!jobDetailsMap.containsKey("printer")) {
      errorMsg = errorPrefix + "printer";
    }

    if (errorMsg != null) {
      logger.error(errorMsg);
      throw new ServiceException(errorMsg);
    }
  }

  private Map<String, String> convertJobDetailsMapToPastPrintEventMap(Map<String, String> jobDetailsMap) {
    final Map<String, String> m = new HashMap<String, String>(jobDetailsMap);

    // some API field names don't match the past print event field names
    String value = m.remove("time");
    if (value != null) {
      m.put("event-time", value);
    }

    value = m.remove("cost");
    if (value != null) {
      m.put("override-cost", value);
    }

    // A shared account is passed by display name and replaced by its id. An unknown name throws
    // here, inside processJob's try block, so the caller gets "Error processing job details".
    value = m.remove("shared-account");
    if (value != null) {
      String[] splitName = Account.splitSharedAccountDisplayName(value);
      Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);

      if (a == null) {
        throw new ServiceException("Shared account not found: " + value);
      }

      m.put("override-shared-account-id", String.valueOf(a.getId()));
    }

    return m;
  }

  /**
   * This method is used to apply default values if the XML-RPC method was not
   * provide overrides for these fields.
   */
  private PastPrintEvent applyPastPrintEventDefaults(PastPrintEvent pastPrintEvent, Map<String, String> jobDetailsMap) {
    // set defaults
    if (!jobDetailsMap.containsKey("time")) {
      pastPrintEvent.setEventTime(new Date());
    }

    if (!jobDetailsMap.containsKey("total-pages")) {
      pastPrintEvent.setTotalPages(1);
    }

    if (!jobDetailsMap.containsKey("total-color-pages")) {
      // With no explicit colour count, every page is treated as colour. For example, total-pages=5
      // alone gives 5 colour pages, and neither key gives 1 page and 1 colour page. This must run
      // after the total-pages default so it copies the final total.
      pastPrintEvent.setTotalColorPages(pastPrintEvent.getTotalPages());
    }

    if (!jobDetailsMap.containsKey("copies")) {
      pastPrintEvent.setCopies(1);
    }

    if (!jobDetailsMap.containsKey("duplex")) {
      pastPrintEvent.setDuplex(false);
    }

    if (!jobDetailsMap.containsKey("grayscale")) {
      pastPrintEvent.setGrayScale(false);
    }

    if (!jobDetailsMap.containsKey("job-type")) {
      pastPrintEvent.setJobType(PrintJobType.PRINT);
    }

    return pastPrintEvent;
  }

  /**
   * Run a named plug-in command
   *
   * @param authToken auth token
   * @param commandName command name to execute, must match the command name of
   * a registered CommandPlugin.
   * @param args arguments for the named command
   * @return return value from the plug-in command.
   * @throws IllegalArgumentException if the command name specified is not found
   */
  public String runCommand(String authToken, String commandName, Vector<String> args) {
    validateAuthToken(authToken);
    logAPIUse("runCommand", commandName, args);
    // Command names are trimmed and lower-cased both here and for each plugin, so matching ignores
    // case and surrounding spaces. The command map is rebuilt on every call.
    commandName = StringUtils.trimToEmpty(commandName).toLowerCase();

    List<CommandPlugin> plugins = PluginManager.getInstance().getPlugins(CommandPlugin.class);
    Map<String, CommandPlugin> commands = new HashMap<String, CommandPlugin>();

    // ok, have to build the command map
    for (CommandPlugin plugin : plugins) {
      String name = StringUtils.trimToEmpty(plugin.getCommandName()).toLowerCase();

      // When two plugins share a name, the later one in the plugin list wins and a warning is
      // logged.
      if (commands.containsKey(name)) {
        logger.warn("Duplicate command name (" + name + ") detected. Replacing: " + commands.get(name) + " with: " + plugin);
      }

      commands.put(name, plugin);
    }

    if (commands.containsKey(commandName)) {
      CommandPlugin plugin = commands.get(commandName);

      // args must not be null. It is copied to an array before the plugin runs.
      String[] argArray = args.toArray(new String[args.size()]);
      logger.debug("Start plugin command: " + plugin);

      String result = plugin.runCommand(argArray);
      logger.debug("Completed command. Result: " + result);
      return result;
    }

    // build up the list of available commands
    List<String> cmdList = new ArrayList<String>(commands.keySet());
    Collections.sort(cmdList);

    // An unknown command lists the valid names in sorted order, or says that no commands are
    // available.
    throw new IllegalArgumentException("Unknown command: " + commandName + ". "
        + (commands.size() == 0 ? "No commands available." : "Valid commands: " + StringUtils.join(cmdList, ", ")));
  }

  /**
   * Either of two tokens is accepted. One is the configured web services token, which is trimmed
   * before comparing. The other is the built-in admin user's password. The supplied token is never
   * trimmed, so surrounding spaces make an otherwise matching web services token fail.
   */
  private void validateAuthToken(String authToken) {
    // the token must be either the configured web services token or the
    // built-in admin password
    if (StringUtils.isBlank(authToken)) {
      logger.debug("Empty auth token supplied");
      throw new ServiceException("Empty authentication token supplied");
    }

    String alternateAuthToken = StringUtils.trimToEmpty(getConfigManager().getString("auth.webservices.auth-token"));
    // A blank configured token switches this route off entirely. An empty token can then never
    // match, and only the admin password is accepted.
    if (StringUtils.isNotBlank(alternateAuthToken) && alternateAuthToken.equals(authToken)) {
      return;
    }

    ServerConfig config = ServerConfig.getInstance();
    String adminUser = config.getAdminUserName();

    // Failures are logged twice: once to the server log with the remote address, and once to the
    // application log with the same address taken from the thread details.
    if (!config.isValidAdminPassword(adminUser, authToken, true)) {
      logInfoWithClientDetails("Invalid auth token provided to API call.");
      getApplicationLogManager().logWarn(getClass(), "ApiRPCHandler.invalid-auth-token",
          new String[] { (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS") });
      throw new ServiceException("Invalid authentication token supplied");
    }
  }
  
  // -------------------------------------------------
  // Getters and setters
  // -------------------------------------------------

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  public ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }

  public AccountManager getAccountManager() {
    return _accountManager;
  }

  public void setAccountManager(AccountManager accountManager) {
    _accountManager = accountManager;
  }

  public AccountSyncOperations getAccountSyncOperations() {
    return _accountSyncOperations;
  }

  public UserSyncOperations getUserSyncOperations() {
    return _userSyncOperations;
  }

  public void setUserSyncOperations(UserSyncOperations userSyncOperations) {
    _userSyncOperations = userSyncOperations;
  }

  public void setAccountSyncOperations(AccountSyncOperations accountSyncOperations) {
    _accountSyncOperations = accountSyncOperations;
  }

  public PrintEventManager getPrintEventManager() {
    return _printEventManager;
  }

  public void setPrintEventManager(PrintEventManager printEventManager) {
    _printEventManager = printEventManager;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  public BackgroundTaskManager getBackgroundTaskManager() {
    return _backgroundTaskManager;
  }

  public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
    _backgroundTaskManager = backgroundTaskManager;
  }

  public SystemManager getSystemManager() {
    return _systemManager;
  }

  public void setSystemManager(SystemManager systemManager) {
    _systemManager = systemManager;
  }

  public SynchronisationManager getSynchronisationManager() {
    return _synchronisationManager;
  }

  public void setSynchronisationManager(SynchronisationManager synchronisationManager) {
    _synchronisationManager = synchronisationManager;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public GroupMemberFunctions getGroupMemberFunctions() {
    return _groupMemberFunctions;
  }

  public void setGroupMemberFunctions(GroupMemberFunctions groupMemberFunctions) {
    _groupMemberFunctions = groupMemberFunctions;
  }

  public GroupManager getGroupManager() {
    return _groupManager;
  }

  public void setGroupManager(GroupManager groupManager) {
    _groupManager = groupManager;
  }

  public TopUpCardManager getTopUpCardManager() {
    return _topUpCardManager;
  }

  public void setTopUpCardManager(TopUpCardManager topUpCardManager) {
    _topUpCardManager = topUpCardManager;
  }
  
  // -------------------------------------------------
  // Utility methods
  // -------------------------------------------------
  
  private User getExistingUser(String userName) throws ServiceException {
    User user = getUserManager().getUser(userName);

    if (user == null) {
      throw new ServiceException("The user with name '" + userName + "' could not be found.");
    }
    return user;
  }

  private Account getExistingUserAccount(String username, String accountName) {
    AccountTypeEnum acctType = getUserAccountType(accountName);
    return getExistingUserAccount(username, acctType);
  }

  private AccountTypeEnum getUserAccountType(String accountName) {
    AccountTypeEnum acctType;
    // A blank account name means the built-in personal account type. A non-blank name that matches
    // no personal account type throws.
    if (StringUtils.isBlank(accountName)) {
      acctType = AccountTypeEnum.USER;
    } else {
      acctType = getAccountManager().getUserAccountType(accountName);

      if (acctType == null) {
        throw new ServiceException("No personal user accounts configured with name: " + accountName);
      }
    }
    return acctType;
  }

  private Account getExistingUserAccount(String userName, AccountTypeEnum accountType) throws ServiceException {

    Account acct = getAccountManager().getUserAccount(userName, accountType);
    if (acct == null) {
      // A missing account is reported in one of two ways: as a missing user, or as a user without
      // an account of the requested type.
      if (!getUserManager().userExists(userName)) {
        throw new ServiceException("The user with name '" + userName + "' could not be found.");
      }

      throw new ServiceException("The user '" + userName + "' does not have an account of this type.");
    }
    return acct;
  }

  private double getTotalUserBalance(String userName) {
    User u = getExistingUser(userName);
    return getAccountManager().getTotalUserBalance(u);
  }

  private Group getExistingGroup(String group) throws ServiceException {
    // Group names may be given as the localized "All Users" or "Internal Users" display names, in
    // the server's default locale or US English. These are mapped to the internal group names
    // before lookup. The name must not be null, since equalsIgnoreCase is called on it.
    if (group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.getDefault()))
        || group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.US))) {
      group = "!!All Users!!";
    } else if (group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.getDefault()))
        || group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))) {
      group = "!!Internal Users!!";
    }

    Group g = getGroupManager().getGroup(group);
    if (g == null) {
      throw new ServiceException("Group '" + group + "' could not be found.");
    }

    return g;
  }

  private Account getExistingSharedAccount(String name) throws ServiceException {
    String[] splitName = Account.splitSharedAccountDisplayName(name);
    Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);

    if (a == null) {
      throw new ServiceException("The account '" + name + "' was not found.");
    }
    return a;
  }

  private void logInfoWithClientDetails(String msg) {
    logger.info(msg + " RemoteAddr: " + ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
  }
  
  /**
   * Arguments are joined with ", ", and null elements come out empty. Callers mask secret values
   * before passing them in.
   */
  private void logAPIUse(String method, Object... args) {
    logInfoWithClientDetails("Web service API called: " + method + "(" + StringUtils.join(args, ", ") + ").");
  }
  
  private void validateFileReadability(String filePath) throws ServiceException {
    if (StringUtils.isBlank(filePath)) {
      throw new ServiceException("The supplied file path was blank.");
    }

    try {
      File file = new File(filePath);

      // The path must name an existing regular file the server process can read; a directory is
      // refused. The check runs before the task is queued, so a bad path fails the call instead of
      // the background task.
      if (!file.exists() || !file.isFile()) {
        throw new ServiceException("Cannot find a file at the given path.  Check path and try again.");
      }

      if (!file.canRead()) {
        throw new ServiceException("Cannot read the file at the given path.  Check permissions and try again.");
      }

    } catch (Exception e) {
      throw new ServiceException("Error accessing file: " + e.getMessage());
    }
  }
}
