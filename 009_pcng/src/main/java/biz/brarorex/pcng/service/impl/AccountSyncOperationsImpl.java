package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.AccountSyncSourceEnum;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs shared-account syncs from a tab-separated file, an uploaded stream or a directory tree, and
 * runs bulk account operations. Only one such task is tracked at a time, through
 * _currentlyRunningTask.
 */
public class AccountSyncOperationsImpl extends ServiceBase implements AccountSyncOperations
{
	private static final Log logger = LogFactory.getLog(AccountSyncOperationsImpl.class);
	
	/**
	 * The status report check is nested inside the flush check. A report interval that is not a
	 * multiple of the flush interval would fire only where both divide, for example every 500
	 * lines with 100 and 250.
	 */
	static final int FLUSH_ITERATIONS = 100;
	static final int SYNC_REPORT_STATUS_ITERATIONS = 100;
	static final int UPDATE_REPORT_STATUS_ITERATIONS = 100;
	
	private AccountManager _accountManager;
	private ApplicationLogManager _applicationLogManager;
	private BackgroundTaskManager _backgroundTaskManager;
	private ConfigManager _configManager;
	private GroupManager _groupManager;
	private UserManager _userManager;
	
	private TaskStatus _currentlyRunningTask;
	
	// =====================================================================
	//
	// Getter/Setter methods
	//
	// =====================================================================
	public AccountManager getAccountManager()
	{
		return _accountManager;
	}
	
	public void setAccountManager(AccountManager accountManager)
	{
		this._accountManager = accountManager;
	}
	
	@Override
	public ApplicationLogManager getApplicationLogManager()
	{
		return _applicationLogManager;
	}

	@Override
	public void setApplicationLogManager(ApplicationLogManager applicationLogManager)
	{
		this._applicationLogManager = applicationLogManager;
	}

	public ConfigManager getConfigManager()
	{
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager)
	{
		this._configManager = configManager;
	}
	
	public GroupManager getGroupManager() 
	{
		return _groupManager;
	}

	public void setGroupManager(GroupManager groupManager) 
	{
		this._groupManager = groupManager;
	}

	public BackgroundTaskManager getBackgroundTaskManager()
	{
		return _backgroundTaskManager;
	}
	
	public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) 
	{
		this._backgroundTaskManager = backgroundTaskManager;
	}

	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		this._userManager = userManager;
	}

	public boolean isSyncRunning() 
	{
		return (getCurrentlyRunningTask() != null);
	}
	
	public TaskStatus getCurrentlyRunningTask()
	{
		return _currentlyRunningTask;
	}

	public void setCurrentlyRunningTask(TaskStatus currentlyRunningTask) 
	{
		this._currentlyRunningTask = currentlyRunningTask;
	}
	
	// =====================================================================
	//
	// Business Logic Methods
	//
	// =====================================================================
	
	public AccountSyncResponse performHourlyAccountSync() 
	{
		AccountSyncResponse response = new AccountSyncResponse();
		
		// do we have an hourly import?
		String syncInterval = getConfigManager().getString("account.sync.interval");
		// Returns an empty response unless the configured interval is hourly.
		if (syncInterval.equals(AccountSyncIntervalEnum.HOURLY.getName())) {
			logger.info("Performing hourly account sync");
			response = performScheduledAccountSync();
		    logger.info("Hourly account sync complete. Added " + response.getCreated() + " accounts, updated " + response.getUpdated() + " accounts.");
		}
		
		return response;
	}
	
	/**
	 * Scheduled syncs never run in test mode and never delete accounts.
	 */
	public AccountSyncResponse performScheduledAccountSync() 
	{
		AccountSyncResponse response = new AccountSyncResponse();
		TaskStatus taskStatus = null;
		
		if (isSyncRunning()) {
			return response;
		} else {
			// new task
			taskStatus = new TaskStatus(Messages.getString(getClass(), "scheduled-sync"), "account_op");
		}
		
		String sourceType = getConfigManager().getString("account.sync.source-type");
		AccountSyncSourceEnum importType = AccountSyncSourceEnum.getEnum(sourceType);
		String path = getConfigManager().getString("account.sync.path");
		
		// Source types other than TEXT_FILE and DIRECTORY leave the response empty, so nothing is
		// synced.
		if (importType == AccountSyncSourceEnum.TEXT_FILE) {
			// do an import only
			response = syncAccountsAgainstFile(taskStatus, path, false, false);
			
		} else if (importType == AccountSyncSourceEnum.DIRECTORY) {
			// do an import only
			boolean importSubdirs = getConfigManager().getBoolean("account.sync.import-subdirectories");
			response = syncAccountsAgainstDirectory(taskStatus, path, false, false, importSubdirs);
		}
		
		// if we have any errors-post to the application log
		if (response.getErrorMessages().size() > 0) {
			// Only the first error is posted, followed by the total count when there are more.
			String errorMessage = Messages.getString(getClass(), "AccountSyncOperations.schedule-error", (String) response.getErrorMessages().get(0));
			if (response.getErrorMessages().size() > 1) {
				errorMessage += Messages.getString(getClass(), "AccountSyncOperations.more-errors", String.valueOf(response.getErrorMessages().size()));
			}
			getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, errorMessage);
		}
		
		// if we have any warnings-post to the application log
		if (response.getWarningMessages().size() > 0) {
			// Warnings reuse the error message keys but are logged at WARNING level.
			String warningMessage = Messages.getString(getClass(), "AccountSyncOperations.schedule-error", (String) response.getWarningMessages().get(0));
			if (response.getWarningMessages().size() > 1) {
				warningMessage += Messages.getString(getClass(), "AccountSyncOperations.more-errors", String.valueOf(response.getWarningMessages().size()));
			}
			getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, warningMessage);
		}
		
		return response;		
	}
	
	/**
	 * Syncs shared accounts from a directory tree. Errors go into the response and are never
	 * thrown.
	 */
	public AccountSyncResponse syncAccountsAgainstDirectory(TaskStatus taskStatus, String dirPath, boolean test, boolean delete, boolean loadSubDirs) 
	{
		AccountSyncResponse response = null;
		
		try {
			response = new AccountSyncResponse();
			
			// A call made while another sync runs gets an empty response with no messages.
			if (isSyncRunning()) {
				return response;
			}
			
			// ensure this task is in the task holder
			getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
			setCurrentlyRunningTask(taskStatus);
			
			if (logger.isDebugEnabled()) logger.debug("Starting account sync with dir: " + dirPath + ", test: " + test + ", delete: " + delete + ". Load sub-accounts: " + loadSubDirs);
					
			File f = new File(dirPath);
			
			// The path must be a readable directory. Otherwise only an error is recorded.
			if (f.isDirectory() && f.canRead()) {
				response = syncAccounts(getAccountsFromDirectory(f, loadSubDirs), test, delete);
			} else {
				reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-dir", f.getAbsolutePath()));
			}

		} catch (ServiceException se) {
			reportSyncError(response, se.getMessage());
			logger.error("Error synchronizing accounts from directory: " + se.getMessage());
		} catch (Exception e) {
			reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
			logger.error("Error synchronizing accounts from directory: " + e.getMessage(), e);
		}finally {
			// task was completed or aborted
			taskStatus.setComplete(true);
			
			// reset the _currentTaskStatus task
			setCurrentlyRunningTask(null);
		}
		
		return response;
	}
	
	public AccountSyncResponse syncAccountsAgainstFile(TaskStatus taskStatus, String filePath, boolean test, boolean delete) 
	{
		AccountSyncResponse response = null;
		
		try {
			response = new AccountSyncResponse();
			
			if (isSyncRunning()) {
				return response;
			}
			
			// ensure this task is in the task holder
			getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
			setCurrentlyRunningTask(taskStatus);
			
			if (logger.isDebugEnabled()) logger.debug("Starting account sync with file: " + filePath + ", test: " + test + ", delete: " + delete);
			
			File f = new File(filePath);
			
			// The path must be a readable regular file, not a directory.
			if (f.isFile() && f.canRead()) {
			
				BufferedReader reader = null;
				
				try {
					reader = new BufferedReader(new FileReader(f));
					response = syncAccounts(getAccountsFromFile(reader), test, delete);
				} catch(FileNotFoundException fnfe) {
					reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-file", f.getAbsolutePath()));
				} finally {
					IOUtils.closeQuietly(reader);				
				}
			
			} else {
				reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-file", f.getAbsolutePath()));
			}
		} catch (ServiceException se) {
			reportSyncError(response, se.getMessage());
			logger.error("Error synchronizing accounts from file: " + se.getMessage());
		} catch (Exception e) {
			reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
			logger.error("Error synchronizing accounts from file: " + e.getMessage(), e);
		}finally {
			// task was completed or aborted
			taskStatus.setComplete(true);
			
			// reset the _currentTaskStatus task
			setCurrentlyRunningTask(null);
		}
		
		return response;
	}

	public AccountSyncResponse syncAccountsAgainstUploadFile(TaskStatus taskStatus, InputStream inputStream, String charset, boolean test, boolean delete) {
		AccountSyncResponse response = null;
		
		try {
			response = new AccountSyncResponse();
			
			if (isSyncRunning()) {
				return response;
			}
			
			// ensure this task is in the task holder
			getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
			setCurrentlyRunningTask(taskStatus);
			
			// A blank charset falls back to the JVM default.
			if (StringUtils.isBlank(charset)) {
				charset = Charset.defaultCharset().name();
			}
			
			if (logger.isDebugEnabled()) logger.debug("Starting account sync with upload file. Charset: " + charset + ", test: " + test + ", delete: " + delete);
			
			BufferedReader reader = null;
			
			try {
				// An upload with no bytes available is reported as empty. Read failures get the
				// same message.
				if (inputStream.available() == 0) {
					reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.zero-length"));
				} else {
					reader = new BufferedReader(new InputStreamReader(inputStream, charset));
					response = syncAccounts(getAccountsFromFile(reader), test, delete);					
				}
			} catch (IOException ioe) {
				reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.zero-length"));
			} finally {
				IOUtils.closeQuietly(reader);				
			}

		} catch (ServiceException se) {
			reportSyncError(response, se.getMessage());
			logger.error("Error synchronizing accounts from uploaded file: " + se.getMessage());
		} catch (Exception e) {
			reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
			logger.error("Error synchronizing accounts from uploaded file: " + e.getMessage(), e);
		}finally {
			// task was completed or aborted
			taskStatus.setComplete(true);
			
			// reset the _currentTaskStatus task
			setCurrentlyRunningTask(null);
		}
		
		return response;			
	}
	
	private AccountSyncResponse syncAccounts(List<AccountImportLine> lines, boolean test, boolean delete) 
	{
		AccountSyncResponse response;
		
		if (test) {
			response = syncAccountsTestMode(lines, delete);
		} else {
			response = syncAccounts(lines, delete);
		}
	
		return response;
	}

	/**
	 * Dry run of the sync. It counts what would be created, updated and deleted without writing
	 * anything. User and group links are checked only when no plain field differs, because they
	 * only decide whether the line counts as updated.
	 */
	private AccountSyncResponse syncAccountsTestMode(List<AccountImportLine> lines, boolean delete) 
	{
		// helper variables
		int lineNo = 0;
		Account a;
		AccountSyncResponse response = new AccountSyncResponse();

		// The background process UI polls for these updates.
		reportSyncStatus("AccountSyncOperations.sync-start");

		// Hold parent names here so we don't need to touch the database to
		// check. A parent seen on an earlier line may be needed by a
		// sub-account on a later line, so we remember all parent account
		// names we have processed here.
		Set<String> existingParentAccounts = new HashSet<String>();

		StopWatch stopWatch = new StopWatch("Sync Account (Test)");
		stopWatch.start();
		stopWatch.split("start create/update accounts");

		for (lineNo = 0; lineNo < lines.size(); lineNo++) {
			if ((lineNo % FLUSH_ITERATIONS) == 0 && (lineNo != 0)) {
				// ok we need to be rather aggressive we dont have any other
				// hints to reduce the size of the session
				getAccountManager().flushAndClearSession();
				if ((lineNo % SYNC_REPORT_STATUS_ITERATIONS) == 0) {
					stopWatch.split(lineNo + " lines parsed");
					reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lineNo), String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()));
				}
			}

			AccountImportLine l = lines.get(lineNo);

			// pull account details
			a = getAccountManager().getSharedAccountByName(l.parentName, l.subName);

			// is it a sub account?
			boolean isParent = StringUtils.isBlank(l.subName);

			if (a == null) {
				// parent and subaccount peresence in the import both result in a create
				response.incrementCreated();
				
				// this section of code also checks for situations where a
				// subaccount appears before its parent account has been created
				if ((isParent == false) && (!existingParentAccounts.contains(l.parentName.toLowerCase()))) {
					// does this parent already exist in the database?
					// if not we're going to create it for
					// the purposes of the audit
					if (getAccountManager().getSharedAccountByName(l.parentName, "") == null) {
						response.incrementCreated();						
					}				
				}
			} else {
				boolean updated = false;

				// check each of the fields and flag the account as
				// updated
				if (needsUpdate(!a.isCurrentlyDisabled(), l.enabled)) {
					updated = true;
				}

				if (isParent && needsUpdate(a.getParentPin(), l.pin)) {
					updated = true;
				}

				if (!isParent && needsUpdate(a.getSubPin(), l.pin)) {
					updated = true;
				}

				if (needsUpdate(a.isRestricted(), l.restricted)) {
					updated = true;
				}

				if (needsUpdate(a.getComments(), l.commentOption)) {
					updated = true;
				}

				if (needsUpdate(a.getInvoicing(), l.invoiceOption)) {
					updated = true;
				}

				if (needsUpdate(a.getNotes(), l.notes)) {
					updated = true;
				}

				if (needsUpdate(a.getBalance(), l.balance)) {
					updated = true;
				}

				if (!updated && updateAccountUsers(a, l, response, true)) {
					updated = true;
				}

				if (!updated && updateAccountGroups(a, l, response, true)) {
					updated = true;
				}

				// was the user updated?
				if (updated) {
					response.incrementUpdated();
				}
			}

			// we remember what parents we have seen here so we don't need
			// to check the
			// db each time we have to decide if we need to create a
			// parent account
			existingParentAccounts.add(l.parentName.toLowerCase());
		}

		stopWatch.split("end create/update accounts");

		if (delete) {
			stopWatch.split("start delete accounts");

			List<Account> systemAccounts = getAccountManager().findSharedAccounts("", null, false, -1, -1);

			reportSyncStatus("AccountSyncOperations.sync-delete-started", String.valueOf(systemAccounts.size()));

			// do the deletes - just flag them as changed, for now
			int count = 0;
			for (Account systemAccount : systemAccounts) {
				// if we don't find this account in the import lines
				// then it's a delete
				if (!systemAccount.isTemplateAccount() && !importContainsAccount(lines, existingParentAccounts, systemAccount)) {				
					response.incrementDeleted();
				}
				count++;

				if ((count % FLUSH_ITERATIONS) == 0 && (count != 0)) {
					getAccountManager().flushAndClearSession();

					if ((count % SYNC_REPORT_STATUS_ITERATIONS) == 0) {
						stopWatch.split(count + " lines parsed");
						reportSyncStatus("AccountSyncOperations.sync-delete-progress", String.valueOf(count), String.valueOf(response.getDeleted()));
					}
				}
			}
		}

		stopWatch.split("end delete accounts");

		stopWatch.stop();
		stopWatch.logResultsIfEnabled(logger);

		recordSyncResults(response, lines, true);

		return response;
	}	

	private AccountSyncResponse syncAccounts(List<AccountImportLine> lines, boolean delete) 
	{
		// helper variables
		int lineNo = 0;
		Account a;
		AccountSyncResponse response = new AccountSyncResponse();

		logger.info("Starting account sync. Source lines: " + lines.size() + " Delete: " + delete);
		
		// The background process UI polls for these updates.
		reportSyncStatus("AccountSyncOperations.sync-start");

		// Hold parent names here so we don't need to touch the database to
		// check. A parent seen on an earlier line may be needed by a
		// sub-account on a later line, so we remember all parent account
		// names we have processed here.
		Set<String> existingParentAccounts = new HashSet<String>();

		StopWatch stopWatch = new StopWatch("Sync accounts");
		stopWatch.start();
		stopWatch.split("start create/update accounts. Input lines: " + lines.size());

		for (lineNo = 0; lineNo < lines.size(); lineNo++) {
			if ((lineNo % FLUSH_ITERATIONS) == 0 && (lineNo != 0)) {
				// ok we need to be rather aggressive we dont have any other
				// hints to reduce the size of the session
				getAccountManager().flushAndClearSession();
				if ((lineNo % SYNC_REPORT_STATUS_ITERATIONS) == 0) {
					stopWatch.split(lineNo + " lines parsed. created: " + response.getCreated() + ". updated: " + response.getUpdated());
					reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lineNo), String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()));
				}
			}

			AccountImportLine l = lines.get(lineNo);

			// pull account details
			a = getAccountManager().getSharedAccountByName(l.parentName, l.subName);

			// is it a parent account?
			boolean isParent = StringUtils.isBlank(l.subName);
			boolean updated = false;
			boolean created = false;
			
			if (a == null) {
				// create a new account
				long newAccountId;

				if (isParent) {
					// create a parent account
					newAccountId = getAccountManager().createSharedParentAccountTxn(l.parentName);
				} else {
					// create a sub account

					// does this parent already exist in the database?
					// if not we're going to create it first
					Account parent = getAccountManager().getSharedAccountByName(l.parentName, "");
					long parentId;

					// A parent created on the way is counted on its own. A new sub-account under a
					// new parent therefore adds 2 to the created count.
					if (parent == null) {
						// create the parent account first
						parentId = getAccountManager().createSharedParentAccountTxn(l.parentName);
						response.incrementCreated();
					} else {
						// the parent exists in the database
						parentId = parent.getId();
					}

					// create the sub account under the parent
					newAccountId = getAccountManager().createSharedSubAccountTxn(parentId, l.subName);
				}

				// ensure we have an account to alter!
				a = getAccountManager().getAccountById(newAccountId);
				response.incrementCreated();
				created = true;
			}

			AccountUpdateTemplate updateTemplate = new AccountUpdateTemplate();

			// check each of the fields and flag the account as updated
			if (needsUpdate(!a.isCurrentlyDisabled(), l.enabled)) {
				// A line that says N disables the account indefinitely. A line that says Y clears
				// any disable period.
				updateTemplate.setDisabledUntil(l.enabled ? DisableUntilPeriodEnum.NOT_DISABLED : DisableUntilPeriodEnum.INDEFINITELY);
				updated = true;
			}

			if (isParent && needsUpdate(a.getParentPin(), l.pin)) {
				// check that this PIN is unique
				Account tmp = new Account();
				tmp.setId(a.getId());
				tmp.setParent(null);
				tmp.setParentPin(l.pin);
				if (getAccountManager().checkPinForUniqueness(tmp) == false) {
					reportSyncWarning(response, "AccountSyncOperations.non-unique-pin-no", a.getDisplayName(), l.pin, String.valueOf(l.lineNumber));
				} else {
					// valid pin
					updateTemplate.setPin(l.pin);
					updated = true;
				}
				tmp.setParent(null);
			}

			if (!isParent && needsUpdate(a.getSubPin(), l.pin)) {
				// check that this PIN is unique
				Account tmp = new Account();
				tmp.setId(a.getId());
				tmp.setParent(a.getParent());
				tmp.setParentPin(a.getParentPin());
				tmp.setSubPin(l.pin);
				if (getAccountManager().checkPinForUniqueness(tmp) == false) {
					reportSyncWarning(response, "AccountSyncOperations.non-unique-pin-no", a.getDisplayName(), l.pin, String.valueOf(l.lineNumber));
				} else {
					// valid pin
					updateTemplate.setPin(l.pin);
					updated = true;
				}
				tmp.setParent(null);
			}

			if (needsUpdate(a.isRestricted(), l.restricted)) {
				updateTemplate.setRestricted(l.restricted);
				updated = true;
			}

			if (needsUpdate(a.getComments(), l.commentOption)) {
				updateTemplate.setComments(l.commentOption);
				updated = true;
			}

			if (needsUpdate(a.getInvoicing(), l.invoiceOption)) {
				updateTemplate.setInvoicing(l.invoiceOption);
				updated = true;
			}

			if (needsUpdate(a.getNotes(), l.notes)) {
				updateTemplate.setNotes(l.notes);
				updated = true;
			}

			// save the above updates
			if (updateTemplate.hasUpdateValues()) {
				getAccountManager().updateSettingsTxn(a.getId(), updateTemplate);
				updated = true;
			}

			// set the balance
			if (needsUpdate(a.getBalance(), l.balance)) {
				getAccountManager().setBalanceTxn(a.getId(), l.balance, AccountTransactionType.ADJUST, "");
				updated = true;
			}

			boolean requiresFlush = false;
			
			// A change to user or group links flushes and clears the session right away. This is
			// on top of the flush every 100 lines.
			if (updateAccountUsers(a, l, response, false)) {
				updated = true;
				requiresFlush = true;
			}
			
			if (updateAccountGroups(a, l, response, false)) {
				updated = true;
				requiresFlush = true;
			}

			// we remember what parents we have seen here so we don't need
			// to check the db each time we have to decide if we need to create
			// a parent account
			existingParentAccounts.add(a.getParentNameLower());

			// was anything updated?
			if (updated && !created) {
				response.incrementUpdated();
			}

			if (requiresFlush) {
				getAccountManager().flushAndClearSession();
			}
		}

		// final reporting
		reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lines.size()), String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()));

		stopWatch.split("end create/update accounts");

		stopWatch.split("start delete accounts");

		if (delete) {
			List<Account> systemAccounts = getAccountManager().findSharedAccounts("", null, false, -1, -1);

			reportSyncStatus("AccountSyncOperations.sync-delete-started", String.valueOf(systemAccounts.size()));

			// do the deletes
			int count = 0;
			for (Account systemAccount : systemAccounts) {
				// report status every x account deletes
				if (((count % FLUSH_ITERATIONS) == 0) && (count != 0)) {
					getAccountManager().flushAndClearSession();

					stopWatch.split("delete progess " + count + ". deleted: " + response.getDeleted());
					reportSyncStatus("AccountSyncOperations.sync-delete-progress", String.valueOf(count), String.valueOf(response.getDeleted()));
				}

				// if we don't find this account in the import lines then it's
				// a delete
				if (systemAccount.isTemplateAccount() == false && !importContainsAccount(lines, existingParentAccounts, systemAccount)) {					
					response.incrementDeleted();
					getAccountManager().deleteAccountTxn(systemAccount.getId());
				}
				count++;
			}
		}

		// check to see if the last modified time needs to be updated
		if (response.getUpdated() > 0 || response.getCreated() > 0 || response.getDeleted() > 0) {
			getAccountManager().updateSharedAccountLastModifiedTime();
		}

		stopWatch.split("end delete accounts");

		stopWatch.stop();
		stopWatch.logResultsIfEnabled(logger);

		recordSyncResults(response, lines, false);
		
		logger.info("Completed account sync");
		
		return response;
	}

	/**
	 * Updates the users (complex) that belong to the account.
	 * 
	 * @param a
	 * @param l
	 * @param response
	 * @param test
	 * @return true if the account was updated.
	 */
	private boolean updateAccountUsers(Account a, AccountImportLine l, AccountSyncResponse response, boolean test) 
	{
		if ((l.users == null) || l.users.isNoOp()) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Changing users for account: " + a.getDisplayName() + " - " + l.users);
		}

		boolean updated = false;

		final List<User> currentUsers = a.getUsers();
		final SetOperation.Operation operation = l.users.getOperation();
		final Set<String> users = l.users.getValues();

		switch (operation) {
			case Clear:
				// Clear counts as an update only if at least one user was linked.
				if (currentUsers.size() > 0) {
					if (!test) {
						for (User u : currentUsers) {
							getAccountManager().unlinkAccountToUserTxn(a.getId(), u.getId());
						}
					}
					updated = true;
				}
	
				return updated;

			// Replace links the listed users that are missing and then unlinks the current users
			// not listed. Add does only the first half. An unknown user name raises a warning and
			// the line carries on. In test mode nothing is linked and only the return value
			// matters.
			case Replace:
			case Add:
				for (String userName : users) {
					if (!containsUser(currentUsers, userName)) {
						User u = getUserManager().getUser(userName);
						if (u == null) {
							reportSyncWarning(response, "AccountSyncOperations.user-doesnt-exist", getAcctNameFromLine(l), userName, String.valueOf(l.lineNumber));
						} else {
							updated = true;
							if (!test) {
								getAccountManager().linkAccountToUserTxn(a.getId(), u.getId());
							}
						}
					}
				}

				if (operation == SetOperation.Operation.Replace) {
					for (User u : currentUsers) {
						if (!users.contains(u.getUserName())) {
							updated = true;
							if (!test) {
								getAccountManager().unlinkAccountToUserTxn(a.getId(), u.getId());
							}
						}
					}
				}
				return updated;

			case Remove:
				for (User u : currentUsers) {
					if (users.contains(u.getUserName())) {
						updated = true;
						if (!test) {
							getAccountManager().unlinkAccountToUserTxn(a.getId(), u.getId());
						}
					}
				}

				return updated;

			default:
				return false;
		}
	}

	/**
	 * Updates the groups (complex) that belong to the account.
	 * 
	 * @param a
	 * @param l
	 * @param response
	 * @param test
	 * @return true if the account was updated.
	 */
	private boolean updateAccountGroups(Account a, AccountImportLine l, AccountSyncResponse response, boolean test) {
		if ((l.groups == null) || l.groups.isNoOp()) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Changing groups for account: " + a.getDisplayName() + " - " + l.groups);
		}

		boolean updated = false;

		final List<Group> currentGroups = a.getGroups();
		final SetOperation.Operation operation = l.groups.getOperation();
		final Set<String> groups = l.groups.getValues();

		switch (operation) {
			case Clear:
				if (currentGroups.size() > 0) {
					if (!test) {
						for (Group g : currentGroups) {
							getAccountManager().unlinkAccountToGroupTxn(a.getId(), g.getId());
						}
					}
					updated = true;
				}

				return updated;

			// This works the same as for users. Group names are matched without regard to case,
			// both when adding and when removing.
			case Replace:
			case Add:
				for (String groupName : groups) {
					if (!containsGroup(currentGroups, groupName)) {
						Group g = getGroupManager().getGroup(groupName);
						if (g == null) {
							reportSyncWarning(response, "AccountSyncOperations.group-doesnt-exist", getAcctNameFromLine(l), groupName, String.valueOf(l.lineNumber));
						} else {
							updated = true;
							if (!test) {
								getAccountManager().linkAccountToGroupTxn(a.getId(), g.getId());
							}
						}
					}
				}

				if (operation == SetOperation.Operation.Replace) {
					for (Group g : currentGroups) {
						if (!containsIgnoreCase(groups, g.getGroupName())) {
							updated = true;
							if (!test) {
								getAccountManager().unlinkAccountToGroupTxn(a.getId(), g.getId());
							}
						}
					}
				}
				return updated;

			case Remove:
				for (Group g : currentGroups) {
					if (containsIgnoreCase(groups, g.getGroupName())) {
						updated = true;
						if (!test) {
							getAccountManager().unlinkAccountToGroupTxn(a.getId(), g.getId());
						}
					}
				}

				return updated;

			default:
				return false;
		}
	}

	private String getAcctNameFromLine(AccountImportLine l)
	{
		return Account.makeDisplayName(l.parentName, l.subName, Locale.getDefault());
	}

	private boolean containsGroup(List<Group> groups, String groupName)
	{
		for (Group group : groups) {
			if (group.getGroupName().equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsUser(List<User> users, String userName)
	{
		for (User user : users) {
			if (user.getUserName().equalsIgnoreCase(userName)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsIgnoreCase(Set<String> vals, String str) 
	{
		for (String value : vals) {
			if (value.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	private void recordSyncResults(AccountSyncResponse response, List<AccountImportLine> lines, boolean test)
	{
		// The "updated" message is added when something was updated or nothing was created. With
		// created 3 and updated 0 it is left out. With created 0 and updated 0 it reports 0.
		if ((response.getUpdated() > 0) || (response.getCreated() == 0)) {
			// also notify if no accounts were updated or created
			response.addStatusMessage(Messages.getString(getClass(), "AccountSyncOperations.updated-accounts", String.valueOf(response.getUpdated())));
		}

		if (response.getCreated() > 0) {
			response.addStatusMessage(Messages.getString(getClass(), "AccountSyncOperations.created-accounts", String.valueOf(response.getCreated())));
		}

		if (response.getDeleted() > 0) {
			response.addStatusMessage(Messages.getString(getClass(), "AccountSyncOperations.deleted-accounts", String.valueOf(response.getDeleted())));
		}

		// notify the user, test mode or standard
		if (test) {
			reportSyncStatus("AccountSyncOperations.test-finished", String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
		} else {
			reportSyncStatus("AccountSyncOperations.sync-finished", String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
		}

		// Only real runs that changed something are written to the application log.
		if (!test && response.changesWereMade()) {
			// log the result
			getApplicationLogManager().logInfo(getClass(), "AccountSyncOperations.sync-performed", String.valueOf(response.getCreated()), String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
		}
	}

	private boolean needsUpdate(boolean dest, Boolean src) 
	{
		// primitive types don't support null
		return ((src != null) && (src.booleanValue() != dest));
	}

	private boolean needsUpdate(String dest, String src) 
	{
		// The parser never stores an empty PIN or notes value. An import can therefore change
		// these fields but never blank them out.
		return ((src != null) && !(src.equals(dest)));
	}

	private boolean needsUpdate(double dest, Double src)
	{
		double tolerance = 0.0001;
		
		// primitive types don't support null
		if (src == null) {
			return false;
		} else {
			// The balance is changed only when it differs by more than 0.0001. For example, a
			// current 10.0 against an imported 10.00005 is left alone, while against 10.0002 it is
			// set.
			return (src != null) && (((dest < src-tolerance) || (dest > src+tolerance)));
		}
	}

	private boolean needsUpdate(org.apache.commons.lang.enums.Enum dest, org.apache.commons.lang.enums.Enum src) 
	{
		// This compares by identity, so src must be the very instance that the account holds for
		// the same option.
		return ((src != null) && (src != dest));
	}

	/**
	 * Check an account exists in the import in question.
	 * 
	 * @param lines
	 * @param existingParentAccounts
	 * @param account
	 */
	private boolean importContainsAccount(List<AccountImportLine> lines, Set<String> existingParentAccounts, Account account) 
	{
		// are we looking for a parent?
		if (account.isParentAccount()) {
			// The set also holds parents that appear only as the parent of a sub-account line, so
			// such a parent is kept even without a line of its own.
			boolean hasParent = existingParentAccounts.contains(account.getParentName().toLowerCase());
			return hasParent;
		}

		// looking for a sub account, scan all the lines for a matching
		// parent and sub name
		for (AccountImportLine l : lines) {
			if (l.parentName.equalsIgnoreCase(account.getParentName()) && l.subName.equalsIgnoreCase(account.getSubName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check a directory import line.
	 * 
	 * @param dir
	 * @param parentName
	 */
	private AccountImportLine parseDirectory(File dir, String parentName) 
	{
		AccountImportLine line = null;

		if (dir.isDirectory()) {
			line = new AccountImportLine();

			// A null parentName marks a top-level directory, which becomes a parent with an empty
			// sub name.
			if (parentName == null) {
				// no parent name passed in, this directory is a parent account
				line.parentName = StringDataUtils.sanitiseString(dir.getName());
			} else {
				// this directory represents a sub-account, set the parent
				line.parentName = StringDataUtils.sanitiseString(parentName);
				line.subName = StringDataUtils.sanitiseString(dir.getName());
			}
		}

		return line;
	}

	/**
	 * Get accounts from a directory.
	 * 
	 * @param dir
	 * @param loadSubAccounts
	 */
	private List<AccountImportLine> getAccountsFromDirectory(File dir, boolean loadSubAccounts) {
		reportSyncStatus("AccountSyncOperations.parse-start");

		if (logger.isDebugEnabled()) logger.debug("Loading accounts from dir: " + dir + ". Load sub-accounts: " + loadSubAccounts);
		
		List<AccountImportLine> lines = new ArrayList<AccountImportLine>();

		// Top-level directories become parent accounts. Their direct subdirectories become
		// sub-accounts only when loadSubAccounts is set. Plain files are ignored, and deeper
		// levels are never read.
		for (File pDir : dir.listFiles()) {
			AccountImportLine line = parseDirectory(pDir, null);

			if (line != null) {
				// add this parent to the list of lines
				lines.add(line);

				if (loadSubAccounts) {
					// iterate through the sub dirs
					for (File sDir : pDir.listFiles()) {
						line = parseDirectory(sDir, pDir.getName());

						if (line != null) {
							lines.add(line);
						}
					}
				}
			}
		}

		reportSyncStatus("AccountSyncOperations.parse-finish");

		return lines;
	}

	/**
	 * Get accounts from a BufferedReader.
	 * 
	 * @param reader
	 * @throws ServiceException
	 */
	private List<AccountImportLine> getAccountsFromFile(BufferedReader reader) throws ServiceException 
	{
		reportSyncStatus("AccountSyncOperations.parse-start");

		// helper variables
		String line;
		List<AccountImportLine> lines = new ArrayList<AccountImportLine>();
		int lineNo = 0;
		boolean checkedForCSV = false;

		try {
			while ((line = reader.readLine()) != null) {
				line = StringUtils.trimToEmpty(line);
				lineNo++;

				// periodically flush the session to keep the size down
				if ((lineNo % 100) == 0) {
					getAccountManager().flushAndClearSession();
				}

				if (line.length() == 0) {
					continue;
				}
				
				if (!checkedForCSV) {
					// check if we get lots of , or ; in the first line
					int tabChars = countChars(line, '\t');
					// Only the first non-blank line is checked. If it has no tab and at least 3
					// commas or 3 semicolons, the whole file is rejected as CSV. For example
					// "Dept,Sub,Y,1234" is rejected, while "Dept\tSub,a,b,c" is accepted.
					if (tabChars == 0 && (countChars(line, ',') >= 3 || countChars(line, ';') >= 3)) {
						throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.import-file-is-csv"));
					}
					checkedForCSV = true;
				}

				AccountImportLine parsedLine = processAccountImportFileLine(line);
				parsedLine.lineNumber = lineNo;

				if (parsedLine != null) {
					lines.add(parsedLine);
				}
			}
		} catch (Exception e) {
			// Any failure, including the CSV and name-length errors, aborts the whole import. It
			// is rethrown with the 1-based line number, which counts blank lines too.
			throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.error-processing-line", String.valueOf(lineNo), e.getMessage()));
		}

		reportSyncStatus("AccountSyncOperations.parse-finish");

		return lines;
	}
	
	private int countChars(String str, char chIn)
	{
		int c = 0;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == chIn) {
				c++;
			}
		}
		return c;
	}

	private void reportSyncStatus(String messageKey, String... args)
	{
		reportSyncStatus(getCurrentlyRunningTask(), messageKey, args);
	}
	
	private void reportSyncStatus(TaskStatus ts, String messageKey, String... args) 
	{
		// update the task status message
		String message = Messages.getString(getClass(), messageKey, args);

		if (ts != null) {
			ts.setMessage(message);
		}

		if (logger.isDebugEnabled()) logger.debug(message);
	}

	private void reportSyncWarning(AccountSyncResponse response, String messageKey, String... args) 
	{
		TaskStatus ts = getCurrentlyRunningTask();
		
		String message = Messages.getString(getClass(), messageKey, args);

		// record a message for later
		if (response != null) {
			response.addWarningMessage(message);
		}
		
		// also update the sync status so the user can possible pick up on this
		if (ts != null) {			
			// prepend the message with the warning prefix
			String warning = Messages.getString(getClass(), "AccountSyncOperations.warning");
			ts.setMessage(warning + message);
		}

		logger.warn(message);
	}

	private void reportSyncError(AccountSyncResponse response, String message) 
	{
		TaskStatus ts = getCurrentlyRunningTask();
		
		// record a message for later
		if (response != null) {
			response.addErrorMessage(message);
		}

		// Reporting an error also ends the running task. Later status updates in the same call
		// therefore reach no task, and isSyncRunning() returns false.
		if (ts != null) {
			ts.setMessage(message);
			ts.setComplete(true);
			setCurrentlyRunningTask(null);
		}

		logger.error(message);
	}

	private AccountImportLine processAccountImportFileLine(String line) throws ServiceException
	{
		AccountImportLine l = new AccountImportLine();

		// String.split drops trailing empty fields, so a line may yield fewer than eleven fields.
		// Columns that are absent or blank keep their null default, and needsUpdate reads null as
		// "leave unchanged".
		String[] fields = line.split("\\t");

		for (int i = 0; i < fields.length; i++) {
			String value = StringUtils.trimToEmpty(fields[i]);

			switch (i) {
			case AccountImportLine.PARENT_NAME:
				if (StringUtils.isEmpty(value)) {
					// A blank parent name drops the whole line, whatever the other columns hold.
					return null; // a blank parent we don't worry
				} else {
					// A name over 250 characters is not truncated. It fails the entire import.
					if (value.length() > 250) {
						throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.parent-account-name-too-long"));
					} else {
						l.parentName = StringDataUtils.sanitiseString(value);
					}
				}
				break;

			case AccountImportLine.SUBACCOUNT_NAME:
				if (!StringUtils.isEmpty(value)) {
					if (value.length() > 250) {
						throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.sub-account-name-too-long"));
					} else {
						l.subName = StringDataUtils.sanitiseString(value);
					}
				}
				break;

			case AccountImportLine.ENABLED:
				// Y and N match case-insensitively. Any other text leaves the flag null, so the
				// account's current value is kept.
				if (value.toUpperCase().equals("Y")) {
					l.enabled = true;
				} else if (value.toUpperCase().equals("N")) {
					l.enabled = false;
				}
				break;

			case AccountImportLine.PIN:
				if (!StringUtils.isEmpty(value)) {
					l.pin = StringDataUtils.sanitiseString(value);
				}
				break;

			case AccountImportLine.BALANCE:
				// parse the balance
				if (!StringUtils.isEmpty(value)) {
					try {
						l.balance = Double.parseDouble(value);
					} catch (NumberFormatException nfe) {
						// One unparseable balance aborts the whole import, not just this line.
						throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.invalid-balance", value));
					}
				}
				break;

			case AccountImportLine.RESTRICTED:
				if (value.toUpperCase().equals("Y")) {
					l.restricted = true;
				} else if (value.toUpperCase().equals("N")) {
					l.restricted = false;
				}
				break;

			case AccountImportLine.USERS: {
				l.users = SetOperation.parseSetOperation(value, new Function<String, String>() {
					@Override
					public String apply(String userName) {
						return UserUtils.normaliseUsername(userName);
					}
				});
				break;
			}

			case AccountImportLine.GROUPS: {
				l.groups = SetOperation.parseSetOperation(value, new Function<String, String>() {
					@Override
					public String apply(String groupName) {
						// The built-in groups are accepted by their display name in either the US
						// or the default locale. They are turned into their internal names before
						// any lookup.
						if (groupName.equals(Group.getAllUsersDisplayName(Locale.US)) || groupName.equals(Group.getAllUsersDisplayName(Locale.getDefault()))) {
							groupName = "!!All Users!!";
						} 
						else if (groupName.equals(Group.getInternalUsersDisplayName(Locale.US)) || groupName.equals(Group.getInternalUsersDisplayName(Locale.getDefault()))) {
							groupName = "!!Internal Users!!";
						}
						return groupName;
					}
				});
				break;
			}

			case AccountImportLine.INVOICE_OPTION:
				if (!StringUtils.isBlank(value)) {
					l.invoiceOption = AccountInvoiceOption.getEnum(LocaleUtils.upperCaseUSLocale(value));
				}
				break;

			case AccountImportLine.COMMENT_OPTION:
				if (!StringUtils.isBlank(value)) {
					l.commentOption = AccountCommentOption.getEnum(LocaleUtils.upperCaseUSLocale(value));
				}
				break;

			case AccountImportLine.NOTES:
				if (!StringUtils.isBlank(value)) {
					l.notes = StringDataUtils.sanitiseString(value);
				}
				break;

			default:
				// skip unknown columns.
				break;
			}
		}
		return l;
	}
	
    /**
     * Perform operations on a selection of <code>Account</code>s.
     * 
     * @param taskStatus 
     * @param filter
     *            the filter to apply to the list of accounts.
     * @param currentUser
     *            the logged in account editor that is performing the bulk operation.
     * @param changeBalance
     *            whether or not we are trying to change the credit balance of some accounts.
     * @param setBalance
     *            if the <code>changeBalance</code> parameter is set to true, this parameter can be set to true to only set the balance of all <code>Account</code>s provided, as opposed to
     *            adjusting the balance.
     * @param balanceChangeValue
     * @param transactionType
     * @param transactionComment
     * @param restricted
     * @param disableUntil
     * @param invoicing
     * @param comments
     * @param applyCostAdjustment
     * @param costAdjustmentRate
     * @param schedulePeriod
     * @param customSchedulePeriod
     * @param scheduleAmount
     * @param maxAccumulationAmount
     * @param addGroups
     * @param removeGroups
     * @param addUsers
     * @param removeUsers
     * @param deleteSharedAccounts
     *            whether the selected accounts are deleted.
     * @return true if the operation completed.
     */
	public boolean bulkOperations(TaskStatus taskStatus, SharedAccountFilter filter, String currentUser, boolean changeBalance, boolean setBalance, double balanceChangeValue, 
    		AccountTransactionType transactionType, String transactionComment, Boolean restricted, DisableUntilPeriodEnum disableUntil, 
    		AccountInvoiceOption invoicing, AccountCommentOption comments, Boolean applyCostAdjustment, int costAdjustmentRate, SchedulePeriodEnum schedulePeriod, String customSchedulePeriod, double scheduleAmount, double maxAccumulationAmount, 
    		List<Group> addGroups, List<Group> removeGroups, List<User> addUsers, List<User> removeUsers, boolean deleteSharedAccounts) 
    {
    	// taskStatus must not be null, since it is marked complete here and again in the finally
    	// block.
    	if (isSyncRunning()) {
			String inProgressMsg = Messages.getString(getClass(), "AccountSyncOperations.error-oper-in-progress");
			taskStatus.setMessage(inProgressMsg);
			logger.error(inProgressMsg);
			taskStatus.setComplete(true);
			return false;
		} 
    	
		setCurrentlyRunningTask(taskStatus);

		logger.info("Starting bulk account operation");
		
		// helper variable
		int i = 0;

    	// create the account update template
    	AccountUpdateTemplate tmpl = new AccountUpdateTemplate();
    	tmpl.setRestricted(restricted);
    	tmpl.setDisabledUntil(disableUntil);
    	tmpl.setInvoicing(invoicing);
    	tmpl.setComments(comments);
		tmpl.setCostAdjustmentRate(costAdjustmentRate);
		tmpl.setApplyCostAdjustmentRate(applyCostAdjustment);
		tmpl.setSchedulePeriod(schedulePeriod);
		
		// Schedule amounts apply only when a schedule period is chosen, and the custom period only
		// for CUSTOM.
		if (schedulePeriod != SchedulePeriodEnum.NONE) {
			tmpl.setScheduleAmount(scheduleAmount);
			
			if (schedulePeriod == SchedulePeriodEnum.CUSTOM) {
				tmpl.setCustomSchedulePeriod(customSchedulePeriod);
			}
			
			tmpl.setMaxAccumulationAmount(maxAccumulationAmount);
		}
		
		tmpl.setAddGroup(addGroups);
		tmpl.setRemoveGroup(removeGroups);
		tmpl.setAddUser(addUsers);
		tmpl.setRemoveUser(removeUsers);
    	
		// filter the shared accounts and retrieve
		List<Account> accounts;
		try {
			accounts = getAccountManager().findSharedAccounts(filter, null, false, -1, -1);
			
			// signal the update start
			reportSyncStatus(taskStatus, "AccountSyncOperations.bulk-start");
			
	    	for (Account a : accounts) {
	    		i++;
	    		
	    		// we are doing some hefty work here so flush regularly
				if ((i % FLUSH_ITERATIONS) == 0) {
					getAccountManager().flushAndClearSession();
					if ((i % UPDATE_REPORT_STATUS_ITERATIONS) == 0) {
						reportSyncStatus(taskStatus, "AccountSyncOperations.operation-progress", String.valueOf(i));
					}
				}
	    		
	    		// An empty template skips the settings write, so a balance-only or delete-only run
	    		// touches just those.
	    		if (tmpl.hasUpdateValues()) {
	    			// update the account
	    			getAccountManager().updateSettingsTxn(a.getId(), tmpl);
	    		}
	    		
	    		// A set replaces the balance with balanceChangeValue, while an adjust adds it. For
	    		// example, 5 on a balance of 20 gives 5 or 25.
	    		if (changeBalance) {
	    			if (setBalance) {
	    				getAccountManager().setBalanceTxn(a.getId(), balanceChangeValue, transactionType, transactionComment);
	    			} else {
	    				getAccountManager().adjustBalanceTxn(a.getId(), balanceChangeValue, transactionType, transactionComment);
	    			}	    			
	    		}
	    		
	    		if (deleteSharedAccounts) {
	    			getAccountManager().deleteAccountTxn(a.getId());
	    		}
	    	}

			// i counts every account the filter matched, which is the number deleted when deletion
			// is on.
			if (deleteSharedAccounts) {
				getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "AccountSyncOperations.deleted-shared-accounts", currentUser, String.valueOf(i));
			}

			// ensure the last updated time of the shared accounts is
			// updated since we have done multiple operations
			if (i > 0 && tmpl.hasUpdateValues()) {
				// this is here because we're changing some properties of this account
				getAccountManager().updateSharedAccountLastModifiedTime();
			}
			
			// we are finished
			reportSyncStatus(taskStatus, "AccountSyncOperations.bulk-finish", String.valueOf(i));
			
		} catch (Exception e) {
			// On failure the method returns false. The finally block still completes the task and
			// frees the slot.
			String msg = Messages.getString(getClass(), "AccountSyncOperations.unknown-error");
			if (taskStatus != null) {
				taskStatus.setMessage(msg);
			}
			logger.error(msg, e);
			return false;
		} finally {
			// mark the task status as complete
			taskStatus.setComplete(true);
			setCurrentlyRunningTask(null);
		}
    			
		logger.info("Completed bulk account operation");
		
		return true;
    }
    
    /**
     * One parsed import line. The constants are the zero-based tab column positions, and a null
     * field means "leave unchanged".
     */
    private static class AccountImportLine
    {
		public static final int PARENT_NAME = 0;
		public static final int SUBACCOUNT_NAME = 1;
		public static final int ENABLED = 2;
		public static final int PIN = 3;
		public static final int BALANCE = 4;
		public static final int RESTRICTED = 5;
		public static final int USERS = 6;
		public static final int GROUPS = 7;
		public static final int INVOICE_OPTION = 8;
		public static final int COMMENT_OPTION = 9;
		public static final int NOTES = 10;

		public String parentName = null;
		/**
		 * An empty rather than null sub name marks a parent account. It also lets
		 * importContainsAccount compare sub names without a null check.
		 */
		public String subName = "";
		public Boolean enabled = null;
		public  String pin = null;
		public Double balance = null;
		public Boolean restricted = null;
    	public SetOperation<String> users = null;
    	public SetOperation<String> groups = null;
		public AccountInvoiceOption invoiceOption = null;
		public AccountCommentOption commentOption = null;
		public String notes = null;
		public int lineNumber;

		public AccountImportLine() 
		{
			clear();
		}

		public void clear() 
		{
			parentName = null;
			subName = "";
			enabled = null;
			pin = null;
			balance = null;
			restricted = null;
	    	users = null;
	    	groups = null;
			invoiceOption = null;
			commentOption = null;
			notes = null;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
		}
	}
    
    public static class SetOperation<T> {
    	
    	public static enum Operation {
    		Add,
    		Remove,
    		Clear,
    		Replace,
    		None;    		
    	}
		private final Operation _operation;
    	private final Set<T> _values;
    	
    	public SetOperation(Operation operation, Set<T> values) {
			Preconditions.checkNotNull(operation);
			_operation = operation;
    		if (values == null) {
    			_values = Collections.emptySet();
    		} else {
    			_values = values;
    		}
		}
    	
    	public Operation getOperation() {
			return _operation;
		}
    	
    	public Set<T> getValues() {
			return _values;
		}
    	
    	/**
    	 * Clear and Replace always act, even with no values, so a Replace parsed from "|" unlinks
    	 * every current member. None never acts. Add and Remove act only when they carry at least
    	 * one value.
    	 */
    	public boolean isNoOp() {
    		switch (_operation) {
    			case Clear:
    			case Replace:
    				return false;
    			case None:
    				return true;
    		}
    		return _values.size() == 0;
    	}
    	
    	@Override
    	public String toString() {			
			return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    	}

		/**
		 * Parses a users or groups column. A blank value gives NONE and a lone "-" gives CLEAR. A
		 * leading "+" means Add, any other leading "-" means Remove, and no prefix means Replace.
		 * Items are split on "|" with the spaces around it dropped. Blank items are skipped, and
		 * items the parser maps to null are left out. For example "+alice | bob" gives Add {alice,
		 * bob}, and "-bob" gives Remove {bob}.
		 */
		@SuppressWarnings("unchecked")
		public static <V> SetOperation<V> parseSetOperation(String value, Function<String, V> itemParser) 
    	{
    		value = StringUtils.trimToNull(value);
    		if (value == null) {
    			// NONE and CLEAR are shared instances that hold an empty immutable set, so casting
    			// them to any element type never exposes a value of the wrong type.
    			return (SetOperation<V>) (SetOperation<?>) NONE;
    		}
    		if (value.equals("-")) {
    			return (SetOperation<V>) (SetOperation<?>) CLEAR;
    		} else {
    			Operation operation;
    			if (value.startsWith("+")) {
    				operation = Operation.Add;
    				value = value.substring(1);
    			} else if (value.startsWith("-")) {
    				operation = Operation.Remove;    			
    				value = value.substring(1);
    			} else {
    				operation = Operation.Replace;
    			}
    			Set<V> values = Sets.newHashSet();
    			for (String item : value.split("\\s*\\|\\s*")) {
    				if (!StringUtils.isBlank(item)) {
    					V parsed = itemParser.apply(item);
    					if (parsed != null) {
	    					values.add(parsed);
    					}
    				}
    			}
    			return new SetOperation<V>(operation, values);
    		}
    	}
    	
		private static final SetOperation<Object> NONE;
        private static final SetOperation<Object> CLEAR;
    	
		static {
			NONE = new SetOperation<Object>(Operation.None, null);
			CLEAR = new SetOperation<Object>(Operation.Clear, null);
		}
    }
}
