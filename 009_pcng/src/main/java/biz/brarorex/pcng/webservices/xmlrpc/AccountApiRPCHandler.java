/*
 * Answers account API calls that external hosts make through the XML-RPC servlet. It reports the
 * protocol version, provider name and capabilities, looks up user and shared-account details, and
 * adjusts balances. Each public call first logs its name, its arguments and the caller's remote
 * address. Results come back as Hashtables keyed by hyphenated strings. A missing user or account
 * is reported by throwing ServiceException. The managers are injected through setters and must be
 * set before any lookup or adjustment runs.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ThreadDetails;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.service.ServiceException;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides account API services (callbacks) for external providers.
 */
public class AccountApiRPCHandler {

    private static final Log logger = LogFactory.getLog(AccountApiRPCHandler.class);

    private AccountManager _accountManager;
    private CreditSourceManager _creditSourceManager;
    private ApplicationLogManager _applicationLogManager;
    private UserManager _userManager;
    private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;

    public int getProtocolVersion() {
        logAPIUse("getProtocolVersion");
        return 4;
    }

    public String getProviderName() {
        logAPIUse("getProviderName");
        return ApplicationInfo.getInstance().getApplicationName();
    }

    /**
     * The NAME lookup method matches getSharedAccountDetails, which finds an account by its full
     * name.
     */
    public Hashtable<String, Object> getProviderCapabilities() {
        logAPIUse("getProviderCapabilities");
        Hashtable<String, Object> r = new Hashtable<String, Object>();
        r.put("supports-shared-accounts", Boolean.TRUE);
        r.put("supports-usage-cost-adjustments", Boolean.FALSE);
        r.put("shared-account-lookup-method", "NAME");
        r.put("supports-usage-transactions", Boolean.FALSE);
        r.put("supports-set-user-details", Boolean.FALSE);
        return r;
    }

    /**
     * Both the user record and the user's account selection options must exist; if either is null
     * the call fails with "No matching user." Both lookups run before the check.
     */
    public Hashtable<String, Object> getUserDetails(final String userName) {
        logAPIUse("getUserDetails", userName);

        User user = _userManager.getUser(userName);
        AccountSelectionOptions accountSelectionOptions = _extDeviceIntegrationAPI.getUserAccountSelectionOptions(userName, null);
        if (user == null || accountSelectionOptions == null) {
            throw new ServiceException("No matching user.");
        }

        Hashtable<String, Object> r = new Hashtable<String, Object>();
        r.put("type", "USER");
        r.put("balance", user.getBuiltInUserAccount().getBalance());
        r.put("restricted", user.getBuiltInUserAccount().isRestricted());

        // Hashtable rejects null values, so trimToEmpty turns a null card number or full name into
        // an empty string instead of letting put throw.
        r.put("card-number", StringUtils.trimToEmpty(user.getCardNumber()));

        r.put("full-name", StringUtils.trimToEmpty(user.getFullName()));

        r.put("can-charge-personal", accountSelectionOptions.isPersonalAccountAllowed());
        // Shared charging is allowed if any one of three routes is open: choosing from a list,
        // entering a code, or having an auto-charged shared account.
        r.put("can-charge-shared", accountSelectionOptions.isSharedAccountFromListAllowed() || accountSelectionOptions.isSharedAccountWithCodeAllowed() || accountSelectionOptions.getAutoChargedSharedAccount() != null);
        // Tells the caller which account to charge once a shared account is chosen: PERSONAL when
        // the options say to charge personal in that case, otherwise SHARED.
        r.put("select-shared-charge-action", accountSelectionOptions.isChargePersonalWhenSharedSelected() ? "PERSONAL" : "SHARED");

        // When no shared account is auto-charged this holds an empty string, because the Hashtable
        // cannot take null.
        r.put("auto-charge-shared-acct-id",
                accountSelectionOptions.getAutoChargedSharedAccount() == null ? "" : accountSelectionOptions.getAutoChargedSharedAccount().getAccountFullName());

        return r;
    }

    public boolean setUserDetails(final String userName, final Hashtable<String, Object> details) {
        logAPIUse("setUserDetails", userName, details);

        throw new ServiceException("procedure not implemented");
    }

    public Hashtable<String, Object> getSharedAccountDetails(final String fullName) {
        logAPIUse("getSharedAccountDetails", fullName);
        // The name is split on the first backslash only, because of the limit of 2.
        // "Sales\East\North" gives parent "Sales" and sub-account "East\North". A name with no
        // backslash gives only a parent, and the sub-name becomes "".
        String[] names = fullName.split("\\\\", 2);
        Account account = _accountManager.getSharedAccountByName(names[0], names.length > 1 ? names[1] : "");
        if (account == null) {
            throw new ServiceException("No matching account.");
        }

        Hashtable<String, Object> r = new Hashtable<String, Object>();
        r.put("type", "SHARED");
        r.put("name", account.getDisplayName());
        r.put("balance", account.getBalance());
        r.put("restricted", account.isRestricted());
        // A null sub-PIN becomes an empty string, since Hashtable values cannot be null.
        r.put("pin", StringUtils.trimToEmpty(account.getSubPin()));
        // The id is returned as a string. adjustSharedAccountBalance expects that same string back
        // under "id" and parses it to a long.
        r.put("id", String.valueOf(account.getId()));

        return r;
    }

    /**
     * Records the change as an ADJUST_EXTERNAL transaction with the caller's comment. It returns
     * whatever the account reports as its balance after adjustBalance returns.
     */
    public double adjustUserBalance(final String userName, final double adjustment, final String comment) {
        logAPIUse("adjustUserBalance", userName, adjustment, comment);
        User user = _userManager.getUser(userName);
        if (user != null) {
            Account account = user.getBuiltInUserAccount();
            _creditSourceManager.adjustBalance(account, adjustment, AccountTransactionType.ADJUST_EXTERNAL, comment);
            return account.getBalance();
        } else {
            throw new ServiceException("No matching user.");
        }
    }

    public double adjustSharedAccountBalance(final Hashtable<String, Object> extAcct, final double adjustment, final String comment) {
        logAPIUse("adjustSharedAccountBalance", extAcct, adjustment, comment);
        // A missing "id" key makes Long.valueOf(null) throw NumberFormatException, and a
        // non-String value throws ClassCastException. Both fail before any lookup and are not
        // ServiceExceptions.
        long id = Long.valueOf((String) extAcct.get("id"));
        Account account = _accountManager.getAccountById(id);
        if (account != null) {
            _creditSourceManager.adjustBalance(account, adjustment, AccountTransactionType.ADJUST_EXTERNAL, comment);
            return account.getBalance();
        } else {
            throw new ServiceException("No matching account.");
        }
    }

    public double calculateAdjustedPrintUsageCost(final Hashtable<String, Object> extAccountToCharge, final Hashtable<String, Object> associatedExtAccount,
                                                  final Hashtable<String, Object> printUsage) {
        logAPIUse("calculateAdjustedPrintUsageCost", extAccountToCharge, associatedExtAccount, printUsage);

        throw new ServiceException("procedure not implemented");
    }

    public double chargeForPrintUsage(final Hashtable<String, Object> extAccountToCharge, final Hashtable<String, Object> associatedExtAccount,
                                      final Hashtable<String, Object> printUsage, final String comment) {
        logAPIUse("chargeForPrintUsage", extAccountToCharge, associatedExtAccount, printUsage, comment);

        throw new ServiceException("procedure not implemented");
    }

    public double refundPrintUsage(final Hashtable<String, Object> extAccountToCharge, final Hashtable<String, Object> associatedExtAccount,
                                   final Hashtable<String, Object> printUsage, final String comment) {
        logAPIUse("refundPrintUsage", extAccountToCharge, associatedExtAccount, printUsage, comment);
        throw new ServiceException("procedure not implemented");
    }

    public double chargeForNetUsage(final Hashtable<String, Object> extAccountToCharge, final Hashtable<String, Object> associatedExtAccount,
                                    final Hashtable<String, Object> printUsage, final String comment) {
        logAPIUse("chargeForNetUsage", extAccountToCharge, associatedExtAccount, printUsage, comment);
        throw new ServiceException("procedure not implemented");
    }

    public boolean isAllowedToUseAccountsForUsage(final Hashtable<String, Object> extAccountToCharge, final Hashtable<String, Object> associatedExtAccount,
                                                  final Hashtable<String, Object> printUsage) {
        logAPIUse("isAllowedToUseAccountsForUsage", extAccountToCharge, associatedExtAccount, printUsage);

        throw new ServiceException("procedure not implemented");
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    /**
     * Setter injection. The lookup and adjustment methods use these managers without null checks,
     * so each must be set before those methods are called.
     */
    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        this._accountManager = accountManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        this._creditSourceManager = creditSourceManager;
    }

    public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
        return _extDeviceIntegrationAPI;
    }

    public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
        _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

    private void logInfoWithClientDetails(final String msg) {
        // Appends the value ThreadDetails holds under "RPC_REMOTE_ADDRESS", so each log line names
        // the calling host.
        logger.info(msg + " RemoteAddr: " + ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
    }

    private void logAPIUse(final String method, final Object... args) {
        // Arguments are joined with ", ", so a call logs as, for example, "Account API called:
        // adjustUserBalance(user1, -2.5, refund)." followed by the remote address.
        logInfoWithClientDetails("Account API called: " + method + "(" + StringUtils.join(args, ", ") + ").");
    }
}
