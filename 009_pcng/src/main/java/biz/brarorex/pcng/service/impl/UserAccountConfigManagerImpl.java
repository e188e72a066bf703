/*
 * Manages the personal-account definitions held in the config string
 * "multi-personal-accounts.definitions", which is switched on and off by
 * "multi-personal-accounts.enable". Reads parse that string, check it has a built-in account and
 * distinct types, and sort it by priority. A read failure disables the feature through
 * handleMultipleAccountConfigError and returns an empty list. saveAndSetupUserAccounts validates
 * and stores a new definition, then starts a daemon thread that holds the shared
 * UserOperationState bulk flag while giving every user the enabled extra account types they lack.
 * _syncTaskID is non-null from that save until the thread ends, which is what
 * isUserAccountSetupInProgress reports.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAccountConfigManagerImpl implements UserAccountConfigManager {
  private static final Log logger = LogFactory.getLog(UserAccountConfigManagerImpl.class);  
  
  /**
   * Volatile because the setup thread clears it in its finally block, while
   * isUserAccountSetupInProgress reads it without taking the lock.
   */
  private volatile String _syncTaskID;
  
  private AccountDAO _accountDAO;
  private UserDAO _userDAO; 
  private UserOperationState _userOperationState;
  private ConfigManager _configManager;
  private TransactionHelper _transactionHelper;
  private BackgroundTaskManager _backgroundTaskManager;
  private ApplicationLogManager _applicationLogManager;
  
  
  public UserAccountConfigManagerImpl() {
    super();
  }
  
  /**
   * False when the feature is off, because only the single default entry is returned then. False
   * after a configuration error, because the list is then empty.
   */
  public boolean isMultipleAccountsEnabled() {
    return getEnabledAccountConfig().size() > 1;
  } 
  
  /**
   * When the flag is off, this returns the default entry without reading the definitions.
   * Otherwise it keeps only the enabled entries and leaves them in the priority order set by
   * getConfiguredAccounts, so callers see enabled accounts in priority order.
   */
  private List<UserAccountConfig> getEnabledAccountConfig() {
    boolean enabled = getConfigManager().getBoolean("multi-personal-accounts.enable");
    if (!enabled) {
      return createListWithDefaultBuiltInAccount();
    }
    
    try {
      List<UserAccountConfig> configured = getConfiguredAccounts();
      ArrayList<UserAccountConfig> l = Lists.newArrayList(
          Collections2.filter(configured, new Predicate<UserAccountConfig>() {
            @Override public boolean apply(UserAccountConfig conf) {
              return conf.isEnabled(); 
            }
          }));

      return l;
      
    } catch (Exception e) {
      // Disables the feature and clears the definitions, so a later call falls back to the default
      // entry.
      handleMultipleAccountConfigError(e);
      return Collections.emptyList();
    }
  } 
  
  private List<UserAccountConfig> createListWithDefaultBuiltInAccount() {
    ArrayList<UserAccountConfig> l = Lists.newArrayListWithCapacity(1);
    // The fallback entry, used both when the feature is off and when the stored definition string
    // parses to nothing.
    l.add(new UserAccountConfig("Default", AccountTypeEnum.USER,
        1, 0, true)); 
    return l;
  }
  
  public List<UserAccountConfig> getEnabledAccounts() {
    return getEnabledAccountConfig();
  }

  
  public List<AccountTypeEnum> getEnabledAccountTypes() {
    List<UserAccountConfig> enabled = getEnabledAccounts();
    List<AccountTypeEnum> l = Lists.newArrayList();
    for (UserAccountConfig conf : enabled) {
      l.add(conf.getAccountType());
    }
    
    return l;
  }

  /**
   * Returns "" for null or shared types. Returns "" for the built-in user type when the feature is
   * effectively off. Otherwise it returns the configured name for the type, falling back to the
   * enum's own name when the type is not configured.
   */
  public String getUserAccountName(AccountTypeEnum accountType) {
    if (accountType == null || accountType.isSharedAccount()) {
      return "";
    }

    List<UserAccountConfig> configured = getConfiguredAccounts();
    boolean mpaEnabled = getConfigManager().getBoolean("multi-personal-accounts.enable");
    
    if (mpaEnabled) {
      int enabledCount = 0;
      for (UserAccountConfig uac : configured) {
        if (uac.isEnabled()) {
          enabledCount++;
        }
      }
      
      // The flag alone is not enough: with the flag on but every entry disabled, the feature
      // counts as off, so the built-in user type still gets "".
      mpaEnabled = enabledCount > 0;
    }
    
    if (!mpaEnabled && accountType.isBuiltInUserAccount()) {
      return "";
    }

    // Searches all configured entries, disabled ones included, so a disabled type still reports
    // its configured name.
    for (UserAccountConfig conf : configured) {
      if (accountType == conf.getAccountType()) {
        return conf.getName();
      }
    }

    return accountType.getName();
    
  }
  
  /**
   * Any parse error, missing built-in account or repeated type ends in
   * handleMultipleAccountConfigError. That call wipes the stored definitions, so one bad string
   * produces one empty result and later reads get the default entry.
   */
  public List<UserAccountConfig> getConfiguredAccounts() {
    try {
      String confStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
      List<UserAccountConfig> l = UserAccountConfig.parseMultipleFromConfigString(confStr);
      if (l.isEmpty()) {
        return createListWithDefaultBuiltInAccount();
      } else {
        assertHasBuiltInAccount(l);
        assertNoDuplicateAccountTypes(l);
        
        Collections.sort(l, UserAccountConfig.getPriorityComparator());
        return l;
      }
    } catch (Exception e) {
      handleMultipleAccountConfigError(e);
      return Collections.emptyList();
    }
  }
  
  /**
   * Each requested name is matched case-insensitively against enabled entries only, and only the
   * first match is taken. For example, [" Staff", "staff", "x"] becomes {staff, x}; with "Staff"
   * enabled, found holds [Staff] and missing holds [x]. Missing names are reported lowercased and
   * trimmed.
   */
  public NameLookupResponse lookupEnabledConfigByName(List<String> namesIn) {
    if (namesIn == null || namesIn.isEmpty()) {
      return new NameLookupResponse();
    }
    
    // Trim and create unique list of names.
    Set<String> names = Sets.newLinkedHashSet();
    for (String name : namesIn) {
      // trimToEmpty turns null entries into "", so a null name is reported as missing rather than
      // throwing.
      names.add(StringUtils.trimToEmpty(name).toLowerCase());
    }
    
    if (logger.isDebugEnabled() && namesIn.size() != names.size()) {
      logger.debug("Non-unique names provided: " + namesIn);
    }
    
    List<UserAccountConfig> found = Lists.newArrayListWithCapacity(names.size());
    List<String> missing = Lists.newArrayListWithCapacity(names.size());
    List<UserAccountConfig> enabled = getEnabledAccountConfig();
    for (String name : names) {
      boolean nameFound = false;
      for (UserAccountConfig uac : enabled) {
        if (uac.getName().toLowerCase().equals(name)) {
          nameFound = true;
          found.add(uac);
          break;
        }
      }
      
      if (!nameFound) {
        logger.debug("No user account matching name: " + name);
        missing.add(name);
      }
      
    }
    
    NameLookupResponse r = new NameLookupResponse(found, missing);
    if (logger.isDebugEnabled()) {
      logger.debug("User account look of names '" + StringUtils.join(namesIn, ", ") + "' gave: " + r);
    }
    
    return r;
  }
   
  
  /**
   * Logs the error, then in a new transaction copies the failing string to the ".previous" key,
   * turns the flag off and empties the definitions. If that write fails, it is only logged at
   * debug level and the bad config stays in place.
   */
  private void handleMultipleAccountConfigError(Exception e) {
    // Invalid configuration disable 
    String confStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
    String msg  = "Error in multiple-account configuration, disabling multiple personal accounts: " + e.getMessage() + ". Config: " + confStr;
    logger.error(msg, e);
    getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);

    try {
      getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<Boolean>() {
        @Override public Boolean run() {
          getConfigManager().setLongString("multi-personal-accounts.definitions.previous", confStr);
          getConfigManager().setBoolean("multi-personal-accounts.enable", false);
          getConfigManager().setLongString("multi-personal-accounts.definitions", "");
          return true;   
        }
      });
    } catch (Exception e2) {
      logger.debug("Error disabling the invalid account config: " + e2.getMessage(), e2);
    }
  }  
  
  public synchronized String getUserAccountSyncTaskID() {
    return _syncTaskID;
  }
  
  public boolean isUserAccountSetupInProgress() {
    return _syncTaskID != null;
  } 
  
  /**
   * Returns null when the type is not configured, and also after a configuration error, because
   * the list is then empty.
   */
  public UserAccountConfig getAccountConfig(AccountTypeEnum accountType) {
    List<UserAccountConfig> uacs = getConfiguredAccounts();
    for (UserAccountConfig uac : uacs) {
      if (uac.getAccountType() == accountType) {
        return uac;
      }
    }
    
    return null;
  }
  
  /**
   * Passing a null task ID makes the two-argument form generate one.
   */
  public synchronized void saveAndSetupUserAccounts(List<? extends UserAccountConfig> newConfig) {
    saveAndSetupUserAccounts(null, newConfig);
  }
  
  /**
   * The order matters: every check runs before anything is written, so a rejected config leaves
   * the stored definitions untouched. Because this method is synchronized, the in-progress check
   * and the assignment of _syncTaskID cannot interleave between two callers. Once written, the new
   * config stays saved even if the background setup later fails.
   */
  public synchronized void saveAndSetupUserAccounts(String taskID, List<? extends UserAccountConfig> newConfig) {
    logger.debug("New multi-account config: " + newConfig);
    
    // Validate the new config.
    Preconditions.checkState(!isUserAccountSetupInProgress(), "Cannot start multiple account setup, sync running.");
    Preconditions.checkNotNull(newConfig, "Must provide non-null config.");
    Preconditions.checkArgument(newConfig.size() != 0, "Must provide non-empty config.");
    assertHasBuiltInAccount(newConfig);
    assertNoDuplicateAccountTypes(newConfig);
    
    List<String> names = Lists.newArrayList();
    Set<String> lowerNames = Sets.newHashSet();
    Set<Integer> prios = Sets.newHashSet();
    for (UserAccountConfig acct : newConfig) {
      if (StringUtils.isBlank(acct.getName())) {
        throw new IllegalArgumentException("Blank name for account");
      }
      
      
      // Names are compared case-insensitively, so "Staff" and "staff" conflict. Priorities must
      // also be distinct, because the priority comparator alone decides the order.
      if (lowerNames.contains(acct.getName().toLowerCase())) {
        throw new IllegalArgumentException("Non-unique account name: " +
            acct.getName() + ", Conf: " + newConfig);
      } else if (prios.contains(acct.getPriority())) {
        throw new IllegalArgumentException("Non-unique priority: " + acct.getName() + ", Conf: " + newConfig);
      }
      
      names.add(acct.getName());
      lowerNames.add(acct.getName().toLowerCase());
      prios.add(acct.getPriority());
    }    
    
    // The bulk flag is checked here, but it is only claimed inside the thread.
    if (getUserOperationState().isBulkUserCreationInProgress()) {
      throw new IllegalStateException(
          "Cannot save multiple account sync because another user sync process is in progress.");
    }
    
    getApplicationLogManager().logInfo(this.getClass(), 
        "UserAccountConfigManager.app-log-sync-starting", StringUtils.join(names, ", "),
        (String) ThreadDetails.getValue("USER"));
    
    // Write Config
    // Keep the old config if it differs from the new one.
    String newConfigStr = UserAccountConfig.toConfigString(newConfig);
    String previousConfStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
    
    // The backup is only replaced when the old string is non-blank and different. Saving the same
    // config twice therefore keeps the earlier backup.
    if (StringUtils.isNotBlank(previousConfStr) && !StringUtils.equals(previousConfStr, newConfigStr)) {
      getConfigManager().setLongString("multi-personal-accounts.definitions.previous", previousConfStr);
    }
    getConfigManager().setLongString("multi-personal-accounts.definitions", newConfigStr);
    
    // Create sync runnable.
    _syncTaskID = StringUtils.isBlank(taskID) ? TaskStatus.getUniqueTaskID() : taskID;
    final TaskStatus status = new TaskStatus("Multiple personal account setup", _syncTaskID);
    getBackgroundTaskManager().addTaskStatusToHolder(status);
    
    Thread t = new Thread(new Runnable() {
      @Override public void run() {
        try {
          // If another operation has claimed the flag since the check above, this throws. The
          // catch below then reports that as a setup error through the task status.
          getUserOperationState().setBulkUserCreationInProgess(true, "Multiple user account setup");
          setupUserAccounts(newConfig, status);
          
        } catch (Throwable t) {
          logger.error("Error occurred setting up multiple personal accounts: " +
              t.getMessage() + ", Config: " + newConfig, t);
          status.appendStatusMessage("Error occurred: " + t.getMessage());
          status.setComplete(true);
          
        } finally {
          // Runs on success and on failure, so the task always ends complete and a new setup can
          // be started.
          status.setComplete(true);
          _syncTaskID = null;
          getUserOperationState().setBulkUserCreationInProgess(false, "Multiple user account setup");
        }
      }
    }, "mutiple-personal-account-setup");

    t.setDaemon(true);
    t.start();
  }
  
  
  /**
   * Works through every user name, with one transaction per user. For each user it creates and
   * links an account for each enabled non-built-in type the user lacks, marked restricted and
   * using the global overdraft. Existing accounts are never removed or changed, and disabled types
   * are simply skipped. Users that no longer exist are logged and still counted as completed.
   */
  protected void setupUserAccounts(final List<? extends UserAccountConfig> newConfig, final TaskStatus status) {
    logger.debug("Startup multi-user account setup: " + newConfig);
    
    final Set<AccountTypeEnum> enabledExtraAccts = Sets.newHashSet();
    for (UserAccountConfig ac : newConfig) {
      if (ac.isEnabled() && !ac.isBuiltIn()) {
        enabledExtraAccts.add(ac.getAccountType());
      }
    }
    
    logger.debug("Enabled extra account types: " + enabledExtraAccts);
    appendStatus(status, "sync-starting");
    
    // Get all users.
    List<String> userNames = getUserDAO().getUserNames(-1, -1);
    logger.debug("Found " + userNames.size() + " to set up.");
    appendStatus(status, "sync-found-users", String.valueOf(userNames.size()));
    
    int completed = 0;
    // A one-element array lets the anonymous transaction callback increment a counter owned by
    // this method.
    final int addedAccounts[] = {0};
    
    for (final String userName : userNames) {
      getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<Boolean>() {
        @Override public Boolean run() {
          User user = getUserDAO().getUser(userName);
          if (user == null) {
            logger.warn("Cannot find user: " + userName + " for multi-account setup.");
            return false;
          }
          
          List<Account> accts = getAccountDAO().getUserAccounts(user);
          
          // The label lets a matching existing account skip straight to the next account type.
          L1:
          for (AccountTypeEnum at : enabledExtraAccts) {
            for (Account acct : accts) {
              if (acct.getAccountType() ==at) {
                continue L1;
              }
            }
            
            // New for user.
            Account acct = new Account(userName, at);
            acct.setRestricted(true);
            acct.setUseGlobalOverdraft(true);
            getAccountDAO().saveAccount(acct);
            getAccountDAO().linkAccountToUser(acct.getId(), user.getId());
            addedAccounts[0]++;
          }
          return true;
        }
      });
      
      completed++;
      // Progress is reported every 1000 users. For example, with 2500 users there are reports at
      // 1000 (pct 0.4) and 2000 (pct 0.8), and none at 2500 itself; the completion message covers
      // the end.
      if (completed % 1000 == 0) {
        double pct = (double) completed / userNames.size();
        logger.debug("Completed " + completed + " of " + userNames.size() + ". Added accounts: " + addedAccounts[0]);
        appendStatus(status, "sync-progress", String.valueOf(completed),
            Formatter.formatPercentage(pct, 0, Locale.getDefault()));
      }
    }
    
    appendStatus(status, "sync-completed", String.valueOf(completed));
    getApplicationLogManager().logInfo(this.getClass(), "UserAccountConfigManager.app-log-sync-completed");
  }
  
  /**
   * Throws on the first repeated account type.
   */
  private void assertNoDuplicateAccountTypes(List<? extends UserAccountConfig> l) {
    Set<AccountTypeEnum> types = Sets.newHashSet();
    for (UserAccountConfig acctConf : l) {
      if (types.contains(acctConf.getAccountType())) {
        throw new IllegalArgumentException("Duplicate account types defined: " +
            acctConf.getAccountType());
      }
      
      types.add(acctConf.getAccountType());
    }
    
  }
  
  /**
   * Requires at least one entry flagged as built-in.
   */
  private void assertHasBuiltInAccount(List<? extends UserAccountConfig> l) {
    boolean hasBuiltIn = false;
    for (UserAccountConfig acctConf : l) {
      if (acctConf.isBuiltIn()) {
        hasBuiltIn = true;
        break;
      }
    }
    
    if (!hasBuiltIn) {
      throw new IllegalArgumentException("Invalid configuration. Missing built-in account.");
    }
  }
  
  /**
   * Each key is prefixed with "UserAccountConfigManager." before lookup, and args fill the
   * message's placeholders.
   */
  private void appendStatus(TaskStatus status, String msgKey, String...args) {
    status.appendStatusMessage(
        Messages.getString(this.getClass(), "UserAccountConfigManager." + msgKey, args));
  }
  
  //////////////
  // Getters and setters 

  public synchronized BackgroundTaskManager getBackgroundTaskManager() {
    return _backgroundTaskManager;
  }

  /**
   * Accessors synchronize on this instance, so collaborators injected through the setters are
   * visible to the background setup thread that reads them through the getters.
   */
  public synchronized void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
    _backgroundTaskManager = backgroundTaskManager;
  }
  
  public synchronized ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }

  public synchronized void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }

  public synchronized UserDAO getUserDAO() {
    return _userDAO;
  }

  public synchronized void setUserDAO(UserDAO userDAO) {
    _userDAO = userDAO;
  }

  public synchronized ConfigManager getConfigManager() {
    return _configManager;
  }

  public synchronized void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public synchronized TransactionHelper getTransactionHelper() {
    return _transactionHelper;
  }

  public synchronized void setTransactionHelper(TransactionHelper transactionHelper) {
    _transactionHelper = transactionHelper;
  }

  public synchronized AccountDAO getAccountDAO() {
    return _accountDAO;
  }

  public synchronized void setAccountDAO(AccountDAO accountDAO) {
    _accountDAO = accountDAO;
  }

  public synchronized UserOperationState getUserOperationState() {
    return _userOperationState;
  }

  public synchronized void setUserOperationState(UserOperationState userOperationState) {
    _userOperationState = userOperationState;
  }

  

  

  
}
