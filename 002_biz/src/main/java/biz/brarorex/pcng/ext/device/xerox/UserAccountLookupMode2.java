/*
 * Resolves the user and the account to charge in the mode where the device's user ID field carries
 * both the user identifier and an account code, and the account ID field carries the password or
 * PIN. lookupUserfromXeroxUserId turns the user ID field into candidate (identifier, account code)
 * pairs. It returns the user name together with the account code of the pair that matched.
 * lookupAccountCodeForUser then maps that code to a shared or personal account.
 * doLookupOfUserAndAccount combines the two, failing at login on an unknown code but falling back
 * to the personal account for print jobs.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.User;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This mode performs lookups of user and account codes.
 */
public class UserAccountLookupMode2 extends UserAccountLookup {
    private static final Logger logger = LoggerFactory.getLogger(UserAccountLookupMode2.class);

    public UserAccountLookupMode2(long deviceId, UserManager userManager, ExtDeviceAPI extDeviceAPI, AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache, appLogAuthErrors);
        logger.debug("Initialising mode 2 user/account lookup. Auth options: " + authOptions);
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {
        // The account ID field carries the password or PIN in this mode, so it is not logged
        logger.debug("Lookup user from xerox userId " + userId);
        // A null pair means no user matched. The account code used next comes from the user ID
        // field, not from accountId.
        Pair<String, String> r = lookupUserfromXeroxUserId(userId, accountId, forLogin);
        if (r == null) {
            return LookupResult.createErrorResult("Unknown user id");
        }
        String userName = r.get0();
        String accountCode = r.get1();
        logger.debug("Lookup returns userName: " + userName + " acctCode: " + accountCode);

        boolean lookupFailedDefaultToPersonal = false;
        Long sharedAccountId;
        // The first value says an account was decided and the second is the shared account ID,
        // with null standing for the personal account.
        Pair<Boolean, Long> acctLookup = lookupAccountCodeForUser(userName, accountCode);
        if (acctLookup.get0()) {
            sharedAccountId = acctLookup.get1();
        } else {
            // A failed account lookup rejects a login, but a print job is still accepted and
            // charged to personal with the fallback flag set.
            if (forLogin) {
                return LookupResult.createErrorResult("Unknown account code");
            }
            // For print job acct lookup - default to using personal
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to determine account for user: " + userName
                    + ". Allocating to user's personal account.");
            }
            sharedAccountId = null;
            lookupFailedDefaultToPersonal = true;
        }
        return LookupResult.createSuccessResult(userName, sharedAccountId, lookupFailedDefaultToPersonal);
    }

    /**
     * The precedence is an auto-charged shared account, then a blank code meaning personal, then a
     * full-code shared match, then "0" meaning personal. Placeholder strings are not checked here,
     * because the code comes from the split user ID field. Example: code "0" with no matching
     * shared account gives (true, null) if personal is allowed, and (false, null) if it is not.
     */
    private Pair<Boolean, Long> lookupAccountCodeForUser(String userName, String accountCode) {
        final Long PERSONAL_ACCOUNT = null;
        accountCode = StringUtils.trimToEmpty(accountCode);

        // Lookup user's account selection options to determine what is allowed for this user (ie. personal etc)
        final AccountSelectionOptions acctSelOptions = extDeviceAPI.getUserAccountSelectionOptions(userName, getDeviceId());
        if (logger.isDebugEnabled()) {
            logger.debug("User account selection options: " + acctSelOptions);
        }

        if (acctSelOptions.getAutoChargedSharedAccount() != null) {
            return Pair.from(true, acctSelOptions.getAutoChargedSharedAccount().getAccountId());
        } else if (StringUtils.isBlank(accountCode)) {
            // No acct id - use personal account
            logger.debug("No account code, try personal account.");
            if (acctSelOptions.isPersonalAccountAllowed()) {
                return Pair.from(true, PERSONAL_ACCOUNT);
            } else {
                logger.debug("User not allowed to charge personal.");
                return Pair.from(false, null);
            }
        }

        if (acctSelOptions.isSharedAccountFromListAllowed()
                || acctSelOptions.isSharedAccountWithCodeAllowed()
                || acctSelOptions.hasAdvancedAccountOptions()) {

            logger.debug("Checking account code.");
            // The user is allowed to charge to shared accounts. Try and match the full code entered in the user
            // interface to find a matching shared account.
            final SharedAccount sharedAccount = extDeviceAPI.getSharedAccountByFullCode(getDeviceId(), userName, accountCode);
            if (sharedAccount != null) {
                return Pair.from(true, sharedAccount.getAccountId());
            }

        } else {
            logger.debug("User is not allowed to charge to shared accounts, not checking shared account code");
        }

        // No shared account found, if acct ID=0 then use personal account
        if (accountCode.equals("0") && acctSelOptions.isPersonalAccountAllowed()) {
            logger.debug("Account ID entered as '0', use personal account.");
            return Pair.from(true, PERSONAL_ACCOUNT);
        } else {
            logger.debug("Not a valid account code.");
            return Pair.from(false, null);
        }
    }

    /**
     * Returns (user name, account code) or null. The order is auto-login, then ID numbers, then
     * user names, and the first hit wins.
     */
    private Pair<String, String> lookupUserfromXeroxUserId(String userId, String accountId, boolean forLogin) {
        final AuthenticationOptions authOptions = getAuthOptions();

        // auto login
        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using auto login as user: " + authOptions.getAutoLoginUserName());
            }
            // Auto-login skips every credential check and treats the whole user ID field as the
            // account code, even when that field is blank.
            return Pair.from(authOptions.getAutoLoginUserName(), userId);
        }

        if (StringUtils.isBlank(userId)) {
            logger.debug("Blank username");
            return null;
        }

        String passwordOrPin = accountId;
        // Placeholder values count as no credential. Example: accountId "defaultaccountid" makes
        // passwordOrPin "", so ID login is still tried with an empty PIN, but the
        // username/password step is skipped.
        final boolean hasPasswordOrPin = StringUtils.isNotBlank(passwordOrPin)
                && !accountId.equalsIgnoreCase("defaultaccountid")
                && !accountId.equalsIgnoreCase("GenericAccountId");

        if (!hasPasswordOrPin) {
            logger.debug("No password or pin provided.");
            passwordOrPin = "";
        }

        if (authOptions.isAllowLoginById()) {
            logger.debug("Perform id check");

            // Each pair is tried in order. At login every ID is authenticated with the same
            // passwordOrPin. Otherwise only the ID number is looked up.
            for (Pair<String, String> p : newFieldSplitter(userId, true)) {
                String idNo = p.get0();
                String accountCode = p.get1();

                logger.debug("Trying id login for id: " + idNo + ", account-code: " + accountCode);

                if (forLogin) {
                    AuthResponse r = extDeviceAPI.authenticateUserWithIDNoLogging(getDeviceId(), idNo, passwordOrPin);
                    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                        return Pair.from(r.getUserName(), accountCode);
                    }
                } else {
                    String userName = extDeviceAPI.getUserWithIdentityNo(idNo);
                    if (userName != null) {
                        return Pair.from(userName, accountCode);
                    }
                }
            }
        }

        // Unlike the ID step, this step needs a credential even for print-job lookups, where the
        // credential is not otherwise used.
        if (authOptions.isAllowLoginByUsernamePassword() && hasPasswordOrPin) {
            logger.debug("Perform username/password check.");

            for (Pair<String, String> p : newFieldSplitter(userId, true)) {
                String userName = p.get0();
                String accountCode = p.get1();

                if (logger.isDebugEnabled()) {
                    logger.debug("Trying finding user: " + userName + ", acct code: " + accountCode);
                }

                if (forLogin) {
                    UserPasswordAuthResponse r = extDeviceAPI.authenticateUserWithPasswordNoLogging(getDeviceId(), userName, passwordOrPin);

                    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                        return Pair.from(r.getUserName(), accountCode);
                    }
                } else {
                    //Check if our end user is using a Fully Quantified Domain Username.
                    userName = _userManager.normaliseNetworkUsername(userName);
                    // The name is normalised first, and the user record's own name is returned
                    // with the pair's account code.
                    User u = _userManager.getUser(userName);
                    if (u != null) {
                        return Pair.from(u.getUserName(), accountCode);
                    }
                }
            }
        }

        // Only failed logins are reported. Only the leading part of the user ID is logged, so
        // nothing after the first separator reaches the log.
        if (forLogin && isAppLogAuthErrors()) {
            //split on #, *, .
            String[] userIDParts = userId.split("[#\\*\\.]");
            if ("defaultuserid".equalsIgnoreCase(userIDParts[0])) {
                extDeviceAPI.appLogWarn(getDeviceId(), "Invalid login attempt from Xerox device for user 'defaultuserid'. The "
                        + "'defaultuserid' is used when the 'User ID' Network Accounting field is not enabled.  Verify that the 'User ID' "
                        + "field is enabled in the device Network Accounting configuration");
            } else {
                extDeviceAPI.appLogWarn(getDeviceId(), "Invalid login attempt from Xerox device. UserID: " + userIDParts[0] + " ...");
            }
            logger.debug("No card/id number matches: " + userIDParts[0] + " ...");
        }
        return null;
    }
}
