/*
 * Resolves a user and an account for one device from card activity. A login lookup maps the
 * device's last card read to a user through the identity number. A charging lookup instead uses
 * the last card login stored for the device. Both paths then check the account ID field against
 * the user's account selection options. On success the user is stored as the device's card login,
 * so a login must succeed before charging lookups on that device can find a user.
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
 * Allows logging in using a card reader configured for
 * JBA, as well as logging in / charging with a JBA account.
 *
 * For login, we use the last card swipe. Otherwise we use
 * the last card login on the device.
 *
 * For charging, the shared account code is expected in the
 * "account id" field.
 */
public class JBACardReaderLookupMode extends UserAccountLookup {
    private static final Logger logger = LoggerFactory.getLogger(JBACardReaderLookupMode.class);

    /**
     * Holds the per-device card state read here: the last card read and the last card login. The
     * latter is written back by this class on success.
     */
    private final XeroxManager _xeroxManager;
    private final ConfigManager _configManager;

    public JBACardReaderLookupMode(
            long deviceId,
            XeroxManager xeroxManager,
            UserManager userManager,
            ExtDeviceAPI extDeviceAPI,
            ConfigManager configManager,
            AuthenticationOptions authOptions,
            boolean enableCache,
            boolean appLogAuthErrors) {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache, appLogAuthErrors);

        _xeroxManager = xeroxManager;
        _configManager = configManager;
        logger.debug("Initialising JBA card reader account lookup");
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {
        User user;
        // Login identifies the user only from the most recent card read on this device; the userId
        // argument does not pick the user in either branch.
        if (forLogin) {
            // Logging in user with card.
            String cardNumber = _xeroxManager.getLastDeviceCardRead(getDeviceId());
            String cardNumberForLogging = "";
            if (StringUtils.isBlank(cardNumber)) {
                if (isAppLogAuthErrors()) {
                    extDeviceAPI.appLogWarn(getDeviceId(), "Cannot login user. Authentication card has not been swiped.");
                }
                return LookupResult.createErrorResult("No card swiped.");
            }
            String username = extDeviceAPI.getUserWithIdentityNo(cardNumber);
            if (username == null) {
                if (isAppLogAuthErrors()) {

                    // Masks the card number with one '*' per character unless card IDs are
                    // configured as visible; for example, '12345' is logged as '*****'.
                    if (!_configManager.getBoolean("user.card-id-is-visible")) {
                        cardNumberForLogging = StringUtils.repeat("*", cardNumber.length());
                    } else {
                        cardNumberForLogging = cardNumber;
                    }
                    extDeviceAPI.appLogWarn(getDeviceId(), "Cannot login user. " +
                            "No known user with card number: " + cardNumberForLogging);
                }
                return LookupResult.createErrorResult("No user swiped card number");
            }
            user = _userManager.getUser(username);
        } else {
            // Charging depends on the card login recorded by an earlier successful lookup on this
            // device, through registerDeviceCardLogin below.
            String lastCardLogin = _xeroxManager.getLastDeviceCardLogin(getDeviceId());
            if (lastCardLogin == null) {
                return LookupResult.createErrorResult("Unable to identify " + userId + "/" + accountId + ".  No known device logins.");
            }
            user = _userManager.getUser(lastCardLogin);
            if (user == null) {
                return LookupResult.createErrorResult("Unknown user: " + lastCardLogin);
            }
        }

        // Either placeholder value means no real account ID arrived from the device, so the lookup
        // fails instead of treating it as an account code.
        if (accountId.equalsIgnoreCase("defaultaccountid")
                || accountId.equalsIgnoreCase("GenericAccountId")) {

            return LookupResult.createErrorResult("Network accounting 'Account ID' not populated. Make sure the JBA 'Account ID' field is enabled.");
        }

        logger.debug("Using JBA accountid field for account code");
        String accountCode = accountId;

        // The user's selection options choose the branch. If shared accounts are allowed, the code
        // must match a shared account or be '0'. If only personal charging is allowed, the entered
        // code is ignored.
        AccountSelectionOptions acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(user.getUserName(), getDeviceId());
        LookupResult result = null;
        if (acctSelOpts.isSharedAccountFromListAllowed() || acctSelOpts.isSharedAccountWithCodeAllowed()) {

            // Pass null as username when not logging in.
            SharedAccount sharedAccount = extDeviceAPI.getSharedAccountByFullCode(getDeviceId(), forLogin ? user.getUserName() : null, accountCode);
            if (sharedAccount != null) {
                result = LookupResult.createSuccessResult(user.getUserName(), sharedAccount.getAccountId(), false);
            }

            // A code of '0' selects the personal account when that is permitted, replacing any
            // shared-account result already found for the code '0'.
            if (accountCode.equals("0") && extDeviceAPI.getUserAccountSelectionOptions(user.getUserName(),
                    getDeviceId()).isPersonalAccountAllowed()) {
                logger.debug("Entered 0, so charge personal");
                result = LookupResult.createSuccessResult(user.getUserName(), null, false);
            }
        } else if(acctSelOpts.isPersonalAccountAllowed()) {
            logger.debug("Can only charge personal, so don't validated entered code.");
            result = LookupResult.createSuccessResult(user.getUserName(), null, false);
        }

        // Every success result here passes false for the defaulted-to-personal flag. On success
        // the card login is stored for later charging lookups and the login is reported to the
        // device API.
        if (result != null && result.success) {
            _xeroxManager.registerDeviceCardLogin(getDeviceId(), user.getUserName());
            extDeviceAPI.userLoginSuccessfulReleaseJobsIfRequired(getDeviceId(), user.getUserName());
            return result;
        } else {
            // Reached when result is still null, because no shared account matched the code and
            // the personal account was not chosen.
            return LookupResult.createErrorResult("Invalid account code entered.");
        }
    }
}
