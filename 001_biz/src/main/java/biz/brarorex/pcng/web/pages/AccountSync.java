/*
 * Tapestry page that lets an administrator choose where shared accounts are synchronized from (a
 * text file, a directory or none), store that choice with its path, interval and subdirectory flag
 * in the configuration, and start a real or test sync in the background. On each non-rewind
 * render, pageBeginRender works out whether a sync is running and, while the initialized flag is
 * false, loads the form fields from configuration. A form submit reaches save, which validates and
 * stores the settings through applySettings. For the sync or test buttons, save then calls
 * performSync, which queues the work on the background task manager and registers it with the
 * LongRunningTaskStatus page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.AccountSyncSourceEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.AccountSyncUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * The abstract accessors are implemented by Tapestry as page properties, so their values come from
 * the page's property bindings rather than from fields declared here.
 */
public abstract class AccountSync extends BasePaperCutPage implements PageRenderListener {

    public static final String PAGE_NAME = "AccountSync";

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract boolean isNewTaskSubmitted();

    public abstract void setNewTaskSubmitted(boolean newTaskSubmitted);

    public abstract boolean isSyncInProgress();

    public abstract void setSyncInProgress(boolean syncingInProgress);

    public abstract AccountSyncSourceEnum getSyncSource();

    public abstract void setSyncSource(AccountSyncSourceEnum value);

    /**
     * The isSync, isFileSync and isDirSync checks read this value. It follows the selected source
     * only when save sees an untagged source change or when applySettings succeeds, so a source
     * picked in the drop-down takes effect on the page only after one of those.
     */
    public abstract AccountSyncSourceEnum getSavedSyncSource();

    public abstract void setSavedSyncSource(AccountSyncSourceEnum value);

    public abstract String getImportPath();

    public abstract void setImportPath(String path);
    
    public abstract boolean getDeleteAccountsOnSync();

    public abstract AccountSyncIntervalEnum getSyncInterval();

    public abstract void setSyncInterval(AccountSyncIntervalEnum syncInterval);
    
    public abstract void setDeleteAccountsOnSync(boolean isDeleteAccounts);

    public abstract boolean getImportSubAccounts();

    public abstract void setImportSubAccounts(boolean importSubAccounts);

    /**
     * False means the next non-rewinding render copies the stored configuration into the form
     * fields. Only a save that gets past applySettings sets it back to false.
     */
    public abstract boolean getInitialized();

    public abstract void setInitialized(boolean b);

    public abstract String getSubmitTag();

    /**
     * Returns false for NONE, and also while no source has been saved yet (null).
     */
    public boolean isSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE
                || getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
    }

    public boolean isFileSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE;
    }

    public boolean isDirSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
    }

    @Override
    public void pageValidate(final PageEvent event) {
        super.pageValidate(event);
        // Admins limited to specific accounts can't access this page
        getPaperCutVisit().adminLimitAccessToAccounts().ifPresent(map -> redirectOnAccessDenied());
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessBulkAccountActions);
    }

    /**
     * Each option model is built on first use with the page locale and is then reused for later
     * calls on this page instance.
     */
    private IPropertySelectionModel _syncSourceModel;
    private IPropertySelectionModel _syncIntervalModel;

    public IPropertySelectionModel getSyncSourceModel() {
        if (_syncSourceModel == null) {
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

    /**
     * Hands off to the AccountDetails page's createAndShowNewAccount; no state on this page is
     * changed.
     */
    public void actionCreateNewAccount(IRequestCycle cycle) {
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.createAndShowNewAccount();
    }

    /**
     * Both blocks are skipped while the request is rewinding, when Tapestry replays the form to
     * read the posted values. This keeps the running state and the values loaded from
     * configuration from overwriting what the user submitted.
     */
    public void pageBeginRender(PageEvent event) {
        if (!getRequestCycle().isRewinding()) {
            // A task queued by performSync in this request is reported as in progress directly,
            // without cleaning tasks or asking the sync operations.
            if (isNewTaskSubmitted()) {
                setSyncInProgress(true);
            } else {
                // no new task submitted
                // clear out any previous tasks and manually decide if sync in progress
                this.getBackgroundTaskManager().cleanTasks(true);
                setSyncInProgress(getAccountSyncOperations().isSyncRunning());
            }
        }

        if (!getRequestCycle().isRewinding()) {
            if (!getInitialized()) {

                ConfigManager cm = getConfigManager();

                // When no source-type is stored, the source defaults to TEXT_FILE. The selected
                // and saved source both start from the stored value, so the drop-down and the
                // visible section agree.
                AccountSyncSourceEnum syncSource = AccountSyncSourceEnum.getEnum(cm.getString(
                        "account.sync.source-type", AccountSyncSourceEnum.TEXT_FILE.getName()));

                setSyncSource(syncSource);
                setSavedSyncSource(syncSource);
                setImportPath(cm.getString("account.sync.path", ""));
                // No default is passed for the interval. If this leaves the interval null, it
                // becomes DAILY when settings are next applied with a source other than NONE.
                setSyncInterval(AccountSyncIntervalEnum.getEnum(cm.getString("account.sync.interval")));
                setImportSubAccounts(cm.getBoolean("account.sync.import-subdirectories"));

                setInitialized(true);
            }
        }
    }

    public void save(IRequestCycle cycle) {
        // A submit with no tag and a changed source only switches the visible section. For
        // example, choosing DIRECTORY after TEXT_FILE sets savedSyncSource to DIRECTORY and stores
        // nothing in the configuration.
        if (getSubmitTag() == null && getSyncSource() != getSavedSyncSource()) {
            setSavedSyncSource(getSyncSource());
            return;
        }

        if ("refresh".equals(getSubmitTag())) {
            return; // do nothing
        }

        // A failed validation returns before initialized is cleared, so the next render keeps the
        // entered values for the user to correct.
        if (!applySettings()) {
            // something went wrong. redisplay.
            return;
        }

        System.out.println(getSubmitTag());
        // Only the sync and test tags queue work. Any other tag stops once the settings are
        // stored.
        if ("sync".equals(getSubmitTag()) || "test".equals(getSubmitTag())) {
            // perform sync
            performSync(cycle);
        }

        // The refresh, source-switch and failed-validation paths return before this line, so only
        // a successful save forces the fields to be reloaded from configuration.
        setInitialized(false); // reload on next render
    }

    /**
     * Matches Windows network-share paths, which begin with two backslashes. applySettings treats
     * such a path only as a warning.
     */
    private boolean isUNCPath(String importPath) {
        return importPath.startsWith("\\\\");
    }

    /**
     * Validates the sync settings and saves them to the config.
     * Returns false and adds an error message if the settings are invalid.
     */
    private boolean applySettings() {
        AccountSyncSourceEnum syncSource = getSyncSource();
        // With NONE no path is needed, so every check is skipped and only the source, a cleared
        // interval, the path and the subdirectory flag are stored.
        if (syncSource != AccountSyncSourceEnum.NONE) {
            String importPath = getImportPath();

            // missing fields
            if (StringUtils.isBlank(importPath)) {
                addErrorMessage(format("missing-value",
                        syncSource == AccountSyncSourceEnum.TEXT_FILE ? getMessage("import-from-file")
                                : getMessage("import-from-dir")));
                return false;
            }

            if (isUNCPath(importPath)) {
                addWarningMessage(getMessage("is-unc-path"));
            }

            // The entered path is resolved for the chosen source. A null result is reported as an
            // invalid file or directory, and nothing is stored.
            importPath = AccountSyncUtils.getAccountSyncAbsolutePath(syncSource,
                    importPath);
            if (importPath == null) {
                addErrorMessage(getMessage((syncSource == AccountSyncSourceEnum.TEXT_FILE) ? "file-invalid"
                        : "dir-invalid"));
                return false;
            }
            // The resolved absolute path must also be accepted by the security settings. The error
            // message is formatted with the property key and file name that control the allowed
            // directories.
            if (!SecurityConfig.isSharedAccountSyncDirectoryAllowed(importPath)) {
                addErrorMessage(format(
                        "dir-not-allowed",
                        "security.shared-account-sync.allowed-directory-list",
                        "security.properties"));
                return false;
            }
        }

        // Every validation failure returns above this point, so configuration is written only once
        // all checks pass, and never partly.
        getConfigManager().setString("account.sync.source-type", syncSource.getName());
        setSavedSyncSource(syncSource);

        if (syncSource == AccountSyncSourceEnum.NONE) {
            getConfigManager().setString("account.sync.interval", null);
        } else {
            AccountSyncIntervalEnum interval = getSyncInterval();
            if (interval == null) {
                interval = AccountSyncIntervalEnum.DAILY;
            }
            getConfigManager().setString("account.sync.interval", interval.getName());
        }

        // This stores the path as the user entered it, not the absolute path resolved during
        // validation.
        getConfigManager().setString("account.sync.path", getImportPath());
        getConfigManager().setBoolean("account.sync.import-subdirectories",
                getImportSubAccounts());

        return true;
    }

    /**
     * Creates a single TaskStatus in the account_op group and registers it with
     * LongRunningTaskStatus so the popup can follow its progress. The background task manager then
     * runs the named AccountSyncOperations method. Each argument array must match that method's
     * parameter order: task status, path, test flag and delete flag, plus the subdirectory flag
     * for directories.
     */
    private void performSync(IRequestCycle cycle) {

        // A test run adds the test-only text to both the task and status messages, and writes no
        // application log entry.
        boolean test = StringUtils.equalsIgnoreCase(getSubmitTag(), "test");

        String tsMessage = getMessage("performing-sync");
        if (test) {
            tsMessage += " " + getMessage("test-only");
        }
        TaskStatus taskStatus = new TaskStatus(tsMessage, "account_op");
        final LongRunningTaskStatus page 
                = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        page.addTask(taskStatus);
        
        if (getSyncSource() == AccountSyncSourceEnum.TEXT_FILE) {

            getBackgroundTaskManager().addSingleRunTask(taskStatus,
                    getAccountSyncOperations(),
                    "syncAccountsAgainstFile", 
                    new Object[] {
                        taskStatus,
                        getImportPath(), 
                        test, 
                        getDeleteAccountsOnSync() }, 500
            );

        } else if (getSyncSource() == AccountSyncSourceEnum.DIRECTORY) {

            getBackgroundTaskManager().addSingleRunTask(taskStatus,
                    getAccountSyncOperations(),
                    "syncAccountsAgainstDirectory", 
                    new Object[] {
                        taskStatus,
                        getImportPath(), 
                        test, 
                        getDeleteAccountsOnSync(), 
                        getImportSubAccounts() 
                    }, 500
            );

        }

        if (!test) {
            getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                    "common.initiated-account-sync",
                    new String[] { getPaperCutVisit().getUserName() });
        }

        // Makes the following render report a sync in progress instead of cleaning tasks and
        // asking the sync operations.
        setNewTaskSubmitted(true);

        String startMsg = getMessage("sync-started");
        if (test) {
            startMsg += " " + getMessage("test-only");
        }
        
        addStatusMessage(startMsg);


    }

    /**
     * Uses the same account_op group under which performSync registers its task, so the popup
     * shows this page's sync.
     */
    public String getCurrentlyRunningTaskOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        return page.getPopupJavaScriptForPage("account_op");
    }

    /**
     * With the warning enabled, the generated onclick script asks for confirmation only when the
     * deleteAccountsOnSync checkbox is ticked. Cancelling returns false to stop the click;
     * confirming, or an unticked box, opens the status popup.
     */
    public String getSyncTaskOnClickJS(boolean showDeleteWarning) {
        IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        
        String js;
        if (showDeleteWarning) {
            js = "if (getElementById('deleteAccountsOnSync').checked) {"
                     + " if (confirm(getElementById('confirm-sync-delete').innerHTML)) {" 
                     + page.getPopupJavaScriptForPage("account_op") + " return true; } else { return false; }}" 
                     + " else {" + page.getPopupJavaScriptForPage("account_op") + "}";
        } else {
            js = page.getPopupJavaScriptForPage("account_op");
        }
        return js;
     }
    
    /**
     * Both flags are read from SecurityConfig on every call; nothing is cached on the page.
     */
    public boolean isAvailable() {
        return SecurityConfig.isSharedAccountSyncAvailable();
    }

    public boolean isUnrestricted() {
        return SecurityConfig.isSharedAccountSyncUnrestricted();
    }

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract AccountSyncOperations getAccountSyncOperations();

    public static void gotoPage(IRequestCycle cycle) {
        cycle.activate(PAGE_NAME);
    }

}
