package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.service.printerstatus.RealTimePrinterStatusMonitor;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusEnum;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.CreateInternalUserResponse;
import com.papercut.server.lang.service.TransactionHelper;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    private ConfigManager configManager;
    private UserCoordinator userCoordinator;
    private InternalUserManager internalUserManager;
    private AuthenticationManager authenticationManager;
    private ExtDeviceStateManager extDeviceStateManager;
    private TransactionHelper transactionHelper;

    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
    private RealTimePrinterStatusMonitor realTimePrinterStatusMonitor;
    private ExtDeviceLoginScriptManager extDeviceLoginScriptManager;
    private DeviceAutoSetupManager deviceAutoSetupManager;

    protected static class UserCardLookupResult {
        public String cardNumber;
        @Nullable public User user;
    }

    public String getUserWithIdentityNo(String identityNumber) {
        UserCardLookupResult lookupResult = getUserByIdentityNoInternal(identityNumber);

        User user = lookupResult.user;
        return (user == null)? null: user.getUserName();
    }

    @Override
    public UserPasswordAuthResponse authenticateUserWithPassword(long deviceId, String userName, String password) {
        return authenticateUserPasswordInternal(deviceId, userName, password, true, false);
    }

    public UserPasswordAuthResponse authenticateUserWithPasswordNoLogging(long deviceId,
                                                                          String userName,
                                                                          String password)
    {
        return authenticateUserPasswordInternal(deviceId, userName, password, false, false);
    }

    public UserPasswordAuthResponse authenticateUserWithPasswordForDeviceAdminWebInterface(long deviceId,
                                                            String userName,
                                                            String password)
    {
        return authenticateUserPasswordInternal(deviceId, userName, password, false, true);
    }

    private UserPasswordAuthResponse authenticateUserPasswordInternal(long deviceId, String userName, String password,
                                                                      boolean logFailures,
                                                                      boolean isDeviceAdminWebInterface)
    {
        if (!isDeviceAdminWebInterface) {
            clearUserLogin(deviceId);
        }

        logger.debug("Auth user/pass: {}{}", userName, (!logFailures)? ", don't log failures": "");

        if (!isDeviceAdminWebInterface) {
            AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);
            if (!authOpts.isAllowLoginByUsernamePassword()) {
                logger.debug("Failed to login. Auth method 'username/password' is not enabled for this device.");
                return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                        "Username/password authentication is disabled.", "", -1);
            }
        }

        UserPasswordAuthResponse externalResponse;
        UserAuthenticationResponse internalResponse = authenticationManager.authenticateUser(userName, password, true);

        if (internalResponse.isValid()) {
            String normalisedName = internalResponse.getRealUserName();

            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedName);

            if (userCreation.isUserExists()) {
                User user = getExistingUser(normalisedName);

                initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

                boolean allowed = checkDeviceLoginAccess(deviceId, user);
                if (!allowed) {
                    externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.ACCESS_DENIED,
                            "Device access denied", normalisedName, -1);
                } else {
                    if (user.isDisabledPrinting()) {
                        externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.USER_DISABLED,
                                "User printing disabled", normalisedName, -1);
                    }

                    else {
                        int released = -1;
                        if (!isDeviceAdminWebInterface) {
                            released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName, true);
                        }

                        externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS,
                                "", normalisedName, released);
                    }
                }
            } else {
                externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                        "User does not exist", "", -1);
            }
        } else {
            String error = internalResponse.getError();
            if (AzureMFAUtils.isMfaRequired(internalResponse)) {
                error = Messages.getString(getClass(), "ExtDeviceIntegrationAPI.mfa-user-password-error");
            }
            externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, error, "", -1);
        }

        if (!externalResponse.isSuccess() && !isDeviceAdminWebInterface && logFailures) {
            appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, getClass(), "ExtDeviceIntegrationAPI.user-pass-login-failed2",
                    userName);
        }

        return externalResponse;
    }

    @Override
    public UserPasswordAuthResponse authenticateAsAutoLogin(long deviceId) {
        return authenticateAsAutoLoginInternal(deviceId, true);
    }

    public UserPasswordAuthResponse authenticateAsAutoLoginNoLogging(long deviceId) {
        return authenticateAsAutoLoginInternal(deviceId, false);
    }

    @Override
    public boolean isDeviceNotLicensed(long deviceId) {
        return extDeviceIntegrationAPIOperations.isDeviceNotLicensed(deviceId);
    }

    private UserPasswordAuthResponse authenticateAsAutoLoginInternal(long deviceId, boolean logFailures) {
        // Clear any last logged in user.
        clearUserLogin(deviceId);

        logger.debug("Auto-login{}", (!logFailures)? ", don't log failures": "");

        AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);

        if (!authOpts.isAllowAutoLogin()) {
            logger.debug("Failed to login. Auth method 'auto-login' is not enabled for this device.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                    "Auto-login authentication is disabled.", "", -1);
        }

        String normalisedName = authOpts.getAutoLoginUserName();

        User user = getExistingUser(normalisedName);

        initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

        boolean denyLoginAccess = extDeviceLoginScriptManager.isDenyLoginAccess(deviceId, user.getId());
        if (denyLoginAccess) {
            logger.debug("Auto-login denied due to device scripting policies.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.ACCESS_DENIED, "Device access denied.", "", -1);
        }

        int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName, true);

        return new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS, "", normalisedName, released);
    }

    private void notifyUserLoggedIn(long deviceId, String userName) {
        extDeviceStateManager.notifyUserLoggedIn(deviceId, userName);
        transactionHelper.runInTransaction(() -> startDeviceSNMPStatusMonitor(deviceId));
    }

    private void notifyUserLoggedOut(long deviceId) {
        extDeviceStateManager.notifyUserLoggedOut(deviceId);
    }

    private void startDeviceSNMPStatusMonitor(final long deviceId) {
        Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        if (device.getNetworkAddress() != null
                && device.getReleaseOnErrorMode() == PrinterInterface.ReleaseOnErrorMode.DISALLOW) {
            logger.debug("Release on error is not allowed on device '{}', enabling fast SNMP monitoring",
                    device.getDisplayName());
            realTimePrinterStatusMonitor.monitorPrinter(
                    device.getNetworkAddress(),
                    RealTimePrinterStatusMonitor.STATUS_CHECK_DURATION_ON_DEVICE_ACTIVITY,
                    device.getBlockReleaseOnErrorSnmpByteOrderMode(),
                    device.createSnmpConfig(configManager),
                    device.getBlockReleaseOnErrorPaperOutUsingTrays());
        }
    }

    @Override
    public SNMPConfiguration getSNMPConfiguration(final long deviceId) {
        int retries = configManager.getIntegerWithDefault("printer.snmp.retries", 4);
        long timeoutMillis = configManager.getLong("printer.snmp.timeout-millis");
        String community = configManager.getString("printer.snmp.community", "public");

        boolean snmpv3Enabled = "Y".equalsIgnoreCase(getDeviceConfig(deviceId, "snmpv3.enabled"));
        String contextName = getDeviceConfig(deviceId, "snmpv3.context-name");
        String authUsername = getDeviceConfig(deviceId, "snmpv3.username");
        String authPassword = getDeviceConfig(deviceId, "snmpv3.auth-password");
        String privacyPassword = getDeviceConfig(deviceId, "snmpv3.privacy-password");
        String authProtocolStr = getDeviceConfig(deviceId, "snmpv3.auth-protocol");
        String privacyProtocolStr = getDeviceConfig(deviceId, "snmpv3.privacy-protocol");

        int version = snmpv3Enabled? 3: 0;

        return new SNMPConfiguration(retries, timeoutMillis, version, community, contextName,
                authUsername, authPassword, authProtocolStr, privacyPassword, privacyProtocolStr);
    }

    @Override
    public String deployDeviceByAutoSetup(final AutoSetupParams params, @Nullable final Runnable onComplete) {
        return deviceAutoSetupManager.beginAutoSetupTask(params, task -> {
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public DeviceDeploymentStatus getDeploymentStatusOfAutoSetupTask(final String taskId) {
        final Status status = deviceAutoSetupManager.getStatus(taskId);
        final DeviceDeploymentStatus deploymentStatus;
        switch (status.getValue()) {
            case INITIALIZING:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.ATTEMPTING_TO_DEPLOY);
                break;
            case SUCCESS:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.DEPLOYED_SUCCESSFULLY);
                break;
            case ERROR:
                deploymentStatus = new DeviceDeploymentStatus(
                        DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT,
                        status.getLocalizedError(null));
                break;
            default:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.STAGED);
                break;
        }
        return deploymentStatus;
    }

    @Override
    @Nullable
    public String getDeviceSiteServerUuid(long deviceId) {
        return getPrinterById(deviceId).getSiteServerUuid();
    }

    private int releaseAllJobsOnAuthenticateIfEnabled(long deviceId, String userName) {
        if (deviceId >= 0
                && extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, userName)) {
            logger.debug("Auto releasing jobs for user: {}", userName);
            JobReleaseResponse response = releaseAllHeldPrints(deviceId, userName);
            logger.debug("Released jobs: {}", response.jobsReleased);
            return response.jobsReleased;
        } else {
            return -1;
        }
    }

    @Override
    public boolean isInternalUserRegistrationEnabled(long deviceId) {
        boolean internalUsersEnabled = configManager.getBoolean("internal-users.enable");
        if (!internalUsersEnabled) {
            return false;
        }

        ExtDeviceType deviceType = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId)
                .getDeviceType();
        if (!deviceType.isAllowSelfRegistrationWithCard()) {
            return false;
        }

        String enabledStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.self-registration-enabled");
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();

        return enabledStr.startsWith("Y");
    }

    private boolean isPasswordCachingEnabled(long deviceId) {
        ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId).getDeviceType();
        return isPasswordCachingEnabled(type);
    }

    private boolean isPasswordCachingEnabled(ExtDeviceType type) {
        Optional<PasswordCachingConfig> passwordCachingConfig = getPasswordCachingConfig(type);
        passwordCachingConfig.ifPresent(config ->
                logger.debug("Password caching enabled. Device Type: {}, Vendor: {}",
                        type.getDisplayName(), config.getVendor()));
        return passwordCachingConfig.isPresent();
    }

    private boolean isPasswordCachingIdAuthEnabled(ExtDeviceType type) {
        return getPasswordCachingConfig(type)
                .map(config -> config.getConfigPropertyName(".enable-id-auth"))
                .map(configName -> configManager.getBoolean(configName, false))
                .orElse(false);
    }

    private Optional<PasswordCachingConfig> getPasswordCachingConfig(ExtDeviceType type) {
        List<String> enabledConfigIDs = configManager.getStringList("password-caching.configs.enabled");
        for (PasswordCachingConfig config : ServerConfig.getInstance().getPasswordCachingConfigs()) {
            if (enabledConfigIDs.contains(config.getId())) {
                for( String deviceType : config.getDeviceTypes() ) {
                    if (deviceType.equals(type.getType())) {
                        return Optional.of(config);
                    }
                }
            }
        }
        return Optional.empty();
    }

    private boolean isCardSelfAssociationEnabled(long deviceId) {
        ExtDeviceType deviceType = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId)
                .getDeviceType();
        if (!deviceType.isAllowSelfAssociationWithCard()) {
            return false;
        }

        String enabledStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.self-association-with-card-enabled");
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();

        return enabledStr.startsWith("Y");
    }

    private boolean isCardSelfAssociationUseSecondaryCardNumber(long deviceId) {
        String valueStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.card-self-association.use-secondary-card-number");
        valueStr = StringUtils.trimToEmpty(valueStr).toUpperCase();
        final boolean result;

        if (StringUtils.isBlank(valueStr) || valueStr.equals("GLOBAL")) {
            result = configManager.getBoolean("ext-device.card-self-association.use-secondary-card-number", false);
            logger.debug("Using global config to store card self association with slot: {}",
                    result ? "secondary" : "primary");
        } else {
            result = valueStr.startsWith("Y");
            logger.debug("Using device config to store card self association with slot: {}",
                    result ? "secondary" : "primary");
        }

        return result;
    }

    @Override
    public CreateInternalUserResponse registerInternalUser(long deviceId, String userNameIn, String password,
                                                           String fullName, String email,
                                                           String cardNumberIn, String cardPin) {
        if (!isInternalUserRegistrationEnabled(deviceId)) {
            return new CreateInternalUserResponse(
                    CreateInternalUserResponse.CreateStatus.INTERNAL_USERS_NOT_ENABLED, "", "");
        }

        String userName = userNameIn;
        if (StringUtils.isBlank(userName)) {
            boolean useCardForUsername = false;
            if (StringUtils.isNotBlank(cardNumberIn)) {
                String useCardNoStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                        "ext-device.self-registration-use-card-as-username");
                useCardForUsername = StringUtils.trimToEmpty(useCardNoStr).toUpperCase().startsWith("Y");
            }

            if (useCardForUsername) {
                logger.debug("Using card number as username: {}", cardNumberIn);
                userName = cardNumberIn;
            } else {
                userName = internalUserManager.generateNewInternalUserName();
            }
        }

        String cardNumber = cardNumberIn;
        if (StringUtils.isBlank(cardNumber)) {
            cardNumber = internalUserManager.generateUniqueCardIDNumber();
        } else {
            if (configManager.getBoolean("ext-device.card-no-regex.applies-to-registration", true)) {
                cardNumber = formatCardNumber(deviceId, cardNumberIn);
            }
        }

        CreateInternalUserResponse createResponse = internalUserManager.createInternalUser(
                userName, password, cardNumber, cardPin, fullName, email, true);

        if (createResponse.getStatus() == CreateInternalUserResponse.CreateStatus.SUCCESS) {
            appLogInfo(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.registered-new-user",
                    createResponse.getUsername(), getCardNumberForLogging(createResponse.getCardIdNumber())));
        }

        return createResponse;
    }

    @Override
    public boolean isCardNumberAllowedForSelfRegistration(long deviceId, String cardNumber) {
        String regexStr = getDeviceConfig(deviceId, "ext-device.self-registration-allowed-card-regex");
        try {
            return checkRegex(regexStr, cardNumber);
        } catch (PatternSyntaxException pse) {
            appLogWarn(deviceId, Messages.getString(this.getClass(),
                    "ExtDeviceIntegrationAPI.invalid-self-reg-card-no-regex", regexStr, pse.getMessage()));
            logger.warn("Unable to compile self registration card regex: {}. {}", regexStr, pse.getMessage());
            return true;
        }
    }

    private boolean isCardNumberAllowedForSelfAssociation(long deviceId, String cardNumber) {
        if (StringUtils.isBlank(cardNumber)) {
            return false;
        }

        String regexStr = getDeviceConfig(deviceId, "ext-device.self-association-allowed-card-regex");
        try {
            return checkRegex(regexStr, cardNumber);
        } catch (PatternSyntaxException pse) {
            appLogWarn(deviceId, Messages.getString(this.getClass(),
                    "ExtDeviceIntegrationAPI.invalid-self-assoc-card-no-regex", regexStr, pse.getMessage()));
            logger.warn("Unable to compile self association card regex: {}. {}", regexStr, pse.getMessage());
            return true;
        }
    }

    private boolean checkRegex(final String regexStr, final String cardNumber) {
        if (StringUtils.isBlank(regexStr) || ".*".equals(regexStr) || "DEFAULT".equals(regexStr)) {
            logger.debug("Match cardNumber: {} - not configured for any validation => true", cardNumber);
            return true;
        }

        boolean match = Pattern.compile(regexStr).matcher(cardNumber).find();
        logger.debug("Match cardNumber: {} to regex: {} => {}", cardNumber, regexStr, match);
        return match;
    }

    @Override
    public SetPINResponse resetUserCardPin(long deviceId, String cardNumber, String pin) {
        UserCardLookupResult lookupResult = getUserByCardNoInternal(deviceId, cardNumber);
        User user = lookupResult.user;
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Card number not found");
        }

        return setUserPin(user, pin);
    }

    @Override
    public SetPINResponse resetUserIDPin(String idNumber, String pin) {
        UserCardLookupResult lookupResult = getUserByIdentityNoInternal(idNumber);
        User user = lookupResult.user;
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Identity number not found");
        }

        return setUserPin(user, pin);
    }

    private SetPINResponse setUserPin(User user, String cardPIN) {
        CardPinValidity validity = userCoordinator.setUserPin(user.getId(), cardPIN);
        if (validity.isValid()) {
            return new SetPINResponse(true, "", "");
        } else {
            return new SetPINResponse(false, "INVALID_PIN",
                    validity.getLocalizedName(Locale.getDefault()));
        }
    }

    private String formatCardNumber(long deviceId, String cardNumber) {
        cardNumber = applyCardNoRegex(deviceId, cardNumber);
        cardNumber = applyCardNoConverters(deviceId, cardNumber);

        return cardNumber;
    }
}
