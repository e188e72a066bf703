/*
 * Resolves the user name and the account to charge from the user ID and account ID fields a Xerox
 * device sends, in the mode where the account field holds a shared account code.
 * doLookupOfUserAndAccount first resolves the user through lookupUserfromXeroxUserId, then the
 * account through lookupAccountFromXeroxAccountId, and wraps both in a LookupResult. The forLogin
 * flag changes both steps. At login, credentials are authenticated and an unknown account is an
 * error. For a print job, the user is only looked up by ID number or name, and an unknown account
 * falls back to the personal account.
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
 * This mode performs lookups of user and shared account IDs.
 */
public class UserAccountLookupMode1 extends UserAccountLookup {
    private static final Logger logger = LoggerFactory.getLogger(UserAccountLookupMode1.class);

    public UserAccountLookupMode1(long deviceId, UserManager userManager, ExtDeviceAPI extDeviceAPI, AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache, appLogAuthErrors);
        logger.debug("Initialising mode 1 user/account lookup. Auth options: " + authOptions);
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {
        // A null return, meaning no rule matched or the user ID was blank, is caught by the blank
        // check and becomes the unknown-user error.
        String userName = lookupUserfromXeroxUserId(userId, forLogin);
        if (StringUtils.isBlank(userName)) {
            return LookupResult.createErrorResult("Unknown user id");
        }

        boolean lookupFailedDefaultToPersonal = false;
        Long sharedAccountId;
        // The first value says whether an account was decided and the second is the shared account
        // ID, where null means the personal account. A chosen personal account and a failed lookup
        // therefore both end with a null ID, and only lookupFailedDefaultToPersonal tells them
        // apart.
        Pair<Boolean, Long> acctLookup = lookupAccountFromXeroxAccountId(userName, accountId);
        if (acctLookup.get0()) {
            sharedAccountId = acctLookup.get1();
        } else {
            // At login an unresolvable code fails the whole lookup. For a print job the user is
            // still accepted and the job goes to the personal account with the fallback flag set.
            if (forLogin) {
                return LookupResult.createErrorResult("Unknown account id");
            }
            // For print job acct lookup - default to using personal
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
     * The checks have a fixed precedence. An auto-charged shared account wins over anything
     * entered. A blank or placeholder code means personal. Otherwise the code is matched as a full
     * shared account code when shared accounts are allowed, and "0" means personal. Example: " 0 "
     * trims to "0"; if no shared account has that full code and personal is allowed, the result is
     * (true, null).
     */
    private Pair<Boolean, Long> lookupAccountFromXeroxAccountId(final String userName, String accountId) {
        final Long PERSONAL_ACCOUNT = null;
        // Trimming also turns a null into an empty string, so the equals calls below never see
        // null.
        accountId = StringUtils.trimToEmpty(accountId);

        // Lookup user's account selection options to determine what is allowed for this user (ie. personal etc)
        final AccountSelectionOptions acctSelOptions = extDeviceAPI.getUserAccountSelectionOptions(userName, getDeviceId());
        if (logger.isDebugEnabled()) {
            logger.debug("User account selection options: " + acctSelOptions);
        }

        if (acctSelOptions.getAutoChargedSharedAccount() != null) {
            return Pair.from(true, acctSelOptions.getAutoChargedSharedAccount().getAccountId());

        } else if (StringUtils.isBlank(accountId)
                || accountId.equalsIgnoreCase("defaultaccountid")
                || accountId.equalsIgnoreCase("GenericAccountId")) {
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

            _userManager.getUser(userName);

            // The user is allowed to charge to shared accounts. Try and match the full code entered in the user
            // interface to find a matching shared account.
            final SharedAccount sharedAccount = extDeviceAPI.getSharedAccountByFullCode(getDeviceId(), userName, accountId);
            if (sharedAccount != null) {
                return Pair.from(true, sharedAccount.getAccountId());
            }

        } else {
            logger.debug("User is not allowed to charge to shared accounts, not checking shared account code");
        }

        // No shared account found, if acct ID=0 then use personal account
        if (accountId.equals("0") && acctSelOptions.isPersonalAccountAllowed()) {
            logger.debug("Account ID entered as '0', use personal account.");
            return Pair.from(true, PERSONAL_ACCOUNT);
        } else {
            logger.debug("Not a valid account code.");
            return Pair.from(false, null);
        }
    }

    // Lookup user by ID no (card number etc), username or password (if allowed in config)
    private String lookupUserfromXeroxUserId(String userId, boolean forLogin) {
        // Rules are tried in order and the first hit wins: the auto-login name, then ID number,
        // then user name. With forLogin the PIN or password is verified. Without it only existence
        // is checked. Returns null when nothing matches.
        final AuthenticationOptions authOptions = getAuthOptions();

        // auto login user
        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using auto login as user: " + authOptions.getAutoLoginUserName());
            }
            // This is returned before the blank-ID check and without authentication, so it applies
            // to every request, including blank IDs.
            return authOptions.getAutoLoginUserName();
        }

        if (StringUtils.isBlank(userId)) {
            logger.debug("Blank username");
            return null;
        }

        if (authOptions.isAllowLoginById()) {
            logger.debug("Perform id check");
            boolean isPinRequired = authOptions.isPinRequiredForId();

            // Each (ID, PIN) pair from newFieldSplitter is tried in turn. Outside login the PIN is
            // ignored and only the ID number is looked up.
            if (isPinRequired) {
                for (Pair<String, String> p : newFieldSplitter(userId)) {
                    String idNo = p.get0();
                    String pin = p.get1();

                    logger.debug("Trying id login for id '" + idNo);

                    if (forLogin) {
                        AuthResponse r = extDeviceAPI.authenticateUserWithIDNoLogging(getDeviceId(), idNo, pin);
                        if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                            return r.getUserName();
                        }
                    } else {
                        String userName = extDeviceAPI.getUserWithIdentityNo(idNo);
                        if (userName != null) { // user found
                            return userName;
                        }
                    }
                }
            } else {
                // no pin
                logger.debug("Looking up user ID: " + userId);
                if (forLogin) {
                    // Without a PIN the whole user ID string is the ID number, authenticated with
                    // an empty PIN.
                    AuthResponse r = extDeviceAPI.authenticateUserWithIDNoLogging(getDeviceId(), userId, "");
                    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                        return r.getUserName();
                    }
                } else {
                    String userName = extDeviceAPI.getUserWithIdentityNo(userId);
                    if (userName != null) { //user found
                        return userName;
                    }
                }
            }
        }

        if (authOptions.isAllowLoginByUsernamePassword()) {
            logger.debug("Perform username/password check");

            // Each (user name, password) pair is tried. At login the name returned comes from the
            // auth response, not from the typed text.
            for (Pair<String, String> p : newFieldSplitter(userId)) {
                String userName = p.get0();
                String password = p.get1();

                if (logger.isDebugEnabled()) {
                    logger.debug("Trying finding user: " + userName);
                }

                if (forLogin) {
                    UserPasswordAuthResponse r = extDeviceAPI.authenticateUserWithPasswordNoLogging(getDeviceId(), userName, password);
                    if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                        return r.getUserName();
                    }
                } else {
                    //Check if our end user is using a Fully Quantified Domain Username.
                    userName = _userManager.normaliseNetworkUsername(userName);
                    // The stored user's own name is returned, so a typed variant that normalises
                    // to an existing user resolves to that user's recorded name.
                    User u = _userManager.getUser(userName);
                    if (u != null) {
                        return u.getUserName();
                    }
                }
            }
        }

        // Warnings are written only for failed logins, never for failed print-job lookups, and
        // only when the option is on.
        if (forLogin && isAppLogAuthErrors()) {
            // Only the text before the first '#', '*' or '.' is logged, so for "1234*5678" the
            // warning shows "1234" and nothing after it.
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
