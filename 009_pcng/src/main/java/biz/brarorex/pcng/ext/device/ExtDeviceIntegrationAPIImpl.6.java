package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceLoginFilter;
import biz.brarorex.pcng.ext.device.card.CardNumberConverter;
import biz.brarorex.pcng.ext.device.card.CardNumberConverterFactory;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Splitter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

/**
 * Methods called by device services, for example, authenticate user, user
 * swiped card etc.
 */
@SuppressWarnings("PMD.GodClass")
public class ExtDeviceIntegrationAPIImpl extends ServiceBase
        implements ExtDeviceIntegrationAPI,
        ApplicationContextAware {
    private static final Log logger = LogFactory.getLog(ExtDeviceIntegrationAPIImpl.class);

    /** This is a live Map of device to username logged in to that device. */
    private final Map<Long, String> _deviceLoggedInUserMap = _deviceLoggedInUserCache.asMap();
    
    /**
     * Holder for a card lookup. Either field can be null independently, so callers check user
     * before using it.
     */
    protected static class UserCardLookupResult {
        /** May be null */
        public String cardNumber;
        
        /** May be null */
        public User user;
    }

    //region Clear user
    @Override
    public String getLoggedInUsername(long deviceId) {
        // Null when no user is recorded for the device.
        return _deviceLoggedInUserMap.get(deviceId);
    }
    
    @Override
    public int userLoginSuccessfulReleaseJobsIfRequired(long deviceId, String userName) {
        // Non-positive IDs return -1 without recording the login or notifying the state manager.
        if (deviceId <= 0) {
            return -1;
        }
        
        appLogInfo(deviceId, "User \"" + userName + "\" logged in.");
        if (logger.isDebugEnabled()) {
            logger.debug("Logging in user: " + userName + " to device: " + deviceId + ". Prev login: "
                    + _deviceLoggedInUserMap.get(deviceId));
        }
        
        // Overwrites any earlier login for this device. The debug line above is the only record of
        // the user it replaced.
        _deviceLoggedInUserMap.put(deviceId, userName);
        notifyUserLoggedIn(deviceId, userName);
        
        return releaseAllJobsOnAuthenticateIfEnabled(deviceId, userName);
    }

    private boolean clearUserLogin(long deviceId) {
        if (deviceId <= 0) {
            return false;
        }

        // remove() returns the previous user, so one call both logs them out and reports whether
        // anyone was there.
        final String lastLogin = _deviceLoggedInUserMap.remove(deviceId);
        if (lastLogin != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Logged out user: " + lastLogin + " from device: " + deviceId);
            }
            return true; // yes, we logged someone out
        }
        return false;
    }
    //endregion
    
    //region Validate User
    private void logUnknownCardNumber(long deviceId, String cardIdNo, boolean logFailures) {
        if (logFailures) {
            String cardNumber = getCardNumberForLogging(cardIdNo);
            // Written only when failures are to be logged, with the number masked unless the
            // visibility config is on.
            appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, getClass(), "ExtDeviceIntegrationAPI.unknown-card-number", cardNumber);
        }
    }

    /**
     * Return the value to be logged. Returns either the actual cardNumber (if
     * configured as visible) or the card number with every character replaced by '*'.
     *
     * @param cardNumber
     * @return
     */
    private String getCardNumberForLogging(String cardNumber) {
        // Use the global config for whether to show card numbers in the logs.
        if (!getConfigManager().getBoolean("user.card-id-is-visible")) {
            // Masks every character, so the length is kept, e.g. "12345" becomes "*****". The
            // regex dot does not match line terminators, so those stay visible.
            return cardNumber.replaceAll(".", "*"); // replace chars with stars
        } else {
            return cardNumber;
        }
    }

    /**
     * Unlike the private overload, an unknown user name is always denied, whatever the device ID.
     */
    public boolean checkDeviceLoginAccess(long deviceId, String userName) {
        final User u = getUserManager().getUser(userName);
        if (u == null) {
            logger.debug("User not found. Deny access to device. User: " + userName + ", deviceId: " + deviceId);
            return false;
        }

        return checkDeviceLoginAccess(deviceId, u);
    }

    private boolean checkDeviceLoginAccess(long deviceId, final User user) {
        // A non-positive device ID grants access without loading the group ACL.
        if (deviceId <= 0) {
            return true;
        }

        GroupACLDeviceLoginFilter loginFilter = new GroupACLDeviceLoginFilter();
        final Printer printer = getPrinterForDeviceId(deviceId);

        loginFilter.load(printer);

        boolean allowed = loginFilter.filterDeviceEvent(printer, user);
        if (!allowed) {
            appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, getClass(), "ExtDeviceIntegrationAPI.device-access-denied", user.getUserName());
        }

        return allowed;
    }

    /**
     * Succeeds only if the card is non-blank, association is enabled for the device, the
     * credentials are valid, the user exists, and no other user holds the card.
     */
    @Override
    public GeneralAuthStatus associateCardNoWithUserWithUsernamePassword(long deviceId,
            String userName, String password, String cardNo) {
        // Validate first...
        if (StringUtils.isBlank(cardNo)) {
            logger.debug("Do not associate card - card number is blank.");
            return GeneralAuthStatus.FAILED;
        }

        if (!isCardSelfAssociationEnabled(deviceId)) {
            ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
            
            logger.warn("Card association attempted for device: " + def.getDisplayName()
                    + ", when card association"
                    + " is not enabled. Please enable card-association for this device.");
            return GeneralAuthStatus.FAILED;
        }

        if (!isCardNumberAllowedForSelfAssociation(deviceId, cardNo)) {
            logger.debug("Do not associate card - card number is not allowed for this device.");
            return GeneralAuthStatus.FAILED;
        }

        // Optionally apply the card number regex and converters:
        String cardNoToSave = cardNo;
        // This defaults to true when unset. The number is formatted before the uniqueness check,
        // so duplicates are compared in stored form.
        if (getConfigManager().getBoolean("ext-device.card-no-regex.applies-to-association", true)) {
            cardNoToSave = formatCardNumber(deviceId, cardNo);
        }
        
        // check username/password
        UserAuthenticationResponse internalResponse = getAuthenticationManager().authenticateUser(userName, password);

        if (internalResponse.isValid()) {
            String normalisedName = internalResponse.getRealUserName();

            // This may create the user as a side effect. The uniqueness check below runs before
            // the existence check, so a taken card is reported even when the user does not exist.
            UserManagerImpl.UserCreationEnum cs = ServiceUtils.createUserIfRequired(getUserManager(), normalisedName);

            // check for duplicates...
            final boolean isUnique = getUserManager().isCardNumberUnique(normalisedName, cardNoToSave);
            if (!isUnique) {
                appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed-taken",
                        new String[] { getCardNumberForLogging(cardNoToSave), userName }));
                return GeneralAuthStatus.FAILED;
            }
            
            // Only the primary or the secondary card field is written, never both, chosen by
            // config.
            if (cs.isUserExists()) {
                // Check if we should save to secondary field...
                final boolean saveToSecondaryField = getConfigManager().getBoolean("ext-device.card-self-association.use-secondary-card-number", false);
                
                // save user
                if (!saveToSecondaryField) {
                    getUserManager().getUser(normalisedName).setCardNumber(cardNoToSave);
                } else {
                    getUserManager().getUser(normalisedName).setCardNumber2(cardNoToSave);
                }

                appLogInfo(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-ok2",
                        new String[] { getCardNumberForLogging(cardNoToSave), normalisedName }));
                
                return GeneralAuthStatus.SUCCESS;
            } else {
                appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2",
                        new String[] { getCardNumberForLogging(cardNoToSave), userName }));
                return GeneralAuthStatus.FAILED;
            }

        } else {
            // Bad credentials log the same message as a missing user, so the log does not reveal
            // which one failed.
            appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2",
                    new String[] { getCardNumberForLogging(cardNoToSave), userName }));
            
            return GeneralAuthStatus.FAILED;
        }
    }

    /**
     * Return username (or null if not found) who has the given card number.
     */
    @Override
    public String getUserWithCardNo(long deviceId, String card) {
        // The lookup may find no user, giving null rather than an exception.
        UserCardLookupResult r = getUserByCardNoInternal(deviceId, card);
        User u = r.user;
        return (u == null)? null : u.getUserName();
    }

    /**
     * Return username (or null if not found) who has the given identity number.
     */
    @Override
    public String getUserWithIdentityNo(String identityNumber) {
        UserCardLookupResult r = getUserByIdentityNoInternal(identityNumber);
        User u = r.user;
        return (u == null)? null : u.getUserName();
    }

    @Override
    public UserPasswordAuthResponse authenticateUserWithPassword(long deviceId, String userName, String password) {
        final boolean logFailures = true;
        return authenticateUserPasswordInternal(deviceId, userName, password, logFailures);
    }

    /**
     * Version of {@link #authenticateUserWithPassword(long, String, String)} that doesn't log login failures.
     * @param deviceId
     * @param userName
     * @param password
     * @return
     */
    public UserPasswordAuthResponse authenticateUserWithPasswordNoLogging(long deviceId, String userName, String password) {
        final boolean logFailures = false;
        return authenticateUserPasswordInternal(deviceId, userName, password, logFailures);
    }

    /**
     * The previous login on the device is cleared before anything else. Even a rejected or
     * disabled attempt therefore logs out whoever was there.
     */
    private UserPasswordAuthResponse authenticateUserPasswordInternal(long deviceId, String userName,
            String password, final boolean logFailures) {
        // If there is a user already logged in, then log them out first.
        clearUserLogin(deviceId);

        if (logger.isDebugEnabled()) {
            logger.debug("Auth user/pass: " + userName + (logFailures ? "" : ", don't log failures"));
        }

        // check if this auth method is allowed for this device (check AuthenticationOptions)
        final AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);

        // This path returns before the password check and before the failure logging at the end,
        // so it is never app-logged, even with logFailures set.
        if (!authOpts.isAllowLoginByUsernamePassword()) {
            // Not allowed...
            logger.debug("Failed to login. Auth method 'username/password' is not enabled for this device.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                    "Username/password authentication is disabled.", "", -1);
        }

        // check username/password
        UserAuthenticationResponse internalResponse = getAuthenticationManager().authenticateUser(userName, password);
        UserPasswordAuthResponse externalResponse;
        
        if (internalResponse.isValid()) {
            String normalisedName = internalResponse.getRealUserName();

            UserManagerImpl.UserCreationEnum cs = ServiceUtils.createUserIfRequired(getUserManager(), normalisedName);

            if (cs.isUserExists()) {
                // The group ACL is checked before the printing-disabled flag. Both failures map to
                // USER_DISABLED and differ only in the message.
                boolean allowed = checkDeviceLoginAccess(deviceId, getUserManager().getUser(normalisedName));
                if (!allowed) {
                    externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.USER_DISABLED, "Device access denied", normalisedName, -1);
                } else if (getUserManager().getUser(normalisedName).isDisabledPrinting()) {
                    externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.USER_DISABLED, "User printing disabled", normalisedName, -1);
                } else {
                    // Login accepted...
                    final int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName);
                    externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS,
                            "", normalisedName, released);
                }
            } else {
                externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, "User does not exist", "",
                        -1);
            }
        } else {
            externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, internalResponse.getError(), "",
                    -1);
        }

        // Only non-success results are logged, and they record the name as typed, not the
        // normalised one.
        if (!externalResponse.isSuccess() && logFailures) {
            appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, getClass(), "ExtDeviceIntegrationAPI.user-pass-login-failed2", userName);
        }

        return externalResponse;
    }

    /**
     * Auth special 'user'. If auto-login enabled for device, then use this user
     * for login.
     */
    @Override
    public UserPasswordAuthResponse authenticateAsAutoLogin(long deviceId) {
        final boolean logFailures = true;
        return authenticateAsAutoLoginInternal(deviceId, logFailures);
    }

    /** Version that doesn't log login failure */
    public UserPasswordAuthResponse autoLoginNoLogging(long deviceId) {
        final boolean logFailures = false;
        return authenticateAsAutoLoginInternal(deviceId, logFailures);
    }
    
    /**
     * Clears any existing login first. Once auto-login is enabled, the configured name is logged
     * in and the result is always SUCCESS.
     */
    private UserPasswordAuthResponse authenticateAsAutoLoginInternal(long deviceId, boolean logFailures) {
        // If there is a user already logged in, then log them out first.
        clearUserLogin(deviceId);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Auto-login" + (logFailures ? "" : ", don't log failures"));
        }

        // check if this auth method is allowed for this device (check
        // AuthenticationOptions)
        AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);

        if (!authOpts.isEnableAutoLogin()) {
            // Not allowed...
            logger.debug("Failed to login. Auth method 'auto-login' is not enabled for this device.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, 
                    "Auto-login authentication is disabled.", "", -1);
        }

        // Do the auto-login
        String normalisedName = authOpts.getAutoLoginUserName();
        
        final int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName);
        
        return new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS, "", normalisedName, released);
    }

    /**
     * Notify extension listeners about user logged in.
     * 
     * @param deviceId
     * @param userName
     */
    private void notifyUserLoggedIn(long deviceId, String userName) {
        // Let extension know.
        getExtDeviceStateManager().notifyUserLoggedIn(deviceId, userName);
    }
    
    private int releaseAllJobsOnAuthenticateIfEnabled(long deviceId, String userName) {
        // -1 means release-on-login does not apply. 0 means it ran but released nothing or did not
        // succeed. Callers cannot tell a failed release from an empty queue.
        if (deviceId >= 0 && isReleaseAllOnLoginEnabled(deviceId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Auto releasing jobs for user: " + userName);
            }

            Pair<ReleaseEventStatus, Integer> status = releaseAllHeldPrints(deviceId, userName);
            // Any status other than Success is reported as zero released jobs.
            int released = (status.get0() == ReleaseEventStatus.Success) ? status.get1() : 0;

            if (logger.isDebugEnabled()) {
                logger.debug("Released jobs: " + released);
            }
            
            return released;
        } else {
            return -1;
        }
    }
    //endregion
    
    //region Register user business logic
    /**
     * Check to see if the device is enabled for self-registration (based on global
     * config, device type and per-device switch). 
     * Note: this does not check the card no regex.
     *
     * @param deviceId
     * @return
     */
    @Override
    public boolean isInternalUserRegistrationEnabled(long deviceId) {
        // first, check global user registration enabled:
        if (!getConfigManager().getBoolean("internal-users.enable")) {
            return false; // global config disabled
        }

        final ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(deviceId);
        // The device type must permit self-registration before the per-device flag is consulted.
        if (!def.getDeviceType().isAllowSelfRegistrationWithCard()) {
            return false;
        }

        // get the per-device enabled flag.
        String enabledStr = getDeviceAttribFromPrinter(deviceId, "ext-device.self-registration-enabled");
        // A null or blank attribute gives false. Any value starting with 'Y' in any case enables
        // it, e.g. " yes " or "Y".
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();
        return enabledStr.startsWith("Y");
    }
    
    private boolean isCardSelfAssociationEnabled(long deviceId) {
        final ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(deviceId);
        if (!def.getDeviceType().isAllowSelfAssociationWithCard()) {
            return false;
        }

        // get the per-device enabled flag.
        String enabledStr = getDeviceAttribFromPrinter(deviceId, "ext-device.self-association-with-card-enabled");
        // The same rule applies here: null or blank disables, and a leading 'Y' in any case
        // enables.
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();
        return enabledStr.startsWith("Y");
    }
    
    @Override
    public InternalUserManager.CreateInternalUserResponse registerInternalUser(long deviceId, String userNameIn, String password,
            String fullName, String email, String cardNumberIn,
            String cardPin) {

        // First of all, check that the device is enabled for self-registration...
        if (!isInternalUserRegistrationEnabled(deviceId)) {
            return new InternalUserManager.CreateInternalUserResponse(
                    InternalUserManager.CreateInternalUserResponse.CreateStatus.INTERNAL_USERS_NOT_ENABLED, "", "");
        }

        // See if the username is given or not
        String userName = userNameIn;
        // With no username given, the card number is used only if a card was supplied and the
        // device attribute starts with 'Y'. Otherwise a new name is generated.
        if (StringUtils.isBlank(userName)) {
            boolean useCardForUsername = false;
            if (StringUtils.isNotBlank(cardNumberIn)) {
                // If we have a card number, then check if we should be using the card
                // number as the username.
                String useCardNoStr = getDeviceAttribFromPrinter(deviceId, "ext-device.self-registration-use-card-as-username");
                useCardForUsername = StringUtils.trimToEmpty(useCardNoStr).toUpperCase().startsWith("Y");
            }
            
            if (useCardForUsername) {
                logger.debug("Using card number as username: " + cardNumberIn);
                userName = cardNumberIn;
            } else {
                userName = getInternalUserManager().generateNewInternalUserName();
            }
        }

        // See if we have to generate a card ID Number
        String cardNumber = cardNumberIn;
        // A generated card number is never passed through the regex or converters. Only supplied
        // numbers are formatted, and only when config allows, which it does by default.
        if (StringUtils.isBlank(cardNumber)) {
            cardNumber = getInternalUserManager().generateUniqueCardIDNumber();
        } else // if card number is not blank, then we have to format it if configured
        if (getConfigManager().getBoolean("ext-device.card-no-regex.applies-to-registration", true)) {
            cardNumber = formatCardNumber(deviceId, cardNumberIn);
        }

        // Pass to manager
        InternalUserManager.CreateInternalUserResponse r = getInternalUserManager().createInternalUser(userName, password, cardNumber, cardPin,
                fullName, email);

        // Only a successful creation is app-logged. Failure statuses are returned to the caller
        // unlogged.
        if (r.getStatus() == InternalUserManager.CreateInternalUserResponse.CreateStatus.SUCCESS) {
            appLogInfo(
                    deviceId,
                    Messages.getString(getClass(), "ExtDeviceIntegrationAPI.registered-new-user", new String[] {
                            r.getUsername(), 
                            getCardNumberForLogging(r.getCardIdNumber())
                    }));
        }
        return r;
    }

    @Override
    public boolean isCardNumberAllowedForSelfRegistration(long deviceId, String cardNumber) {
        String regexStr = getDeviceConfig(deviceId, "ext-device.self-registration-allowed-card-regex");
        // A blank pattern or ".*" allows every card without compiling anything.
        if (StringUtils.isBlank(regexStr) || ".*".equals(regexStr)) {
            return true;
        }

        // Compile the expression
        Pattern re;
        try {
            re = Pattern.compile(regexStr);
        } catch (PatternSyntaxException pse) {
            // log config error
            appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.invalid-self-reg-card-no-regex",
                    new String[]{
                            regexStr,
                            pse.getMessage()
                    }));
            logger.warn("Unable to compile self registration card regex: " + regexStr
                    + ". " + pse.getMessage());
            // An invalid pattern is logged and then treated as allowing every card.
            return true; // in case of config error, let the user continue
        }

        Matcher m = re.matcher(cardNumber);
        // find() accepts a match anywhere in the card number, not only a whole-string match. For
        // example, the pattern "12" allows "991234" unless the configured regex is anchored with ^
        // and $.
        boolean r = m.find();
        return r;
    }
    
    /**
     * Check if the card number is valid for self association on the device.
     * @param deviceId
     * @param cardNumber
     * @return true if card is valid
     */
    private boolean isCardNumberAllowedForSelfAssociation(long deviceId, String cardNumber) {
        // A blank card is rejected here before any regex is looked at, unlike the registration
        // check.
        if (StringUtils.isBlank(cardNumber)) {
            return false;
        }
        String regexStr = getDeviceConfig(deviceId, "ext-device.self-association-allowed-card-regex");
        if (StringUtils.isBlank(regexStr) || ".*".equals(regexStr)) {
            return true;
        }
        try {
            // Uses the same find() semantics as registration, so an unanchored pattern matches any
            // substring of the card number.
            return Pattern.compile(regexStr).matcher(cardNumber).find();
        } catch (PatternSyntaxException pse) {
            // log config error
            appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.invalid-self-assoc-card-no-regex",
                    new String[] {
                            regexStr,
                            pse.getMessage()
                    }));
            logger.warn("Unable to compile self association card regex: " + regexStr
                    + ". " + pse.getMessage());
            // As with registration, an invalid pattern allows the card after logging.
            return true; // in case of config error, let the user continue
        }
    }
    
    @Override
    public SetPINResponse resetUserCardPin(long deviceId, String cardNumber, String pin) {
        // A card with no owner is reported as invalid credentials, and the PIN is not checked.
        final UserCardLookupResult r = getUserByCardNoInternal(deviceId, cardNumber);
        final User user = r.user; 
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Card number not found");
        }
        
        return resetUserPinInternal(user, pin);
    }
    
    /**
     * Reset the PIN of the user with the given identity number.
     * @param idNumber
     * @param pin
     * @return
     */
    @Override
    public SetPINResponse resetUserIDPin(String idNumber, String pin) {
        final UserCardLookupResult r = getUserByIdentityNoInternal(idNumber);
        final User user = r.user; 
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Identity number not found");
        }
        
        return resetUserPinInternal(user, pin);
    }

    /**
     * Set the user's card PIN after checking that it is valid, and save the user.
     *
     * @param user
     * @param cardPIN
     */
    public SetPINResponse resetUserPinInternal (User user, String cardPIN) {
        // The PIN is validated before anything is stored. An invalid PIN leaves the user
        // untouched, and the reason is given in the server's default locale.
        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(cardPIN);
        if (validity !=  CardPinValidity.VALID) {
            return new SetPINResponse(false, "INVALID_PIN", validity.getLocalizedName(Locale.getDefault()));
        }

        // Set PIN on user
        user.getAttributes().setString("card-pin", cardPIN);

        // Save the user via the user manager
        getUserManager().saveUser(user);
        
        return new SetPINResponse(true, "", "");
    }
    
    /**
     * Apply the card number regex and the card number converters, if configured.
     * 
     * @param cardNumber
     * @return
     */
    private String formatCardNumber(long deviceId, String cardNumber) {
        // The regex runs before the converters, so converters see the regex output rather than the
        // raw swipe. Swapping the two lines changes the stored number.
        cardNumber = applyCardNoRegex(deviceId, cardNumber);
        cardNumber = applyCardNoConverters(deviceId, cardNumber);
        return cardNumber;
    }
    
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private String applyCardNoConverters(long deviceId, String cardNumber) {
        String convertorsString = "";
        // Device-level config is read only for non-negative IDs. Negative IDs use the global
        // converter setting directly.
        if (deviceId >= 0) {
            convertorsString = getDeviceConfigInternal(deviceId, "ext-device.card-no-converter");
        }
        // A blank device value or the literal "GLOBAL" falls back to the global setting. If that
        // is also blank, the number is returned unchanged.
        if (StringUtils.isBlank(convertorsString) || convertorsString.equals("GLOBAL")) {
            convertorsString = getConfigManager().getString("ext-device.card-no-converter");
        }
        if (StringUtils.isBlank(convertorsString)) {
            return cardNumber;
        }
        logger.debug("Applying card convertor: " + convertorsString);
        
        String newCardNumber = cardNumber;
        try {
            // Splits on '|' or ';', trims each entry and drops empty ones. For example, "a | ;b"
            // yields "a" then "b". Converters run in that order, and each receives the previous
            // one's output.
            Splitter splitter = Splitter.onPattern("[\\|\\;]").trimResults().omitEmptyStrings();
            
            Iterable<String> types = splitter.split(convertorsString);
            for (String type: types) {
                logger.debug(String.format("Applying converter '%s' to number: '%s'", type, newCardNumber));
                CardNumberConverter convertor = CardNumberConverterFactory.createConverter(type);
                newCardNumber = convertor.convert(newCardNumber);
                logger.debug(String.format("Card number after conversion: '%s'", newCardNumber));
            }
            return newCardNumber;
            
        } catch (Exception e) {
            logger.warn("Problem applying card number convertor: " + e.getMessage());
            logger.debug("Convertor exception.", e);
            return cardNumber;
        }
    }

}
