/*
 * Resolves the user name and charge account for a device request in which the user is identified
 * by an ID number (with or without a PIN) or by a username and password, and the account code
 * arrives in a separate field. doLookupOfUserAndAccount resolves the user first and then the
 * account, using the integration API, user manager and account manager held by the superclass. A
 * login check authenticates the credentials and fails when the user or account cannot be resolved.
 * Job processing only looks names up and falls back to the personal account. A null account id
 * always means the user's personal account.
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
 * User/Account lookup mode for the situation where only ID numbers and PINs are configured in the PaperCut server.
 * 
 * 
 */
public class UserAccountLookupMode1 extends UserAccountLookup {

    private static final Log logger = LogFactory.getLog(UserAccountLookupMode1.class);

    public UserAccountLookupMode1(long deviceId, UserManager userManager, AccountManager accountManager,
            ExtDeviceIntegrationAPI extDevIntAPI, AuthenticationOptions authOptions, boolean enableCache,
            boolean appLogAuthErrors) {
        super(deviceId, userManager, accountManager, extDevIntAPI, authOptions, enableCache, appLogAuthErrors);

        logger.debug("Initialising mode 1 user/account lookup. Auth options: " + authOptions);
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {

        String userName = lookupUserfromXeroxUserId(userId, forLogin);
        if (StringUtils.isBlank(userName)) {
            return LookupResult.createErrorResult("Unknown user id");
        }

        boolean lookupFailedDefaultToPersonal = false;
        Pair<Boolean, Long> acctLookup = lookupAccountFromXeroxAccountId(userName, accountId);
        Long sharedAccountId;
        if (acctLookup.get0()) {
            sharedAccountId = acctLookup.get1();
        } else {
            if (forLogin) {
                return LookupResult.createErrorResult("Unknown account id");
            }
            // For job processing, don't throw an error. Just use the personal account and log the error
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to determine account for user: " + userName + ", with account ID: " + accountId
                        + ". Allocating to user's personal account.");
            }
            sharedAccountId = null;
            lookupFailedDefaultToPersonal = true;
        }

        return LookupResult.createSuccessResult(userName, sharedAccountId, lookupFailedDefaultToPersonal);
    }

    /**
     * Returns (found, accountId): (true, null) selects the personal account and (false, null)
     * means no account could be determined, so the boolean is what tells these two apart. The
     * checks run in a fixed order and the first match wins.
     */
    private Pair<Boolean, Long> lookupAccountFromXeroxAccountId(String userName, String accountId) {

        final Long PERSONAL_ACCOUNT = null;

        // Trimming to empty makes a null code behave like a blank one and lets " 0 " match the
        // special "0" code below.
        accountId = StringUtils.trimToEmpty(accountId);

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
        if (StringUtils.isBlank(accountId) || accountId.equalsIgnoreCase("defaultaccountid")
                || accountId.equalsIgnoreCase("GenericAccountId")) {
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

            User user = getUserManager().getUser(userName);
            Account acct = getAccountManager().getSharedAccountByFullPin(accountId, user);

            if (acct != null) {
                return Pair.from(true, acct.getId());
            }

        } else {
            logger.debug("User is not allowed to charge to shared accounts, not checking shared account code");
        }

        // There are some special case account codes to use Personal accounts.
        if (accountId.equals("0") && acctSelOptions.isChargePersonal()) {
            logger.debug("Account ID entered as '0', use personal account.");
            return Pair.from(true, PERSONAL_ACCOUNT);
        }

        logger.debug("Not a valid account code.");

        return Pair.from(false, null);
    }

    /**
     * Returns the resolved user name, or null. A configured auto-login name is returned before any
     * check, even for a blank userId. Otherwise the ID check runs first if enabled, and if it
     * finds nobody the username/password check runs next if enabled.
     */
    private String lookupUserfromXeroxUserId(String userId, boolean forLogin) {

        AuthenticationOptions authOptions = getAuthOptions();

        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using auto login as user: " + authOptions.getAutoLoginUserName());
            }
            return authOptions.getAutoLoginUserName();
        }

        if (StringUtils.isBlank(userId)) {
            logger.debug("Blank username");
            return null;
        }

        if (authOptions.isAllowLoginById()) {
            logger.debug("Perform id check");
            boolean isPinRequired = authOptions.isPinRequiredForId();
            // Each (id, pin) pair that newFieldSplitter produces from userId is tried in turn, and
            // the first hit wins. Login authenticates the pair, while job processing looks up only
            // the id number and never checks the pin.
            if (isPinRequired) {
                for (Pair<String, String> p : newFieldSplitter(userId)) {
                    String idNo = p.get0();
                    String pin = p.get1();

                    logger.debug("Trying id login for id '" + idNo);

                    if (forLogin) {
                        ExtDeviceIntegrationAPI.AuthResponse r = getExtDevIntAPI()
                                .authenticateUserWithIDNoLogging(getDeviceId(), idNo, pin);
                        if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
                            return r.getUserName();
                        }
                    } else {
                        String userName = getExtDevIntAPI().getUserWithIdentityNo(idNo);
                        if (userName != null) {
                            return userName;
                        }
                    }
                }
            } else {
                // No PIN
                logger.debug("Looking up user ID: " + userId);
                if (forLogin) {
                    ExtDeviceIntegrationAPI.AuthResponse r = getExtDevIntAPI()
                            .authenticateUserWithIDNoLogging(getDeviceId(), userId, "");
                    if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
                        return r.getUserName();
                    }
                } else {
                    String userName = getExtDevIntAPI().getUserWithIdentityNo(userId);
                    if (userName != null) {
                        return userName;
                    }
                }
            }
        }

        if (authOptions.isAllowLoginByUsernamePassword()) {
            logger.debug("Perform username/password check");
            // Pairs are read as (username, password). Job processing normalises the name and
            // checks only that the user exists, returning the stored user name rather than the
            // typed one.
            for (Pair<String, String> p : newFieldSplitter(userId)) {
                String userName = p.get0();
                String password = p.get1();
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying finding user: " + userName);
                }

                if (forLogin) {
                    ExtDeviceIntegrationAPI.UserPasswordAuthResponse r = getExtDevIntAPI()
                            .authenticateUserWithPasswordNoLogging(getDeviceId(), userName, password);
                    if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
                        return r.getRealUserName();
                    }
                } else {
                    userName = getUserManager().normaliseNetworkUsername(userName);
                    User u = getUserManager().getUser(userName);
                    if (u != null) {
                        return u.getUserName();
                    }
                }
            }
        }

        // This is reached only when no check matched, and warnings are written only for login
        // attempts when app-log errors were enabled at construction.
        if (forLogin && isAppLogAuthErrors()) {

            // We process some special cases here so the user gets feedback on the
            // app-log on what is happening
            String[] userIDParts = userId.split("[#\\*\\.]");

            // A first segment of "defaultuserid" in any case gets a configuration hint instead of
            // the generic warning.
            if ("defaultuserid".equalsIgnoreCase(userIDParts[0])) {
                getExtDevIntAPI()
                        .appLogWarn(
                                getDeviceId(),
                                "Invalid login attempt from Xerox device for user 'defaultuserid'. The 'defaultuserid' is used when the 'User ID' "
                                        + "Network Accounting field is not enabled.  Verify that the 'User ID' field is enabled in the "
                                        + "device Network Accounting configuration");

            } else {
                getExtDevIntAPI().appLogWarn(getDeviceId(),
                        "Invalid login attempt from Xerox device. UserID: " + userIDParts[0] + " ...");
            }
            logger.debug("No card/id number matches: " + userIDParts[0] + " ...");
        }

        return null;
    }

}
