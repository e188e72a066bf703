/*
 * Backs the admin page that sets where account records are synchronized from (a text file or a
 * directory) and starts sync runs. Each render first decides whether to show progress, then on
 * first render copies the stored config values into page properties. A form submission goes
 * through save. Save either only switches the visible source, or validates and writes the settings
 * via applySettings and, for sync or test, hands a job to the background task manager through
 * performSync. Clearing the initialized flag at the end of save makes the next render reload
 * everything from config.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.AccountSyncSourceEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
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

public abstract class AccountSync extends BasePaperCutPage implements PageRenderListener {

    public static final String PAGE_NAME = "AccountSync";

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract AccountSyncOperations getAccountSyncOperations();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract boolean isNewTaskSubmitted();

    public abstract void setNewTaskSubmitted(boolean newTaskSubmitted);

    public abstract boolean isSyncInProgress();

    public abstract void setSyncInProgress(boolean syncInProgress);

    public abstract AccountSyncSourceEnum getSyncSource();

    public abstract void setSyncSource(AccountSyncSourceEnum syncSource);

    public abstract AccountSyncSourceEnum getSavedSyncSource();

    public abstract void setSavedSyncSource(AccountSyncSourceEnum savedSyncSource);

    public abstract String getImportPath();

    public abstract void setImportPath(String importPath);

    public abstract boolean getDeleteAccountsOnSync();

    public abstract AccountSyncIntervalEnum getSyncInterval();

    public abstract void setSyncInterval(AccountSyncIntervalEnum syncInterval);

    public abstract void setDeleteAccountsOnSync(boolean deleteAccountsOnSync);

    public abstract boolean getImportSubAccounts();

    public abstract void setImportSubAccounts(boolean importSubAccounts);

    public abstract boolean getInitialized();

    public abstract void setInitialized(boolean initialized);

    public abstract String getSubmitTag();

    /**
     * True when the source last applied to the form is TEXT_FILE or DIRECTORY; with NONE or null
     * it is false. It reads the saved source rather than the selected one, so the matching fields
     * follow what save last recorded.
     */
    public boolean isSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE || getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
    }

    public boolean isFileSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.TEXT_FILE;
    }

    public boolean isDirSync() {
        return getSavedSyncSource() == AccountSyncSourceEnum.DIRECTORY;
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);

        // Any value present from the access limit check, whatever its content, sends the visitor
        // away; only an empty result lets the page render.
        getPaperCutVisit().adminLimitAccessToAccounts().ifPresent((csv) -> redirectOnAccessDenied());
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessBulkAccountActions);
    }

    /**
     * Both models are built on first use with the locale current at that moment, then reused for
     * the life of this page instance.
     */
    private IPropertySelectionModel _syncSourceModel;
    private IPropertySelectionModel _syncIntervalModel;

    public IPropertySelectionModel getSyncSourceModel() {
        if (_syncSourceModel == null) {
            _syncSourceModel = new LocalizedEnumPropertySelectionModel(AccountSyncSourceEnum.getEnumList(), getLocale());
        }
        return _syncSourceModel;
    }

    public IPropertySelectionModel getSyncIntervalModel() {
        if (_syncIntervalModel == null) {
            _syncIntervalModel = new LocalizedEnumPropertySelectionModel(AccountSyncIntervalEnum.getEnumList(), getLocale());
        }
        return _syncIntervalModel;
    }

    /**
     * Hands off to the account details page, which creates and shows a new account itself.
     */
    public void actionCreateNewAccount(IRequestCycle cycle) {
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.createAndShowNewAccount();
    }

    @Override
    public void pageBeginRender(PageEvent pageevent) {
        // Load the tasks to see if there are any running operations - and if so,
        // put up the progress bar until they complete.
        if (!getRequestCycle().isRewinding()) {
            // A task submitted during this request counts as running without asking the sync
            // operations, so the progress bar appears straight after submission.
            if (isNewTaskSubmitted()) {
                setSyncInProgress(true);
            } else {
                // Load the tasks
                this.getBackgroundTaskManager().cleanTasks(true);
                // Now find out if any sync operations are running
                setSyncInProgress(this.getAccountSyncOperations().isSyncRunning());
            }
        }

        // If not reloading, do some initialization.
        if (!getRequestCycle().isRewinding() && !getInitialized()) {
            // Runs once per initialization cycle. The stored source defaults to TEXT_FILE when
            // unset, and the same value seeds both the selected and the saved source so the two
            // start equal. The path defaults to an empty string; the interval lookup uses no
            // default.
            ConfigManager cm = getConfigManager();
            AccountSyncSourceEnum syncSource = AccountSyncSourceEnum
                    .getEnum(cm.getString("account.sync.source-type", AccountSyncSourceEnum.TEXT_FILE.getName()));
            setSyncSource(syncSource);

            setSavedSyncSource(syncSource);
            setImportPath(cm.getString("account.sync.path", ""));
            setSyncInterval(AccountSyncIntervalEnum.getEnum(cm.getString("account.sync.interval")));
            setImportSubAccounts(cm.getBoolean("account.sync.import-subdirectories"));
            setInitialized(true);
        }
    }

    public void save(IRequestCycle cycle) {
        // A submit with no tag, where the selected source differs from the saved one, is treated
        // as a source switch. For example, choosing DIRECTORY while TEXT_FILE is saved only makes
        // isDirSync true for the next render; nothing is written to config.
        if (getSubmitTag() == null && getSyncSource() != getSavedSyncSource()) {
            setSavedSyncSource((getSyncSource()));
            return;
        }
        // "refresh" leaves config untouched; a failed validation also stops here, before any sync
        // starts.
        if ("refresh".equals(getSubmitTag())) {
            return;
        }
        if (!applySettings()) {
            return;
        }
        System.out.println(getSubmitTag());

        if ("sync".equals(getSubmitTag()) || "test".equals(getSubmitTag())) {
            performSync(cycle);
        }
        // Forces pageBeginRender to reload the page properties from the values just written.
        setInitialized(false);
    }

    /**
     * Detects a Windows network path by its two leading backslashes, for example
     * \\server\share\accounts.txt; a match only adds a warning.
     */
    private boolean isUNCPath(String importPath) {
        boolean isUNCPath = importPath.startsWith("\\\\");
        return isUNCPath;
    }

    private boolean applySettings() {

        // Validation applies only to a real source: a blank path is an error naming the file or
        // directory field, while a network path adds a warning and saving continues.
        AccountSyncSourceEnum syncSource = getSyncSource();

        if (syncSource != AccountSyncSourceEnum.NONE) {
            if (StringUtils.isBlank(getImportPath())) {
                addErrorMessage(format("missing-value",
                        syncSource == AccountSyncSourceEnum.TEXT_FILE ? this.getMessage("import-from-file")
                                : this.getMessage("import-from-dir")));
                return false;
            }

            if (isUNCPath(getImportPath())) {
                addWarningMessage(this.getMessage("is-unc-path"));
            }
        }

        // The source is written and recorded as saved before the interval, so the form follows the
        // newly applied source.
        getConfigManager().setString("account.sync.source-type", syncSource.getName());
        setSavedSyncSource(syncSource);

        // With NONE the interval setting is cleared; otherwise a missing interval falls back to
        // DAILY. Path and subdirectory flag are stored in every case, including NONE.
        if (syncSource == AccountSyncSourceEnum.NONE) {
            getConfigManager().setString("account.sync.interval", null);
        } else {
            AccountSyncIntervalEnum interval = getSyncInterval();
            if (interval == null) {
                interval = AccountSyncIntervalEnum.DAILY;
            }
            getConfigManager().setString("account.sync.interval", interval.getName());
        }
        getConfigManager().setString("account.sync.path", getImportPath());
        getConfigManager().setBoolean("account.sync.import-subdirectories", getImportSubAccounts());
        return true;
    }

    private void performSync(IRequestCycle cycle) {
        // The "test" tag, matched ignoring case, runs the same sync but marks both messages as
        // test only and skips the audit log entry.
        boolean test = StringUtils.equalsIgnoreCase(getSubmitTag(), "test");

        String tsMessage = this.getMessage("performing-sync");
        if (test) {
            tsMessage += " " + this.getMessage("test-only");
        }

        // The "account_op" group ties this task to the status popup opened by the two on-click
        // scripts below.
        TaskStatus taskStatus = new TaskStatus(tsMessage, "account_op");

        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        page.addTask(taskStatus);

        // The background manager calls the named method on the sync operations object with these
        // arguments in order; the directory variant also passes the import-subaccounts flag.
        if (getSyncSource() == AccountSyncSourceEnum.TEXT_FILE) {
            this.getBackgroundTaskManager().addSingleRunTask(taskStatus, this.getAccountSyncOperations(), "syncAccountsAgainstFile",
                    new Object[] { taskStatus, getImportPath(), Boolean.valueOf(test), Boolean.valueOf(getDeleteAccountsOnSync()) }, 500);
        } else if (getSyncSource() == AccountSyncSourceEnum.DIRECTORY) {
            this.getBackgroundTaskManager().addSingleRunTask(taskStatus, this.getAccountSyncOperations(), "syncAccountsAgainstDirectory",
                    new Object[] { taskStatus, getImportPath(), Boolean.valueOf(test), Boolean.valueOf(getDeleteAccountsOnSync()),
                            Boolean.valueOf(getImportSubAccounts()) },
                    500);
        }

        if (!test) {
            this.getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "common.initiated-account-sync",
                    new String[] { getPaperCutVisit().getUserName() });
        }
        // Makes the next render report a sync in progress without querying the running tasks.
        setNewTaskSubmitted(true);

        String startMsg = this.getMessage("sync-started");
        if (test) {
            startMsg += " " + this.getMessage("test-only");
        }
        addStatusMessage(startMsg);
    }

    /**
     * Returns the javascript to put a link on the page to load the currently
     * running operations.
     */
    public String getCurrentlyRunningTaskOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        return page.getPopupJavaScriptForPage("account_op");
    }

    /**
     * Returns the javascript to put a link on the page to load the currently
     * running operations. This one optionally adds a confirmation when accounts
     * are to be deleted on sync.
     */
    public String getSyncTaskOnClickJS(boolean showDeleteWarning) {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        String js;
        // With the warning, the script reads the deleteAccountsOnSync checkbox. When it is
        // checked, the script asks for confirmation using the text of the confirm-sync-delete
        // element: OK opens the popup and returns true, cancel returns false so the click is
        // stopped. When it is unchecked, the script just opens the popup.
        if (showDeleteWarning) {
            js = "if (getElementById('deleteAccountsOnSync').checked) { if (confirm(getElementById('confirm-sync-delete').innerHTML)) {"
                    + page.getPopupJavaScriptForPage("account_op") + " return true; } else { return false; }} else {"
                    + page.getPopupJavaScriptForPage("account_op") + "}";
        } else {
            js = page.getPopupJavaScriptForPage("account_op");
        }
        return js;
    }

    /**
     * Activates the account sync page.
     */
    public static void gotoPage(IRequestCycle cycle) {
        cycle.activate(AccountSync.PAGE_NAME);
    }

}
