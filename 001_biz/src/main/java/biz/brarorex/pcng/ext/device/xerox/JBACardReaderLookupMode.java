/*
 * Resolves the user and account for a device whose card reader identifies users, building on
 * UserAccountLookup's cached lookup. A login takes the user from XeroxManager's last card read on
 * the device, and any other lookup takes the user from the last card login recorded there. Both
 * paths then check the entered account code against the user's account selection options. A
 * success records the card login and asks for held jobs to be released, and later non-login
 * lookups rely on that recorded login.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.User;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles JBA card reader setups. For a login the user is identified by the last card read on
 * the device, otherwise by the last card login on the device.
 */
public class JBACardReaderLookupMode extends UserAccountLookup {

    private static final Logger logger = LoggerFactory
            .getLogger(JBACardReaderLookupMode.class);

    private final XeroxManager _xeroxManager;

    private final ConfigManager _configManager;

    public JBACardReaderLookupMode(final long deviceId, final XeroxManager xeroxManager,
                                   final UserManager userManager, final ExtDeviceAPI extDeviceAPI,
                                   final ConfigManager configManager, final AuthenticationOptions authOptions,
                                   final boolean enableCache, boolean appLogAuthErrors) {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache, appLogAuthErrors);
        _xeroxManager = xeroxManager;
        _configManager = configManager;
        logger.debug("Initialising JBA card reader account lookup");
    }

    /**
     * Each failure returns an error result rather than throwing. accountId must not be null,
     * because it is compared before any null check.
     */
    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId,
                                                    boolean forLogin) {
        User user;
        if (forLogin) {
            String cardNumber = _xeroxManager.getLastDeviceCardRead(getDeviceId());
            String cardNumberForLogging = "";
            // A blank or null card value means no card read is known for this device.
            if (StringUtils.isBlank(cardNumber)) {
                if (isAppLogAuthErrors()) {
                    extDeviceAPI.appLogWarn(getDeviceId(),
                            "Cannot login user. Authentication card has not been swiped.");
                }
                return LookupResult.createErrorResult("No card swiped.");
            }
            String username = extDeviceAPI.getUserWithIdentityNo(cardNumber);
            if (username == null) {
                if (isAppLogAuthErrors()) {
                    // With masking, a six-character card number is logged as six asterisks.
                    if (!_configManager.getBoolean("user.card-id-is-visible")) {
                        // mask the card number unless card ids are configured as visible
                        cardNumberForLogging = StringUtils.repeat("*", cardNumber.length());
                    } else {
                        cardNumberForLogging = cardNumber;
                    }
                    extDeviceAPI.appLogWarn(
                            getDeviceId(),
                            "Cannot login user. No known user with card number: "
                                    + cardNumberForLogging);
                }
                return LookupResult.createErrorResult("No user swiped card number");
            }
            user = _userManager.getUser(username);
            if (user == null) {
                return LookupResult.createErrorResult("Unknown user: " + username);
            }
        } else {
            /*
             * Note that we don't get the user name in the fields, so we have to rely on the
             * last login.
             */
            String lastCardLogin = _xeroxManager.getLastDeviceCardLogin(getDeviceId());
            // This stays null until a card login has been registered for this device, which a
            // successful lookup below does.
            if (lastCardLogin == null) {
                return LookupResult.createErrorResult("Unable to identify " + userId + "/"
                        + accountId + ".  No known device logins.");
            }
            user = _userManager.getUser(lastCardLogin);
            if (user == null) {
                return LookupResult.createErrorResult("Unknown user: " + lastCardLogin);
            }
        }

        // Either placeholder value, in any letter case, is rejected before any account query, and
        // the error tells the administrator that the field is not populated.
        if (accountId.equalsIgnoreCase("defaultaccountid")
                || accountId.equalsIgnoreCase("GenericAccountId")) {
            return LookupResult.createErrorResult("Network accounting 'Account ID' not populated. Make sure the JBA 'Account ID' field is enabled.");
        }

        logger.debug("Using JBA accountid field for account code");
        String accountCode = accountId;

        AccountSelectionOptions acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(user
                .getUserName(), getDeviceId());
        LookupResult result = null;
        if (acctSelOpts.isSharedAccountFromListAllowed()
                || acctSelOpts.isSharedAccountWithCodeAllowed()) {
            // The user name is passed only for a login; other lookups pass null.
            SharedAccount sharedAccount = extDeviceAPI.getSharedAccountByFullCode(getDeviceId(),
                    forLogin ? user.getUserName() : null, accountCode);
            if (sharedAccount != null) {
                result = LookupResult.createSuccessResult(user.getUserName(), sharedAccount
                        .getAccountId(), false);
            }
            // This is checked after the shared account lookup, so when personal charging is
            // allowed, "0" selects the personal account even if a shared account with that code
            // was found.
            if (accountCode.equals("0")) {
                acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(user.getUserName(),
                        getDeviceId());
                if (acctSelOpts.isPersonalAccountAllowed()) {
                    logger.debug("Entered 0, so charge personal");
                    result = LookupResult.createSuccessResult(user.getUserName(), null, false);
                }
            }
        } else {
            // Only personal charging is allowed here, so the entered code is not checked at all.
            if (acctSelOpts.isPersonalAccountAllowed()) {
                logger.debug("Can only charge personal, so don't validated entered code.");
                result = LookupResult.createSuccessResult(user.getUserName(), null, false);
            }
        }

        // The result is still null when no branch above accepted the code, for example when shared
        // accounts are allowed but the code matches none and is not "0".
        if (result == null || !result.success) {
            return LookupResult.createErrorResult("Invalid account code entered.");
        }

        /*
         * Success - update user in login cache.
         */
        _xeroxManager.registerDeviceCardLogin(getDeviceId(), user.getUserName());

        // This runs only on success, after the card login has been recorded for later non-login
        // lookups on this device.
        extDeviceAPI
                .userLoginSuccessfulReleaseJobsIfRequired(getDeviceId(), user.getUserName(), true);

        return result;
    }

}
