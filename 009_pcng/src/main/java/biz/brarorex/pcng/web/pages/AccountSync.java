/*
 * Backs the account synchronization settings page: it reads the sync source, import path, interval
 * and subdirectory flag from the ConfigManager, writes them back on save, and can queue a sync or
 * test run as a background task. pageBeginRender refreshes the in-progress flag on every
 * non-rewind render, but loads settings only while Initialized is false; save clears that flag
 * after a successful submit so the next render reloads from configuration. SyncSource is the value
 * being edited, while SavedSyncSource decides which source section the template shows through
 * isSync, isFileSync and isDirSync. performSync, getCurrentlyRunningTaskOnClickJS and
 * getSyncTaskOnClickJS all use the task key "account_op", which ties the LongRunningTaskStatus
 * popup to the queued task.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.AccountSyncSourceEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class AccountSync extends BasePaperCutPage implements
    PageRenderListener {
  public static final String PAGE_NAME = "AccountSync";

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract AccountSyncOperations getAccountSyncOperations();

  public abstract BackgroundTaskManager getBackgroundTaskManager();

  public abstract boolean isNewTaskSubmitted();

  public abstract void setNewTaskSubmitted(boolean b);

  public abstract boolean isSyncInProgress();

  public abstract void setSyncInProgress(boolean b);

  public abstract AccountSyncSourceEnum getSyncSource();

  public abstract void setSyncSource(AccountSyncSourceEnum source);

  public abstract AccountSyncSourceEnum getSavedSyncSource();

  public abstract void setSavedSyncSource(AccountSyncSourceEnum source);

  public abstract String getImportPath();

  public abstract void setImportPath(String importPath);

  public abstract boolean getDeleteAccountsOnSync();

  public abstract AccountSyncIntervalEnum getSyncInterval();

  public abstract void setSyncInterval(AccountSyncIntervalEnum syncInterval);

  public abstract void setDeleteAccountsOnSync(boolean bDeleteAccountsOnSync);

  public abstract boolean getImportSubAccounts();

  public abstract void setImportSubAccounts(boolean importSubAccounts);

  public abstract boolean getInitialized();

  public abstract void setInitialized(boolean initialized);

  public abstract String getSubmitTag();

  //
  // General Utility
  //

  public boolean isSync() {
    // True only for the TEXT_FILE and DIRECTORY sources, so NONE, or a null saved source, hides
    // the sync options.
    return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE
        || getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
  }

  public boolean isFileSync() {
    return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE;
  }

  public boolean isDirSync() {
    return getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
  }

  /**
   * The page declares CanEditSharedAccounts as the right it requires.
   */
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanEditSharedAccounts);
  }

  //
  // Selection Models
  //

  private IPropertySelectionModel _syncSourceModel = null;
  /**
   * Both selection models are built once per page instance, using the locale current at first use,
   * and are reused after that.
   */
  private IPropertySelectionModel _syncIntervalModel = null;

  public IPropertySelectionModel getSyncSourceModel() {
    if (_syncSourceModel == null) {
      // The model lists every AccountSyncSourceEnum value, with labels localized for the page
      // locale.
      _syncSourceModel = new LocalizedEnumPropertySelectionModel(
          AccountSyncSourceEnum.getEnumList(), getLocale());
    }
    return _syncSourceModel;
  }

  public IPropertySelectionModel getSyncIntervalModel() {
    if (_syncIntervalModel == null) {
      _syncIntervalModel = new LocalizedEnumPropertySelectionModel(
          AccountSyncIntervalEnum.getEnumList(), getLocale());
    }
    return _syncIntervalModel;
  }

  //
  // Event Handlers
  //

  public void actionCreateNewAccount(IRequestCycle cycle) {
    // Creating a new account is handed to the AccountDetails page, which shows the new account
    // itself.
    AccountDetails page = (AccountDetails) cycle
        .getPage("AccountDetails");

    page.createAndShowNewAccount();
  }

  public void pageBeginRender(PageEvent event) {

    // Nothing here runs during a rewind, so values posted by the form are not overwritten before
    // save reads them.
    if (!getRequestCycle().isRewinding()) {

      // After performSync sets NewTaskSubmitted, the page reports a sync in progress without
      // asking AccountSyncOperations. Otherwise finished background tasks are cleaned first, and
      // the running state comes from the service.
      if (isNewTaskSubmitted()) {
        setSyncInProgress(true);
      } else {
        getBackgroundTaskManager().cleanTasks(true);
        setSyncInProgress(getAccountSyncOperations().isSyncRunning());
      }
    }
    // Settings load once and stay on the form until save clears Initialized. With no stored source
    // type, TEXT_FILE is used.
    if (!getRequestCycle().isRewinding() && !getInitialized()) {
      ConfigManager cm = getConfigManager();
      AccountSyncSourceEnum syncSource = AccountSyncSourceEnum.getEnum(cm
          .getString("account.sync.source-type",
              AccountSyncSourceEnum.TEXT_FILE.getName()));
      setSyncSource(syncSource);
      setSavedSyncSource(syncSource);
      setImportPath(cm.getString("account.sync.path", ""));
      // No default is given for the interval. applySettings substitutes DAILY if the interval is
      // still null when a non-NONE source is saved.
      setSyncInterval(AccountSyncIntervalEnum.getEnum(cm
          .getString("account.sync.interval")));

      setImportSubAccounts(cm
          .getBoolean("account.sync.import-subdirectories"));
      setInitialized(true);
    }
  }

  public void save(IRequestCycle cycle) {
    // A submit with no tag and a changed source comes from the source selector changing. Only the
    // saved source is updated, so the page redraws with the other section and nothing is written
    // to configuration.
    if (getSubmitTag() == null && getSyncSource() != getSavedSyncSource()) {
      setSavedSyncSource(getSyncSource());
      return;
    }
    // A refresh submit only redraws the page, keeping the edited values and leaving configuration
    // untouched.
    if ("refresh".equals(getSubmitTag())) {
      return;
    }

    // On a validation failure, Initialized stays true, so the user's entries are kept on the next
    // render instead of being reloaded.
    if (!applySettings()) {
      return;
    }

    System.out.println(getSubmitTag());
    // Only the exact tags "sync" and "test" start a run; any other tag just saves.
    if ("sync".equals(getSubmitTag())
        || "test".equals(getSubmitTag())) {
      performSync(cycle);
    }

    // Clearing this makes pageBeginRender reload the values that were just saved.
    setInitialized(false);
  }

  private boolean isUNCPath(String importPath) {
    // A UNC path begins with two backslashes, for example \\server\share, written in Java source
    // as "\\\\server\\share".
    boolean isUNCPath = importPath.startsWith("\\\\");
    return isUNCPath;
  }

  /**
   * Returns false only when a source other than NONE has a blank import path. The error names the
   * file or the directory field, depending on the source. When it succeeds, the source, interval,
   * path and subdirectory flag are all written to configuration, and the saved source is updated.
   */
  private boolean applySettings() {
    AccountSyncSourceEnum ssource = getSyncSource();

    if (ssource != AccountSyncSourceEnum.NONE) {
      if (StringUtils.isBlank(getImportPath())) {
        addErrorMessage(format("missing-value",
            ssource == AccountSyncSourceEnum.TEXT_FILE ? getMessage("import-from-file")
                : getMessage("import-from-dir")));

        return false;
      }

      // A UNC path only raises a warning; saving still continues.
      if (isUNCPath(getImportPath())) {
        addWarningMessage(getMessage("is-unc-path"));
      }
    }

    getConfigManager().setString("account.sync.source-type",
        ssource.getName());
    setSavedSyncSource(ssource);

    // With no source, the stored interval is cleared. For any other source, a missing interval is
    // stored as DAILY.
    if (ssource == AccountSyncSourceEnum.NONE) {
      getConfigManager().setString("account.sync.interval", null);
    } else {
      AccountSyncIntervalEnum interval = getSyncInterval();
      if (interval == null) {
        interval = AccountSyncIntervalEnum.DAILY;
      }
      getConfigManager().setString("account.sync.interval",
          interval.getName());
    }

    getConfigManager().setString("account.sync.path",
        getImportPath());

    getConfigManager().setBoolean(
        "account.sync.import-subdirectories",
        getImportSubAccounts());

    return true;
  }

  private void performSync(IRequestCycle cycle) {
    // The comparison ignores case, but save only calls this method when the tag is exactly "sync"
    // or "test".
    boolean test = StringUtils.equalsIgnoreCase(getSubmitTag(),
        "test");

    String tsMessage = getMessage("performing-sync");
    if (test) {
      tsMessage += " " + getMessage("test-only");
    }

    // The "account_op" key must match the key given to getPopupJavaScriptForPage, so the popup
    // shows this task.
    TaskStatus taskStatus = new TaskStatus(tsMessage, "account_op");

    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");
    // The task is registered with the status page before it is queued, so the popup can find it.
    page.addTask(taskStatus);

    // The operation is chosen by source. The directory variant receives the subdirectory flag as
    // an extra argument, and a NONE source queues nothing.
    if (getSyncSource() == AccountSyncSourceEnum.TEXT_FILE) {
      getBackgroundTaskManager().addSingleRunTask(
          taskStatus,
          getAccountSyncOperations(),
          "syncAccountsAgainstFile",
          new Object[] { taskStatus, getImportPath(), test,
              getDeleteAccountsOnSync(), }, 500);
    }
    else if (getSyncSource() == AccountSyncSourceEnum.DIRECTORY) {
      getBackgroundTaskManager().addSingleRunTask(
          taskStatus,
          getAccountSyncOperations(),
          "syncAccountsAgainstDirectory",
          new Object[] { taskStatus, getImportPath(), test,
              getDeleteAccountsOnSync(), getImportSubAccounts() }, 500);
    }

    // Only real runs are written to the application log, with the acting user's name; test runs
    // are not logged.
    if (!test) {
      getApplicationLogManager().log(getClass(),
          ApplicationLogLevelEnum.INFORMATION, "common.initiated-account-sync",
          new String[] { getPaperCutVisit().getUserName() });
    }

    // This makes the next render show a sync in progress without asking the service.
    setNewTaskSubmitted(true);

    String startMsg = getMessage("sync-started");
    if (test) {
      startMsg += " " + getMessage("test-only");
    }
    addStatusMessage(startMsg);
  }

  /**
   * These give the onClick JS strings for the file/dir sync UI elements.
   */
  public String getCurrentlyRunningTaskOnClickJS() {
    IRequestCycle cycle = getPage().getRequestCycle();
    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    return page.getPopupJavaScriptForPage("account_op");
  }

  /**
   * When showDeleteWarning is false, the script only opens the task popup.
   */
  public String getSyncTaskOnClickJS(boolean showDeleteWarning) {

    IRequestCycle cycle = getPage().getRequestCycle();
    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    String js;
    // If the deleteAccountsOnSync checkbox is checked, the script asks for confirmation, using the
    // text of the confirm-sync-delete element. Cancelling returns false, so the click does not go
    // ahead, while confirming opens the popup and returns true.
    if (showDeleteWarning) {

      // We need to warn user if delete accounts is marked
      // and give them the option to cancel before starting sync.
      js = "if (getElementById('deleteAccountsOnSync').checked) { "
          + "if (confirm(getElementById('confirm-sync-delete')"
          + ".innerHTML))" + " {" + page.getPopupJavaScriptForPage("account_op")
          + " return true;" + " } else {" + " return false;" + " }" + "} else {"
          + page.getPopupJavaScriptForPage("account_op") + "}";

    } else {

      js = page.getPopupJavaScriptForPage("account_op");
    }

    return js;
  }

  //
  // ======================================================================
  // NAVIGATION from other pages
  // ======================================================================
  public static void gotoPage(IRequestCycle cycle) {
    // Other pages navigate here by the static page name instead of looking up the page instance.
    cycle.activate(PAGE_NAME);
  }

}
