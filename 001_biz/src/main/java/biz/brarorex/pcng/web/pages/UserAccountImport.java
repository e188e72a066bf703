/*
 * Backs the bulk user import page, where an uploaded file is processed as a background task.
 * prepareForRender makes sure a task ID exists. On IMPORT, formSubmit refuses to run while a bulk
 * user creation is in progress, logs the request, and then schedules either the quota MDB import
 * or the tab-separated text import. It registers the TaskStatus with the LongRunningTaskStatus
 * page so a popup can follow it. Every path that creates a TaskStatus then assigns a fresh task
 * ID, so the next submission gets its own.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.IUploadFile;

public abstract class UserAccountImport extends BasePaperCutPage {

	/**
	 * Compared against the extension of the lower-cased file name, so "Users.TSV" yields "tsv" and
	 * is accepted.
	 */
	static final List<String> EXTENSIONS_ALLOWED = Arrays.asList("tsv", "txt");

	public IUploadFile _file;

	public abstract String getTaskID();
	public abstract void setTaskID(String taskID);

	public abstract String getSelectedButton();
	public abstract boolean getCreateNewUsers();

	public abstract UserOperationState getUserOperationState();

	public abstract AccountManager getAccountManager();
	public abstract ApplicationLogManager getApplicationLogManager();
	public abstract BackgroundTaskManager getBackgroundTaskManager();
	public abstract SynchronisationManager getSynchronisationManager();

	public IUploadFile getFile() {
		return _file;
	}

	public void setFile(IUploadFile file) {
		_file = file;
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessBulkUserActions);
	}

	@Override
	protected void prepareForRender(IRequestCycle cycle) {
		super.prepareForRender(cycle);
		// The same ID survives re-renders until formSubmit replaces it. That ID becomes the ID of
		// the next TaskStatus.
		if (getTaskID() == null) {
			setTaskID(TaskStatus.getUniqueTaskID());
		}
	}

	public void formSubmit(IRequestCycle cycle) {
		if (StringUtils.equalsIgnoreCase(getSelectedButton(), "IMPORT")) {

			if (getUserOperationState().isBulkUserCreationInProgress()) {
				addErrorMessage(getMessages().getMessage("no-import-while-sync-in-progress"));
				return;
			}

			getApplicationLogManager().logInfo(getClass(), "UserAccountImport.log-import",
					new String[]{getPaperCutVisit().getUserName()});

			IUploadFile      file            = getFile();
			// Lower-cased so that both the MDB name check and the extension check ignore case.
			String           fileName        = file.getFileName().toLowerCase().trim();
			TaskStatus       taskStatus      = new TaskStatus(getMessages().getMessage("user-import-task"), getTaskID());
			// Created before the branch but read only by the text-import task.
			BufferedReader   reader          = new BufferedReader(new InputStreamReader(getFile().getStream()));

			// Check if mdb to determine type of import the file is for
			if (fileName.contains("pcuserdb.mdb")) {
				getBackgroundTaskManager().addSingleRunTask(
						taskStatus,
						getSynchronisationManager(),
						"importQuotaMdbFile",
						new Object[]{file.getStream(), getCreateNewUsers(), taskStatus}, 500
				);

			} else {
				// If File extension is not found in tsv or txt then it return message for invalid type
				if (!EXTENSIONS_ALLOWED.contains(FilenameUtils.getExtension(fileName))) {
					addErrorMessage(getMessages().getMessage("import-file-is-not-valid"));
					taskStatus.appendStatusMessage(getMessage("operation-not-started"));
					taskStatus.appendStatusMessage(getMessages().getMessage("import-file-is-not-valid"));
					taskStatus.setComplete(true);
					getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
					setTaskID(TaskStatus.getUniqueTaskID());
					return;
				}

				// lambda to pass to background thread to be evaluated
				boolean createNewUsers = getCreateNewUsers();
				getBackgroundTaskManager().addSingleRunTask(taskStatus, () ->
						getSynchronisationManager()
								.processBatchUserDataImportFile(reader, createNewUsers, taskStatus)
				);
			}

			setTaskID(TaskStatus.getUniqueTaskID());
			// Registers the task with the status page so its popup can show the task's progress.
			notifyLongRunningTask(taskStatus);

			addStatusMessage(getMessages().getMessage("import-started"));
		}
	}

	public String getTaskOnClickJS(boolean showDeleteWarning) {
		IRequestCycle cycle = getPage().getRequestCycle();
		LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
		// The script targets the current task ID, which is the ID the next submitted import will
		// use.
		return page.getPopupJavaScriptForPage(getTaskID());
	}

	private void notifyLongRunningTask(TaskStatus taskStatus) {
		IRequestCycle cycle = getPage().getRequestCycle();
		LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
		page.addTask(taskStatus);
	}

	public String getImportRunInfo1() {
		String rawLabel = getMessage("import-run-info-1");
		// The message text is sanitized before being returned as HTML content.
		return WebUtils.sanitizeHtmlContent(rawLabel);
	}

}
