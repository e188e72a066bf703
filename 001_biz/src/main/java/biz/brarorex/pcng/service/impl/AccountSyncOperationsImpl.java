/*
 * Synchronises shared accounts, meaning parent accounts and their sub accounts, with an external
 * source, and applies bulk changes to a filtered set of shared accounts. The source can be a
 * tab-separated text file on disk, an uploaded stream, or a directory tree whose folder names
 * become account names. Each entry point claims the single running-task slot, parses the source
 * into AccountImportLine records, then takes one of two paths. In test mode it only counts what
 * would change. Otherwise it creates and updates accounts, links and unlinks users and groups, and
 * can delete accounts missing from the source. A sync and a bulk operation cannot overlap: the
 * volatile current-task field is checked and set under this object's monitor, and is released in
 * finally blocks or by reportSyncError.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSyncIntervalEnum;
import biz.brarorex.pcng.domain.AccountSyncSourceEnum;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.AccountSyncUtils;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSyncOperationsImpl implements AccountSyncOperations {

    private static final Logger logger = LoggerFactory.getLogger(AccountSyncOperationsImpl.class);

    static final int FLUSH_ITERATIONS = 100; // How often to flush account changes

    /**
     * Only checked inside the flush branch, so status is reported at line indices that are
     * multiples of both this value and FLUSH_ITERATIONS; with both at 100 that is every flush.
     */
    static final int SYNC_REPORT_STATUS_ITERATIONS = 100; // How often to report status during sync parsing

    /**
     * In the non-test delete loop this value alone decides both flushing and reporting; in the
     * test delete loop and in bulk operations it is nested inside the FLUSH_ITERATIONS check.
     */
    static final int UPDATE_REPORT_STATUS_ITERATIONS = 100; // How often to report status during other operations

    /**
     * The managers and the transaction helper are injected through setters and read through
     * getters without null checks, so they must all be set before any sync or bulk method runs.
     */
    private AccountManager _accountManager;

    private ApplicationLogManager _applicationLogManager;

    private BackgroundTaskManager _backgroundTaskManager;

    private ConfigManager _configManager;

    private CreditSourceManager _creditSourceManager;

    private GroupManager _groupManager;

    private UserManager _userManager;

    /**
     * The currently running sync or bulk task, or null if none is running.
     */
    @Nullable
    private volatile TaskStatus _currentlyRunningTask;

    /**
     * Used by computeAccountChanges, updateAccountUsers and updateAccountGroups to load an account
     * and read its attributes, users or groups inside one transaction; a null result fails the
     * checkState that follows each call.
     */
    private TransactionHelper transactionHelper;

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        this._accountManager = accountManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        this._creditSourceManager = creditSourceManager;
    }

    public GroupManager getGroupManager() {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this._groupManager = groupManager;
    }

    public BackgroundTaskManager getBackgroundTaskManager() {
        return _backgroundTaskManager;
    }

    public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        this._backgroundTaskManager = backgroundTaskManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    public void setTransactionHelper(final TransactionHelper txnReq) {
        this.transactionHelper = txnReq;
    }

    public TransactionHelper getTransactionHelper() {
        return transactionHelper;
    }

    @Override
    public boolean isSyncRunning() {
        // True while either a sync or a bulk operation holds the slot, because both claim the same
        // field.
        return getCurrentlyRunningTask() != null;
    }

    @Override
    @Nullable
    public TaskStatus getCurrentlyRunningTask() {
        return _currentlyRunningTask;
    }

    /**
     * Public so the slot can be set directly; within this class it is set when a task is claimed
     * and cleared by the finally blocks and by reportSyncError.
     */
    public void setCurrentlyRunningTask(@Nullable TaskStatus currentlyRunningTask) {
        this._currentlyRunningTask = currentlyRunningTask;
    }

    @Override
    public AccountSyncResponse performHourlyAccountSync() {
        // The empty response is returned unchanged on non-primary servers and when the interval is
        // not hourly, so its counts read zero.
        AccountSyncResponse response = new AccountSyncResponse();
        if (!ServerConfig.getInstance().getServerType().isPrimary()) {
            return response;
        }

        // The configured value is compared by name with HOURLY; any other value, including an
        // unset one, skips the sync.
        if (isHourlyConfigInterval("account.sync.interval")) {
            logger.info("Performing hourly account sync");
            response = performScheduledAccountSync();
            logger.info("Hourly account sync complete. Added {} accounts, updated {} accounts.", response.getCreated(),
                    response.getUpdated());
        }
        return response;
    }

    boolean isHourlyConfigInterval(final String configName) {
        return AccountSyncIntervalEnum.HOURLY.getName().equals(getConfigManager().getString(configName));
    }

    @Override
    public AccountSyncResponse performScheduledAccountSync() {
        AccountSyncResponse response = new AccountSyncResponse();
        // This early check avoids building a task status when busy; the binding guard is
        // startSyncTask, which rechecks under the lock.
        if (isSyncRunning()) {
            return response;
        }

        final TaskStatus taskStatus = new TaskStatus(Messages.getString(getClass(), "scheduled-sync"), "account_op");
        final AccountSyncSourceEnum importType = AccountSyncSourceEnum.getEnum(
                getConfigManager().getString("account.sync.source-type"));
        final String path = getConfigManager().getString("account.sync.path");
        // Scheduled runs always pass test=false and delete=false, so they never delete accounts;
        // any source type other than text file or directory leaves the response empty.
        if (importType == AccountSyncSourceEnum.TEXT_FILE) {
            response = syncAccountsAgainstFile(taskStatus, path, false, false);
        } else if (importType == AccountSyncSourceEnum.DIRECTORY) {
            boolean importSubdirs = getConfigManager().getBoolean("account.sync.import-subdirectories");
            response = syncAccountsAgainstDirectory(taskStatus, path, false, false, importSubdirs);
        }

        // Only the first error is quoted, followed by the total count. For example, three errors
        // log the first message plus the more-errors text with "3".
        if (!response.getErrorMessages().isEmpty()) {
            String errorMessage = Messages.getString(getClass(), "AccountSyncOperations.schedule-error",
                    response.getErrorMessages().getFirst());
            if (response.getErrorMessages().size() > 1) {
                errorMessage = errorMessage + Messages.getString(getClass(), "AccountSyncOperations.more-errors",
                        String.valueOf(response.getErrorMessages().size()));
            }
            _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, errorMessage);
        }

        // Warnings are formatted with the same message keys as errors but are written to the
        // application log at WARNING level.
        if (!response.getWarningMessages().isEmpty()) {
            String warningMessage = Messages.getString(getClass(), "AccountSyncOperations.schedule-error",
                    response.getWarningMessages().getFirst());
            if (response.getWarningMessages().size() > 1) {
                warningMessage = warningMessage + Messages.getString(getClass(), "AccountSyncOperations.more-errors",
                        String.valueOf(response.getWarningMessages().size()));
            }
            _applicationLogManager.logRaw("", ApplicationLogLevelEnum.WARNING, warningMessage);
        }

        return response;
    }

    @Override
    public AccountSyncResponse syncAccountsAgainstDirectory(TaskStatus taskStatus,
            String dirPath,
            boolean test,
            boolean delete,
            boolean loadSubDirs) {
        AccountSyncResponse response = new AccountSyncResponse();
        try {
            // When another task holds the slot, an empty response is returned; the finally block
            // still marks this taskStatus complete, but its identity check leaves the other task's
            // slot untouched.
            if (!startSyncTask(taskStatus)) {
                return response;
            }

            // A failed validation has already recorded its error through reportSyncError, which
            // also completes the task and releases the slot.
            if (!validateSharedAccountSync(AccountSyncSourceEnum.DIRECTORY, response, dirPath)) {
                // already reported...
                return response;
            }
            logger.debug("Starting account sync with dir: {}, test: {}, delete: {}. Load sub-accounts: {}", dirPath,
                    Boolean.valueOf(test), Boolean.valueOf(delete), Boolean.valueOf(loadSubDirs));
            File f = new File(dirPath);
            // The path must be a readable directory; anything else, including a plain file,
            // produces the cant-read-dir error instead of a sync.
            if (f.isDirectory() && f.canRead()) {
                response = syncAccounts(getAccountsFromDirectory(f, loadSubDirs), test, delete);
            } else {
                reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-dir", f.getAbsolutePath()));
            }
        } catch (ServiceException e) {
            reportSyncError(response, e.getMessage());
            logger.error("Error synchronizing accounts from directory: {}", e.getMessage());
        } catch (Exception e) {
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
            logger.error("Error synchronizing accounts from directory: {}", e.getMessage(), e);
        } finally {
            // The == check releases the slot only if it still belongs to this call, so a rejected
            // call, or one already cleared by reportSyncError, cannot release another running
            // task.
            taskStatus.setComplete(true);
            if (getCurrentlyRunningTask() == taskStatus) {
                setCurrentlyRunningTask(null);
            }
        }
        return response;
    }

    /**
     * Synchronized so that the running check and the claim happen atomically; bulkOperations uses
     * the same monitor, so sync and bulk work exclude each other. The task is registered with the
     * background task manager before it is published as current.
     */
    synchronized boolean startSyncTask(final TaskStatus taskStatus) {
        if (isSyncRunning()) {
            // prevent concurrent imports
            return false;
        }

        getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
        setCurrentlyRunningTask(taskStatus);
        return true;
    }

    @Override
    public AccountSyncResponse syncAccountsAgainstFile(TaskStatus taskStatus, String filePath, boolean test, boolean delete) {
        AccountSyncResponse response = new AccountSyncResponse();
        try {
            if (!startSyncTask(taskStatus)) {
                return response;
            }

            if (!validateSharedAccountSync(AccountSyncSourceEnum.TEXT_FILE, response, filePath)) {
                // already reported...
                return response;
            }

            logger.debug("Starting account sync with file: {}, test: {}, delete: {}", filePath, Boolean.valueOf(test),
                    Boolean.valueOf(delete));

            File f = new File(filePath);
            if (f.isFile() && f.canRead()) {
                // An empty file gets its own error, distinct from the unreadable case, and no
                // parsing is attempted.
                if (f.length() == 0) {
                    reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.empty-file", f.getAbsolutePath()));
                } else {
                    // Try-with-resources closes the reader whether parsing succeeds or throws.
                    // FileNotFoundException can still arise if the file disappears between the
                    // checks above and the open.
                    try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                        response = syncAccounts(getAccountsFromFile(reader), test, delete);
                    } catch (FileNotFoundException fnfe) {
                        reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-file", f.getAbsolutePath()));
                    }
                }
            } else {
                reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.cant-read-file", f.getAbsolutePath()));
            }
        } catch (ServiceException e) {
            reportSyncError(response, e.getMessage());
            logger.error("Error synchronizing accounts from file: {}", e.getMessage());
        } catch (Exception e) {
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
            logger.error("Error synchronizing accounts from file: {}", e.getMessage(), e);
        } finally {
            taskStatus.setComplete(true);
            if (getCurrentlyRunningTask() == taskStatus) {
                setCurrentlyRunningTask(null);
            }
        }
        return response;
    }

    @Override
    public AccountSyncResponse syncAccountsAgainstUploadFile(TaskStatus taskStatus,
            InputStream inputStream,
            String charset,
            boolean test,
            boolean delete) {
        AccountSyncResponse response = new AccountSyncResponse();

        try {
            if (!startSyncTask(taskStatus)) {
                return response;
            }

            // A blank charset falls back to the JVM default charset.
            if (StringUtils.isBlank(charset)) {
                charset = Charset.defaultCharset().name();
            }

            logger.debug("Starting account sync with upload file. Charset: {}, test: {}, delete: {}", charset,
                    Boolean.valueOf(test), Boolean.valueOf(delete));

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset))) {
                // available() returning 0 is treated as an empty upload. Any IOException,
                // including an unsupported charset name rejected by InputStreamReader, is reported
                // with the same zero-length message.
                if (inputStream.available() != 0) {
                    response = syncAccounts(getAccountsFromFile(reader), test, delete);
                } else {
                    reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.zero-length"));
                }
            } catch (IOException ioe) {
                reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.zero-length"));
            }
        } catch (ServiceException e) {
            reportSyncError(response, e.getMessage());
            logger.error("Error synchronizing accounts from uploaded file: {}", e.getMessage());
        } catch (Exception e) {
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.unknown-error", e.getMessage()));
            logger.error("Error synchronizing accounts from uploaded file: {}", e.getMessage(), e);
        } finally {
            taskStatus.setComplete(true);
            if (getCurrentlyRunningTask() == taskStatus) {
                setCurrentlyRunningTask(null);
            }
        }
        return response;
    }

    /**
     * Reports back any setup issues preventing shared account sync. Returns true if the sync may proceed.
     */
    private boolean validateSharedAccountSync(final AccountSyncSourceEnum syncSource,
            final AccountSyncResponse response,
            String importPath) {
        // make sure shared account sync is available
        if (!SecurityConfig.isSharedAccountSyncAvailable()) {
            // Three gates in order: the feature must be available, the path must resolve, and the
            // resolved path must be permitted. Each failure reports through reportSyncError, which
            // also releases the task.
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.sync-disabled"));
            return false;
        }

        // make sure file/dir is valid
        String path = AccountSyncUtils.getAccountSyncAbsolutePath(syncSource, importPath);
        // A null result means the path could not be resolved to an absolute path for this source
        // type; the error quotes the caller's original path.
        if (path == null) {
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.sync-dir-file-invalid", importPath));
            return false;
        }

        // make sure the path is allowed
        if (!SecurityConfig.isSharedAccountSyncDirectoryAllowed(path)) {
            reportSyncError(response, Messages.getString(getClass(), "AccountSyncOperations.sync-dir-not-allowed", path));
            return false;
        }

        return true;
    }

    /**
     * Either branch builds a fresh response, which replaces the caller's empty one.
     */
    private AccountSyncResponse syncAccounts(List<AccountImportLine> lines, boolean test, boolean delete) {
        AccountSyncResponse response;
        if (test) {
            response = syncAccountsTestMode(lines, delete);
        } else {
            response = syncAccounts(lines, delete);
        }
        return response;
    }

    /**
     * Mirrors the real sync's decisions but only counts them; no account, link or balance is
     * written, although the session is still flushed periodically.
     */
    private AccountSyncResponse syncAccountsTestMode(List<AccountImportLine> lines, boolean delete) {
        AccountSyncResponse response = new AccountSyncResponse();
        reportSyncStatus("AccountSyncOperations.sync-start");

        // used to keep track of which accounts we processed
        Set<String> existingParentAccounts = Sets.newHashSet();

        final StopWatch stopWatch = new StopWatch("Sync Account (Test)");
        stopWatch.start();
        stopWatch.split("start create/update accounts");
        for (int lineNo = 0; lineNo < lines.size(); lineNo++) {
            // time to flush?
            if (lineNo % FLUSH_ITERATIONS == 0 && lineNo != 0) {
                // clear the cache
                getAccountManager().flushAndClearSession();

                if (lineNo % SYNC_REPORT_STATUS_ITERATIONS == 0) {
                    stopWatch.split(lineNo + " lines parsed");
                    reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lineNo),
                            String.valueOf(response.getCreated()),
                            String.valueOf(response.getUpdated()));
                }
            }

            AccountImportLine l = lines.get(lineNo);
            Preconditions.checkState(l.parentName != null, "Invalid import line without valid account");
            Account a = getAccountManager().getSharedAccountByName(l.parentName, l.subName);

            boolean isParent = l.isParent();
            // A missing sub account whose parent is neither seen earlier in this run nor found in
            // the database counts twice. For example, "Dept/Sales" with neither existing adds 2,
            // and a later "Dept/Marketing" adds only 1 because "dept" is then recorded.
            if (a == null) {
                // new account
                response.incrementCreated();
                if (!isParent && !existingParentAccounts.contains(l.parentName.toLowerCase())) {
                    // the parent is only counted once, check whether it already exists
                    if (getAccountManager().getSharedAccountByName(l.parentName, "") == null) {
                        // parent does not already exist
                        response.incrementCreated();
                    }
                }
            } else {
                // Only fields present in the line can count as a change, because each needsUpdate
                // returns false for a null source. PINs are compared against the parent PIN or the
                // sub PIN by line type, without the uniqueness check the real sync performs.
                boolean updated = needsUpdate(!a.isCurrentlyDisabled(), l.enabled);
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
                // User and group differences are checked only if no attribute already differs,
                // since one difference is enough to count the account; test=true keeps them from
                // linking or unlinking anything.
                if (!updated && updateAccountUsers(a.getId(), l, response, true)) {
                    updated = true;
                }
                if (!updated && updateAccountGroups(a.getId(), l, response, true)) {
                    updated = true;
                }
                if (updated) {
                    response.incrementUpdated();
                }
            }

            // The line's parent name is recorded in lower case for both parent and sub lines, so a
            // parent referenced only through its sub accounts is not counted as deleted.
            existingParentAccounts.add(l.parentName.toLowerCase());
        }
        stopWatch.split("end create/update accounts");

        // Counts accounts that the real sync would delete, skipping template accounts, without
        // deleting them.
        if (delete) {
            stopWatch.split("start delete accounts");
            List<Account> systemAccounts = getAccountManager().findSharedAccounts("", null, false, -1, -1);
            reportSyncStatus("AccountSyncOperations.sync-delete-started", String.valueOf(systemAccounts.size()));
            int count = 0;
            for (Account systemAccount : systemAccounts) {
                if (!systemAccount.isTemplateAccount()) {
                    // template account cannot be deleted
                    if (!importContainsAccount(lines, existingParentAccounts, systemAccount)) {
                        response.incrementDeleted();
                    }
                }
                count++;

                // time to flush?
                if (count % FLUSH_ITERATIONS == 0 && count != 0) {
                    // clear the cache
                    getAccountManager().flushAndClearSession();

                    if (count % UPDATE_REPORT_STATUS_ITERATIONS == 0) {
                        stopWatch.split(count + " lines parsed");
                        reportSyncStatus("AccountSyncOperations.sync-delete-progress", String.valueOf(count),
                                String.valueOf(response.getDeleted()));
                    }
                }
            }
        }
        stopWatch.split("end delete accounts");
        stopWatch.stop();
        stopWatch.logResultsIfEnabled(LoggerFactory.getLogger(logger.getName()));

        recordSyncResults(response, true);
        return response;
    }

    /**
     * Applies each line in order: create the account if missing, diff and apply its attributes,
     * then apply user and group changes. Finally it optionally deletes shared accounts absent from
     * the import.
     */
    private AccountSyncResponse syncAccounts(List<AccountImportLine> lines, boolean delete) {
        AccountSyncResponse response = new AccountSyncResponse();
        logger.info("Starting account sync. Source lines: {} Delete: {}", lines.size(), delete);
        reportSyncStatus("AccountSyncOperations.sync-start");

        // used to keep track of which accounts we processed
        Set<String> existingParentAccounts = Sets.newHashSet();

        final StopWatch stopWatch = new StopWatch("Sync accounts");
        stopWatch.start();
        stopWatch.split("start create/update accounts. Input lines: " + lines.size());
        for (int lineNo = 0; lineNo < lines.size(); lineNo++) {
            // time to flush?
            if (lineNo % FLUSH_ITERATIONS == 0 && lineNo != 0) {
                getAccountManager().flushAndClearSession();

                if (lineNo % SYNC_REPORT_STATUS_ITERATIONS == 0) {
                    stopWatch.split(lineNo + " lines parsed. created: " + response.getCreated() + ". updated: " + response
                            .getUpdated());
                    reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lineNo),
                            String.valueOf(response.getCreated()),
                            String.valueOf(response.getUpdated()));
                }
            }

            final AccountImportLine importLine = lines.get(lineNo);
            Preconditions.checkState(importLine.parentName != null, "Invalid import line without valid account");

            boolean updated = false;
            boolean created = false;

            // Parent lines carry subName "" from AccountImportLine.clear(), which selects the
            // parent account itself.
            Account account = getAccountManager().getSharedAccountByName(importLine.parentName, importLine.subName);
            if (account == null) {
                // create the account before changing attributes
                account = createAccount(response, importLine.isParent(), importLine.parentName, importLine.subName);
                response.incrementCreated();
                created = true;
            }
            // The stored account's lower-case parent name is recorded here, used later by
            // importContainsAccount to keep parents during deletion.
            existingParentAccounts.add(account.getParentNameLower());
            final long accountId = account.getId();

            // The diff is computed inside a transaction against a freshly loaded account, then
            // written by a separate updateSettingsTxn call.
            final AccountUpdateTemplate updateTemplate = computeAccountChanges(accountId, importLine, response);
            if (updateTemplate.hasUpdateValues()) {
                logger.debug("Update account attributes: {}", updateTemplate);
                getAccountManager().updateSettingsTxn(accountId, updateTemplate);

                // need to update balance too if it's different
                if (updateTemplate.getBalance() != null && importLine.balance != null) {
                    getCreditSourceManager().setBalanceTxn(accountId, importLine.balance, AccountTransactionType.ADJUST, "");
                }
                updated = true;
            }

            // Associations are processed for new and existing accounts alike, after the attribute
            // update.
            if (updateAccountAssociations(accountId, importLine, response)) {
                updated = true;
            }
            // A newly created account is counted only as created, even if attributes or
            // associations were also applied to it.
            if (updated && !created) {
                // only count an account as updated if it's not also created
                response.incrementUpdated();
            }
        }
        // A final progress report uses the full line count, since the loop reports only at
        // multiples of 100; for example, 250 lines would otherwise last show 200.
        reportSyncStatus("AccountSyncOperations.sync-progress", String.valueOf(lines.size()), String.valueOf(response.getCreated()),
                String.valueOf(response.getUpdated()));
        stopWatch.split("end create/update accounts");

        stopWatch.split("start delete accounts");
        if (delete) {
            List<Account> systemAccounts = getAccountManager().findSharedAccounts("", null, false, -1, -1);
            reportSyncStatus("AccountSyncOperations.sync-delete-started", String.valueOf(systemAccounts.size()));
            int count = 0;
            for (Account systemAccount : systemAccounts) {

                // The flush and report happen before handling every 100th account, so at count 100
                // exactly 100 accounts have been processed.
                if (count % UPDATE_REPORT_STATUS_ITERATIONS == 0 && count != 0) {
                    // time to flush ?
                    getAccountManager().flushAndClearSession();
                    stopWatch.split("delete progress " + count + ". deleted: " + response.getDeleted());
                    reportSyncStatus("AccountSyncOperations.sync-delete-progress", String.valueOf(count),
                            String.valueOf(response.getDeleted()));
                }

                // Template accounts are never deleted. Any other account not matched by
                // importContainsAccount is counted and deleted immediately.
                if (!systemAccount.isTemplateAccount()) {
                    // template account cannot be deleted
                    if (!importContainsAccount(lines, existingParentAccounts, systemAccount)) {
                        response.incrementDeleted();
                        getAccountManager().deleteAccountTxn(systemAccount.getId());
                    }
                }
                count++;
            }
        }

        // update the last modified time of the accounts, if needed
        if (response.getUpdated() > 0 || response.getCreated() > 0 || response.getDeleted() > 0) {
            getAccountManager().updateSharedAccountLastModifiedTime();
        }

        stopWatch.split("end delete accounts");
        stopWatch.stop();
        stopWatch.logResultsIfEnabled(LoggerFactory.getLogger(logger.getName()));

        recordSyncResults(response, false);
        logger.info("Completed account sync");
        return response;
    }

    /**
     * Returns an update template holding only the differing fields; loading the account and
     * computing the diff share one transaction.
     */
    private AccountUpdateTemplate computeAccountChanges(final long accountId, final AccountImportLine importLine,
            final AccountSyncResponse response) {
        final AccountUpdateTemplate template = getTransactionHelper().runInTransaction(() -> {
            final Account account = getExistingAccount(accountId);
            final AccountUpdateTemplate accountUpdateTemplate = new AccountUpdateTemplate();
            computeAttributeChanges(account, importLine, accountUpdateTemplate, response);
            return accountUpdateTemplate;
        });
        Preconditions.checkState(template != null);
        return template;
    }

    /**
     * Updates accountUpdateTemplate. MUST BE RUN IN TRANSACTION.
     */
    private boolean computeAttributeChanges(final Account account, final AccountImportLine importLine,
            final AccountUpdateTemplate updateTemplate, final AccountSyncResponse response) {
        // The return value reflects attribute changes only. PIN handling runs last and sets a PIN
        // on the template only when the new PIN passes the uniqueness check.
        boolean updated = false;
        // The enabled flag maps onto a disable period: "N" on a currently enabled account sets
        // INDEFINITELY, and "Y" on a disabled one sets NOT_DISABLED.
        if (needsUpdate(!account.isCurrentlyDisabled(), importLine.enabled)) {
            updateTemplate.setDisabledUntil((importLine.enabled.booleanValue() ? DisableUntilPeriodEnum.NOT_DISABLED
                    : DisableUntilPeriodEnum.INDEFINITELY));
            updated = true;
        }
        if (needsUpdate(account.isRestricted(), importLine.restricted)) {
            updateTemplate.setRestricted(importLine.restricted);
            updated = true;
        }
        if (needsUpdate(account.getComments(), importLine.commentOption)) {
            updateTemplate.setComments(importLine.commentOption);
            updated = true;
        }
        if (needsUpdate(account.getInvoicing(), importLine.invoiceOption)) {
            updateTemplate.setInvoicing(importLine.invoiceOption);
            updated = true;
        }
        if (needsUpdate(account.getNotes(), importLine.notes)) {
            updateTemplate.setNotes(importLine.notes);
            updated = true;
        }
        // Balances are compared with a tolerance, so a tiny floating difference does not trigger a
        // balance adjustment.
        if (needsUpdate(account.getBalance(), importLine.balance)) {
            updateTemplate.setBalance(importLine.balance);
            updated = true;
        }

        handlePinUpdate(response, importLine, account, updateTemplate);
        return updated;
    }

    /**
     * Returns the persisted account; sub account creation first makes sure the parent exists,
     * creating and counting it if needed.
     */
    private Account createAccount(final AccountSyncResponse response, final boolean isParent, final String parentName,
            @Nullable final String subName) {
        long newAccountId;
        if (isParent) {
            logger.debug("Create top level account: {}", parentName);
            newAccountId = getAccountManager().createSharedParentAccountTxn(parentName);
        } else {
            // ensure parent exists
            final Account parent = getAccountManager().getSharedAccountByName(parentName, "");
            final long parentId;
            if (parent == null) {
                logger.debug("Create top level account: {}", parentName);
                parentId = getAccountManager().createSharedParentAccountTxn(parentName);
                response.incrementCreated();
            } else {
                parentId = parent.getId();
            }
            // Checked after the parent lookup, so a missing sub name can fail with
            // IllegalArgumentException after a new parent has already been created.
            Preconditions.checkArgument(subName != null, "sub account creation requires both parent and sub name");
            logger.debug("Create child account: {}\\{}", parentName, subName);
            newAccountId = getAccountManager().createSharedSubAccountTxn(parentId, subName);
        }
        // The new account is reloaded by id; getExistingAccount throws IllegalStateException if it
        // cannot be found.
        return getExistingAccount(newAccountId);
    }

    /**
     * Converts a missing account into IllegalStateException instead of returning null, so callers
     * can use the result directly.
     */
    private Account getExistingAccount(final long newAccountId) {
        final Account account = getAccountManager().getAccountById(newAccountId);
        Preconditions.checkState(account != null, "Target account not found");
        return account;
    }

    /**
     * Parent lines compare against the parent PIN and sub lines against the sub PIN; at most one
     * branch runs because the line type is fixed.
     */
    private boolean handlePinUpdate(final AccountSyncResponse response, final AccountImportLine line, final Account account,
            final AccountUpdateTemplate updateTemplate) {
        boolean updated = false;
        boolean parent = line.isParent();
        if (parent && needsUpdate(account.getParentPin(), line.pin)) {
            updated = checkPinForUniqueness(account, line, updateTemplate, response);
        }
        if (!parent && needsUpdate(account.getSubPin(), line.pin)) {
            updated = checkPinForUniqueness(account, line, updateTemplate, response);
        }
        return updated;
    }

    /**
     * Builds a detached Account carrying only the id and candidate PINs. For a parent line (null
     * parent) the parent PIN is the new PIN and the sub PIN is null. For a sub line the parent PIN
     * is copied from the parent and the sub PIN is the new PIN.
     */
    private Account createAccountObject(final Account account, @Nullable final Account parent, @Nullable final String parentPin) {
        Account tmp = new Account();
        tmp.setId(account.getId());
        tmp.setParent(parent);
        tmp.setParentPin(parent == null ? parentPin : parent.getParentPin());
        tmp.setSubPin(parent == null ? null : parentPin);
        return tmp;
    }

    private boolean checkPinForUniqueness(final Account account,
            final AccountImportLine importLine,
            final AccountUpdateTemplate updateTemplate,
            final AccountSyncResponse response) {
        // create tmp account obj with new pin
        Account tmp = createAccountObject(account, importLine.isParent() ? null : account.getParent(), importLine.pin);
        // A non-unique PIN is reported as a warning naming the account, PIN and source line
        // number, and is left off the template, so the account keeps its old PIN.
        boolean unique = getAccountManager().checkPinForUniqueness(tmp);

        if (!unique) {
            reportSyncWarning(response, "AccountSyncOperations.non-unique-pin-no", account.getDisplayName(), importLine.pin,
                    String.valueOf(importLine.lineNumber));
        } else {
            updateTemplate.setPin(importLine.pin);
        }

        // detach the temporary object from the parent
        tmp.setParent(null);
        return unique;
    }

    /**
     * Users and groups are both processed with no short-circuit, so a user change does not prevent
     * the group change from being applied.
     */
    private boolean updateAccountAssociations(final long accountId, final AccountImportLine importLine,
            final AccountSyncResponse response) {
        boolean updated = updateAccountUsers(accountId, importLine, response, false);
        if (updateAccountGroups(accountId, importLine, response, false)) {
            updated = true;
        }
        return updated;
    }

    /**
     * Returns whether the account's user links differ from what the line asks for; with test=true
     * it computes this without linking or unlinking. Lines with no user column, or a no-op
     * operation, return false without loading the account.
     */
    private boolean updateAccountUsers(long accountId, AccountImportLine importLine, AccountSyncResponse response, boolean test) {
        if (importLine.users != null && !importLine.users.isNoOp()) {
            List<User> currentUsers = getTransactionHelper().runInTransaction(() -> {
                Account account = getExistingAccount(accountId);
                logger.debug("Changing users for account: {} - {}", account.getDisplayName(), importLine.users);
                return account.getUsers();
            });
            Preconditions.checkState(currentUsers != null);

            boolean updated = false;
            // None never reaches this switch because isNoOp returns true for it.
            SetOperation.Operation operation = importLine.users.getOperation();
            Set<String> users = importLine.users.getValues();
            switch (operation) {
                case Add:
                case Replace:
                    // add users
                    for (String userName : users) {
                        // Presence is checked case-insensitively, so an existing "Alice" is not
                        // re-linked for "alice". Unknown users are warned about with the line
                        // number and skipped without counting as a change.
                        if (!containsUser(currentUsers, userName)) {
                            User u = getUserManager().getUser(userName);
                            if (u == null) {
                                // does not exist
                                reportSyncWarning(response, "AccountSyncOperations.user-doesnt-exist", getAcctNameFromLine(importLine),
                                        userName, String.valueOf(importLine.lineNumber));
                                continue;
                            }
                            updated = true;
                            if (!test) {
                                getAccountManager().linkAccountToUserTxn(accountId, u.getId());
                            }
                        }
                    }

                    // remove users, if replace
                    if (operation == SetOperation.Operation.Replace) {
                        // Replace then unlinks current users not in the set, using exact
                        // Set.contains matching. For example, current {alice, bob} with
                        // "carol|alice" links carol and unlinks bob.
                        for (User u : currentUsers) {
                            if (!users.contains(u.getUserName())) {
                                updated = true;
                                if (!test) {
                                    getAccountManager().unlinkAccountToUserTxn(accountId, u.getId());
                                }
                            }
                        }
                    }

                    break;
                case Remove:
                    // remove users
                    for (User u : currentUsers) {
                        if (users.contains(u.getUserName())) {
                            updated = true;
                            if (!test) {
                                getAccountManager().unlinkAccountToUserTxn(accountId, u.getId());
                            }
                        }
                    }
                    break;
                case Clear:
                    // remove all users
                    if (!currentUsers.isEmpty()) {
                        if (!test) {
                            for (User u : currentUsers) {
                                getAccountManager().unlinkAccountToUserTxn(accountId, u.getId());
                            }
                        }
                        updated = true;
                    }
                    break;
            }
            return updated;
        }
        return false;
    }

    /**
     * Same flow as updateAccountUsers, applied to group links; removal compares group names
     * case-insensitively through containsIgnoreCase.
     */
    private boolean updateAccountGroups(long accountId, AccountImportLine l, AccountSyncResponse response, boolean test) {
        if (l.groups != null && !l.groups.isNoOp()) {
            List<Group> currentGroups = getTransactionHelper().runInTransaction(() -> {
                Account account = getExistingAccount(accountId);
                logger.debug("Changing groups for account: {} - {}", account.getDisplayName(), l.groups);
                return account.getGroups();
            });
            Preconditions.checkState(currentGroups != null);

            boolean updated = false;
            SetOperation.Operation operation = l.groups.getOperation();
            Set<String> groups = l.groups.getValues();
            switch (operation) {
                case Add:
                case Replace:
                    // add groups
                    for (String groupName : groups) {
                        // Group presence is checked case-insensitively; groups unknown to the
                        // group manager produce a warning with the line number and are skipped.
                        if (!containsGroup(currentGroups, groupName)) {
                            Group g = getGroupManager().getGroup(groupName);
                            if (g == null) {
                                // does not exist
                                reportSyncWarning(response, "AccountSyncOperations.group-doesnt-exist", getAcctNameFromLine(l),
                                        groupName, String.valueOf(l.lineNumber));
                                continue;
                            }
                            updated = true;
                            if (!test) {
                                getAccountManager().linkAccountToGroupTxn(accountId, g.getId());
                            }
                        }
                    }

                    // remove groups, if replace
                    if (operation == SetOperation.Operation.Replace) {
                        for (Group g : currentGroups) {
                            if (!containsIgnoreCase(groups, g.getGroupName())) {
                                updated = true;
                                if (!test) {
                                    getAccountManager().unlinkAccountToGroupTxn(accountId, g.getId());
                                }
                            }
                        }
                    }

                    break;
                case Remove:
                    // remove groups
                    for (Group g : currentGroups) {
                        if (containsIgnoreCase(groups, g.getGroupName())) {
                            updated = true;
                            if (!test) {
                                getAccountManager().unlinkAccountToGroupTxn(accountId, g.getId());
                            }
                        }
                    }
                    break;
                case Clear:
                    // remove all groups
                    if (!currentGroups.isEmpty()) {
                        if (!test) {
                            for (Group g : currentGroups) {
                                getAccountManager().unlinkAccountToGroupTxn(accountId, g.getId());
                            }
                        }
                        updated = true;
                    }
                    break;
            }
            return updated;
        }
        return false;
    }

    /**
     * Builds the account's display name in the default locale for warning messages.
     */
    private String getAcctNameFromLine(AccountImportLine l) {
        return Account.makeDisplayName(l.parentName, l.subName, Locale.getDefault());
    }

    /**
     * Case-insensitive linear scan over the account's current groups.
     */
    private boolean containsGroup(List<Group> groups, String groupName) {
        for (Group group : groups) {
            if (group.getGroupName().equalsIgnoreCase(groupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive linear scan over the account's current users.
     */
    private boolean containsUser(List<User> users, String userName) {
        for (User user : users) {
            if (user.getUserName().equalsIgnoreCase(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive linear scan, used because the requested group names may differ in case from
     * stored ones.
     */
    private boolean containsIgnoreCase(Set<String> vals, String str) {
        for (String value : vals) {
            if (value.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, created 5 and updated 0 yields only the created message, while created 0 and
     * updated 0 yields "updated 0" so the result is never empty. The deleted message appears only
     * when something was deleted.
     */
    private void recordSyncResults(AccountSyncResponse response, boolean test) {
        if (response.getUpdated() > 0 || response.getCreated() == 0) {
            // report this stat only if 1. we updated an account, or 2. we did not create an account as well
            response.addStatusMessage(Messages.getString(getClass(), "AccountSyncOperations.updated-accounts",
                    String.valueOf(response.getUpdated())));
        }
        if (response.getCreated() > 0) {
            response.addStatusMessage(
                    Messages.getString(getClass(), "AccountSyncOperations.created-accounts", String.valueOf(response.getCreated())));
        }
        if (response.getDeleted() > 0) {
            response.addStatusMessage(
                    Messages.getString(getClass(), "AccountSyncOperations.deleted-accounts", String.valueOf(response.getDeleted())));
        }
        if (test) {
            reportSyncStatus("AccountSyncOperations.test-finished", String.valueOf(response.getCreated()),
                    String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
        } else {
            reportSyncStatus("AccountSyncOperations.sync-finished", String.valueOf(response.getCreated()),
                    String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
        }

        // The application log records only real syncs that made changes; test runs are never
        // logged there.
        if (!test && response.changesWereMade()) {
            _applicationLogManager.logInfo(getClass(), "AccountSyncOperations.sync-performed", String.valueOf(response.getCreated()),
                    String.valueOf(response.getUpdated()), String.valueOf(response.getDeleted()));
        }
    }

    /**
     * A null source means the column was blank or unrecognised and leaves the value unchanged;
     * otherwise any difference counts.
     */
    private boolean needsUpdate(boolean dest, @Nullable Boolean src) {
        return (src != null && src.booleanValue() != dest);
    }

    /**
     * Comparison is case-sensitive, so notes differing only in case still count as a change.
     */
    private boolean needsUpdate(String dest, @Nullable String src) {
        return (src != null && !src.equals(dest));
    }

    /**
     * With a tolerance of 0.0001, a stored 10.0 against 10.00005 is unchanged, while against
     * 10.001 it needs an update.
     */
    private boolean needsUpdate(double dest, @Nullable Double src) {
        final double tolerance = 1e-4;
        return (src != null && (dest < src - tolerance || dest > src + tolerance));
    }

    /**
     * Compared by identity; null means no value was given.
     */
    private boolean needsUpdate(org.apache.commons.lang.enums.Enum dest, @Nullable org.apache.commons.lang.enums.Enum src) {
        return (src != null && src != dest);
    }

    /**
     * A parent account is kept if any line named it as a parent, including through a sub line. A
     * sub account needs a line matching both names ignoring case, which scans every line for each
     * account.
     */
    private boolean importContainsAccount(final List<AccountImportLine> lines, Set<String> existingParentAccounts,
            final Account account) {
        if (account.isParentAccount()) {
            return existingParentAccounts.contains((account.getParentName().toLowerCase()));
        }

        for (AccountImportLine l : lines) {
            if (StringUtils.equalsIgnoreCase(l.parentName, account.getParentName())
                    && StringUtils.equalsIgnoreCase(l.subName, account.getSubName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for non-directories, so plain files are skipped. A given parent name turns the
     * directory into a sub account of that parent; otherwise the directory becomes a parent.
     */
    @Nullable
    private AccountImportLine parseDirectory(File dir, @Nullable String parentName) {
        AccountImportLine line = null;
        if (dir.isDirectory()) {
            line = new AccountImportLine();
            if (parentName == null) {
                line.parentName = StringDataUtils.sanitiseString(dir.getName());
            } else {
                line.parentName = StringDataUtils.sanitiseString(parentName);
                line.subName = StringDataUtils.sanitiseString(dir.getName());
            }
        }
        return line;
    }

    /**
     * Walks at most two levels: each top-level directory becomes a parent and, when requested,
     * each directory inside it becomes a sub account. Line numbers stay 0 because there are no
     * file lines.
     */
    private List<AccountImportLine> getAccountsFromDirectory(File dir, boolean loadSubAccounts) {
        reportSyncStatus("AccountSyncOperations.parse-start");

        logger.debug("Loading accounts from dir: {}. Load sub-accounts: {}", dir, loadSubAccounts);

        List<AccountImportLine> lines = new ArrayList<>();
        for (File pDir : getFilesInDir(dir)) {
            AccountImportLine line = parseDirectory(pDir, null);
            if (line != null) {
                lines.add(line);

                // read in subdirs
                if (loadSubAccounts) {
                    for (File sDir : getFilesInDir(pDir)) {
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
     * File.listFiles returns null when the path is not a directory or cannot be read; that is
     * turned into IllegalStateException.
     */
    static File[] getFilesInDir(final File dir) {
        return Optional.ofNullable(dir.listFiles())
                .orElseThrow(() -> new IllegalStateException("Failed to list files in directory: " + dir));
    }

    /**
     * Reads the whole reader into parsed lines before any account is changed. Any exception here,
     * including the ServiceExceptions thrown for CSV input or by line parsing, is rethrown as one
     * ServiceException naming the line number and the inner message.
     */
    private List<AccountImportLine> getAccountsFromFile(BufferedReader reader) throws ServiceException {
        reportSyncStatus("AccountSyncOperations.parse-start");
        List<AccountImportLine> lines = new ArrayList<>();

        int lineNo = 0;
        String line;
        boolean checkedForCSV = false;

        try {
            while ((line = reader.readLine()) != null) {
                line = StringUtils.trimToEmpty(line);
                lineNo++;

                // Blank lines count towards lineNo, so flushes and reported line numbers follow
                // physical file lines.
                if (lineNo % FLUSH_ITERATIONS == 0) {
                    // clear the cache
                    getAccountManager().flushAndClearSession();
                }

                if (line.isEmpty()) {
                    continue;
                }

                // Only the first non-blank line is inspected. A line with no tab and at least
                // three commas or semicolons is rejected; for example, "a,b,c,d" has three commas
                // and fails, while "a,b,c" is accepted.
                if (!checkedForCSV) {
                    // report back if this is a comma-separated file
                    int tabChars = countChars(line, '\t');
                    if (tabChars == 0) {
                        if (countChars(line, ',') >= 3 || countChars(line, ';') >= 3) {
                            throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.import-file-is-csv"));
                        }
                    }
                    checkedForCSV = true;
                }

                // Lines with a blank parent name come back null and are dropped; kept lines record
                // their physical line number for later warnings.
                AccountImportLine parsedLine = processAccountImportFileLine(line);
                if (parsedLine != null) {
                    parsedLine.lineNumber = lineNo;
                    lines.add(parsedLine);
                }

            }
        } catch (Exception e) {
            // re-raise as ServiceException
            throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.error-processing-line",
                    String.valueOf(lineNo), e.getMessage()));
        }
        reportSyncStatus("AccountSyncOperations.parse-finish");
        return lines;
    }

    /**
     * Counts occurrences of one character by scanning the whole string.
     */
    private int countChars(String str, char chIn) {
        int c = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == chIn) {
                c++;
            }
        }
        return c;
    }

    /**
     * Reports against whichever task currently holds the slot, or only logs when there is none.
     */
    private void reportSyncStatus(String messageKey, String... args) {
        reportSyncStatus(getCurrentlyRunningTask(), messageKey, args);
    }

    private void reportSyncStatus(@Nullable TaskStatus ts, String messageKey, String... args) {
        // The message is resolved even without a task, so it can still be written to the debug
        // log.
        String message = Messages.getString(getClass(), messageKey, args);
        if (ts != null) {
            ts.setMessage(message);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }

    /**
     * Takes a message key, unlike reportSyncError which takes resolved text; the task message is
     * prefixed with the localized warning label, while the response gets the bare message.
     */
    private void reportSyncWarning(@Nullable AccountSyncResponse response, String messageKey, String... args) {
        TaskStatus ts = getCurrentlyRunningTask();
        String message = Messages.getString(getClass(), messageKey, args);
        if (response != null) {
            response.addWarningMessage(message);
        }
        if (ts != null) {
            String warning = Messages.getString(getClass(), "AccountSyncOperations.warning");
            ts.setMessage(warning + message);
        }
        logger.warn(message);
    }

    /**
     * The message is used as-is, because callers pass either already localized text or an
     * exception message.
     */
    private void reportSyncError(@Nullable AccountSyncResponse response, String message) {
        TaskStatus ts = getCurrentlyRunningTask();
        if (response != null) {
            response.addErrorMessage(message);
        }

        // An error also completes the running task and clears it, and the sync methods' finally
        // blocks then complete it again.
        if (ts != null) {
            ts.setMessage(message);
            ts.setComplete(true);
            setCurrentlyRunningTask(null);
        }
        logger.error(message);
    }

    /**
     * Parses a tab-separated import line. Null if the line has no parent account name.
     */
    @Nullable
    private AccountImportLine processAccountImportFileLine(final String line) throws ServiceException {
        final AccountImportLine l = new AccountImportLine();
        // Java's split drops trailing empty fields, so a line with fewer columns leaves the later
        // fields null, meaning unchanged. For example, "Dept\tSales" sets only the parent and sub
        // names; indexes past NOTES are ignored.
        final String[] fields = line.split("\\t");
        for (int i = 0; i < fields.length; i++) {
            final String value = org.apache.commons.lang.StringUtils.trimToEmpty(fields[i]);
            switch (i) {
                case AccountImportLine.PARENT_NAME :
                    // A blank parent name makes the whole line null, so the caller skips it.
                    if (StringUtils.isEmpty(value)) {
                        return null;
                    }
                    // Names over 250 characters throw a ServiceException, which the file reader
                    // wraps with the line number.
                    if (value.length() > 250) {
                        throw new ServiceException(Messages.getString(getClass(), "AccountSyncOperations.parent-account-name-too-long"));
                    }
                    l.parentName = StringDataUtils.sanitiseString(value);
                    break;
                case AccountImportLine.SUBACCOUNT_NAME :
                    if (!StringUtils.isEmpty(value)) {
                        if (value.length() > 250) {
                            throw new ServiceException(
                                    Messages.getString(getClass(), "AccountSyncOperations.sub-account-name-too-long"));
                        }
                        l.subName = StringDataUtils.sanitiseString(value);
                    }
                    break;
                case AccountImportLine.ENABLED :
                    // Only Y or N, ignoring case, set the flag; any other value, including blank,
                    // leaves it null.
                    if (value.equalsIgnoreCase("Y")) {
                        l.enabled = Boolean.TRUE;
                    } else if (value.equalsIgnoreCase("N")) {
                        l.enabled = Boolean.FALSE;
                    }
                    break;
                case AccountImportLine.PIN :
                    if (!StringUtils.isEmpty(value)) {
                        l.pin = StringDataUtils.sanitiseString(value);
                    }
                    break;
                case AccountImportLine.BALANCE :
                    if (!StringUtils.isEmpty(value)) {
                        try {
                            // A non-numeric balance such as "12,50" aborts parsing of the whole
                            // file with the invalid-balance message.
                            l.balance = Double.parseDouble(value);
                        } catch (NumberFormatException nfe) {
                            throw new ServiceException(
                                    Messages.getString(getClass(), "AccountSyncOperations.invalid-balance", value));
                        }
                    }
                    break;
                case AccountImportLine.RESTRICTED :
                    if (value.equalsIgnoreCase("Y")) {
                        l.restricted = Boolean.TRUE;
                    } else if (value.equalsIgnoreCase("N")) {
                        l.restricted = Boolean.FALSE;
                    }
                    break;
                case AccountImportLine.USERS :
                    // Each user name in the column is passed through UserUtils.normaliseUsername
                    // before it joins the set.
                    l.users = SetOperation.parseSetOperation(value, UserUtils::normaliseUsername);
                    break;
                case AccountImportLine.GROUPS :
                    l.groups = SetOperation.parseSetOperation(value,
                            (groupName) -> Group.getInternalName(Group.getInternalName(groupName, Locale.US), Locale.getDefault()));
                    break;
                case AccountImportLine.INVOICE_OPTION :
                    if (!StringUtils.isBlank(value)) {
                        // Upper-casing with the US locale keeps the enum lookup independent of the
                        // server's locale casing rules.
                        l.invoiceOption = AccountInvoiceOption.getEnum(LocaleUtils.upperCaseUSLocale(value));
                    }
                    break;
                case AccountImportLine.COMMENT_OPTION :
                    if (!StringUtils.isBlank(value)) {
                        l.commentOption = AccountCommentOption.getEnum(LocaleUtils.upperCaseUSLocale(value));
                    }
                    break;
                case AccountImportLine.NOTES :
                    if (!StringUtils.isBlank(value)) {
                        l.notes = StringDataUtils.sanitiseString(value);
                    }
                    break;
            }
        }
        return l;
    }

    /**
     * Returns false without doing anything when another sync or bulk task holds the slot.
     * Otherwise it applies one shared template, a balance change and optional deletion to every
     * account matching the filter. The task is always released at the end, and the result is true
     * only if every account was processed without an exception.
     */
    @Override
    public boolean bulkOperations(TaskStatus taskStatus,
            SharedAccountFilter filter,
            String currentUser,
            boolean changeBalance,
            boolean setBalance,
            double balanceChangeValue,
            AccountTransactionType transactionType,
            String transactionComment,
            Boolean restricted,
            DisableUntilPeriodEnum disableUntil,
            AccountInvoiceOption invoicing,
            AccountCommentOption comments,
            Boolean applyCostAdjustment,
            int costAdjustmentRate,
            SchedulePeriodEnum schedulePeriod,
            String customSchedulePeriod,
            double scheduleAmount,
            double maxAccumulationAmount,
            List<Group> addGroups,
            List<Group> removeGroups,
            List<User> addUsers,
            List<User> removeUsers,
            boolean deleteSharedAccounts) {

        // Synchronizes on the same monitor as startSyncTask, so the busy check and the claim
        // cannot interleave with a sync starting.
        synchronized (this) {
            if (isSyncRunning()) {
                // prevent concurrent operations
                String msg = Messages.getString(getClass(), "AccountSyncOperations.error-oper-in-progress");
                taskStatus.setMessage(msg);
                logger.error(msg);
                taskStatus.setComplete(true);
                return false;
            }

            setCurrentlyRunningTask(taskStatus);
        }

        logger.info("Starting bulk account operation");
        int i = 0;

        // seed update template with data
        AccountUpdateTemplate tmpl = new AccountUpdateTemplate();
        tmpl.setRestricted(restricted);
        tmpl.setDisabledUntil(disableUntil);
        tmpl.setInvoicing(invoicing);
        tmpl.setComments(comments);
        tmpl.setCostAdjustmentRate(costAdjustmentRate);
        tmpl.setApplyCostAdjustmentRate(applyCostAdjustment);

        tmpl.setSchedulePeriod(schedulePeriod);
        // Schedule amount and maximum accumulation only apply when a schedule period is chosen,
        // and the custom period text only when the period is CUSTOM.
        if (schedulePeriod != SchedulePeriodEnum.NONE) {
            tmpl.setScheduleAmount(scheduleAmount);
            if (schedulePeriod == SchedulePeriodEnum.CUSTOM) {
                tmpl.setCustomSchedulePeriod(customSchedulePeriod);
            }
            tmpl.setMaxAccumulationAmount(maxAccumulationAmount);
        }

        // user/groups
        tmpl.setAddGroup(addGroups);
        tmpl.setRemoveGroup(removeGroups);
        tmpl.setAddUser(addUsers);
        tmpl.setRemoveUser(removeUsers);

        try {
            List<Account> accounts = getAccountManager().findSharedAccounts(filter, null, false, -1, -1);

            reportSyncStatus(taskStatus, "AccountSyncOperations.bulk-start");

            // Counts accounts from 1, so the session is flushed after every 100th account, e.g. at
            // 100 and 200, with a progress report at the same points.
            for (Account a : accounts) {
                i++;
                // time to flush?
                if (i % FLUSH_ITERATIONS == 0) {
                    // clear the cache
                    getAccountManager().flushAndClearSession();

                    if (i % UPDATE_REPORT_STATUS_ITERATIONS == 0) {
                        reportSyncStatus(taskStatus, "AccountSyncOperations.operation-progress", String.valueOf(i));
                    }
                }

                // account attr changes
                if (tmpl.hasUpdateValues()) {
                    getAccountManager().updateSettingsTxn(a.getId(), tmpl);
                }

                // balance changes
                if (changeBalance) {
                    // setBalance replaces the balance with the given value, while the other branch
                    // adjusts it by the value; both record the same transaction type and comment.
                    if (setBalance) {
                        getCreditSourceManager().setBalanceTxn(a.getId(), balanceChangeValue, transactionType,
                                transactionComment);
                    } else {
                        getCreditSourceManager().adjustBalanceTxn(a.getId(), balanceChangeValue, transactionType,
                                transactionComment);
                    }
                }

                // Deletion runs after that account's updates in the same iteration, so settings
                // and balance are changed before the account is removed.
                if (deleteSharedAccounts) {
                    getAccountManager().deleteAccountTxn(a.getId());
                }
            }

            // audit trail note
            if (deleteSharedAccounts) {
                _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                        "AccountSyncOperations.deleted-shared-accounts", currentUser, String.valueOf(i));
            }

            // update the last modified time of the accounts, if needed
            if (i > 0 && tmpl.hasUpdateValues()) {
                getAccountManager().updateSharedAccountLastModifiedTime();
            }

            reportSyncStatus(taskStatus, "AccountSyncOperations.bulk-finish", String.valueOf(i));
        } catch (Exception e) {
            // Accounts processed before the exception are not revisited; the task message shows a
            // generic error and the method reports failure.
            String msg = Messages.getString(getClass(), "AccountSyncOperations.unknown-error");
            taskStatus.setMessage(msg);
            logger.error(msg, e);

            return false;
        } finally {
            // The slot is released unconditionally here because this call claimed it in the
            // synchronized block above.
            taskStatus.setComplete(true);
            setCurrentlyRunningTask(null);
        }
        logger.info("Completed bulk account operation");

        return true;
    }

    /**
     * Holds one parsed import row or directory entry; a null field means that value is left
     * unchanged on the account.
     */
    private static class AccountImportLine {

        /**
         * Column positions in a tab-separated import line, read by processAccountImportFileLine.
         */
        public static final int PARENT_NAME = 0; // required

        public static final int SUBACCOUNT_NAME = 1;

        public static final int ENABLED = 2; // Y/N

        public static final int PIN = 3;

        public static final int BALANCE = 4;

        public static final int RESTRICTED = 5; // Y/N

        public static final int USERS = 6;

        public static final int GROUPS = 7;

        public static final int INVOICE_OPTION = 8;

        public static final int COMMENT_OPTION = 9;

        public static final int NOTES = 10;

        /**
         * Required for every kept line; the sync loops fail a checkState if it is null.
         */
        @Nullable
        public String parentName;

        /**
         * Blank, which is the default after clear(), marks the line as a parent account line.
         */
        @Nullable
        public String subName;

        @Nullable
        public Boolean enabled;

        @Nullable
        public String pin;

        @Nullable
        public Double balance;

        @Nullable
        public Boolean restricted;

        @Nullable
        public SetOperation<String> users;

        @Nullable
        public SetOperation<String> groups;

        @Nullable
        public AccountInvoiceOption invoiceOption;

        @Nullable
        public AccountCommentOption commentOption;

        @Nullable
        public String notes;

        /**
         * Physical line in the source file, starting at 1; it stays 0 for lines built from a
         * directory.
         */
        public int lineNumber;

        public AccountImportLine() {
            clear();
        }

        /**
         * parentName and lineNumber are not reset here; subName becomes "" so a fresh line is a
         * parent line until a sub name is parsed.
         */
        void clear() {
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

        /**
         * Blank rather than null is the test, because clear() initialises the sub name to an empty
         * string.
         */
        private boolean isParent() {
            return StringUtils.isBlank(subName);
        }

    }

    /**
     * SetOperation. Null values will be converted to empty set.
     */
    public static class SetOperation<T> {
        /**
         * Describes how an import column changes an account's user or group links.
         */
        public enum Operation {
            /**
             * Add given set to current set.
             */
            Add,

            /**
             * Remove given set from current set.
             */
            Remove,

            /**
             * Clear all values.
             */
            Clear,

            /**
             * Replace set with given set.
             */
            Replace,

            /**
             * Performs no operation on set.
             */
            None
        }

        private final Operation _operation;

        private final Set<T> _values;

        /**
         * A null value set becomes an empty set, so getValues never returns null.
         */
        public SetOperation(Operation operation, @Nullable Set<T> values) {
            Preconditions.checkNotNull(operation);
            _operation = operation;
            _values = Objects.requireNonNullElse(values, Collections.emptySet());
        }

        public Operation getOperation() {
            return _operation;
        }

        public Set<T> getValues() {
            return _values;
        }

        /**
         * Clear and Replace always change the current set, even with empty values; Replace with an
         * empty set removes everything. None never changes it, and Add or Remove change it only
         * when values are present.
         */
        public boolean isNoOp() {
            switch (_operation) {
                case Clear :
                case Replace :
                    // always change current set to given set
                    return false;
                case None :
                    return true;
                default :
                    // If values are empty, does not change current set.
                    return _values.isEmpty();
            }
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
        }

        /**
         * Blank or null gives the shared NONE and a lone "-" gives CLEAR. Otherwise a "+" prefix
         * means Add, a "-" prefix means Remove, and no prefix means Replace. For example, "+alice
         * | bob" gives Add {alice, bob}, while "+" alone gives an empty Add that isNoOp treats as
         * no change.
         */
        public static <V> SetOperation<V> parseSetOperation(@Nullable String value, Function<String, V> itemParser) {
            value = StringUtils.trimToNull(value);
            Operation operation;
            if (value == null) {
                return (SetOperation<V>) NONE;
            }
            if (value.equals("-")) {
                return (SetOperation<V>) CLEAR;
            }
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
            // Splits on "|" with surrounding whitespace removed; blank items are skipped, as are
            // items that itemParser maps to null.
            String[] items = value.split("\\s*\\|\\s*");
            for (String item : items) {
                // skip blank items quietly
                if (!StringUtils.isBlank(item)) {
                    V parsed = itemParser.apply(item);
                    if (parsed != null) {
                        values.add(parsed);
                    }
                }
            }
            return new SetOperation<V>(operation, values);
        }

        /**
         * NONE and CLEAR are shared instances with empty value sets, returned through an unchecked
         * cast for any element type.
         */
        private static final SetOperation NONE = new SetOperation(Operation.None, null);

        private static final SetOperation CLEAR = new SetOperation(Operation.Clear, null);

    }

}
