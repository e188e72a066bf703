package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullErrorRecorder;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs batch functions over group members. (eg bulk modify, bulk delete)
 */
public class GroupMemberFunctionsImpl extends ServiceBase implements GroupMemberFunctions {
  
  private static final Log logger = LogFactory.getLog(GroupMemberFunctionsImpl.class);
  
  /**
   * Number of users processed between progress updates.
   */
  static final int REPORT_ITERATIONS = 1000;
  
  private AccountManager _accountManager;
  private ConfigManager _configManager;
  private GroupManager _groupManager;
  private LicenseManager _licenseManager;
  private NetControlManager _netControlManager;
  private UserManager _userManager;

  @Override
  public void bulkOperations(TaskStatus taskStatus, GroupMemberFilter filter, AccountTypeEnum balanceAccountType, String currentUser, List<String> validUsers,
      Double adjustment, boolean setBalance, Double maxAccumAmount, boolean isApplyInitialSettings,
      AccountTransactionType transType, String comment, UserUpdateTemplate userUpdateTemplate) {
    
    // Checked before any lookup because both the member query and getUserBasics select accounts by
    // this type.
    Preconditions.checkNotNull(balanceAccountType, "Balance account type must not be null.");

    int i = 0;
    int numModified = 0;

    // Dropping an empty template to null makes every later check treat it as absent. No settings
    // update, license check or net control step runs, and the description omits it. The template
    // itself must be non-null on entry.
    if (!userUpdateTemplate.containsUpdates()) {
      logger.debug("User update template contains no changes.");
      userUpdateTemplate = null;
    }

    String taskDesc = buildOperationDescription(filter, adjustment, setBalance, maxAccumAmount, comment, userUpdateTemplate);
    logger.info("Starting group member operation on users. " + taskDesc);

    StopWatch stopWatch = new StopWatch("bulk user operation");
    stopWatch.start();

    List<Object[]> userBasics;
    
    // A non-null list, even an empty one, takes priority over the filter. An empty list processes
    // no users.
    if(validUsers != null)
    {
      // validUsers != null means a specific user list was passed to bulk update
      userBasics = getUserBasics(validUsers, balanceAccountType);
    }
    else
    {
      userBasics = getGroupManager().getMemberBasics(filter, balanceAccountType);
    }

    // Each entry holds the internal user ID, the balance account ID and the user name.
    
    logger.debug("Fetched " + userBasics.size() + " users from DB.");
    stopWatch.split("Fetched matching users from DB: " + userBasics.size());
    
    boolean externalAccountEnabled = getAccountManager().isExternalAccountsEnabled();
    // One recorder instance is shared by the external syncs for all users.
    ErrorRecorder nullRecorder = new NullErrorRecorder();

    for(Object[] user : userBasics) {

      i++;

      Long userId = null;
      Long balanceAccountId = null;
      String userName = null;
      
      boolean modified = false;

      // Not likely these should ever be null, checking anyway
      try {
        userId = (Long) user[0];
        balanceAccountId = (Long) user[1];
        userName = (String) user[2];
        if(userId == null || balanceAccountId == null || userName == null) {
          throw new Exception("User data retrieved had a null field");
        }
      } 
      catch(Exception e)
      {
        logger.error("User data retrieved did not match expected format");
        // A malformed row ends the whole run at once. Users processed before it keep their
        // changes, and the completion message, application log entry and setComplete below are not
        // reached.
        return;
      }
      
      // Progress is reported only on multiples of REPORT_ITERATIONS, e.g. at 1000 and 2000. A run
      // of 999 users gets no progress message.
      if(i % REPORT_ITERATIONS == 0) {
        stopWatch.split(i + " users processed");
        if(logger.isDebugEnabled()) {
          logger.debug("Completed group member operations for " + i + " users so far ...");
        }
        taskStatus.setMessage(Messages.getString(getClass(), "GroupMemberFunctions.operation-progress", new String[] { String.valueOf(i) }));
      }

      if(isApplyInitialSettings) {
    	modified = true;
        try {
          getUserManager().applyInitialUserSettingsTxn(userId);
        } 
        catch(Exception e) {
          logger.error("Unable to re-apply initial user settings on user: " + userName + ". " + e.getMessage(), e);
          logWarning(taskStatus, "Unable to re-apply inital user settings on user: " + userName, e,
              "GroupMemberFunctions.ERROR_REAPPLYING_INITIAL_SETTINGS", userName);
        }
      }

      if(adjustment != null) {
        if(setBalance) {
          modified = true;
          try {
            // The external balance is synced first so the set or adjustment applies on top of the
            // current external value. A sync failure throws into the same catch and skips the
            // change for this user only.
            if (externalAccountEnabled){
              getAccountManager().syncExternalAccountBalanceTxn(balanceAccountId, nullRecorder);
            }
            getAccountManager().setBalanceTxn(balanceAccountId, adjustment, transType, comment);
          } 
          catch(Exception e) {
            logger.error("Unable to set balance on user: " + userName + ". " + e.getMessage(), e);
            logWarning(taskStatus, "Unable to set balance on user: " + userName, e, "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
          }
        }
        else if(adjustment != 0.0) {
          modified = true;
          try {
            if (externalAccountEnabled){
              getAccountManager().syncExternalAccountBalanceTxn(balanceAccountId, nullRecorder);
            }
            // maxAccumAmount only applies to relative adjustments; an absolute set ignores it.
            if (maxAccumAmount != null) {
              getAccountManager().addCreditUpToLimitTxn(balanceAccountId, adjustment, maxAccumAmount, transType, comment);
            } else {
              getAccountManager().adjustBalanceTxn(balanceAccountId, adjustment, transType, comment);
            }
          } 
          catch(Exception e) {
            logger.error("Unable to adjust balance on user: " + userName + ". " + e.getMessage(), e);
            logWarning(taskStatus, "Unable to adjust balance on user: " + userName, e, "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
          }
        }
      }

      if(userUpdateTemplate != null) {
        modified = true;
        try {
          getUserManager().updateSettingsTxn(userName, currentUser, userUpdateTemplate);
        } 
        catch(Exception e) {
          logWarning(taskStatus, "Unable to adjust settings on user: " + userName, e, "GroupMemberFunctions.error-changing-settings", userName);
        }
      }
      
      // A user counts as modified when an operation was attempted, even if it threw and was only
      // logged. numModified is therefore not a count of successful changes.
      if(modified) {
        numModified++;
      }
    } // Finish iterating over users in group

    stopWatch.split("Completed update. Modified " + numModified);

    // Advanced Client Usage Validation
    //
    try {

      // The advanced client license limit is only enforced after all users are updated, and only
      // when the template switches them to the advanced popup mode. Any failure here is logged and
      // does not stop the completion steps below.
      if(userUpdateTemplate != null
          && userUpdateTemplate.getPrintAccountSelectionMode() != null
          && userUpdateTemplate.getPrintAccountSelectionMode().getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

        // A positive return value is the number of users the limit enforcement changed back. It is
        // reported to the admin as a warning.
        int corrected = getLicenseManager().enforceAdvancedClientLicenseLimit();
        if(corrected > 0) {
          logWarning(taskStatus, "Too many advanced clients for license, disabled on " + corrected + " users", null,
              "GroupMemberFunctions.license-advanced-client", String.valueOf(corrected));
        }
        // Clear the 'inform users about setup' flag
        getConfigManager().setBoolean("setup.account-selection.show-setup-msg", false);
        stopWatch.split("Checked advanced popup licenses.");
      }
    } catch(Exception e) {
      logger.error("Problem checking advanced client licenses. " + e.getMessage(), e);
    }

    // If Net Controls is set to 'disable users' then handle this update in a special way:
    //
    if(
        // We changed something
        userUpdateTemplate != null 
        &&
        // We actually have a temporary disable time set
        userUpdateTemplate.getDisableNetUntil() != null 
        &&
        // We actually have users!
        numModified > 0 
        ) {
      // Ensure that every user has a group update request applied, if group updates are enabled.
      getNetControlManager().forceAllUsersToHaveGroupUpdateIfGroupUpdatesEnabled();
    }

    // Log the fact that this update was applied
    taskStatus.setMessage(Messages.getString(getClass(), "GroupMemberFunctions.group-operation-complete", new String[] {String.valueOf(numModified)}));
    getApplicationLogManager().logInfo(getClass(), "GroupMemberFunctions.group-operation-performed2", currentUser, String.valueOf(numModified));
    logger.info("Completed group member operation. Updated " + numModified + " users. " + taskDesc);
    taskStatus.setComplete(true);
    stopWatch.stop();

    stopWatch.logResultsIfEnabled(logger);
  }

   /**
    * Build the basic user data (user ID, balance account ID and user name) for each given user name.
    * 
    * @param validUsers names of the users to look up
    * @param balanceAccountType type of balance account to use
    */
    private List<Object[]> getUserBasics(List<String> validUsers, AccountTypeEnum balanceAccountType)
    {
      List<Object[]> listUserBasics = new ArrayList<Object[]>();
      
      for(String userName: validUsers)
      {
        Object[] userBasics = new Object[3];
            
        Account a = getAccountManager().getUserAccount(userName, balanceAccountType);
        
        userBasics[0] = getUserManager().getUser(userName).getId();
        userBasics[1] = a.getId();
        userBasics[2] = userName;
        
        listUserBasics.add(userBasics);
      }
      return listUserBasics;
    }
    
  /**
   * Mirrors the branching in bulkOperations so the logged description matches what is applied.
   * Example: adjustment 5.0, not setting, max 20.0, comment "c" appends " Adjust balance: 5.0, Max
   * accum: 20.0, Comment: c".
   */
  private String buildOperationDescription(GroupMemberFilter filter, Double adjustment, boolean isAdjustmentSettingBalance, Double maxAccumAmount, String comment,
      UserUpdateTemplate userUpdateTemplate) {
    StringBuilder sb = new StringBuilder("Filter: " + filter + " Action: ");
    if(userUpdateTemplate != null) {
      sb.append("User update details: " + userUpdateTemplate);
    }
    if(adjustment != null) {

      if(isAdjustmentSettingBalance) {
        sb.append(", Set balance: ").append(adjustment).append(", Comment: ").append(comment);
      } else if(adjustment != 0.0) {
        sb.append(" Adjust balance: " + adjustment);
        if(maxAccumAmount != null) {
          sb.append(", Max accum: " + maxAccumAmount);
        }
        sb.append(", Comment: ").append(comment);
      }
    }
    String taskDesc = sb.toString();
    return taskDesc;
  }
  
  /**
   * Perform bulk action to adjust the balance of all users in a group.
   * 
   * @param taskStatus task with messages to be displayed to admin.
   * @param group The group.
   * @param userAccountType the user account type to adjust.
   * @param adjustment Amount to adjust balance.
   * @param transType Transaction type
   * @param comment Comment
   */
  @Override
  public boolean adjustBalance(TaskStatus taskStatus, Group group, AccountTypeEnum userAccountType, double adjustment, AccountTransactionType transType, String comment) {
    // Only user account types are accepted, since each member's account of this type is what gets
    // adjusted.
    Preconditions.checkNotNull(userAccountType, "account type must not be null");
    Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");

    boolean noError = true;
    int numModified = 0;
    int i = 0;
    Long userId;
    Long accountId;
    String userName;

    List<Object[]> userBasics = getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());
    
    boolean externalAccountEnabled = getAccountManager().isExternalAccountsEnabled();
    ErrorRecorder nullRecorder = new NullErrorRecorder();

    for(Object[] user : userBasics) {
      
      i++;
      userId = null;
      accountId = null;
      userName = null;
      
      try {
        userId = (Long) user[0];
        accountId = (Long) user[1];
        userName = (String) user[2];
        if(userId == null || accountId == null || userName == null)
        {
          throw new Exception("User data retrieved had a null field");
        }
      }
      catch(Exception e)
      {
        logger.error("User data retrieved did not match expected format");
        return false;
      }

      
      if(i % REPORT_ITERATIONS == 0) {
        String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress", new String[] { String.valueOf(i) });
        taskStatus.setMessage(message);
        if(logger.isDebugEnabled()) {
          logger.debug(message);
        }
      }
      
      try {
        if (externalAccountEnabled){
          getAccountManager().syncExternalAccountBalanceTxn(accountId, nullRecorder);
        }
        getAccountManager().adjustBalanceTxn(accountId, adjustment, transType, comment);
        numModified++;
      } 
      catch(Exception e) {
        logger.error("Unable to adjust balance on user: " + userName + ". " + e.getMessage(), e);
        logWarning(taskStatus, "Unable to set balance on user: " + userName, e, "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
        noError = false;
      }
    }
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
    taskStatus.setComplete(true);
    return noError;
  }
  
  /**
   * Perform bulk action to adjust the balance of all users in a group adding credit only up to a limit amount.
   * 
   * @param taskStatus task with messages to be displayed to admin.
   * @param group The group.
   * @param userAccountType the user account type to adjust.
   * @param adjustment Amount to adjust balance, must be a positive value.
   * @param transType Transaction type
   * @param limit maximum ceiling account can be incremented to
   * @param comment Comment
   */
  @Override
  public boolean addCreditUpToLimit(TaskStatus taskStatus, Group group, AccountTypeEnum userAccountType,
      double adjustment, AccountTransactionType transType, double limit, String comment) {
	
	Preconditions.checkNotNull(userAccountType, "account type must not be null");
    Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");
    // Zero passes this check; only negative amounts are rejected.
    if(adjustment < 0.0){
      throw new IllegalArgumentException("Adjustment amount must be positive");
    }
    boolean noError = true;
    int numModified = 0;
    int i = 0;
    Long userId;
    Long accountId;
    String userName;

    List<Object[]> userBasics = getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());
    
    boolean externalAccountEnabled = getAccountManager().isExternalAccountsEnabled();
    ErrorRecorder nullRecorder = new NullErrorRecorder();

    for(Object[] user : userBasics) {
      
      i++;
      userId = null;
      accountId = null;
      userName = null;
      
      try {
        userId = (Long) user[0];
        accountId = (Long) user[1];
        userName = (String) user[2];
        if(userId == null || accountId == null || userName == null)
        {
          throw new Exception("User data retrieved had a null field");
        }
      }
      catch(Exception e)
      {
        logger.error("User data retrieved did not match expected format");
        return false;
      }

      
      if(i % REPORT_ITERATIONS == 0) {
        String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress", new String[] { String.valueOf(i) });
        taskStatus.setMessage(message);
        if(logger.isDebugEnabled()) {
          logger.debug(message);
        }
      }
      
      try {
        if (externalAccountEnabled){
          getAccountManager().syncExternalAccountBalanceTxn(accountId, nullRecorder);
        }
        getAccountManager().addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);
        numModified++;
      } 
      catch(Exception e) {
        logger.error("Unable to add credit up to limit on user: " + userName + ". " + e.getMessage(), e);
        logWarning(taskStatus, "Unable to set balance on user: " + userName, e, "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
        noError = false;
      }
    }
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
    taskStatus.setComplete(true);
    return noError;
  }
  
  
  /**
   * Perform bulk action to set the balance of all users in a group.
   * 
   * @param taskStatus task with messages to be displayed to admin.
   * @param group The group.
   * @param userAccountType the user account type to set.
   * @param amount Balance to set.
   * @param transType Transaction type
   * @param comment Comment
   * @param allowReduceBalance if false, don't set balance to lower amount if current balance is higher.
   */
  @Override
  public boolean setBalance(TaskStatus taskStatus, Group group, AccountTypeEnum userAccountType, double amount, AccountTransactionType transType, String comment,
      boolean allowReduceBalance) {

    Preconditions.checkNotNull(userAccountType, "account type must not be null");
    Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");

    boolean noError = true;
    int numModified = 0;
    int i = 0;
    Long userId;
    Long accountId;

    String userName;

    logger.debug("Set balance to " + amount + " for users in group: " + group.getDisplayName() + ". Account type: " + userAccountType);

    List<Object[]> userBasics = getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());

    boolean externalAccountEnabled = getAccountManager().isExternalAccountsEnabled();
    ErrorRecorder nullRecorder = new NullErrorRecorder();

    for(Object[] user : userBasics) {
      
      i++;
      userId = null;
      accountId = null;
      userName = null;
      
      try {
        userId = (Long) user[0];
        accountId = (Long) user[1];
        userName = (String) user[2];
        if(userId == null || accountId == null || userName == null)
        {
          throw new Exception("User data retrieved had a null field");
        }
      }
      catch(Exception e)
      {
        logger.error("User data retrieved did not match expected format");
        return false;
      }

      
      if(i % REPORT_ITERATIONS == 0) {
        // Flushing and clearing the session every REPORT_ITERATIONS users keeps it from holding
        // every loaded account for the whole group.
        getUserManager().flushAndClearSession();
        String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress", new String[] { String.valueOf(i) });
        taskStatus.setMessage(message);
        if(logger.isDebugEnabled()) {
          logger.debug(message);
        }
      }
      
      try {
        // Set balance on this user. If the reduceBalance flag is false then we only set the balance
        // if the new balance is not lower than this user's current balance.
        if (externalAccountEnabled){
          getAccountManager().syncExternalAccountBalanceTxn(accountId, nullRecorder);
        }
        if(allowReduceBalance || (getAccountManager().getAccountById(accountId).getBalance() <= amount)) {
          getAccountManager().setBalanceTxn(accountId, amount, transType, comment);
          numModified++;
        }
      }
      catch(Exception e) {
        logger.error("Unable to set balance on user: " + userName + ". " + e.getMessage(), e);
        logWarning(taskStatus, "Unable to set balance on user: " + userName, e, "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
        noError = false;
      }
    }
    logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
    taskStatus.setComplete(true);
    return noError;
  }

  /**
   * Delete all users matching the given filter, or the given users if a list is passed.
   * 
   * @param taskStatus status require for tracking progress/errors which is displayed to admin.
   * @param filter defines which members of the group should be deleted. 
   * @param balanceAccountType the balance account type used to look up users
   * @param validUsers specific user names to delete, or null to use the filter
   */
  @Override
  public boolean delete(TaskStatus taskStatus, GroupMemberFilter filter, AccountTypeEnum balanceAccountType, List<String> validUsers) {
    // The return value is true when at least one deletion failed, the reverse of adjustBalance,
    // addCreditUpToLimit and setBalance, which return true only when every user succeeded.
    boolean error = false;
    
    int numDeleted = 0;
    String userName;

    logger.debug("Delete users matching: " + filter + ". Balance account type: " + balanceAccountType);

    List<Object[]> userBasics;
    
    if(validUsers != null)
    {
      // validUsers != null means a specific user list was passed to bulk update
      userBasics = getUserBasics(validUsers, balanceAccountType);
    }
    else
    {
      userBasics = getGroupManager().getMemberBasics(filter, balanceAccountType);
    }
    
    for(Object[] user : userBasics) {
      
      userName = null;
      
      try {
        
        userName = (String) user[2];
        if(userName == null)
        {
          throw new Exception("User data retrieved had a null user name");
        }
        getUserManager().deleteUser(userName);
        numDeleted++;
      }
      catch(Exception e) {
        logger.error("Unable to delete user: " + userName + ". " + e.getMessage(), e);
        logWarning(taskStatus, "Unable to delete user: " + userName, e, "GroupMemberFunctions.error_deleting", userName);
        error = true;
      }
    }
    logInfo(taskStatus, "GroupMemberFunctions.deleted", String.valueOf(numDeleted));
    taskStatus.setComplete(true);
    return error;
  }

  /**
   * Sets the admin-facing message and writes the same key and arguments to the application log at
   * INFORMATION level.
   */
  private void logInfo(TaskStatus taskStatus, String messageKey, String... args) {
    taskStatus.setMessage(Messages.getString(getClass(), messageKey, args));
    getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, messageKey, args);
  }

  /**
   * The exception may be null, as in the license warning, in which case only the message is
   * logged. The admin sees the localized message and the application log gets a WARNING entry.
   */
  private void logWarning(TaskStatus taskStatus, String loggerMessage, Throwable exception, String messageKey, String... args) {
    if(exception == null) {
      logger.error(loggerMessage);
    } else {
      logger.error(loggerMessage, exception);
    }
    taskStatus.setMessage(Messages.getString(getClass(), messageKey, args));
    getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.WARNING, messageKey, args);
  }

  public GroupManager getGroupManager() {
    return _groupManager;
  }

  public void setGroupManager(GroupManager groupManager) {
    this._groupManager = groupManager;
  }

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    this._userManager = userManager;
  }

  public AccountManager getAccountManager() {
    return _accountManager;
  }

  public void setAccountManager(AccountManager accountManager) {
    this._accountManager = accountManager;
  }

  public LicenseManager getLicenseManager() {
    return _licenseManager;
  }

  public void setLicenseManager(LicenseManager licenseManager) {
    this._licenseManager = licenseManager;
  }

  public NetControlManager getNetControlManager() {
    return _netControlManager;
  }

  public void setNetControlManager(NetControlManager netControlManager) {
    this._netControlManager = netControlManager;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }
}
