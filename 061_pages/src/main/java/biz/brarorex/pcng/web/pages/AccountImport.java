/*
 * Lets an administrator upload an account file and start a background sync of accounts against it,
 * either as a test run or for real, optionally deleting accounts. pageBeginRender decides whether
 * the page shows a sync as in progress. formSubmit either just refreshes that state, or turns the
 * upload into an input stream and queues a single-run task. A file named pcuserdb.mdb is first
 * converted on Windows by an external exporter whose standard output becomes the import data; any
 * other file must have an allowed extension. The TaskStatus tagged "account_op" connects
 * formSubmit's task to the popup JavaScript built by the two OnClickJS getters.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.IUploadFile;

@SuppressWarnings("PMD.TooManyMethods")
public abstract class AccountImport extends BasePaperCutPage implements PageRenderListener {

    public static final String PAGE_NAME = "AccountList";

    /**
     * Holds the upload between setFile and formSubmit; formSubmit reads it without a null check
     * unless the submit tag is "refresh".
     */
    public IUploadFile _file;

    public abstract AccountSyncOperations getAccountSyncOperations();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    @SuppressWarnings("unused")
    public abstract UserManager getUserManager();

    @SuppressWarnings("unused")
    public abstract GroupManager getGroupManager();

    /**
     * Set true by formSubmit on both success and error paths, so the next render treats the task
     * as in progress instead of cleaning tasks.
     */
    public abstract boolean isNewTaskSubmitted();

    public abstract void setNewTaskSubmitted(boolean b);

    public abstract boolean isSyncInProgress();

    public abstract void setSyncInProgress(boolean b);

    public abstract boolean getDeleteAccountsOnImport();

    public abstract String getSubmitTag();

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);

        // Redirects when the visit reports that this admin's access to accounts is limited.
        getPaperCutVisit().adminLimitAccessToAccounts()
                .ifPresent(admin -> redirectOnAccessDenied());
    }

    public void pageBeginRender(PageEvent event) {
        // Acts only during the render, not the rewind that processes the submitted form, so the
        // flags reflect what formSubmit just did.
        if (!getRequestCycle().isRewinding()) {
            if (isNewTaskSubmitted()) {
                setSyncInProgress(true);
            } else {
                // Clean out any completed tasks
                getBackgroundTaskManager().cleanTasks(true);

                // find if one is currently running
                setSyncInProgress(getAccountSyncOperations().isSyncRunning());
            }
        }
    }

    public void formSubmit(IRequestCycle cycle) {
        // A refresh only re-reads whether a sync is running and queues nothing.
        if ((getSubmitTag() != null) && getSubmitTag().equals("refresh")) {
            setSyncInProgress(getAccountSyncOperations().isSyncRunning());
            return;
        }

        // equalsIgnoreCase accepts null, so any tag other than "test" (including null) runs a real
        // import.
        final boolean test = StringUtils.equalsIgnoreCase(getSubmitTag(), "test");

        String tsMessage = getMessage("performing-import");
        if (test) {
            tsMessage += " " + getMessage("test-only");
        }

        // "account_op" is the key that the popup JavaScript below uses to find this task.
        final TaskStatus taskStatus = new TaskStatus(tsMessage, "account_op");

        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
                .getPage("LongRunningTaskStatus");

        page.addTask(taskStatus);

        InputStream importStream;
        String importCharset;

        // Lower-casing makes the match case-insensitive, and contains() also routes names such as
        // "old-pcuserdb.mdb.bak" to the conversion path.
        final String fileName = getFile().getFileName().toLowerCase().trim();
        if (fileName.contains("pcuserdb.mdb")) {
            if (!SystemUtils.IS_OS_WINDOWS) {
                startTaskError(taskStatus, getMessages().getMessage("cannot-convert-mdb-non-windows"));
                return;
            }

            File tempMDB = null;
            try {
                // The upload is written to a temporary file because the converter is given a file
                // path.
                tempMDB = File.createTempFile("pcuserdb", ".mdb");
                FileOutputStream fos = new FileOutputStream(tempMDB);
                IOUtils.copy(getFile().getStream(), fos, true);

                File converter =
                        new File(ServerConfig.getInstance().getServerHome(), "\\bin\\win\\PCCBAccountExport.exe");
                String[] cmd = new String[]{converter.getAbsolutePath(), tempMDB.getAbsolutePath()};

                StringBufferLineHandler errorHandler = new StringBufferLineHandler();
                StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();

                // Standard output is collected as the account data; standard error is kept only
                // for the failure message.
                int exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(null, stdoutHandler, errorHandler));
                // Deleted before the exit code is checked, so the file is removed on both failure
                // and success.
                tempMDB.delete();

                if (exitCode != 0) {
                    startTaskError(taskStatus, getMessages().format("error-convert-mdb", errorHandler.getStringBuffer().toString()));
                    return;
                }

                // The captured text is encoded as UTF-8 bytes, and the charset passed on is set to
                // match.
                importStream = new ByteArrayInputStream(
                        stdoutHandler.getStringBuffer().toString().getBytes(StandardCharsets.UTF_8));
                importCharset = "UTF-8";

            } catch (Exception e) {
                // The exception may come before the temporary file exists, hence the null check.
                if (tempMDB != null) {
                    tempMDB.delete();
                }
                startTaskError(taskStatus, e.getMessage());
                return;
            }
        } else {
            final List<String> validExtensions = UserAccountImport.EXTENSIONS_ALLOWED;
            // The extension is taken from the lower-cased name, so "Accounts.TSV" is checked as
            // "tsv".
            if (!validExtensions.contains(FilenameUtils.getExtension(fileName))) {
                startTaskError(taskStatus, getMessages().getMessage("import-file-is-not-valid"));
                return;
            }

            importStream = getFile().getStream();
            // A null charset leaves the choice of encoding to the sync operations.
            importCharset = null;
        }

        final boolean delete = getDeleteAccountsOnImport();
        // Copies into effectively final locals so the lambda can capture them; the lambda runs
        // later on the background manager and reports through the same taskStatus the popup shows.
        final InputStream finalImportStream = importStream;
        final String finalImportCharset = importCharset;

        getBackgroundTaskManager().addSingleRunTask(new TaskStatus("account-import-sync"), () -> {
            getAccountSyncOperations().syncAccountsAgainstUploadFile(taskStatus, finalImportStream,
                    finalImportCharset, test, delete);

        });

        setNewTaskSubmitted(true);

        // Only real imports are written to the application log, naming the user who started them.
        if (!test) {
            getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                    "common.initiated-account-sync", new String[]
                    {
                            getPaperCutVisit().getUserName()
                    }
            );
        }

        String startMsg = getMessage("import-started");
        if (test) {
            startMsg += " " + getMessage("test-only");
        }
        addStatusMessage(startMsg);
    }

    /**
     * Marks the task complete at once so the popup shows the error instead of waiting, and sets
     * the submitted flag so the render matches a task that has just been started.
     */
    private void startTaskError(TaskStatus taskStatus, String errorMessage) {
        setNewTaskSubmitted(true);
        addErrorMessage(errorMessage);
        taskStatus.appendStatusMessage(errorMessage);
        taskStatus.setComplete(true);
    }

    public String getCurrentlyRunningTaskOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        return page.getPopupJavaScriptForPage("account_op");
    }

    /**
     * With the warning on and the delete checkbox ticked, the user must confirm using the text of
     * the confirm-import-delete element; cancelling returns false to stop the submit. Without the
     * checkbox, the popup opens with no prompt.
     */
    public String getImportTaskOnClickJS(boolean showDeleteWarning) {

        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        String js;

        if (showDeleteWarning) {
            js = "if (this.form.chkDeleteAcounts.checked == true) { " +
                    "if (confirm(getElementById('confirm-import-delete').innerHTML)) {" +
                    page.getPopupJavaScriptForPage("account_op") + " return true; " +
                    "} else { return false; }} else {" + 
                    page.getPopupJavaScriptForPage("account_op") + "}";
        } else {
            js = page.getPopupJavaScriptForPage("account_op");
        }

        return js;
    }

    public void actionCreateNewAccount(IRequestCycle cycle) {
        // The new account is created and shown by the AccountDetails page, not here.
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.createAndShowNewAccount();
    }

    public IUploadFile getFile() {
        return _file;
    }

    public void setFile(IUploadFile file) {
        _file = file;
    }

    @Override
    public AccessRightList getPageAccessRights() {
        // Entry to this page requires the bulk account actions right.
        return new AccessRightList(AccessRight.CanAccessBulkAccountActions);
    }

    public static void gotoPage(IRequestCycle cycle) {
        cycle.activate(PAGE_NAME);
    }

}
