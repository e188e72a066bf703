/*
 * Keeps account balances in step with usage charges, refunds, manual adjustments, an external
 * account system and top-up-on-demand plugins. Every public charge, adjust, set-balance, transfer
 * and refund path ends in the static performBalanceAdjustment. That method checks which mix of
 * accounts is being charged, saves the usage log, then applies each adjustment, saves the account,
 * writes a transaction log, publishes credit-status events, mirrors the change to the external
 * account manager and finally signals the client once. The external-sync methods return early when
 * the external account manager is disabled. The top-up methods look up plugins through the
 * PluginManager singleton, and most of them act on a plugin only when exactly one is loaded.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAccountLink;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.util.SystemUserAccessEnum;
import biz.brarorex.pcng.ext.account.ExtAccount;
import biz.brarorex.pcng.ext.account.ExtSharedAccount;
import biz.brarorex.pcng.ext.account.ExtUserAccount;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SystemEventManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullErrorRecorder;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ServiceException;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own apart from the injected collaborators. The one shared-state
 * path is the top-up statistics kept in configuration, which is why updateAccountTopupStats is
 * synchronized.
 */
public class CreditSourceManagerImpl implements CreditSourceManager {

    private static final Logger logger = LoggerFactory.getLogger(CreditSourceManagerImpl.class);
    /**
     * Value bound to the "USER" thread detail while syncExternalAccountBalance writes the external
     * balance locally, so that balance write runs under this system access user and not under
     * whoever triggered the sync.
     */
    private static final String ACCESS_USER = SystemUserAccessEnum.ACCOUNT_ACCESS_USER.getName();

    /**
     * Collaborators are filled by the setters at the end of the class. The instance methods use
     * them without null checks, so all of them must be injected before any service method is
     * called.
     */
    private ExtAccountManager _extAccountManager;
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private GroupManager _groupManager;
    private SystemEventManager _systemEventManager;
    private ClientManager _clientManager;
    private CreditUtilities _creditUtilities;
    private AccountDAO _accountDAO;
    private AccountTransactionLogDAO _accountTransactionLogDAO;
    private PrinterUsageLogDAO _printerUsageLogDAO;
    private ApplicationLogManager _applicationLogManager;

    @Override
    @Nullable
    public PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(PrinterUsageLog printerUsageLog) {
        // The conditions short-circuit, so the external filter is asked only when the provider is
        // enabled and supports denial. A null return means the job is not denied by the external
        // system.
        if (_extAccountManager.isEnabled()
                && _extAccountManager.supportsExternalDenial()
                && !_extAccountManager.isAllowedForPrintUsage(printerUsageLog.getChargedToAccount(),
                    printerUsageLog.getAssociatedWithAccount(), printerUsageLog)) {
            return PrintDeniedReasonEnum.EXTERNAL_SYSTEM;
        }

        return null;
    }

    @Override
    public void syncUserWithExtAccount(UserManager userManager, final String userName,
            @Nullable ErrorRecorder errorHandler) {
        // Copied into a local so the default recorder can replace a null argument without
        // reassigning the parameter. The enabled check runs before the default is created, so a
        // disabled provider does no work at all.
        ErrorRecorder recorder = errorHandler;
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        if (recorder == null) {
            recorder = new NullErrorRecorder();
        }

        // Every failure, including an unknown user and the checkState below, is caught here. It is
        // logged and handed to the recorder with the provider name, and never reaches the caller.
        // Changes already made to the user object before the failure remain on it.
        try {
            User user = userManager.getUser(userName);

            logger.debug("Syncing user '{}' (not balance) with external account.", userName);
            ExtUserAccount extUserDetails = _extAccountManager.getExternalUserAccount(userName);
            // Throws IllegalStateException when the provider has no record for this user name. The
            // catch below turns that into a recorded error.
            Preconditions.checkState(extUserDetails != null, "Required external account %s not found", userName);

            // Card number and full name are copied first. After that the account-selection
            // attributes are derived from the same external record.
            updateUserWithExtAccount(userManager, user, extUserDetails);

            syncUserAccountSelectionSettings(user, extUserDetails);

        } catch (Throwable t) {
            logger.error("Error syncing user with external account source. " + t.getMessage(), t);
            recorder.recordError(Messages.getString(getClass(), "UserManager.unable-to-sync-ext-user",
                new String[]{
                    userName,
                    _extAccountManager.safeGetProviderName(),
                    t.getMessage()
                }), t);
        }
    }

    /**
     * Applies the external card number only when it is non-blank, unique for this user and at
     * least "user.card-id-min-length" long. Otherwise it logs a warning and keeps the user's
     * current card. Example: with a minimum of 4, the external card "123" gives the too-short
     * warning and the old card number stays. A blank full name is also ignored, so an empty
     * external value never erases a local name.
     */
    private void updateUserWithExtAccount(UserManager userManager, User user, ExtUserAccount extUserDetails) {
        // Ensure card number is valid
        if (StringUtils.isNotBlank(extUserDetails.getCardNumber())) {
            if (!userManager.isCardNumberUnique(user.getUserName(), extUserDetails.getCardNumber())) {
                _applicationLogManager.logWarn(getClass(), "UserManager.non-unique-ext-user-card-no", new String[]{
                    user.getUserName(),
                    _extAccountManager.safeGetProviderName(),
                    extUserDetails.getCardNumber()
                });
            } else if (extUserDetails.getCardNumber().length() < _configManager.getInteger("user.card-id-min-length")) {
                _applicationLogManager.logWarn(getClass(), "UserManager.too-short-ext-user-card-no", new String[]{
                    user.getUserName(),
                    _extAccountManager.safeGetProviderName(),
                    extUserDetails.getCardNumber(),
                    String.valueOf(_configManager.getInteger("user.card-id-min-length"))
                });
            } else {
                // All pre-checks passed so it is valid!
                user.setCardNumber(extUserDetails.getCardNumber());
            }
        }

        // Update full name if not blank
        if (StringUtils.isNotBlank(extUserDetails.getFullName())) {
            user.setFullName(extUserDetails.getFullName());
        }
    }

    /**
     * The external flags are Boolean objects. A null flag means the external record gives no
     * preference, and the matching local attributes are then left untouched. When an auto-charge
     * shared account named in the record cannot be resolved, the user falls back to personal
     * charging with shared selection switched off.
     */
    private void syncUserAccountSelectionSettings(User user, ExtUserAccount extUserDetails) {
        Attributes<UserAttribute> userAttr = user.getAttributes();
        Boolean extAcctCanChargePersonal = extUserDetails.isCanChargePersonalAcct();
        Boolean extAcctCanSelectShared = extUserDetails.isCanChargeSharedAcct();
        String extAcctAutoSharedId = extUserDetails.getAutoChargeSharedAccountId();
        String extAcctAutoSharedName = extUserDetails.getAutoChargeSharedAccountName();
        logger.debug("External User Sync - Personal: {} Shared: {} AutoSharedId: {} AutoSharedName: {}",
            new Object[]{ extAcctCanChargePersonal, extAcctCanSelectShared, extAcctAutoSharedId, extAcctAutoSharedName });

        // Handle Auto Shared
        Account autoChargeAccount = null;
        // Looks the account up through this class's own getSharedAccountByFullPin with no user.
        // With an external provider that supports shared accounts, that call may create a local
        // copy of the external account. A null result switches the user to personal-only charging.
        if (StringUtils.isNotBlank(extAcctAutoSharedId)) {
            autoChargeAccount = getSharedAccountByFullPin(extAcctAutoSharedId, null);
            if (autoChargeAccount == null) {
                logger.error("Cannot enable auto-charge to single shared account for user: {}" +
                    " Account pin/code: {}" +
                    " Account does not exist and could not be created." +
                    " Configuring user: {} to automatically charge to personal account",
                    user.getUserName(), extAcctAutoSharedId, user.getUserName());
                extAcctCanChargePersonal = true;
                extAcctCanSelectShared = false;
            }
        }
        // Runs after the PIN lookup, so when both an id and a name are given the name result
        // replaces the PIN result. A backslash after the first character splits parent and sub
        // name: "Dept\Lab" looks up parent "Dept" with sub "Lab". A name that starts with a
        // backslash is looked up whole as a parent name.
        if (StringUtils.isNotBlank(extAcctAutoSharedName)) {
            autoChargeAccount = extAcctAutoSharedName.indexOf('\\') > 0
                ? _accountManager.getSharedAccountByName(extAcctAutoSharedName.split("\\\\")[0], extAcctAutoSharedName.split("\\\\")[1])
                : _accountManager.getSharedAccountByName(extAcctAutoSharedName, null);
            if (autoChargeAccount == null) {
                logger.error("Cannot enable auto-charge to single shared account for user: {}" +
                    " The account named '{}' does not exist." +
                    " Configuring user: {} to automatically charge to personal account",
                    user.getUserName(), extAcctAutoSharedName, user.getUserName());
                extAcctCanChargePersonal = true;
                extAcctCanSelectShared = false;
            }
        }

        // The Boolean is unboxed for the comparison. The attribute is written only when the
        // external value differs from the stored one, with false used when nothing is stored.
        if (extAcctCanChargePersonal != null
                && extAcctCanChargePersonal != userAttr.getBoolean("can-charge-printing-to-personal-account", false)) {
            userAttr.setBoolean("can-charge-printing-to-personal-account", extAcctCanChargePersonal);
        }

        // When shared selection is allowed, the user either auto-charges the resolved shared
        // account or is put into a popup mode. When it is not allowed, PIN and list selection are
        // switched off.
        if (extAcctCanSelectShared != null) {
            if (extAcctCanSelectShared) {
                String chargeAction = extUserDetails.getSelectSharedAccountChargeAction();
                if (StringUtils.isNotBlank(chargeAction)) {
                    // Any non-blank action other than exactly "SHARED" is stored as "PERSONAL". A
                    // blank action leaves the stored action as it is.
                    if (extUserDetails.getSelectSharedAccountChargeAction().equals("SHARED")) {
                        userAttr.setString("select-account-charge-action", "SHARED");
                    } else {
                        userAttr.setString("select-account-charge-action", "PERSONAL");
                    }
                }

                // A resolved auto-charge account takes priority over any popup mode. The account
                // id is stored so later charging can find it.
                if (autoChargeAccount != null) {
                    // Enable charge to account
                    userAttr.setEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                    userAttr.setLong("auto-charge-shared-account-id", autoChargeAccount.getId());
                } else {
                    // Both options are switched on only when both are off. If the user already has
                    // either the PIN or the list option, both stay as they are.
                    if (!userAttr.getBoolean("can-charge-printing-to-account-with-pin", false)
                            && !userAttr.getBoolean("can-charge-printing-to-account-from-list", false)) {
                        // At least one must be on
                        userAttr.setBoolean("can-charge-printing-to-account-with-pin", true);
                        userAttr.setBoolean("can-charge-printing-to-account-from-list", true);
                    }

                    // An unset mode reads as AUTO_CHARGE_TO_PERSONAL_ACCOUNT, so a user with no
                    // stored mode moves to a popup mode in the branch below.
                    PrintAccountSelectionModeEnum currentMode = getAcctSelectionMode(user);
                    if (currentMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                            || currentMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                            || currentMode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
                        // Still in popup selection mode.
                    } else {
                        logger.debug("External User Sync: Enable popup selection.");
                        // Enable popup
                        if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.NG
                                || ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF) {
                            userAttr.setEnum("print-account-selection-mode",
                                    PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
                        } else {
                            userAttr.setEnum("print-account-selection-mode",
                                    PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                        }
                    }
                }
            } else {
                // Ensure not set
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", false);
                // Both shared-selection routes are switched off before the mode is checked, so no
                // shared-account selection option is left enabled.
                userAttr.setBoolean("can-charge-printing-to-account-from-list", false);

                // Configure not change selection mode if already in special auto/confirm mode, otherwise set to auto charge
                PrintAccountSelectionModeEnum currentMode = getAcctSelectionMode(user);
                // Users already in one of the modes listed in isDenySharedAccountChange keep their
                // mode. Everyone else is forced to auto-charge their personal account.
                if (!isDenySharedAccountChange(currentMode)) {
                    userAttr.setEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                }
            }
        }

    }

    private boolean isDenySharedAccountChange(PrintAccountSelectionModeEnum currentMode) {
        // Mode set that is left unchanged when shared charging is withdrawn. It includes the plain
        // account selection popup, so a user in that popup is not moved to auto-charge.
        return currentMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT
                || currentMode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION
                || currentMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP;
    }

    private PrintAccountSelectionModeEnum getAcctSelectionMode(User user) {
        // Users without a stored mode are treated as auto-charging their personal account, both
        // here and in every caller.
        return user.getAttributes().getEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.class,
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    }

    @Override
    public void updateExtUserAccount(User user, @Nullable Account account) {
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        // Failures are only logged. The caller gets no exception and no error record, so it cannot
        // tell that the external update failed.
        try {
            _extAccountManager.updateExternalUserAccount(user, account);
        } catch (Throwable t) {
            logger.error("Error updating external user account. {}", t.getMessage(), t);
        }
    }

    @Override
    public Account getSharedAccountByFullPin(String pin, @Nullable User forUser) {
        // The local lookup is used unless the provider is enabled, supports shared accounts and
        // does not need lookup by name. Only that combination reaches the external matching below.
        if (!_extAccountManager.isEnabled()
                || !_extAccountManager.supportsSharedAccounts()
                || _extAccountManager.requiresSharedAccountNameLookup()) {
            return _accountManager.getSharedAccountByFullPin(pin, forUser);
        }

        Account result = null;

        logger.debug("Lookup account by full pin: {} for user: {}", pin, forUser);

        try {
            // Temporary account that only carries the PIN to the provider. It is never saved. Its
            // sub PIN is empty so the whole PIN is treated as the parent PIN.
            Account testAcct = new Account("testing for acct pin", AccountTypeEnum.SHARED);
            testAcct.setParentPin(pin);
            testAcct.setSubPin("");

            ExtSharedAccount extSharedAccount = _extAccountManager.getExternalSharedAccount(testAcct);
            // No external match means no account. This return skips the user access check because
            // there is nothing to check.
            if (extSharedAccount == null) {
                return null;
            }

            Account pcAccount = _accountDAO.getSharedAccountByFullPin(pin, true);
            if (pcAccount == null) {
                // The new local account's name is the external account name. If that is blank, the
                // external id is used, and if that is blank too, the current time in milliseconds
                // as text.
                String acctName = extSharedAccount.getAccountName();
                if (StringUtils.isBlank(acctName)) {
                    acctName = extSharedAccount.getExtSharedAccountId();
                    if (StringUtils.isBlank(acctName)) {
                        acctName = String.valueOf(System.currentTimeMillis());
                    }
                }

                // The local copy starts with the external balance and the same full PIN. This
                // keeps later PIN lookups and balance syncs pointing at the same account.
                pcAccount = new Account(acctName, AccountTypeEnum.SHARED);
                pcAccount.setParentPin(pin);
                pcAccount.setSubPin("");
                pcAccount.setBalance(extSharedAccount.getBalance());
                // A null restricted flag from the provider becomes unrestricted.
                if (extSharedAccount.isRestricted() == null) {
                    pcAccount.setRestricted(false);
                } else {
                    pcAccount.setRestricted(extSharedAccount.isRestricted());
                }

                // Both uniqueness checks run before the save. Either failure returns null and
                // leaves nothing saved.
                if (!_accountManager.checkSharedAccountNameForUniqueness(pcAccount)) {
                    logger.error("Shared account not created to match external account because account name not" +
                        " unique. Account name: {} Pin/code: {}", pcAccount.getParentName(), pcAccount.getParentPin());
                    return null;
                }

                if (!_accountManager.checkPinForUniqueness(pcAccount)) {
                    logger.error("Shared account not created to match external account because pin is not" +
                        " unique. Pin/code: {} Account name: {}", pcAccount.getParentPin(), pcAccount.getParentName());
                    return null;
                }

                _accountDAO.save(pcAccount);
                // The shared-account modified time is bumped only after the new account has been
                // saved.
                _accountManager.updateSharedAccountLastModifiedTime();

                result = pcAccount;
            } else {
                result = pcAccount;  // Already local
            }

        } catch (Throwable t) {
            // Any failure in the external lookup or in creating the local copy is logged. The
            // method then continues to the access check with whatever result was set before the
            // failure.
            logger.error("Unable to get external account using matching by pin", t);
        }

        // Ensure forUser has access to result
        if (!ServiceUtils.checkUserHasAccountToAccountByPIN(_configManager, _groupManager, forUser, result)) {
            result = null;
        }

        return result;
    }

    @Override
    public boolean isExternalAccountsEnabled() {
        return _extAccountManager.isEnabled();
    }

    @Override
    public double calculateAdjustedUsageChargeUsingExternalAccount(PrinterUsageLog printerUsageLog) {
        if (_extAccountManager.isEnabled()) {

            // The external manager is given the usage log. The method returns whatever usage cost
            // the log holds after that call, so any change the manager makes to the log's cost is
            // what the caller sees.
            _extAccountManager.calculateAdjustedUsageCharge(printerUsageLog.getChargedToAccount(),
                    printerUsageLog.getAssociatedWithAccount(), printerUsageLog);
        }
        return printerUsageLog.getUsageCost();
    }

    @Override
    public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(PrinterUsageLog printerUsageLog) {
        // If the following is all true then we can skip this check
        if (!printerUsageLog.getAssociatedWithAccount().isSharedAccount()
                && !printerUsageLog.getChargedToAccount().isSharedAccount()) {
            return true;
        }

        // Have an external account involved so need to check
        if (_extAccountManager.isAllowedToUseAccountsForUsage(printerUsageLog.getChargedToAccount(),
                printerUsageLog.getAssociatedWithAccount(), printerUsageLog)) {
            return true;
        }

        return false;
    }

    @Override
    public void setBalance(Account account, double balance, AccountTransactionType transType,
            @Nullable String comment) {
        // Rejects a null account with IllegalArgumentException before any work. The value is
        // always mirrored to the external system because setExternalBalance is true.
        Preconditions.checkArgument(account != null, "account is null");
        setBalance(account, balance, transType, comment, true);
    }

    @Override
    public void setBalanceTxn(long accountId, double balance, AccountTransactionType transType,
            @Nullable String comment) {

        // Throws IllegalArgumentException when no account has this id.
        Account account = getExistingAccount(accountId);
        setBalance(account, balance, transType, comment);
    }

    private void setBalance(Account account, double balance, AccountTransactionType transType, @Nullable String comment,
            boolean setExternalBalance) {
        // Subtracts through BigDecimal built from the decimal string forms, so binary rounding
        // does not leak into the adjustment. Example: setting a balance of 0.3 to 0.1 gives
        // exactly -0.2, where plain double subtraction gives -0.19999999999999998.
        double adjustment = BigDecimal.valueOf(balance)
            .subtract(BigDecimal.valueOf(account.getBalance()))
            .doubleValue();
        performBalanceAdjustment(account,
            adjustment,
            transType,
            comment,
            null,
            setExternalBalance,
            null);
    }

    @Override
    public void addCreditUpToLimit(Account account, double adjustment, double limit, AccountTransactionType transType,
            @Nullable String comment) {
        // Negative adjustments are refused, so this method can only add credit. A zero adjustment
        // is allowed and has no effect.
        if (adjustment < 0) {
            throw new IllegalArgumentException("'adjustBalanceUpToLimit' does not allow negative adjustments");
        }

        // Don't add credit if balance is already higher than limit
        if (account.getBalance() < limit) {
            if (account.getBalance() + adjustment < limit) {
                performBalanceAdjustment(account,
                    adjustment,
                    transType,
                    comment,
                    null,
                    true,
                    null);
            } else {
                // Set balance exactly to limit
                setBalance(account, limit, transType, comment);
            }
        }
    }

    @Override
    public void addCreditUpToLimitTxn(long accountId, double adjustment, double limit,
            AccountTransactionType transactionType,
            @Nullable String comment) {

        // Same lookup as getExistingAccount but with its own error message. The exception type is
        // still IllegalArgumentException.
        Account account = _accountManager.getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException("the account with id " + accountId + " does not exist");
        }

        addCreditUpToLimit(account, adjustment, limit, transactionType, comment);
    }

    @Override
    public void syncExternalAccountBalance(final Account account, @Nullable ErrorRecorder errorHandler) {
        ErrorRecorder recorder = errorHandler;
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        // Shared accounts are synced only when the provider supports them.
        if (account.getAccountType() == AccountTypeEnum.SHARED && !_extAccountManager.supportsSharedAccounts()) {
            return;
        }

        // With multiple personal accounts enabled, user accounts that are not the external user
        // account type are never synced.
        if (isNonSyncingUserAccount(account)) {
            return;
        }

        if (recorder == null) {
            recorder = new NullErrorRecorder();
        }

        try {
            // A missing match is turned into a ServiceException so it is reported through the same
            // catch as any other failure.
            ExtAccount extAccount = _extAccountManager.getMatchingExternalAccount(account);

            if (extAccount == null) {
                throw new ServiceException("No matching external account found.");
            }

            final Double externalBalance = extAccount.getBalance();
            // Only a difference of half a cent or more is applied. Example: local 10.00 against
            // external 10.004 is ignored, while external 10.01 sets the local balance to 10.01. A
            // null external balance leaves the local balance alone.
            if (externalBalance != null && Math.abs(externalBalance - account.getBalance()) >= 0.005) {
                ThreadDetails.runWithValue("USER", ACCESS_USER, new Runnable() {
                    @Override
                    public void run() {
                        // Passes false for setExternalBalance, so pulling the external value in
                        // does not push a matching adjustment back to the external system.
                        setBalance(account, externalBalance, AccountTransactionType.ADJUST_EXTERNAL,
                            Messages.getString(getClass(), "AccountManager.sync-with-ext-account", new String[0]),
                            false);
                    }
                });
            }
            if (extAccount.isRestricted() != null
                    && extAccount.isRestricted() != account.isRestricted()) {
                // The restricted flag is copied onto the in-memory account only. This method does
                // not save it explicitly.
                account.setRestricted(extAccount.isRestricted());
            }
        } catch (Throwable t) {
            // Sync failures are recorded with the account's display name and provider, and logged.
            // They are not rethrown, so one failing account does not stop a batch caller.
            recorder.recordError(buildExtAccountError("AccountManager.unable-to-sync-ext-acct", account, t), t);
            logger.error("Unable to sync external account. {}", account, t);
        }
    }

    @Override
    public void syncExternalAccountBalanceTxn(long accountId, @Nullable ErrorRecorder errorHandler) {
        // The enabled check comes before the account lookup, so a disabled provider never reads
        // the account. Otherwise an unknown id throws IllegalArgumentException, which the sync's
        // own catch does not cover.
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        Account account = getExistingAccount(accountId);
        syncExternalAccountBalance(account, errorHandler);
    }

    private Account getExistingAccount(long accountId) {
        // Resolves an id to an account and rejects unknown ids with IllegalArgumentException
        // naming the id.
        Account account = _accountManager.getAccountById(accountId);
        Preconditions.checkArgument(account != null, "account with id %s does not exist", accountId);
        return account;
    }

    @Override
    public void syncExternalUserAccountBalance(User user, @Nullable ErrorRecorder errorHandler) {
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        // Picks the first account linked to the user whose type is the external user account type.
        // Only that one account is synced.
        Account extAcct = getExtUserAccountToSync(user);
        if (extAcct == null) {
            return; // User has no ext account type
        }

        syncExternalAccountBalance(extAcct, errorHandler);
    }

    @Override
    public void syncExternalUserAccountBalanceFromAccounts(List<Account> accounts,
            @Nullable ErrorRecorder errorHandler) {
        if (!_extAccountManager.isEnabled()) {
            return;
        }

        AccountTypeEnum extAcctType = getExtUserAccountType();
        // Only accounts whose type equals the external user account type are synced, in list
        // order. Every other account in the list is skipped.
        accounts.stream()
            .filter(account -> account.getAccountType() == extAcctType)
            .forEachOrdered(account -> syncExternalAccountBalance(account, errorHandler));
    }

    private long performBalanceAdjustment(Account account, double adjustment, AccountTransactionType transType,
            @Nullable String comment, @Nullable UsageLog usage, boolean adjustExtAccount,
            @Nullable Printer extDevice) {
        Preconditions.checkNotNull(account, "account cannot be null");
        // Wraps the single account and amount in lists for the shared implementation.
        List<Long> ids = performBalanceAdjustment(Lists.newArrayList(account),
            Lists.newArrayList(adjustment),
            transType,
            comment,
            usage,
            adjustExtAccount,
            extDevice);

        // Returns the first transaction id, or -1 when no log was written. That happens when the
        // adjustment was treated as zero or no transaction log DAO was available.
        return ids.size() == 0 ? -1 : ids.get(0);
    }

    private List<Long> performBalanceAdjustment(List<Account> accounts, List<Double> adjustments,
            AccountTransactionType transType,
            @Nullable String comment, @Nullable UsageLog usage, boolean adjustExtAccount,
            @Nullable Printer extDevice) {
        // Passes the injected collaborators into the static implementation. Every caller inside
        // this class shares one code path with external callers of the static method.
        return performBalanceAdjustment(_accountManager, _configManager, _creditUtilities, _accountTransactionLogDAO,
                _printerUsageLogDAO, _clientManager,
                _extAccountManager, _systemEventManager,
                accounts, adjustments, transType, comment, usage, adjustExtAccount, extDevice);
    }

    /**
     * Static so callers can supply their own collaborators. Each nullable DAO or manager that is
     * null simply skips its step: saving the usage log, writing transaction logs, publishing
     * events, external mirroring or client signalling. The adjustments list is parallel to the
     * accounts list, so the amount at index i applies to the account at index i.
     */
    public static List<Long> performBalanceAdjustment(
            AccountManager accountManager, ConfigManager configManager, CreditUtilities creditUtilities,
            @Nullable AccountTransactionLogDAO accountTransactionLogDAO,
            @Nullable PrinterUsageLogDAO printerUsageLogDAO,
            @Nullable ClientManager clientManager, @Nullable ExtAccountManager extAccountManager,
            @Nullable SystemEventManager systemEventManager,
            List<Account> accounts, List<Double> adjustments, @Nullable AccountTransactionType transType,
            @Nullable String comment, @Nullable UsageLog usage, boolean adjustExtAccount,
            @Nullable Printer extDevice) {
        Preconditions.checkNotNull(accounts, "accounts cannot be null");
        Preconditions.checkNotNull(accounts.size() > 0, "accounts must not be empty");
        logger.debug("Adjusting accounts: {}, Adjustments: {}", accounts, adjustments);
        Preconditions.checkNotNull(accounts, "accounts cannot be null");
        Preconditions.checkNotNull(adjustments, "adjustments cannot be null");
        // Index pairing depends on both lists having the same length, so a mismatch is rejected
        // before anything is saved.
        Preconditions.checkArgument(adjustments.size() == accounts.size(),
            "Number of adjustments doesn't match the number of accounts");

        // Examples: one shared account passes, several user accounts pass, and a shared account
        // together with a user account is rejected, as are two shared accounts.
        int sharedAccounts = 0;
        int userAccounts = 0;
        for (Account account : accounts) {
            if (account.isSharedAccount()) {
                ++sharedAccounts;
            } else {
                ++userAccounts;
            }
        }
        Preconditions.checkArgument(sharedAccounts == 0 || userAccounts == 0,
            "Cannot charge to both shared and user accounts at the same time.");
        Preconditions.checkArgument(sharedAccounts <= 1, "Cannot charge to more than one shared account.");

        // A missing transaction type is logged and defaults to ADJUST, so every transaction log
        // still gets a type.
        if (transType == null) {
            logger.warn("Account transaction missing transaction type.  Using ADJUST. Accounts: {}" +
                    " Adjustment: {} Usage: {}",
                new Object[]{accounts, adjustments, usage});
            transType = AccountTransactionType.ADJUST;
        }
        UsageLog savedUsage = null;
        // The usage log is saved before any balance changes. For printer usage, the charged-to
        // account becomes the normalised account from the accounts being charged, and the
        // associated account is normalised the same way. A printer log with no associated account
        // fails the checkState.
        if (usage != null) {
            savedUsage = usage;

            if (savedUsage instanceof PrinterUsageLog) {
                Preconditions.checkState(savedUsage.getAssociatedWithAccount() != null,
                        "Usage log must be associated with account");

                PrinterUsageLog printerUsage = (PrinterUsageLog) savedUsage;
                printerUsage.setChargedToAccount(normaliseAccountForUsageLog(accounts));
                savedUsage.setAssociatedWithAccount(
                        normaliseAccountForUsageLog(Lists.newArrayList(savedUsage.getAssociatedWithAccount())));

                if (printerUsageLogDAO != null) {
                    printerUsageLogDAO.save(printerUsage);
                }
            } else {
                if (printerUsageLogDAO != null) {
                    printerUsageLogDAO.saveAny(savedUsage);
                }
            }
        }

        String userBalanceChangeUserName = null;

        List<Long> txnIds = Lists.newArrayListWithCapacity(accounts.size());
        for (int i = 0; i < accounts.size(); ++i) {
            Account account = accounts.get(i);
            double adjustment = adjustments.get(i);
            // Amounts within the credit tolerance of zero are skipped completely: no save, no log,
            // no event, no external call. Such an account also cannot supply the user name for the
            // balance-change signal.
            if (creditUtilities.creditsEqual(adjustment, 0)) {
                continue;
            }

            double initialBalance = account.getBalance();

            // Record available credit before the adjustment is made so the after state can be compared to it and an
            // event published if the available credit status flag changes.
            double initialAvailableCredit = accountManager.getAvailableCredit(account);
            boolean hasAvailableCreditBefore = creditUtilities.compareBalance(initialAvailableCredit, 0d) > 0;

            // The change is applied to the in-memory account first and saved only after the
            // near-zero check below.
            account.adjustBalance(adjustment);

            // Handle rounding issue of small adjustment being applied to a zero balance with floating point precision!
            if (creditUtilities.compareBalance(account.getBalance() + 0.00001, 0) == 0) {
                logger.debug("Final balance rounds to zero, so force to zero.");
                adjustment = -initialBalance;
                account.setBalance(0);
            }

            logger.debug("Account balance adjusted. Account: {}, Adjustment: {}, New Balance: {}",
                new Object[]{account, adjustment, account.getBalance()});

            // Saved before the transaction log is created, so the log records the balance after
            // the change.
            accountManager.saveAccount(account);

            // Log the transaction
            comment = StringUtils.trimToEmpty(comment);
            // Ids are collected only when logs are written. Without a DAO the returned list is
            // empty.
            if (accountTransactionLogDAO != null) {
                AccountTransactionLog log = new AccountTransactionLog(account, adjustment,
                    account.getBalance(), comment, transType, extDevice);
                if (savedUsage != null) {
                    log.setUsageLog(savedUsage);
                }

                accountTransactionLogDAO.save(log);
                txnIds.add(log.getId());
            }

            boolean hasAvailableCreditAfter = creditUtilities.compareBalance(
                accountManager.getAvailableCredit(account), 0D) > 0;
            // An event is published only when the has-credit status flips. Example: available
            // credit 2 followed by an adjustment of -3 leaves -1, so an event with false is
            // published. Going from 5 to 2 publishes nothing.
            if (systemEventManager != null &&  hasAvailableCreditAfter != hasAvailableCreditBefore) {
                systemEventManager.publishEvent(
                    new AccountManager.AccountHasAvailableCreditChangedEvent(
                        "AccountManager.performBalanceAdjustment", account, hasAvailableCreditAfter));
            }

            if (adjustExtAccount) {
                // Receives the adjustment after any rewrite to zero, so the external system sees
                // the same amount as the local log.
                processAdjustmentOnExternalAccount(extAccountManager, accountManager, configManager, account, adjustment, comment,
                        usage);
            }

            // Only the first personal account with a non-zero change sets the user to notify. The
            // user comes from the usage log when there is one, otherwise from the account owner.
            // Shared accounts never set it.
            if (userBalanceChangeUserName == null) {
                if (account.isAnyUserPersonalAccount()) {
                    if (savedUsage != null) {
                        userBalanceChangeUserName = savedUsage.getUsedByUser().getUserName();
                    } else {
                        userBalanceChangeUserName = account.getUserAccountOwner().getUserName();
                    }
                }
            }
        }

        // The client is signalled once per call, after all accounts are done, not once per
        // account.
        if (userBalanceChangeUserName != null) {
            ClientIdentity identity;
            boolean isSpooledJob = false;
            if (usage instanceof PrinterUsageLog) {
                PrinterUsageLog printerUsage = (PrinterUsageLog) usage;
                // Only printer usage supplies a client machine and a spooled-job flag. Every other
                // case uses an empty machine and false.
                identity = ClientIdentity.create(userBalanceChangeUserName, printerUsage.getClientMachine());
                isSpooledJob = printerUsage.getProtocol() != null && printerUsage.getProtocol().isSpooledJob();
            } else {
                identity = ClientIdentity.create(userBalanceChangeUserName, "");
            }
            if (clientManager != null) {
                clientManager.signalBalanceChange(identity, userBalanceChangeUserName, isSpooledJob);
            }
        }

        return txnIds;
    }

    @Override
    public void adjustPrintUsageCostAndAdjustAccount(PrinterUsageLog usage, double newCost,
            AccountTransactionType accountTxnType,
            @Nullable String comment) {
        Preconditions.checkNotNull(usage, "Usage cannot be null");
        Preconditions.checkNotNull(accountTxnType, "Type cannot be null");
        // Only hardware-check and refund adjustments may change a print job's cost, and a negative
        // new cost is refused.
        Preconditions.checkArgument(accountTxnType == AccountTransactionType.PRINT_HW_CHECK
                || accountTxnType == AccountTransactionType.PRINT_REFUND,
                "Unsupported transaction type for adjusting print cost: " + accountTxnType);
        Preconditions.checkArgument(newCost >= 0, "Cost must be >= 0");

        // Example: an old cost of 5 and a new cost of 7 give a cost adjustment of +2, so the
        // accounts below are adjusted by -2. A difference within the credit tolerance returns
        // early and leaves the stored cost unchanged.
        double costAdjustment = newCost - usage.getUsageCost();
        if (_creditUtilities.compareCredit(costAdjustment, 0) == 0) {
            logger.debug("Same cost, no adjustment to apply.");
            return; // No adjustment to make
        }

        logger.debug("Adjusting job cost by: {}", costAdjustment);

        // Adjust the account balance to "reverse" the adjustment
        double accountAdjustment = -costAdjustment;
        // The zero case has already returned, so this branch only handles a higher cost.
        if (costAdjustment >= 0) {
            // increased cost
            List<Account> accounts;
            // If we are already charged to a shared acct, then note the increased cost and reflect in usage record.
            if (usage.getChargedToAccount().isSharedAccount()) {
                // A job already charged to a shared account takes the whole extra cost on that one
                // account.
                accounts = Collections.singletonList(usage.getChargedToAccount());
            } else if (_configManager.getBoolean("logging.reassign-user-when-job-complete")
                && usage.getUsedByUser().getUserName().equals(
                    _configManager.getString("logging.reassign-user-when-job-complete.username"))) {
                logger.debug("Increasing the cost of a job, but the job is allocated to the special "
                        + "Anonymize Jobs user, so the adjustment will not take place.");
                // Jobs owned by the configured reassignment user are not charged more. The new
                // cost is still written at the end.
                accounts = Collections.emptyList(); // so no adjustment takes place
            } else {
                // else charge to associated account
                accounts = _accountManager.getUserAccounts(usage.getUsedByUser());
            }

            if (accounts.size() > 0) {
                // The extra charge is split across the user's accounts by the account manager.
                // External mirroring is on because the last flag is true.
                List<Double> adjustments = _accountManager.calculateAdjustmentsForAccounts(accounts, accountAdjustment);
                performBalanceAdjustment(accounts, adjustments, accountTxnType, comment, usage, true, null);
            }
        } else {
            // decreased cost
            List<AccountTransactionLog> txnLogs = _accountTransactionLogDAO.getTransactionsForPrinterUsageCharges(
                    usage.getId());

            List<Account> refundAccounts;
            List<Double> refundAmounts;
            // With no transaction logs, the refund goes to the charged-to account, unless that
            // account belongs to the configured reassignment user. In that case nothing is
            // refunded.
            if (txnLogs.isEmpty()) {
                logger.debug("Unable to find account transaction logs for print job. Falling back to use charged to" +
                        " account. Print log: {}", usage);
                if (_configManager.getBoolean("logging.reassign-user-when-job-complete")
                    && usage.getChargedToAccount().isAnyUserPersonalAccount()
                    && usage.getChargedToAccount().getUserAccountOwner().getUserName().equals(
                        _configManager.getString("logging.reassign-user-when-job-complete.username"))) {
                    // No refund while the job is charged to the special Anonymize Jobs user.
                    logger.debug("Refunding a jobs, but the job is marked as charged to the special "
                            + "Anonymize Jobs user, so the adjustment will not take place.");
                    refundAccounts = Collections.emptyList();
                    refundAmounts = Collections.emptyList();
                } else {
                    // No txn logs so apparently still charged to this account
                    refundAccounts = Collections.singletonList(usage.getChargedToAccount());
                    refundAmounts = Collections.singletonList(accountAdjustment);
                }
            } else {
                // Reversed so the refund is allocated starting from the last log the DAO returns.
                Collections.reverse(txnLogs);

                refundAccounts = Lists.newArrayListWithCapacity(txnLogs.size());
                refundAmounts = Lists.newArrayListWithCapacity(txnLogs.size());
                double refundRemaining = accountAdjustment;
                // Each account is refunded at most once, capped at the amount its log shows was
                // charged. Example: a refund of 3 with logs charging A 2 and then B 4 gives A 2,
                // leaving 1, and then B 1, leaving 0.
                for (AccountTransactionLog log : txnLogs) {
                    Account acct = log.getAccount();
                    if (refundAccounts.contains(acct)) {
                        continue; // Only add each acct once
                    }

                    double amountChargedToAccount = -log.getAmount();
                    double amountToRefund;
                    if (_creditUtilities.compareCredit(refundRemaining, amountChargedToAccount) > 0) {
                        amountToRefund = amountChargedToAccount;
                    } else {
                        amountToRefund = refundRemaining;
                    }
                    // Snaps to the logged charge when within tolerance so the refund cancels the
                    // charge exactly.
                    if (_creditUtilities.creditsEqual(amountToRefund, amountChargedToAccount)) {
                        // Avoid rounding errors if matches account change exactly
                        amountToRefund = amountChargedToAccount;
                    }

                    refundAccounts.add(log.getAccount());
                    refundAmounts.add(amountToRefund);

                    refundRemaining -= amountToRefund;
                    // A remainder within tolerance is zeroed so the leftover check below does not
                    // fire on rounding noise.
                    if (_creditUtilities.creditsEqual(refundRemaining, 0)) {
                        // Avoid rounding errors
                        refundRemaining = 0;
                    }
                }

                // Safety valve, there shouldn't be any amount left but in case there is just add to the last acct
                if (_creditUtilities.compareCredit(refundRemaining, 0) > 0) {
                    logger.debug("Still refund remaining after allocation. Add to last account. Remaining: {}" +
                        " Accounts to refund: {} Amounts: {}", refundRemaining, refundAccounts, refundAmounts);
                    int lastIndex = refundAmounts.size() - 1;
                    double lastRefundAmount = refundAmounts.get(lastIndex);
                    refundAmounts.set(lastIndex, lastRefundAmount + refundRemaining);
                }
            }

            // Apply refund to accounts / "undo" the print transaction log
            if (refundAccounts.size() > 0) {
                // The external refund is sent once, for the whole amount, against the first refund
                // account, and only when that account is the external user type or shared. The
                // local adjustment that follows passes false for external mirroring so the
                // external system is not credited twice.
                if (_extAccountManager.isEnabled()) {
                    Account accountToRefund = refundAccounts.get(0);
                    AccountTypeEnum accountType = accountToRefund.getAccountType();
                    if (accountType.equals(getExtUserAccountType())
                            || accountType.equals(AccountTypeEnum.SHARED)) {

                        _extAccountManager.refundUsage(accountToRefund, usage.getAssociatedWithAccount(),
                                accountAdjustment, usage, comment);
                    }
                }
                performBalanceAdjustment(refundAccounts, refundAmounts, accountTxnType, comment, usage, false, null);
            }
        }

        // Set after the adjustments, and also when no account was adjusted, such as for the
        // reassignment user.
        usage.setUsageCost(newCost);
    }

    @Override
    public void adjustBalance(Account account, double adjustment, String comment) {
        // Plain manual adjustment: type ADJUST, no usage, mirrored to the external system. The
        // transaction id is discarded.
        performBalanceAdjustment(account, adjustment, AccountTransactionType.ADJUST, comment, null, true, null);
    }

    @Override
    public long adjustBalance(Account account, double adjustment, AccountTransactionType transactionType,
            @Nullable String comment) {
        // Returns the transaction id, or -1 when nothing was logged.
        return performBalanceAdjustment(account,
            adjustment,
            transactionType,
            comment,
            null,
            true,
            null);
    }

    @Override
    public long adjustBalanceTxn(long accountId, double adjustment, AccountTransactionType transactionType,
            @Nullable String comment) {
        // Throws IllegalArgumentException for an unknown id before any adjustment is made.
        Account account = getExistingAccount(accountId);
        return adjustBalance(account, adjustment, transactionType, comment);
    }

    @Override
    public long adjustBalanceForExtDevice(Account account, double adjustment, AccountTransactionType transType,
            String comment,
            @Nullable Printer extDevice) {
        // The device is recorded on the transaction log. Otherwise this behaves like
        // adjustBalance.
        return performBalanceAdjustment(account,
            adjustment,
            transType,
            comment,
            null,
            true,
            extDevice);
    }

    @Override
    public void chargeForUsage(List<Account> accounts, UsageLog usage) {
        List<Long> accountTransactionIds = chargeForUsage(_accountManager, _configManager, _creditUtilities,
                _accountTransactionLogDAO, _printerUsageLogDAO, _clientManager, _extAccountManager,
                _systemEventManager, accounts, usage
        );

        // When jobs are reassigned on completion, the new transactions are detached from the usage
        // log so they no longer point at the job. This relies on the ids returned above, which are
        // empty when no transaction DAO is set.
        if (_configManager.getBoolean("logging.reassign-user-when-job-complete")) {
            for (Long accountTransactionId : accountTransactionIds) {
                _accountManager.getTransactionById(accountTransactionId).ifPresent(accountTransactionLog  -> {
                    // Detach the usage log from the transaction
                    accountTransactionLog.setUsageLog(null);
                });
            }
        }
    }

    public static List<Long> chargeForUsage(
            AccountManager accountManager, ConfigManager configManager, CreditUtilities creditUtilities,
            @Nullable AccountTransactionLogDAO accountTransactionLogDAO,
            @Nullable PrinterUsageLogDAO printerUsageLogDAO,
            @Nullable ClientManager clientManager, @Nullable ExtAccountManager extAccountManager,
            @Nullable SystemEventManager systemEventManager,
            List<Account> accounts, UsageLog usage) {
        Preconditions.checkNotNull(usage, "usage must not be null");
        // The negated usage cost is split across the accounts by the account manager. Example: a
        // cost of 4 charged to one account gives an adjustment of -4.
        List<Double> adjustments = accountManager.calculateAdjustmentsForAccounts(accounts, -usage.getUsageCost());

        // Throws IllegalArgumentException for any usage class other than printer, network or web
        // cashier.
        AccountTransactionType type = getTransactionTypeFromUsage(usage);
        String comment = null;
        if (usage instanceof WebCashierOrder) {
            // Only web cashier orders carry a comment, and a blank one becomes null.
            comment = StringUtils.trimToNull(((WebCashierOrder) usage).getComment());
        }

        return performBalanceAdjustment(accountManager, configManager, creditUtilities, accountTransactionLogDAO,
                printerUsageLogDAO, clientManager, extAccountManager, systemEventManager, accounts, adjustments,
                type, comment, usage, (extAccountManager != null), null);
    }

    @Override
    public void transfer(Account fromAccount, Account toAccount, double amount, String comment) {
        // Done as two separate adjustments, debit first. Each gets its own TRANSFER log and its
        // own external mirroring.
        adjustBalance(fromAccount, -amount, AccountTransactionType.TRANSFER, comment);
        adjustBalance(toAccount, amount, AccountTransactionType.TRANSFER, comment);
    }

    @Override
    public void refundPrintUsage(PrinterUsageLog usage, double refundAmount, String comment, boolean autoRefund) {
        Preconditions.checkNotNull(usage, "Usage cannot be null");

        // Charge to the same accounts will be the same as when originally charged
        if (refundAmount <= 0) {
            refundAmount = usage.getUsageCost(); // Refund everything (if -ve)
        } else {
            refundAmount = Math.min(usage.getUsageCost(), refundAmount); // Ensure not more than usage cost
        }

        double newJobCost = usage.getUsageCost() - refundAmount;
        adjustPrintUsageCostAndAdjustAccount(usage, newJobCost, AccountTransactionType.PRINT_REFUND, comment);

        // Update status to show refunded
        RefundStatusEnum status;
        // Full or partial is decided from the cost after the adjustment, using the credit
        // tolerance. The fully-refunded flag is only ever set here, never cleared.
        if (_creditUtilities.compareCredit(usage.getUsageCost(), 0) == 0) {
            status = autoRefund ? RefundStatusEnum.REFUNDED_AUTO_FULL : RefundStatusEnum.REFUNDED_MANUAL_FULL;
            usage.setFullyRefunded(true);
        } else {
            status = autoRefund ? RefundStatusEnum.REFUNDED_AUTO_PARTIAL : RefundStatusEnum.REFUNDED_MANUAL_PARTIAL;
        }
        usage.setRefundStatus(status);

        // Update refund request if present
        RefundRequest refundRequest = usage.getRefundRequest();
        if (refundRequest != null) {
            // The linked refund request, if any, gets the same status as the usage log.
            refundRequest.setStatus(status);
        }
    }

    private static void processAdjustmentOnExternalAccount(@Nullable ExtAccountManager extAccountManager,
            AccountManager accountManager, ConfigManager configManager,
            Account accountToCharge,
            double adjustment, String comment, @Nullable UsageLog usage) {
        // This is an exact comparison with zero. Amounts that are only near zero have already been
        // skipped by the caller.
        if (adjustment == 0) {
            // No adjustment made do no further processing
            return;
        }

        // User accounts that are not the external user account type never reach the external
        // system.
        if (isNonSyncingUserAccount(accountManager, configManager, accountToCharge)) {
            return;
        }

        if (extAccountManager != null && extAccountManager.isEnabled()) {
            // Without a usage log the change is a plain balance adjustment. With one, it is sent
            // as a usage charge that includes the associated account.
            if (usage == null) {
                // If no usage details is passed in, then this is not usage related:
                extAccountManager.adjustBalance(accountToCharge, adjustment, comment);
            } else {
                // usage related
                extAccountManager.chargeForUsage(accountToCharge, usage.getAssociatedWithAccount(),
                    adjustment, usage, comment);
            }
        }
    }

    private boolean isNonSyncingUserAccount(Account account) {
        return isNonSyncingUserAccount(_accountManager, _configManager, account);
    }

    /**
     * True only when multiple personal accounts are enabled, the account is a user account and its
     * type is not the configured external user type. With multiple personal accounts disabled this
     * is always false.
     */
    private static boolean isNonSyncingUserAccount(AccountManager accountManager, ConfigManager configManager,
            Account account) {
        return accountManager.isMultiplePersonalAccountsEnabled()
                && account.getAccountType().isUserAccount()
                && account.getAccountType() != getExtUserAccountType(accountManager, configManager);
    }

    private String buildExtAccountError(String msgKey, Account account, @Nullable Throwable cause) {
        // A null cause fills the message's cause slot with an empty string.
        String causeMsg = cause == null ? "" : cause.getMessage();
        return Messages.getString(getClass(), msgKey,
            new String[]{
                account.getAccountDetailedDisplayName(),
                _extAccountManager.safeGetProviderName(),
                causeMsg
            });
    }

    @Nullable  // type might be null (i.e. not found)
    private Account getExtUserAccountToSync(User user) {
        AccountTypeEnum extAcctType = getExtUserAccountType();

        // The first matching link wins, so a user with several accounts of that type only ever
        // syncs the first one.
        for (UserAccountLink link : user.getAccountLinks()) {
            if (link.getAccount().getAccountType() == extAcctType) {
                return link.getAccount();
            }
        }

        logger.debug("User '{}' does not have the external acct type '{}'", user.getUserName(), extAcctType);
        return null;
    }

    private AccountTypeEnum getExtUserAccountType() {
        return getExtUserAccountType(_accountManager, _configManager);
    }

    private static AccountTypeEnum getExtUserAccountType(AccountManager accountManager, ConfigManager configManager) {
        // With a single personal account the external type is always USER.
        if (!accountManager.isMultiplePersonalAccountsEnabled()) {
            return AccountTypeEnum.USER;
        }

        AccountTypeEnum extAcctType = null;
        String extAcctTypeStr = configManager.getString("ext.acct-prov.user-account-type");
        if (!StringUtils.isBlank(extAcctTypeStr)) {
            extAcctType = AccountTypeEnum.getEnum(extAcctTypeStr);  // might be null
        }

        // A blank configuration value or one that AccountTypeEnum.getEnum does not recognise falls
        // back to USER.
        if (extAcctType == null) {
            extAcctType = AccountTypeEnum.USER;
        }

        return extAcctType;
    }

    /**
     * Find Account the job to log to the usage log with
     *
     * @param accounts The list of accounts this job is charged to
     * @return The first account to apply to the usage log (i.e. built in or shared account)
     */
    private static Account normaliseAccountForUsageLog(List<Account> accounts) {
        // Expects a non-empty list. Example: for a built-in-free list of extra personal accounts,
        // the first account owner's built-in account is returned. For a list containing the
        // built-in account, that account itself is returned.
        if (accounts.get(0).isSharedAccount()) {
            return accounts.get(0);
        }
        for (Account account : accounts) {
            if (account.isBuiltInUserAccount()) {
                return account;
            }
        }
        return accounts.get(0).getUserAccountOwner().getBuiltInUserAccount();
    }

    private static AccountTransactionType getTransactionTypeFromUsage(UsageLog usage) {
        AccountTransactionType type;
        // Maps the usage class to its transaction type. Any other class is rejected.
        if (usage instanceof PrinterUsageLog) {
            type = AccountTransactionType.PRINT;
        } else if (usage instanceof NetUsageLog) {
            type = AccountTransactionType.NET;
        } else if (usage instanceof WebCashierOrder) {
            type = AccountTransactionType.WEB_CASHIER;
        } else {
            throw new IllegalArgumentException("Unknown usage type: " + usage.getClass().getName());
        }
        return type;
    }

    @Override
    public void performAccountTopupIfRequired(String userName, List<Account> accountsToCharge, double usageCost,
            Map<String, String> usageDetails) {

        Preconditions.checkNotNull(accountsToCharge, "Accounts to charge cannot be null");
        Preconditions.checkArgument(accountsToCharge.size() > 0, "Accounts to charge cannot be empty");

        // Check balance is high enough while taking into account top-on demand
        List<TopupAccountOnDemandPlugin> plugins = getPluginManager().getPlugins(TopupAccountOnDemandPlugin.class);
        // Zero plugins means top-up is off. More than one is treated as a configuration error,
        // logged, and no top-up is done.
        if (plugins.size() == 0) {
            return; // No top-up
        }
        if (plugins.size() > 1) {
            logger.error("Only one TopupAccountOnDemandPlugin may be loaded at any one time," +
                    " found: {}", plugins);
            return;
        }

        logger.debug("performAccountTopupIfRequired: user: {}, cost: {}, usage: {}, accounts: {}",
                new Object[]{userName, usageCost, usageDetails, accountsToCharge});

        // The cost is passed negated because the account manager checks a balance adjustment. When
        // the accounts can already cover it, the plugin is never called.
        if (_accountManager.allowBalanceAdjustment(accountsToCharge, -usageCost)) {
            // Enough balance, so nothing to do.
            return;
        }

        // Not enough funds so see if top-up on demand will suffice
        double extraRequired = usageCost - _accountManager.getAvailableCreditIncludeNegative(accountsToCharge);
        logger.debug("Extra balance required to perform transaction is: {}", extraRequired);

        TopupAccountOnDemandPlugin plugin = plugins.get(0);
        Account paymentAccount = null;
        TopupAccountOnDemandPlugin.AccountType accountCharged;
        String sharedAccountName = "";
        // For user accounts only the first account of the payment-gateway user type is topped up.
        // If none of the accounts has that type, nothing happens. For a shared charge the first
        // account is topped up and its display name is sent to the plugin.
        if (!accountsToCharge.get(0).isSharedAccount()) {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.UserAccount;

            // Only top-up personal user account that user accounts are allowed to be charged to
            AccountTypeEnum gatewayType = _accountManager.getUserAccountTypeForPaymentGateways();
            logger.debug("Top up user account.  Account type: {}", gatewayType);
            for (Account acct : accountsToCharge) {
                if (acct.getAccountType() == gatewayType) {
                    paymentAccount = acct;
                    break;
                }
            }
            logger.debug("Payment account: {}", paymentAccount);
            if (paymentAccount == null) {
                logger.debug("Payment account is not in the accounts to charge, so do not topup. " +
                        "Account type: {}, accounts to charge: {}",
                    gatewayType, accountsToCharge);
                return; // nothing to top-up
            }
        } else {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
            sharedAccountName = accountsToCharge.get(0).getDisplayName();
            paymentAccount = accountsToCharge.get(0);
            logger.debug("Top up shared account: {}", sharedAccountName);
        }

        // Call plugin to get top-up details
        TopupAccountOnDemandPlugin.TopupResponse response = null;
        try {
            // A plugin exception is logged and leaves the response null, so no top-up is made.
            response = plugin.getTopup(extraRequired, userName, sharedAccountName, accountCharged, usageDetails);
            logger.debug("Plugin: {} checked extra balance: {} for user: {} and account: {} with response: {}",
                    new Object[]{plugin.getClass().getName(), extraRequired, userName, sharedAccountName, response});
        } catch (Throwable t) {
            logger.error("Plugin: {} threw an exception", plugin.getClass().getName(), t);
        }

        // Only a positive amount is credited. It goes through adjustBalance as ADJUST_EXTERNAL, so
        // it is also mirrored to the external account system.
        if (response != null && response.getTopupAmount() > 0) {
            logger.debug("Topping up account with plugin provided topup amount: {} with comments: {}",
                    response.getTopupAmount(), response.getTransactionComment());
            adjustBalance(paymentAccount, response.getTopupAmount(), AccountTransactionType.ADJUST_EXTERNAL,
                response.getTransactionComment());

            updateAccountTopupStats(plugin);
        }

        logger.debug("performAccountTopupIfRequired: end");
    }

    /**
     * Synchronized so two top-ups cannot interleave the read, compare and write of the stored
     * statistics. Example: stored plugin A with count 7, then a top-up by plugin B, leaves plugin
     * B with count 1. Another top-up by A would then give A a count of 1.
     */
    private synchronized void updateAccountTopupStats(TopupAccountOnDemandPlugin plugin) {
        String pluginClassName = plugin.getClass().getSimpleName();
        if (pluginClassName.equals(_configManager.getString("payment-gateway.stats.on-demand.plugin"))) {
            _configManager.incrementInteger("payment-gateway.stats.on-demand.request.top-up");
        } else {
            _configManager.setString("payment-gateway.stats.on-demand.plugin", pluginClassName);
            _configManager.setInteger("payment-gateway.stats.on-demand.request.top-up", 1);
        }
    }

    private static PluginManager getPluginManager() {
        return PluginManager.getInstance();
    }

    @Override
    @Nullable
    public Map<String, Double> lookUpExternalUserBalances(User user) {
        // Returns null when no plugin of this kind is found. Otherwise all plugin maps are merged,
        // and a later plugin overwrites earlier values under the same key. Plugin exceptions are
        // not caught here.
        List<TopupAccountOnDemandPlugin4> plugins = getPluginManager()
            .getPlugins(TopupAccountOnDemandPlugin4.class, true);
        if (plugins.size() == 0) {
            logger.debug("No enabled external user balance plugins.");
            return null;
        }

        Map<String, Double> externalUserBalances = Maps.newHashMap();

        Map<String, String> userDetails = constructExternalUserBalanceUserDetailsMap(user);
        for (TopupAccountOnDemandPlugin4 plugin : plugins) {
            logger.debug("Looking up external user balance using plugin '{}' for user: {}",
                    plugin.getClass().getSimpleName(), userDetails);

            Map<String, Double> balances = plugin.getBalance(userDetails);
            logger.debug("Plugin: {} got balances for users: {}, balances: {}",
                    new Object[]{plugin.getClass().getName(), userDetails, balances});
            if (balances != null) {
                externalUserBalances.putAll(balances);
            }
        }
        logger.debug("Topup on demand - external user balances: {}", externalUserBalances);
        return externalUserBalances;
    }

    /**
     * Builds the usage description passed to top-up plugins. Every value is text, so counts and
     * flags are stored with toString.
     */
    static Map<String, String> constructUsageDetailsForTopup(PrintEvent printEvent) {
        Map<String, String> usageDetails = Maps.newHashMap();

        usageDetails.put("usage-type", "print");
        usageDetails.put("already-completed", Boolean.toString(printEvent.isAlreadyCompleted()));
        usageDetails.put("printer-name", printEvent.getPrinterName());
        usageDetails.put("server-name", printEvent.getServerName());
        usageDetails.put("document-name", printEvent.getDocumentName());
        usageDetails.put("pages", Integer.toString(printEvent.getTotalPages()));
        usageDetails.put("color-pages", Integer.toString(printEvent.getTotalColorPages()));
        usageDetails.put("duplex", Boolean.toString(printEvent.isDuplex()));
        usageDetails.put("paper-size", printEvent.getPaperSize().toString());

        return usageDetails;
    }

    private static Map<String, String> constructExternalUserBalanceUserDetailsMap(User user) {
        Map<String, String> userDetails = Maps.newHashMap();
        userDetails.put("username", user.getUserName());
        // The plugin gets the card number under both the "id" and the "card" key.
        userDetails.put("id", user.getCardNumber());
        userDetails.put("card", user.getCardNumber());
        return userDetails;
    }

    @Override
    public Pair<Double, Double> lookUpInternalAndExternalUserBalance(User user) {
        // Update user's balance
        syncExternalUserAccountBalance(user, null);

        double totalInternal = _accountManager.getTotalUserBalance(user);
        double totalExternal = lookUpTotalExternalUserBalance(user);
        return Pair.from(totalInternal, totalExternal);
    }

    @Override
    public Double lookUpTotalInternalAndExternalUserBalance(User user) {
        Pair<Double, Double> balances = lookUpInternalAndExternalUserBalance(user);
        // Unboxes both halves of the pair and adds them.
        return balances.get0() + balances.get1();
    }

    @Override
    public Double lookUpTotalExternalUserBalance(User user) {
        double totalBalance = 0;
        Map<String, Double> balances = lookUpExternalUserBalances(user);

        // No plugins gives a total of 0. Null entries in a plugin's map are skipped rather than
        // added.
        if (balances == null) {
            return totalBalance; // No external balances
        }

        for (Double balance : balances.values()) {
            if (balance != null) {
                totalBalance += balance;
            }
        }
        return totalBalance;
    }

    @Override
    public CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(User user,
                                                                                List<Account> accountsToCharge) {
        CreditAndBalance creditAndBalance = new CreditAndBalance();

        // Sync balance
        syncExternalUserAccountBalanceFromAccounts(accountsToCharge, null);

        // Internal balance / credit
        creditAndBalance.internalBalance = _accountManager.getTotalBalance(accountsToCharge);
        creditAndBalance.internalCredit = _accountManager.getAvailableCredit(accountsToCharge);

        // External balance / credit
        creditAndBalance.externalBalance = 0;
        creditAndBalance.externalCredit = 0;

        // Initialise restricted, only unrestricted if all accounts are unrestricted
        creditAndBalance.restricted = true;
        for (Account account : accountsToCharge) {
            if (!account.isRestricted()) {
                creditAndBalance.restricted = false;
                break;
            }
        }

        List<TopupAccountOnDemandPlugin3> plugins = PluginManager.getInstance().getPlugins(
                TopupAccountOnDemandPlugin3.class);
        // External credit and balance stay 0 unless exactly one plugin of this kind is loaded.
        if (plugins.size() != 1) {
            logger.debug("Top-up on demand not enabled");
        } else {
            logger.debug("Fetching available top-up on demand credit.");

            TopupAccountOnDemandPlugin3 topUpPlugin = plugins.get(0);
            String sharedAccountName = null;
            TopupAccountOnDemandPlugin.AccountType chargedAcctType;
            // An empty list or a personal first account asks the plugin about the user's account
            // with a null shared account name.
            if (!accountsToCharge.isEmpty() && accountsToCharge.get(0).isSharedAccount()) {
                chargedAcctType = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
                sharedAccountName = accountsToCharge.get(0).getDisplayName();
            } else {
                chargedAcctType = TopupAccountOnDemandPlugin.AccountType.UserAccount;
            }

            logger.debug("Querying top-up on demand plugin '{}' for available credit on user \"{}\", "
                    + "shared account \"{}\" (account type: {})",
                new Object[]{
                    topUpPlugin.getClass().getSimpleName(),
                    user.getUserName(),
                    sharedAccountName,
                    chargedAcctType
                });

            TopupAccountOnDemandPlugin3.AvailableCredit extCredit =
                topUpPlugin.getAvailableCreditForTopUp(user.getUserName(), sharedAccountName, chargedAcctType);
            if (extCredit != null) {
                // An unlimited top-up makes the result unrestricted even when every account is
                // restricted.
                if (extCredit.isUnlimited()) {
                    creditAndBalance.restricted = false;
                }
                creditAndBalance.externalCredit = extCredit.getAvailable();
            }

            if (_configManager.getBoolean(
                    "payments-quota-includes-negative-user-balance", false)) {
                // With this setting a negative internal balance counts against credit. Examples:
                // internal -4 with external 3 sums to -1, so both become 0. Internal -2 with
                // external 5 keeps both values.
                if (_accountManager.getAvailableCreditIncludeNegative(accountsToCharge) < 0) {
                    creditAndBalance.internalCredit = _accountManager
                            .getAvailableCreditIncludeNegative(accountsToCharge);
                }
                if ((creditAndBalance.internalCredit + creditAndBalance.externalCredit) < 0) {
                    creditAndBalance.internalCredit = 0;
                    creditAndBalance.externalCredit = 0;
                }
            }

            // Plugins that can report balances supply the external balance. Otherwise the external
            // credit is used, with negative values shown as 0.
            if (topUpPlugin instanceof TopupAccountOnDemandPlugin4) {
                creditAndBalance.externalBalance = lookUpTotalExternalUserBalance(user);
                logger.debug("Top-up balance query is supported - using total external balance for user {} = {}",
                    user.getUserName(), creditAndBalance.externalBalance);
            } else {
                creditAndBalance.externalBalance = (creditAndBalance.externalCredit < 0)
                        ? 0 : creditAndBalance.externalCredit;
                logger.debug("Top-up balance query not supported - using available credit for user {} = {}",
                    user.getUserName(), creditAndBalance.externalBalance);
            }

            logger.debug("Top-up on demand plugin '{}' responded with available credit: {}",
                topUpPlugin.getClass().getSimpleName(), creditAndBalance.externalCredit);
        }

        return creditAndBalance;
    }

    /**
     * If any top-up on demand plugins are enabled, check the top-up funds before performing the balance adjustment.
     */
    @Override
    public boolean allowBalanceAdjustment(String chargeToUserName, List<Account> accountsToCharge, double amount,
            Map<String, String> usageDetails) {
        // check if we are configured to use top-up on demand plugin
        List<TopupAccountOnDemandPlugin> topUpPlugins =
            getPluginManager().getPlugins(TopupAccountOnDemandPlugin.class);

        boolean allowed;
        // The amount is signed, so charges are negative. With no top-up plugin, or with more than
        // one, only the local balance is checked.
        if (topUpPlugins.size() == 0) {
            // there is no top-up on demand plugin, just check the local account balance
            allowed = _accountManager.allowBalanceAdjustment(accountsToCharge, amount);
        } else if (topUpPlugins.size() > 1) {
            // for safety, also just check local account balance in this case
            logger.error("Only one TopupAccountOnDemandPlugin may be loaded at any one time.");
            allowed = _accountManager.allowBalanceAdjustment(accountsToCharge, amount);
        } else {
            TopupAccountOnDemandPlugin plugin = topUpPlugins.get(0);

            // Plugins of the newer kind report their credit up front, so no top-up happens just to
            // check.
            if (plugin instanceof TopupAccountOnDemandPlugin3) {
                // newer plugin, supports checking available credit before charging
                TopupAccountOnDemandPlugin3.AvailableCredit available =
                    getAvailableCreditForTopup((TopupAccountOnDemandPlugin3) plugin,
                        chargeToUserName, accountsToCharge);

                // A null answer from the plugin falls back to the local check.
                if (available == null) {
                    // error (not enabled or exception)
                    allowed = _accountManager.allowBalanceAdjustment(accountsToCharge, amount);
                } else if (available.isUnlimited()) {
                    // top-up profile has unlimited funds
                    allowed = true;
                    logger.debug("The adjustment amount of {} can be satisfied by unlimited amount from "
                            + "top-up on demand plugin.",
                        amount);
                } else {
                    // allow charge locally if total available credit is sufficient (includes top-up total)
                    double remainingAdjustment = amount + available.getAvailable();
                    allowed = _accountManager.allowBalanceAdjustment(accountsToCharge, remainingAdjustment);

                    if (logger.isDebugEnabled() && allowed) {
                        logger.debug("Adjustment amount of {} can be satisfied by top-up on demand plugin."
                                + " Top-up credit: {}. Remaining adjustment: {}",
                            new Object[]{
                                amount,
                                available.getAvailable(),
                                remainingAdjustment
                            });
                    }
                }
            } else {
                // older plugin, assume that balance might still be available after top-up, so attempt top-up then
                // check the local balance
                performAccountTopupIfRequired(chargeToUserName, accountsToCharge, -amount, usageDetails);
                allowed = _accountManager.allowBalanceAdjustment(accountsToCharge, amount);
            }
        }

        return allowed;
    }

    @Nullable
    private TopupAccountOnDemandPlugin3.AvailableCredit getAvailableCreditForTopup(TopupAccountOnDemandPlugin3 topUpPlugin,
                                                                                   String userName, List<Account> accountsToCharge) {
        // A shared first account is sent by display name. User accounts are sent with an empty
        // shared account name.
        Preconditions.checkArgument(accountsToCharge.size() > 0, "Accounts to charge cannot be empty");

        // Check with plugin for available credit for top-up
        String sharedAccountName = "";
        TopupAccountOnDemandPlugin.AccountType accountCharged;
        if (accountsToCharge.get(0).isSharedAccount()) {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
            sharedAccountName = accountsToCharge.get(0).getDisplayName();
        } else {
            accountCharged = TopupAccountOnDemandPlugin.AccountType.UserAccount;
        }

        logger.debug("Checking top-up account on demand plugin \"{}\" for available credit."
                + " User: {}, SharedAcct: {}, AcctCharged: {}",
            new Object[]{
                topUpPlugin.getClass().getSimpleName(),
                userName,
                sharedAccountName,
                accountCharged
            });

        // Starts as limited with zero credit, so a plugin exception leaves a response that adds
        // nothing. When the plugin returns null, null is passed on.
        TopupAccountOnDemandPlugin3.AvailableCredit availableCredit =
            new TopupAccountOnDemandPlugin3.AvailableCredit(false, 0d);
        try {
            availableCredit = topUpPlugin.getAvailableCreditForTopUp(userName, sharedAccountName, accountCharged);
        } catch (Throwable t) {
            logger.error("TopupAccountOnDemandPlugin threw an exception", t);
        }

        logger.debug("Available top-up account on demand credit: {}", availableCredit);

        return availableCredit;
    }

    /**
     * totalCost is positive here, since the caller negates its signed amount.
     */
    private boolean topupHasEnoughCreditToReleaseJobs(TopupAccountOnDemandPlugin plugin, Set<String> jobOwners,
            Set<Account> allAccounts, String chargeToUserName, double totalCost) {
        logger.debug("Checked for available credit with top-up on demand plugin: {}", plugin);
        if (plugin instanceof TopupAccountOnDemandPlugin3) {
            String topupUserName;
            // An explicit charge-to user is preferred. Otherwise jobOwners must not be empty,
            // because its first element is read. With more than one owner no single user can be
            // asked, so release is allowed.
            if (StringUtils.isNotBlank(chargeToUserName)) {
                topupUserName = chargeToUserName;
            } else {
                if (jobOwners.size() > 1) {
                    // more than owner, can't query top-up plugin, so assume enough top-up to cover
                    logger.debug("More than one job owner ({}). "
                        + "Assume top-up credit available. Allow release.", jobOwners);
                    return true;
                }
                topupUserName = jobOwners.iterator().next();
            }

            int personalAccounts = 0;
            // Check is personal account included?
            for (Account account : allAccounts) {
                if (account.isAnyUserPersonalAccount()) {
                    ++personalAccounts;
                }
            }
            // A mix of personal and shared accounts cannot be mapped to one top-up target, so
            // release is allowed without asking the plugin.
            if (personalAccounts > 0 && allAccounts.size() - personalAccounts > 0) {
                // This is a mixture so it is just too hard to workout the top-up required, so assume enough top-up.
                logger.debug("Mix of shared and personal accounts ({}). Assume top-up credit available. Allow release.",
                    allAccounts);
                return true;
            }

            double amountRequired = totalCost;
            TopupAccountOnDemandPlugin3.AvailableCredit available = getAvailableCreditForTopup(
                    (TopupAccountOnDemandPlugin3) plugin, topupUserName, Lists.newArrayList(allAccounts));
            if (available != null) {
                if (available.isUnlimited()) {
                    logger.debug("Print job cost of {} can be satisfied by unlimited amount"
                            + " from top-up on demand plugin.", totalCost);
                    return true;
                } else {
                    // Example: a cost of 10 with 6 top-up credit leaves 4 required. A null answer
                    // keeps the full cost.
                    amountRequired = totalCost - available.getAvailable();
                    logger.debug("Top-up on demand plugin supplied balance of {}. Amount required: {}",
                            available.getAvailable(), amountRequired);
                }
            }

            // The remaining cost is negated back into a balance adjustment for the local check.
            return _accountManager.allowBalanceAdjustment(Lists.newArrayList(allAccounts), -amountRequired);
        }

        // If older plugin, then there is no way to check if there is available credit on the top-up profile, so just
        // assume there is.
        logger.debug("Top-up on demand plugin doesn't support balance check. Assume top-up credit available. " +
                "Allow release.");
        return true;
    }

    @Override
    public boolean allowBalanceAdjustment(@Nullable String chargeToUserName, Set<Account> allAccounts,
                                          Set<String> jobOwners, double amount) {
        // check if we are configured to use top-up on demand plugin
        List<TopupAccountOnDemandPlugin> topUpPlugins =
                PluginManager.getInstance().getPlugins(TopupAccountOnDemandPlugin.class);

        boolean allowed;
        if (topUpPlugins.size() == 1) {
            // Exactly one plugin is needed for the top-up check, and the signed amount is negated
            // into a positive cost.
            allowed = topupHasEnoughCreditToReleaseJobs(topUpPlugins.get(0), jobOwners, allAccounts, chargeToUserName,
                -amount);
        } else {
            // there is no (or multiple together - not allowed) top-up profile, so check local balance sufficient
            allowed = _accountManager.allowBalanceAdjustment(Lists.newArrayList(allAccounts), amount);
        }

        return allowed;
    }

    // -- Injected services ----------------------------------------------------
    public void setExtAccountManager(ExtAccountManager extAccountManager) {
        _extAccountManager = extAccountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }

    public void setSystemEventManager(SystemEventManager systemEventManager) {
        _systemEventManager = systemEventManager;
    }

    public void setClientManager(ClientManager clientManager) {
        _clientManager = clientManager;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    public void setAccountDAO(AccountDAO accountDAO) {
        _accountDAO = accountDAO;
    }

    public void setAccountTransactionLogDAO(AccountTransactionLogDAO accountTransactionLogDAO) {
        _accountTransactionLogDAO = accountTransactionLogDAO;
    }

    public void setPrinterUsageLogDAO(PrinterUsageLogDAO _printerUsageLogDAO) {
        // The parameter has the same name as the field, so "this." is needed to assign the field
        // and not the parameter.
        this._printerUsageLogDAO = _printerUsageLogDAO;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

}
