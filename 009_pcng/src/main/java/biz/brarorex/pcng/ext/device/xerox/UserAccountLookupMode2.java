/*
 * Resolves the user and charge account for a device request in which the user field carries both
 * an ID or username and an account code, and the account field carries the PIN or password. The
 * user lookup returns a (user name, account code) pair, and doLookupOfUserAndAccount resolves that
 * code to a shared account or the personal one from the user's account selection options. Login
 * requests authenticate credentials and fail on any unresolved part. Job processing only looks
 * names up and falls back to the personal account, and a null account id means the personal
 * account.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.tuple.Pair;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * User/Account lookup for the situation where ID use number/pin and account numbers configured in the PaperCut server.
 * 
 */
public class UserAccountLookupMode2 extends UserAccountLookup {

    private static final Log logger = LogFactory.getLog(UserAccountLookupMode2.class);

    public UserAccountLookupMode2(long deviceId, UserManager userManager, AccountManager accountManager,
            ExtDeviceIntegrationAPI extDevIntAPI, AuthenticationOptions authOptions, boolean enableCache,
            boolean appLogAuthErrors) {
        super(deviceId, userManager, accountManager, extDevIntAPI, authOptions, enableCache, appLogAuthErrors);

        logger.debug("Initialising mode 2 user/account lookup. Auth options: " + authOptions);
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {

        Pair<String, String> r = lookupUserfromXeroxUserId(userId, accountId, forLogin);
        if (r == null) {
            return LookupResult.createErrorResult("Unknown user id");
        }
        String userName = r.get0();
        String accountCode = r.get1();

        boolean lookupFailedDefaultToPersonal = false;
        Pair<Boolean, Long> acctLookup = lookupAccountCodeForUser(userName, accountCode);
        Long sharedAccountId;
        if (acctLookup.get0()) {
            sharedAccountId = acctLookup.get1();
        } else {
            if (forLogin) {
                return LookupResult.createErrorResult("Unknown account code");
            }
            // For job processing, don't throw an error. Just use the personal account and log the error
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to determine account for user: " + userName + ", with account code: " + accountCode
                        + ". Allocating to user's personal account.");
            }
            sharedAccountId = null;
            lookupFailedDefaultToPersonal = true;
        }

        return LookupResult.createSuccessResult(userName, sharedAccountId, lookupFailedDefaultToPersonal);
    }

    /**
     * Returns (found, accountId), with (true, null) for the personal account and (false, null) for
     * failure. The order is auto-charge shared account, blank code, shared account by full PIN,
     * then the "0" shortcut. The placeholder ids get no special case here because they are treated
     * as credentials in the user lookup.
     */
    private Pair<Boolean, Long> lookupAccountCodeForUser(String userName, String accountCode) {

        final Long PERSONAL_ACCOUNT = null;

        accountCode = StringUtils.trimToEmpty(accountCode);

        ExtDeviceIntegrationAPI.AccountSelectionOptions acctSelOptions = getExtDevIntAPI()
                .getUserAccountSelectionOptions(userName);

        if (logger.isDebugEnabled()) {
            logger.debug("User account selection options: " + acctSelOptions);
        }

        // Check if auto charging has been selected to a shared account
        if (acctSelOptions.getAutoChargeToSharedAccount() != null) {
            return Pair.from(true, acctSelOptions.getAutoChargeToSharedAccount().getAccountId());
        }

        // No account code entered?
        if (StringUtils.isBlank(accountCode)) {
            logger.debug("No account code, try personal account.");
            if (acctSelOptions.isChargePersonal()) {
                return Pair.from(true, PERSONAL_ACCOUNT);
            }
            logger.debug("User not allowed to charge personal.");
            return Pair.from(false, null);
        }

        // Try to find the shared account by account code
        if (acctSelOptions.isChargeSharedAccountFromList() || acctSelOptions.isChargeSharedAccountWithCode()
                || acctSelOptions.hasAdvancedAccountOptions()) {

            logger.debug("Checking account code.");
            User user = getUserManager().getUser(userName);
            Account acct = getAccountManager().getSharedAccountByFullPin(accountCode, user);
            if (acct != null) {
                return Pair.from(true, acct.getId());
            }

        } else {
            logger.debug("User is not allowed to charge to shared accounts, not checking shared account code");
        }

        // There are some special case account codes to use Personal accounts.
        if (accountCode.equals("0") && acctSelOptions.isChargePersonal()) {
            logger.debug("Account ID entered as '0', use personal account.");
            return Pair.from(true, PERSONAL_ACCOUNT);
        }

        logger.debug("Not a valid account code.");

        return Pair.from(false, null);
    }

    /**
     * Returns (user name, account code), or null when nothing matches. An auto-login name skips
     * every check, and the whole userId becomes the account code, even when it is blank.
     */
    private Pair<String, String> lookupUserfromXeroxUserId(String userId, String accountId, boolean forLogin) {

        AuthenticationOptions authOptions = getAuthOptions();

        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using auto login as user: " + authOptions.getAutoLoginUserName());
            }
            return Pair.from(authOptions.getAutoLoginUserName(), userId);
        }

        if (StringUtils.isBlank(userId)) {
            logger.debug("Blank username");
            return null;
        }

        // A null, blank or placeholder account field counts as no credential and becomes "". The
        // id check then still runs with an empty PIN, but the username/password check is skipped.
        // isNotBlank is tested first, so a null accountId never reaches equalsIgnoreCase.
        String passwordOrPin = accountId;
        boolean hasPasswordOrPin = StringUtils.isNotBlank(passwordOrPin)
                && !accountId.equalsIgnoreCase("defaultaccountid") && !accountId.equalsIgnoreCase("GenericAccountId");
        if (!hasPasswordOrPin) {
            logger.debug("No password or pin provided.");
            passwordOrPin = "";
        }

        if (authOptions.isAllowLoginById()) {
            logger.debug("Perform id check");
            // Each (id, account code) pair from newFieldSplitter(userId, true) is tried in order.
            // Login authenticates the id with the account-field PIN, while job processing looks up
            // the id number alone and ignores the credential.
            for (Pair<String, String> p : newFieldSplitter(userId, true)) {
                String idNo = p.get0();
                String accountCode = p.get1();

                logger.debug("Trying id login for id: " + idNo + ", account-code: " + accountCode);

                if (forLogin) {
                    ExtDeviceIntegrationAPI.AuthResponse r = getExtDevIntAPI()
                            .authenticateUserWithIDNoLogging(getDeviceId(), idNo, passwordOrPin);
                    if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
                        return Pair.from(r.getUserName(), accountCode);
                    }
                } else {
                    String userName = getExtDevIntAPI().getUserWithIdentityNo(idNo);
                    if (userName != null) {
                        return Pair.from(userName, accountCode);
                    }
                }
            }
        }

        // This runs only when the id check found nobody and a non-empty credential was given. Job
        // processing normalises the name and checks that the user exists without using the
        // password.
        if (authOptions.isAllowLoginByUsernamePassword() && hasPasswordOrPin) {
            logger.debug("Perform username/password check.");
            for (Pair<String, String> p : newFieldSplitter(userId, true)) {
                String userName = p.get0();
                String accountCode = p.get1();
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying finding user: " + userName + ", acct code: " + accountCode);
                }

                if (forLogin) {
                    ExtDeviceIntegrationAPI.UserPasswordAuthResponse r = getExtDevIntAPI()
                            .authenticateUserWithPasswordNoLogging(getDeviceId(), userName, passwordOrPin);
                    if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
                        return Pair.from(r.getRealUserName(), accountCode);
                    }
                } else {
                    userName = getUserManager().normaliseNetworkUsername(userName);
                    User u = getUserManager().getUser(userName);
                    if (u != null) {
                        return Pair.from(u.getUserName(), accountCode);
                    }
                }
            }
        }

        // Only login attempts with app-log errors enabled produce warnings. Only the text before
        // the first '#', '*' or '.' is logged; for example, "1234*99" becomes "1234 ...".
        if (forLogin && isAppLogAuthErrors()) {

            // We process some special cases here so the user gets feedback on the
            // app-log on what is happening
            String[] userIDParts = userId.split("[#\\*\\.]");

            // A first segment of "defaultuserid" in any case gets a configuration hint rather than
            // the generic warning.
            if ("defaultuserid".equalsIgnoreCase(userIDParts[0])) {
                getExtDevIntAPI()
                        .appLogWarn(
                                getDeviceId(),
                                "Invalid login attempt from Xerox device for user 'defaultuserid'. The 'defaultuserid' is used when the 'User ID' Network "
                                        + "Accounting field is not enabled.  Verify that the 'User ID' field is enabled in the device "
                                        + "Network Accounting configuration");

            } else {

                // We don't want to log full IDs, so limit the info.
                getExtDevIntAPI().appLogWarn(getDeviceId(),
                        "Invalid login attempt from Xerox device. UserID: " + userIDParts[0] + " ...");
            }
            logger.debug("No card/id number matches: " + userIDParts[0] + " ...");
        }

        // A null here makes doLookupOfUserAndAccount return the "Unknown user id" error.
        return null;
    }

}
