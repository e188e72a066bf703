/*
 * Tapestry page that takes an uploaded account file and queues a background sync through
 * AccountSyncOperations, with progress shown by the LongRunningTaskStatus page under the
 * "account_op" key. A file whose name contains "pcuserdb.mdb" is first copied to a temp file and
 * converted on Windows by an external executable, and that program's standard output becomes the
 * UTF-8 import stream; other uploads are passed on as they are, with no charset. The
 * newTaskSubmitted and syncInProgress properties carry state from formSubmit into the next render,
 * where pageBeginRender decides whether a sync is shown as running.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.IUploadFile;

public abstract class AccountImport extends BasePaperCutPage
		implements PageRenderListener {

	public static final String PAGE_NAME = "AccountList";

	public abstract AccountSyncOperations getAccountSyncOperations();

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract BackgroundTaskManager getBackgroundTaskManager();

	public abstract GroupManager getGroupManager();

	public abstract UserManager getUserManager();

	public abstract boolean isNewTaskSubmitted();

	public abstract void setNewTaskSubmitted(boolean newTaskSubmitted);

	public abstract boolean isSyncInProgress();

	public abstract void setSyncInProgress(boolean syncInProgress);

	public abstract boolean getDeleteAccountsOnImport();

	public abstract String getSubmitTag();

	/**
	 * 
	 * @see org.apache.tapestry.event.PageRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
	 */
	public void pageBeginRender(PageEvent event) {
		// Only acts on the render pass, not while Tapestry rewinds the form to replay a
		// submission.
		if (!getRequestCycle().isRewinding()) {
			// A task queued in this same request is shown as in progress without asking the sync
			// service; otherwise finished tasks are cleared and the running state is read from the
			// service.
			if (isNewTaskSubmitted()) {
				setSyncInProgress(true);
			} else {
				getBackgroundTaskManager().cleanTasks(true);
				setSyncInProgress(getAccountSyncOperations().isSyncRunning());
			}
		}
	}

	public void formSubmit(IRequestCycle cycle) {

		// The "refresh" button only re-reads whether a sync is running and queues nothing.
		if ((getSubmitTag() != null) && (getSubmitTag().equals("refresh"))) {
			setSyncInProgress(getAccountSyncOperations().isSyncRunning());
			return;
		}

		// Any submit tag equal to "test", ignoring case, runs the import as a test; a null tag
		// gives false.
		boolean test = StringUtils.equalsIgnoreCase(getSubmitTag(), "test");

		String tsMessage = getMessage("performing-import");
		if (test) {
			tsMessage += " " + getMessage("test-only");
		}
		// The task is registered with the status page before the file is examined, so failures
		// below can still be reported through it by startTaskError.
		TaskStatus taskStatus = new TaskStatus(tsMessage, "account_op");
		LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
				.getPage("LongRunningTaskStatus");

		page.addTask(taskStatus);

		InputStream importStream;
		String importCharset;

		// The match is a substring test on the lowercased, trimmed name, so "Backup_PCUserDB.MDB "
		// also takes the conversion path.
		String fileName = getFile().getFileName().toLowerCase().trim();

		if (fileName.contains("pcuserdb.mdb")) {
			if (!SystemUtils.IS_OS_WINDOWS) {
				startTaskError(taskStatus, getMessages().getMessage(
						"cannot-convert-mdb-non-windows"));
				return;
			}

			File tempMDB = null;
			try {
				tempMDB = File.createTempFile("pcuserdb", ".mdb");
				FileOutputStream fos = new FileOutputStream(tempMDB);
				IOUtils.copy(getFile().getStream(), fos, true);

				File converter = new File(ServerConfig.getInstance()
						.getServerHome(), "\\bin\\win\\PCCBAccountExport.exe");
				String[] cmd = new String[] { converter.getAbsolutePath(),
						tempMDB.getAbsolutePath() };

				StringBufferLineHandler errorHandler = new StringBufferLineHandler();
				StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();

				int exitCode = ProcessUtils.exec(cmd,
						new ProcessUtils.LineStreamHandler(null, stdoutHandler,
								errorHandler));

				// The temp file is removed right after conversion, before the exit code is
				// checked; the catch block removes it if an exception came first.
				tempMDB.delete();

				if (exitCode != 0) {
					startTaskError(taskStatus, getMessages().format(
							"error-convert-mdb",
							errorHandler.getStringBuffer().toString()));
					return;
				}

				// Converter output is collected as text and re-encoded as UTF-8, so the charset is
				// set to match.
				importStream = new ByteArrayInputStream(stdoutHandler
						.getStringBuffer().toString().getBytes("UTF-8"));
				importCharset = "UTF-8";
			} catch (Exception e) {
				if (tempMDB != null) {
					tempMDB.delete();
				}
				startTaskError(taskStatus, e.getMessage());
				return;
			}
		} else {
			importStream = getFile().getStream();
			// A null charset leaves the choice of encoding to the sync operation.
			importCharset = null;
		}

		// The sync method is looked up by name and receives these five arguments in this order, so
		// the array must stay aligned with that method's parameters.
		getBackgroundTaskManager().addSingleRunTask(taskStatus,
				getAccountSyncOperations(), "syncAccountsAgainstUploadFile",
				new Object[] { taskStatus, importStream, importCharset,
						Boolean.valueOf(test),
						Boolean.valueOf(getDeleteAccountsOnImport()) }, 500);

		setNewTaskSubmitted(true);

		// Only real imports are written to the application log, naming the user who started them.
		if (!test) {
			getApplicationLogManager().log(this.getClass(),
					ApplicationLogLevelEnum.INFORMATION,
					"common.initiated-account-sync",
					new String[] { getPaperCutVisit().getUserName() });
		}

		String startMsg = getMessage("import-started");
		if (test) {
			startMsg += " " + getMessage("test-only");
		}

		addStatusMessage(startMsg);
	}

	/**
	 * Reports a failure both on this page and in the task status, then marks the task complete so
	 * the status popup stops waiting.
	 */
	private void startTaskError(TaskStatus taskStatus, String errorMessage) {
		addErrorMessage(errorMessage);
		taskStatus.appendStatusMessage(errorMessage);
		taskStatus.setComplete(true);
	}

	public String getCurrentlyRunningTaskOnClickJS() {

		IRequestCycle cycle = getPage().getRequestCycle();
		LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
				.getPage("LongRunningTaskStatus");

		return page.getPopupJavaScriptForPage("account_op");
	}

	/**
	 * With the warning on, the script asks for confirmation only when the delete-accounts checkbox
	 * is ticked; returning false on cancel stops the submit, while an unticked box opens the popup
	 * without returning a value.
	 */
	public String getImportTaskOnClickJS(boolean showDeleteWarning) {
		IRequestCycle cycle = getPage().getRequestCycle();
		LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
				.getPage("LongRunningTaskStatus");

		String js;

		if (showDeleteWarning) {
			js = "if (this.form.chkDeleteAcounts.checked == true) {"
					+ " if (confirm(getElementById('confirm-import-delete').innerHTML)) {"
					+ page.getPopupJavaScriptForPage("account_op")
					+ " return true;" + " } else {" + " return false;" + " }"
					+ "} else {" + page.getPopupJavaScriptForPage("account_op")
					+ "}";

		} else {

			js = page.getPopupJavaScriptForPage("account_op");
		}

		return js;
	}

	public void actionCreateNewAccount(IRequestCycle cycle) {
		AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
		page.createAndShowNewAccount();
	}

	public IUploadFile _file;

	public IUploadFile getFile() {
		return _file;
	}

	public void setFile(IUploadFile file) {
		_file = file;
	}

	/**
	 * Only users holding the right to edit shared accounts may open this page.
	 */
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanEditSharedAccounts);
	}

	public static void gotoPage(IRequestCycle cycle) {
		cycle.activate(PAGE_NAME);
	}

}
