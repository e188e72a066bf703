/*
 * Runs bulk operations on sets of users, selected either by a group member filter or by an
 * explicit list of user names. The operations are balance changes, re-applied initial settings,
 * settings templates, deletion and scan-to-cloud token revocation. Each public method fetches rows
 * of user id, balance account id and user name through the group manager and walks them in order.
 * For each user it calls the credit source or user manager, catching per-user failures so that one
 * user's error does not stop the rest. Progress goes to the shared TaskStatus every thousand
 * users, and results go both to the SLF4J logger and to the application log.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.RevokeUserCloudScanningTokensResponse;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullErrorRecorder;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-operation state in fields: counters, the error recorder and the revocation list are
 * locals, so only the injected managers are shared between calls.
 */
public class GroupMemberFunctionsImpl implements GroupMemberFunctions {
    private static final Logger logger = LoggerFactory.getLogger(GroupMemberFunctionsImpl.class);

    /**
     * Progress interval. A message is written when the running count is an exact multiple of this,
     * so a run over 2500 users reports after users 1000 and 2000 only, and a run over 999 users
     * reports nothing.
     */
    static final int REPORT_ITERATIONS = 1000;

    /**
     * Collaborators are set through the public setters and must be set before any operation runs,
     * since every method dereferences them without a null check.
     */
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private CreditSourceManager _creditSourceManager;
    private GroupManager _groupManager;
    private LicenseManager _licenseManager;
    private UserManager _userManager;
    private ApplicationLogManager _applicationLogManager;
    private ScanCloudService _scanCloudService;
    private TransactionHelper _transactionHelper;

    /**
     * Applies up to four kinds of change to each selected user, in this order: re-apply initial
     * settings, set or adjust the balance, update settings from the template, and queue the name
     * for token revocation. Revocation itself runs once for the whole batch after the loop. A user
     * counts as modified when any requested step was attempted for them, even if it threw, so
     * numModified counts attempted users, not successful ones. userUpdateTemplate must be
     * non-null, because containsUpdates is called on it before any check.
     */
    @Override
    public void bulkOperations(TaskStatus taskStatus, GroupMemberFilter filter,
            AccountTypeEnum balanceAccountType, String currentUser,
            List<String> validUsers, Double adjustment, boolean setBalance,
            Double maxAccumAmount, boolean isApplyInitialSettings,
            AccountTransactionType transType, String comment,
            UserUpdateTemplate userUpdateTemplate, boolean revokeTokens) {

        Preconditions.checkNotNull(balanceAccountType,
                "Balance account type must not be null.");

        // i counts rows seen, including the current one, and drives progress reporting.
        int i = 0;
        int numModified = 0;

        // An empty template is replaced by null, so both the description and the per-user loop
        // skip the settings step with a single null check.
        if (!userUpdateTemplate.containsUpdates()) {
            logger.debug("User update template contains no changes.");
            userUpdateTemplate = null;
        }

        // Built once and reused in the start and end log lines.
        String taskDesc = buildOperationDescription(filter, adjustment,
                setBalance, maxAccumAmount, comment, userUpdateTemplate);
        logger.info("Starting group member operation on users. {}", taskDesc);

        StopWatch stopWatch = new StopWatch("bulk user operation");
        stopWatch.start();

        // An explicit name list takes precedence over the filter. When validUsers is non-null, the
        // filter appears only in the description text. An empty list therefore yields no rows and
        // does not fall back to the filter.
        List<Object[]> userBasics;
        if (validUsers != null) {
            userBasics = getUserBasicsFromList(validUsers, balanceAccountType);
        } else {
            userBasics = getGroupManager().getMemberBasics(filter, balanceAccountType);
        }
        logger.debug("Fetched {} users from DB.", userBasics.size());
        stopWatch.split("Fetched matching users from DB: " + userBasics.size());
        // Read once before the loop, so every user in the batch is handled under the same setting.
        boolean externalAccountEnabled = getCreditSourceManager().isExternalAccountsEnabled();
        // A single recorder is shared by every user's external sync in this run.
        NullErrorRecorder recorder = new NullErrorRecorder();

        // Names are only collected during the loop and are revoked in one call afterwards.
        List<String> usernamesToRevoke = new ArrayList<>();
        for (Object[] user : userBasics) {

            // initialise data to null for each user, so that if there is an exception,
            // null values reported
            i++;
            Long userId = null;
            Long balanceAccountId = null;
            String userName = null;
            boolean modified = false;

            try {
                // object array is ordered as User ID, User Account ID, Username
                userId = (Long) user[0];
                balanceAccountId = (Long) user[1];
                userName = (String) user[2];
                // A null id, account id or name ends the whole operation, not just this user. A
                // wrong element type raises ClassCastException and takes the same path. Users
                // already processed keep their changes, and the method returns before the
                // revocation, license check and summary below.
                if (userId == null || balanceAccountId == null || userName == null) {
                    throw new Exception("User data retrieved had a null field");
                }

            } catch (Exception e) {
                logger.error("User data retrieved did not match expected format");
                return;
            }

            // Example: on the 3000th row, 3000 % 1000 is 0, so a stopwatch split, a debug line and
            // a task message showing 3000 are produced.
            if (i % REPORT_ITERATIONS == 0) {
                stopWatch.split(i + " users processed");
                if (logger.isDebugEnabled()) {
                    logger.debug("Completed group member operations for {} users so far ...", i);
                }
                taskStatus.setMessage(Messages.getString(getClass(), "GroupMemberFunctions.operation-progress", new String[] { String.valueOf(i)}));
            }

            // first update the user record if it was requested
            if (isApplyInitialSettings) {
                try {
                    getUserManager().applyInitialUserSettingsTxn(userId);
                } catch (Exception e) {
                    logger.error("Unable to re-apply initial user settings on user: {}. {}", new Object[] {
                            userName, e.getMessage(), e
                    });
                    logWarning(taskStatus, "Unable to re-apply inital user settings on user: " + userName, e,
                            "GroupMemberFunctions.ERROR_REAPPLYING_INITIAL_SETTINGS", userName);
                }
                // Set whether or not the call above succeeded.
                modified = true;
            }

            // A null adjustment means no balance change. With setBalance true, any value is
            // written, including 0, which sets the balance to zero. With setBalance false, an
            // adjustment of exactly 0 is skipped, and the user is not marked modified by this
            // step.
            if (adjustment != null) {
                if (setBalance) {
                    // set all balances to the value of adjustment
                    try {
                        // The external sync runs before the write. If the sync throws, the same
                        // catch handles it, and the balance write is skipped for that user.
                        if (externalAccountEnabled) {
                            getCreditSourceManager().syncExternalAccountBalanceTxn(balanceAccountId, recorder);
                        }
                        getCreditSourceManager().setBalanceTxn(balanceAccountId, adjustment, transType, comment);

                    } catch (Exception e) {
                        logger.error("Unable to set balance on user: {}. {}", new Object[] {
                                userName, e.getMessage(), e
                        });
                        logWarning(taskStatus, "Unable to set balance on user: " + userName, e,
                                "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
                    }
                    modified = true;
                } else if (adjustment != 0) {
                    // the balance is being adjusted. Also, we don't need to
                    // adjust by $0 of course!
                    try {
                        if (externalAccountEnabled) {
                            getCreditSourceManager().syncExternalAccountBalanceTxn(balanceAccountId, recorder);
                        }
                        // A non-null maxAccumAmount switches to capped crediting, which passes
                        // both the adjustment and the cap; otherwise the full adjustment is
                        // applied.
                        if (maxAccumAmount != null) {
                            getCreditSourceManager().addCreditUpToLimitTxn(balanceAccountId, adjustment, maxAccumAmount, transType, comment);
                        } else {
                            getCreditSourceManager().adjustBalanceTxn(balanceAccountId, adjustment, transType, comment);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to adjust balance on user: {}. {}", new Object[] {
                                userName, e.getMessage(), e
                        });
                        logWarning(taskStatus, "Unable to adjust balance on user: " + userName, e,
                                "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
                    }
                    modified = true;
                }
            }

            if (userUpdateTemplate != null) {
                try {
                    // Failures here are reported only through logWarning, which still writes an
                    // error line to the logger, but without the separate formatted logger.error
                    // the balance steps produce.
                    getUserManager().updateSettingsTxn(userName, currentUser, userUpdateTemplate);
                } catch (Exception e) {
                    logWarning(taskStatus, "Unable to adjust settings on user: " + userName, e,
                            "GroupMemberFunctions.error-changing-settings", userName);
                }
                modified = true;
            }

            // Queued only. The user counts as modified even if their revocation later fails.
            if (revokeTokens) {
                usernamesToRevoke.add(userName);
                modified = true;
            }

            if (modified) {
                numModified++;
            }
        }

        if (revokeTokens) {
            // revoke all gathered user names at the cloud service first; user records are only
            // updated afterwards, once it is known which revocations succeeded
            try {
                // Called with whatever names were gathered, including an empty list when no rows
                // were fetched.
                RevokeUserCloudScanningTokensResponse resp = getScanCloudService().revokeStorageAuths(usernamesToRevoke);
                // Treated as at least partly successful when the response reports success or lists
                // any per-user errors. Only a response with success false and no error entries
                // counts as a total failure, handled by the else branch. For example, success
                // false with two error entries still takes this branch.
                if (resp.isSuccess() || !resp.getErrors().isEmpty()) {
                    // at least partial success
                    Set<String> failedUsernames = new HashSet<>();
                    if (!resp.getErrors().isEmpty()) {
                        logWarning(taskStatus, "Partial errors while bulk-revoking user scan to cloud tokens." , null,
                                "GroupMemberFunctions.error-bulk-token-revocation-partial", currentUser, resp.getSummary());
                        // Failed names come from the error entries. A name that was not submitted
                        // has no effect on the filtering below.
                        resp.getErrors().forEach((err) -> failedUsernames.add(err.getUserName()));
                    } else {
                        // resp.success should be true, and no failures - successful all or 0 users
                        logger.debug("User \"{}\" successfully bulk revoked scan to cloud tokens for {} user(s).",
                                currentUser, usernamesToRevoke.size());
                        logInfo(taskStatus, "GroupMemberFunctions.bulk-token-revocation-complete",
                                currentUser, String.valueOf(usernamesToRevoke.size()));
                    }

                    // leave out the users whose revocation failed
                    List<String> revoked = !failedUsernames.isEmpty()
                            ? usernamesToRevoke.stream().filter(name -> !failedUsernames.contains(name)).toList()
                            : usernamesToRevoke;
                    // Example: with a, b and c submitted and one error for b, revoked is a and c.
                    // With no errors the original list is used unfiltered. All revocation details
                    // are written inside one runInTransaction call, and a name for which getUser
                    // returns null is skipped.
                    if (!revoked.isEmpty()) {
                        // record the revocation details only for the successfully revoked users
                        getTransactionHelper().runInTransaction(() -> {
                            for (String un : revoked) {
                                User revokedUser = getUserManager().getUser(un);
                                if (revokedUser != null) {
                                    UserUtils.updateUserS2CTokenRevocationDetails(currentUser, revokedUser, getUserManager());
                                }
                            }
                        });
                    }
                } else {
                    logWarning(taskStatus, "Error occurred while bulk-revoking user scan to cloud tokens. " , null,
                            "GroupMemberFunctions.error-bulk-token-revocation", currentUser);
                }
            }
            catch (ScanCloudException e) {
                // A ScanCloudException skips all revocation bookkeeping. Other exceptions from the
                // call are not caught here and leave the method.
                logWarning(taskStatus, "Error occurred while bulk-revoking user scan to cloud tokens. " , e,
                        "GroupMemberFunctions.error-bulk-token-revocation", currentUser, e.getMessage());
            }
        }

        // The label uses numModified, which includes users whose steps failed.
        stopWatch.split("Completed update. Modified " + numModified);

        try {
            // Runs only when the template sets print account selection to the advanced popup mode.
            // enforceAdvancedClientLicenseLimit returns how many users it corrected, and a
            // positive count is reported as a warning. The setup message flag is then cleared
            // whatever the count. Any exception in this block is only logged, so the summary below
            // still runs.
            if (userUpdateTemplate != null && userUpdateTemplate.getPrintAccountSelectionMode() != null &&
                    userUpdateTemplate.getPrintAccountSelectionMode().getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

                int corrected = getLicenseManager().enforceAdvancedClientLicenseLimit();
                if (corrected > 0) {
                    logWarning(taskStatus, "Too many advanced clients for license, disabled on " + corrected + " users", null,
                            "GroupMemberFunctions.license-advanced-client", String.valueOf(corrected));

                }
                getConfigManager().setBoolean("setup.account-selection.show-setup-msg", false);
                stopWatch.split("Checked advanced popup licenses.");
            }
        } catch (Exception e) {
            logger.error("Problem checking advanced client licenses. {}", e.getMessage(), e);
        }

        // Replaces any earlier progress or warning message on the task with the final count.
        taskStatus.setMessage(Messages.getString(
                getClass(),
                "GroupMemberFunctions.group-operation-complete",
                new String[] { String.valueOf(numModified) }));
        // Uses the field directly, as this collaborator has no getter.
        _applicationLogManager.logInfo(getClass(),
                "GroupMemberFunctions.group-operation-performed2",
                new String[] { currentUser, String.valueOf(numModified) });

        logger.info("Completed group member operation. Updated {} users. {}", numModified, taskDesc);
        // The task is flagged complete only after the summary message and log entries are written.
        taskStatus.setComplete(true);
        stopWatch.stop();
        stopWatch.logResultsIfEnabled(logger);
    }

    /**
     * Builds one log line describing the request. Balance text follows the loop's branching: the
     * set-balance text appears whenever adjustment is non-null and setBalance is true, and the
     * adjust text only for a non-zero amount. Example: adjustment 5, setBalance false,
     * maxAccumAmount 20 and comment c give the filter text followed by "Action:  Adjust balance:
     * 5.0, Max accum: 20.0, Comment: c". Note the double space, since this branch adds its own
     * leading space.
     */
    private String buildOperationDescription(GroupMemberFilter filter,
            Double adjustment, boolean setBalance, Double maxAccumAmount,
            String comment, UserUpdateTemplate userUpdateTemplate) {
        StringBuilder sb = new StringBuilder("Filter: " + filter + " Action: ");
        if (userUpdateTemplate != null) {
            sb.append("User update details: ").append(userUpdateTemplate);
        }
        if (adjustment != null) {
            if (setBalance) {
                sb.append(", Set balance: ").append(adjustment).append(", Comment: ").append(comment);
            } else if (adjustment != 0) {
                sb.append(" Adjust balance: ").append(adjustment);
                if (maxAccumAmount != null) {
                    sb.append(", Max accum: ").append(maxAccumAmount);
                }
                sb.append(", Comment: ").append(comment);
            }
        }

        return sb.toString();
    }

    /**
     * Adds adjustment, which may be negative or zero, to the chosen user account of every member
     * of group, syncing external balances first when enabled. Unlike bulkOperations, a zero
     * adjustment is not skipped, and numModified counts only users whose calls succeeded. Returns
     * true when every user succeeded. Per-user failures set the result to false but the loop
     * continues. A malformed row returns false at once, before the summary and completion steps.
     */
    @Override
    public boolean adjustBalance(TaskStatus taskStatus, Group group,
            AccountTypeEnum userAccountType, double adjustment, AccountTransactionType transType, String comment) {
        Preconditions.checkNotNull(userAccountType, "account type must not be null");
        // A non-user account type fails here with IllegalArgumentException, before any member is
        // fetched.
        Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");

        boolean noError = true;
        int numModified = 0;
        int i = 0;

        // A filter built from the group alone selects its members for the requested account type.
        List<Object[]> userBasics =
                getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());

        boolean externalAccountEnabled = getCreditSourceManager().isExternalAccountsEnabled();
        NullErrorRecorder recorder = new NullErrorRecorder();

        for (Object[] user : userBasics) {
            // initialise data to null for each user, so that if there is an exception,
            // null values reported
            i++;
            Long userId = null;
            Long accountId = null;
            String userName = null;

            try {
                // object array is ordered as User ID, Account ID, Username
                userId = (Long) user[0];
                accountId = (Long) user[1];
                userName = (String) user[2];
                if (userId == null || accountId == null || userName == null) {
                    throw new Exception("User data retrieved had a null field");
                }

            } catch (Exception e) {
                logger.error("User data retrieved did not match expected format");
                return false;
            }

            // Unlike bulkOperations, the localised progress text itself is also the debug log
            // line.
            if (i % REPORT_ITERATIONS == 0) {
                String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress",
                        new String[] { String.valueOf(i)});
                taskStatus.setMessage(message);
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            }

            try {
                if (externalAccountEnabled) {
                    getCreditSourceManager().syncExternalAccountBalanceTxn(accountId, recorder);
                }
                getCreditSourceManager().adjustBalanceTxn(accountId, adjustment, transType, comment);
                // Counted only after both the sync and the adjustment returned without throwing.
                numModified++;
            } catch (Exception e) {
                logger.error("Unable to adjust balance on user: {}. {}", new Object[] {
                        userName, e.getMessage(), e
                });
                logWarning(taskStatus, "Unable to set balance on user: " + userName, e,
                        "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
                // catch error, record that there was an error, then continue
                noError = false;
            }
        }

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
        taskStatus.setComplete(true);
        return noError;
    }

    /**
     * Works over group members the same way as adjustBalance, but credits each account through
     * addCreditUpToLimitTxn with the given limit. A negative adjustment is rejected with
     * IllegalArgumentException before any row is fetched; zero passes the check. The result is
     * true only when no user failed.
     */
    @Override
    public boolean addCreditUpToLimit(TaskStatus taskStatus, Group group,
            AccountTypeEnum userAccountType, double adjustment, AccountTransactionType transType, double limit, String comment) {

        Preconditions.checkNotNull(userAccountType, "account type must not be null");
        Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");
        if (adjustment < 0) {
            throw new IllegalArgumentException("Adjustment amount must be positive");
        }

        boolean noError = true;
        int numModified = 0;
        int i = 0;

        List<Object[]> userBasics =
                getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());

        boolean externalAccountEnabled = getCreditSourceManager().isExternalAccountsEnabled();
        NullErrorRecorder recorder = new NullErrorRecorder();

        for (Object[] user : userBasics) {
            // initialise data to null for each user, so that if there is an exception,
            // null values reported
            i++;
            Long userId = null;
            Long accountId = null;
            String userName = null;
            try {
                // object array is ordered as User ID, Account ID, Username
                userId = (Long) user[0];
                accountId = (Long) user[1];
                userName = (String) user[2];
                if (userId == null || accountId == null || userName == null) {
                    throw new Exception("User data retrieved had a null field");
                }

            } catch (Exception e) {
                logger.error("User data retrieved did not match expected format");
                return false;
            }

            if (i % REPORT_ITERATIONS == 0) {
                String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress",
                        new String[] { String.valueOf(i)});
                taskStatus.setMessage(message);
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            }

            try {
                if (externalAccountEnabled) {
                    getCreditSourceManager().syncExternalAccountBalanceTxn(accountId, recorder);
                }
                // Failures use the same warning key as the other balance methods, so the task
                // message does not say whether the limit or the adjustment was involved.
                getCreditSourceManager().addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);
                numModified++;
            } catch (Exception e) {
                logger.error("Unable to add credit up to limit on user: {}. {}", new Object[] {
                        userName, e.getMessage(), e
                });
                logWarning(taskStatus, "Unable to set balance on user: " + userName, e,
                        "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
                // catch error, record that there was an error, then continue
                noError = false;
            }
        }

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
        taskStatus.setComplete(true);
        return noError;
    }

    /**
     * Sets each member's chosen account to amount. With allowReduceBalance false, only balances at
     * or below amount are written, so no balance is lowered. Skipped users are neither counted nor
     * treated as errors. The result is true only when no user's sync, lookup or write threw.
     */
    @Override
    public boolean setBalance(TaskStatus taskStatus, Group group,
            AccountTypeEnum userAccountType, double amount, AccountTransactionType transType, String comment, boolean allowReduceBalance) {
        Preconditions.checkNotNull(userAccountType, "account type must not be null");
        Preconditions.checkArgument(userAccountType.isUserAccount(), "account type must be a user account");

        boolean noError = true;
        int numModified = 0;
        int i = 0;

        logger.debug("Set balance to {} for users in group: {}. Account type: {}",
                new Object[] { amount, group.getDisplayName(), userAccountType });

        List<Object[]> userBasics =
                getGroupManager().getMemberBasics(new GroupMemberFilter(group), userAccountType);

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTING_BALANCE", group.getDisplayName());

        boolean externalAccountEnabled = getCreditSourceManager().isExternalAccountsEnabled();
        NullErrorRecorder recorder = new NullErrorRecorder();

        for (Object[] user : userBasics) {
            // initialise data to null for each user, so that if there is an exception,
            // null values reported
            i++;
            Long userId = null;
            Long accountId = null;
            String userName = null;

            try {
                // object array is ordered as User ID, Account ID, Username
                userId = (Long) user[0];
                accountId = (Long) user[1];
                userName = (String) user[2];
                if (userId == null || accountId == null || userName == null) {
                    throw new Exception("User data retrieved had a null field");
                }

            } catch (Exception e) {
                logger.error("User data retrieved did not match expected format");
                return false;
            }

            if (i % REPORT_ITERATIONS == 0) {
                // Only this method flushes and clears the user manager's session at each progress
                // step. It is also the only loop here that reads each account through
                // getAccountById.
                getUserManager().flushAndClearSession();
                String message = Messages.getString(getClass(), "GroupMemberFunctions.operation-progress",
                        new String[] { String.valueOf(i)});
                taskStatus.setMessage(message);
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            }

            try {
                // Worked example with amount 10 and allowReduceBalance false: a balance of 4 is
                // raised to 10, a balance of 10 is set again, and a balance of 15 is skipped. The
                // comparison uses the balance after the external sync.
                if (externalAccountEnabled) {
                    getCreditSourceManager().syncExternalAccountBalanceTxn(accountId, recorder);
                }
                // Because of the short-circuit, getAccountById is called only when
                // allowReduceBalance is false.
                if (allowReduceBalance || getAccountManager().getAccountById(accountId).getBalance() <= amount) {
                    getCreditSourceManager().setBalanceTxn(accountId, amount, transType, comment);
                    numModified++;
                }
            } catch (Exception e) {
                logger.error("Unable to set balance on user: {}. {}", new Object[] {
                        userName, e.getMessage(), e
                });
                logWarning(taskStatus, "Unable to set balance on user: " + userName, e,
                        "GroupMemberFunctions.ERROR_MODIFYING_CREDIT", userName);
                // catch error, record that there was an error, then continue
                noError = false;
            }
        }

        logInfo(taskStatus, "GroupMemberFunctions.ADJUSTED_BALANCE", Integer.toString(numModified), group.getDisplayName());
        taskStatus.setComplete(true);
        return noError;
    }

    /**
     * Deletes each selected user by name, using the explicit list when validUsers is non-null and
     * the filter otherwise. Returns true when at least one deletion failed, the reverse sense of
     * the balance methods' result. Only the name column is checked. A null or mistyped name is
     * recorded as an error and the loop continues, unlike the other loops, which stop. No progress
     * messages are written during the loop.
     */
    @Override
    public boolean delete(TaskStatus taskStatus, GroupMemberFilter filter,
            AccountTypeEnum balanceAccountType, List<String> validUsers) {

        boolean error = false;
        int numDeleted = 0;

        logger.debug("Delete users matching: {}. Balance account type: {}, users: {}",
                new Object[] { filter, balanceAccountType, validUsers});

        List<Object[]> userBasics;
        if (validUsers != null) {
            userBasics = getUserBasicsFromList(validUsers, balanceAccountType);
        } else {
            userBasics = getGroupManager().getMemberBasics(filter, balanceAccountType);
        }

        for (Object[] user : userBasics) {

            // initialise data to null for each user, so that if there is an
            // exception
            // null values reported
            String userName = null;
            try {
                // object array is ordered as User ID, Account ID, Username
                userName = (String) user[2];
                // A row whose id or account is null still proceeds, since only the name is needed
                // for deletion.
                if (userName == null) {
                    throw new Exception("User data retrieved had a null user name");
                }
                getUserManager().deleteUser(userName);
                numDeleted++;

            } catch (Exception e) {
                logger.error("Unable to delete user: {}. {}", new Object[] {
                        userName, e.getMessage(), e
                });
                logWarning(taskStatus, "Unable to delete user: " + userName, e,
                        "GroupMemberFunctions.error_deleting", userName);
                // catch error, record that there was an error, then continue
                error = true;
            }
        }

        // Reports how many deletions succeeded, overwriting any warning message set during the
        // loop.
        logInfo(taskStatus, "GroupMemberFunctions.deleted", String.valueOf(numDeleted));
        taskStatus.setComplete(true);
        return error;
    }

    /**
     * Fetches rows for the named users in chunks of 100 names, reusing one filter whose user list
     * is replaced for each chunk, and joins the results in chunk order. Example: 250 names give
     * three queries, covering positions 0 to 99, 100 to 199 and 200 to 249. Names without a
     * matching row add nothing, so the result can be shorter than the input. An empty input makes
     * no query and returns an empty list.
     */
    private List<Object[]> getUserBasicsFromList(final List<String> validUsers, AccountTypeEnum balanceAccountType) {

        List<Object[]> userBasics = new ArrayList<Object[]>();

        GroupMemberFilter userListFilter = new GroupMemberFilter();

        // Query at most 100 users per filter.
        int USER_LIST_CHUNK_SIZE = 100;
        for (int fromIndex = 0; fromIndex < validUsers.size(); fromIndex += USER_LIST_CHUNK_SIZE) {

            // Caps the last chunk at the list size, so subList never goes past the end.
            int toIndex = Math.min(fromIndex + USER_LIST_CHUNK_SIZE, validUsers.size());

            userListFilter.setUserList(validUsers.subList(fromIndex, toIndex));
            userBasics.addAll(getGroupManager().getMemberBasics(userListFilter, balanceAccountType));
        }

        return userBasics;
    }

    /**
     * Sends the same localised message key and arguments to the task status and, at INFORMATION
     * level, to the application log. Nothing is written to the SLF4J logger.
     */
    private void logInfo(TaskStatus taskStatus, String messageKey, String ... args) {
        taskStatus.setMessage(Messages.getString(getClass(), messageKey, args));
        _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, messageKey, args);
    }

    /**
     * Writes loggerMessage to the SLF4J logger at error level, with the stack trace when an
     * exception is given. It then shows the keyed message on the task status and records it at
     * WARNING level in the application log. loggerMessage is not localised; args fill only the
     * keyed message.
     */
    private void logWarning(TaskStatus taskStatus, String loggerMessage, @Nullable Throwable exception,
                            String messageKey, String ... args) {
        if (exception == null) {
            logger.error(loggerMessage);
        } else {
            logger.error(loggerMessage, exception);
        }
        taskStatus.setMessage(Messages.getString(getClass(), messageKey, args));
        _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING, messageKey, args);
    }


    /**
     * Injection accessors. The operations above read collaborators through these getters rather
     * than the fields, except the application log manager.
     */
    public GroupManager getGroupManager() {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        _licenseManager = licenseManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        _creditSourceManager = creditSourceManager;
    }

    /**
     * Has no matching getter. bulkOperations, logInfo and logWarning read the field directly.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public ScanCloudService getScanCloudService() {
        return _scanCloudService;
    }

    public void setScanCloudService(ScanCloudService scanCloudService) {
        this._scanCloudService = scanCloudService;
    }

    /**
     * Supplies the runInTransaction wrapper used when recording token revocations in
     * bulkOperations.
     */
    public TransactionHelper getTransactionHelper() {
        return _transactionHelper;
    }

    public void setTransactionHelper(TransactionHelper transactionHelper) {
        this._transactionHelper = transactionHelper;
    }

}
