/*
 * Gives scripts read-only facts about one user: profile text, balances, group membership, card
 * details, shared-account names and account-selection permissions. Simple values come straight
 * from the wrapped User. Balances, accounts, groups and selection modes are queried from
 * AccountManager or UserManager on every call, with no caching. Most text getters return "" in
 * place of null, so scripts can compare them without null checks.
 */
package biz.brarorex.pcng.scripting.apis.inputs;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDetailsWrapper {

    private static final Logger logger = LoggerFactory.getLogger(UserDetailsWrapper.class);

    private final User _user;
    private final AccountManager _accountManager;
    private final UserManager _userManager;

    public UserDetailsWrapper(final User user, final AccountManager accountManager, final UserManager userManager) {

        _user = user;
        _accountManager = accountManager;
        _userManager = userManager;
    }

    public String getUsername() {
        // Unlike the other text getters, the username is returned untrimmed and may be null.
        return _user.getUserName();
    }

    public String getFullName() {
        // trimToEmpty maps null to "" and " Sales " to "Sales"; the other text getters below work
        // the same way.
        return StringUtils.trimToEmpty(_user.getFullName());
    }

    public String getEmail() {
        return StringUtils.trimToEmpty(_user.getEmail());
    }

    public String getOffice() {
        return StringUtils.trimToEmpty(_user.getOffice());
    }

    public String getDepartment() {
        return StringUtils.trimToEmpty(_user.getDepartment());
    }

    public double getBalance() {
        // An empty name takes the blank branch of getBalance(String), which returns the total
        // across all of the user's accounts.
        return getBalance("");
    }

    /**
     * Null, "" and whitespace-only names all count as blank and give the total balance. A
     * non-blank name is first resolved to an account type; a name that matches no type throws
     * ApplicationException, which reaches the script as an error.
     */
    public double getBalance(String accountName) {

        if (StringUtils.isBlank(accountName)) {
            // Returns the balance across all accounts belonging to the user
            return _accountManager.getTotalUserBalance(_user);
        } else if (StringUtils.isNotBlank(accountName)) {
            // Trying to get the balance for a particular account
            AccountTypeEnum accountType = _accountManager.getUserAccountType(accountName);

            if (accountType != null) {
                Account account = _accountManager.getUserAccount(_user.getUserName(), accountType);
                return account.getBalance();
            }
            throw new ApplicationException("Script unable to get balance of non-existent account: " + accountName + ".");
        } else {
            return _accountManager.getTotalUserBalance(_user);
        }
    }

    public boolean isRestricted() {
        // The user must have a built-in account, since this is dereferenced without a check.
        return _user.getBuiltInUserAccount().isRestricted();
    }

    public boolean isInGroup(String groupName) {

        // Each call asks UserManager, so repeated checks in a script query membership again each
        // time.
        boolean inGroup = _userManager.isUserMemberOfGroup(_user, groupName);
        if (logger.isDebugEnabled()) {
            logger.debug("User '{}' in group '{}': {}", _user.getUserName(), groupName, inGroup);
        }
        return inGroup;
    }

    public boolean isIsInternal() {
        return _user.isInternal();
    }

    public String getPrimaryCardNumber() {
        return StringUtils.trimToEmpty(_user.getCardNumber());
    }

    public String getSecondaryCardNumber() {
        return StringUtils.trimToEmpty(_user.getCardNumber2());
    }

    public boolean isCardPin() {
        return _user.isCardPin();
    }

    public boolean isCardPinMatch(String pin) {
        return _user.isCardPinMatch(pin);
    }

    public String getDefaultSharedAccountName() {
        Attributes<UserAttribute> attr = _user.getAttributes();
        // A user without the attribute is treated as auto-charging to the personal account, so
        // both shared-account getters then return "".
        PrintAccountSelectionModeEnum selectMode = attr.getEnum("print-account-selection-mode",
                                                                PrintAccountSelectionModeEnum.class,
                                                                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        if (selectMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || selectMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
            // A missing id defaults to -1, which getSharedAccountNameFromAcctId rejects before any
            // lookup.
            long defaultAcctId = attr.getLong("default-shared-account-id", -1L);
            return getSharedAccountNameFromAcctId(defaultAcctId).orElse("");
        }
        return "";
    }

    public String getAutoChargeToSharedAccountName() {
        Attributes<UserAttribute> attr = _user.getAttributes();
        PrintAccountSelectionModeEnum selectMode = attr.getEnum("print-account-selection-mode",
                                                                PrintAccountSelectionModeEnum.class,
                                                                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);


        // This name is only reported in auto-charge-to-shared mode; every other mode returns "".
        if (selectMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            long autoAcctId = attr.getLong("auto-charge-shared-account-id", -1L);
            return getSharedAccountNameFromAcctId(autoAcctId).orElse("");
        }

        return "";
    }

    // Returns the display name only for an existing shared account that is neither deleted nor disabled
    private Optional<String> getSharedAccountNameFromAcctId(long accountId) {
        // Ids of zero or below, including the -1 default, skip the lookup entirely.
        if (accountId > 0L) {
            Account sharedAcct = _accountManager.getAccountById(accountId);

            if (sharedAcct != null && sharedAcct.isSharedAccount()) {
                if (!sharedAcct.isDeleted() && !sharedAcct.isDisabled()) {
                    return Optional.of(sharedAcct.getDisplayName());
                }
            }
        }
        return Optional.empty();
    }

    public boolean isCanChargeToPersonalAccount() {

        return getAccountSelectionMode().isChargePersonal();
    }

    public boolean isCanOnlyChargeToPersonalAccount() {

        return getAccountSelectionMode().canOnlyChargeToPersonal();
    }

    public boolean isCanSelectSharedAccount() {

        // Short-circuits, so the selection mode is resolved once when list selection is allowed
        // and twice when it is not.
        return isCanSelectAccountFromList()
                || isCanSelectAccountUsingPin();
    }

    public boolean isCanSelectAccountFromList() {

        return getAccountSelectionMode().isSelectFromList();
    }

    public boolean isCanSelectAccountUsingPin() {

        return getAccountSelectionMode().isSelectByPin();
    }

    private PrintAccountSelectionMode getAccountSelectionMode() {

        // Resolved without a specific printer
        return _accountManager.resolveAccountSelectionOptions(_user, null, false);
    }

    public String toString() {
        // Calls isRestricted, so building this string also needs the user's built-in account.
        return "User[username=" + getUsername() + ",fullName=" + getFullName() + ",restricted=" + isRestricted() + "]";
    }

    public Object getProperty(String key) {
        // Script keys are namespaced, so getProperty("dept") reads the user attribute
        // "script.user-defined.dept".
        return _user.getAttributes().getLongString("script.user-defined." + key);
    }

    public Double getNumberProperty(String key) {
        String fullKey = "script.user-defined." + key;
        Attributes<UserAttribute> attribs = _user.getAttributes();
        // Existence is checked first, so a missing key returns null to the script rather than the
        // 0.0 fallback passed to getDouble.
        if (attribs.exists(fullKey)) {

            return attribs.getDouble(fullKey, 0.0);
        }
        return null;
    }

}
