package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CurrencySettings;
import com.papercut.server.lang.ext.device.DevicePriceLineWithCost;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.ValueLoaderTransactionDetails;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Most calls delegate to extDeviceIntegrationAPIOperations. This class adds config-key filtering
 * and validation, user resolution for logged jobs, and tracking of pending transactions per
 * device.
 */
@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    /**
     * Strips "ext-device.", the namespace segment and the character after it, so
     * "ext-device.toshiba.limit.x" becomes "limit.x". The final "." is unescaped and matches any
     * character.
     */
    private static final Pattern EXT_DEVICE_PREFIX_PATTERN = Pattern.compile("^ext-device\\.[^.]*.");

    private ConfigManager configManager;
    private UserCoordinator userCoordinator;
    private UserManager userManager;
    private CreditUtilities creditUtilities;
    private ApplicationLogManager applicationLogManager;
    private DeviceCoordinator deviceCoordinator;
    private JobEventManager jobEventManager;
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new ConcurrentHashMap<>();
    /**
     * This map is a plain HashMap. Every access must hold the _pendingEscrowTxns lock, as
     * getIncompleteCopierTransaction does, so that both escrow maps change together.
     */
    private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap = new HashMap<>();
    private final HashMap<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<>();
    /**
     * This map is a plain HashMap. Every access must hold the _pendingAddValueTxns lock, as
     * getIncompleteAddValueTransaction does.
     */
    private final HashMap<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<>();

    /**
     * Holder for result of a card number lookup.
     */
    protected static class UserCardLookupResult {
        /**
         * The card number that was looked up.
         */
        public String cardNumber;

        /**
         * The user with that card number, or null if there is none.
         */
        @Nullable
        public User user;
    }

    @Override
    public void setDeviceCapabilities(long deviceId, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        // Starts from an empty map. Null input, or types whose enum list comes back empty, leave
        // the device with no entry for that type.
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities = Maps.newHashMap();
        if (capabilities != null) {
            for (Map.Entry<String, List<? extends org.apache.commons.lang.enums.Enum>> e : capabilities.entrySet()) {
                String typeKey = e.getKey();
                List<? extends org.apache.commons.lang.enums.Enum> typeCapabilities = e.getValue();
                List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum = DeviceCapabilities.getEnumList(typeKey, Optional.ofNullable(typeCapabilities));
                if (!capabilitiesEnum.isEmpty()) {
                    deviceCapabilities.put(typeKey, capabilitiesEnum);
                }
            }
        }

        // Called even when the map is empty, which clears all capabilities.
        jobEventManager.processDeviceCapabilitiesUpdate(deviceId, deviceCapabilities);
        logger.debug("Device capabilities set for deviceId {}: {}", deviceId, deviceCapabilities);
    }

    public void updateDeviceCapabilities(long deviceId, @Nullable List<String> capabilitiesToRemove, @Nullable Map<String, List<String>> capabilitiesToAdd) {
        // The returned map is modified in place below.
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = getDeviceCapabilities(deviceId);
        if (capabilities == null) {
            logger.error("No pre-existing device capabilities for deviceId {}. Update skipped.", deviceId);
            return;
        }

        // Removals run before additions, so a key in both lists ends up with the added values.
        if (capabilitiesToRemove != null) {
            capabilitiesToRemove.forEach(capabilities::remove);
        }

        if (capabilitiesToAdd != null) {
            // Keys whose values convert to an empty list are dropped here, so adding them leaves
            // any existing entry unchanged.
            capabilities.putAll(convertToTypedDeviceCapabilities(capabilitiesToAdd));
        }

        setDeviceCapabilities(deviceId, capabilities);
    }

    private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> convertToTypedDeviceCapabilities(Map<String, List<String>> capabilities) {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> typedCapabilities = new HashMap<>();
        for (Map.Entry<String, List<String>> e : capabilities.entrySet()) {
            String typeKey = e.getKey();
            List<String> capabilityValues = e.getValue();

            List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum = DeviceCapabilities.toEnumList(typeKey, Optional.ofNullable(capabilityValues));
            if (!capabilitiesEnum.isEmpty()) {
                typedCapabilities.put(typeKey, capabilitiesEnum);
            }
        }

        return typedCapabilities;
    }

    @Override
    public ValueLoaderTransactionDetails getIncompleteAddValueTransaction(long deviceId) {
        synchronized (_pendingAddValueTxns) {
            return _deviceAddValueTxnMap.get(deviceId);
        }
    }

    @Override
    public double calculatePageCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, PaperSizeEnum paperSize, boolean grayScale, boolean duplex) {
        return extDeviceIntegrationAPIOperations.calculatePageCost(deviceId, userName, sharedAccountId, paperSize, grayScale, duplex);
    }

    @Override
    public double calculateJobCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, @Nullable List<JobDetails> jobDetails) {
        return extDeviceIntegrationAPIOperations.calculateJobCost(deviceId, userName, sharedAccountId, jobDetails);
    }

    private double calculateCopyCostFromPrintLog(PrinterUsageLog log, Printer device, User user) {
        PrintEvent event = ServiceUtils.createPrintEvent(log);
        double cost = device.getCostModel().calculateCost(event, applicationLogManager, configManager);
        logger.debug("Copy cost: {}, total pages: {}, color pages: {}, paper: {}, duplex: {}, Copier: {}", cost, log.getTotalColorPages(), log.getTotalColorPages(),
                log.getPaperSize(), log.isDuplex(), device.getDisplayName());
        cost = applyCostAdjustment(log, user, cost);
        // The adjustment can push the cost below zero; it is clamped to 0.0.
        if (cost < 0) {
            logger.warn("Copy costs calculated as negative: {} for device: {}. Setting cost to 0.0", cost, device.getDisplayName());
            cost = 0.0;
        }
        return cost;
    }

    private double applyCostAdjustment(final PrinterUsageLog log, final User user, double cost) {
        // A shared account is passed only when the log is charged to one. Otherwise null is
        // passed.
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            cost = extDeviceIntegrationAPIOperations.applyCostAdjustment(cost, user, log.getAssociatedWithAccount());
        } else {
            cost = extDeviceIntegrationAPIOperations.applyCostAdjustment(cost, user, null);
        }
        return cost;
    }

    @Override
    @Nullable
    public EscrowTransactionDetails getIncompleteCopierTransaction(long deviceId) {
        synchronized (_pendingEscrowTxns) {
            return _deviceEscrowTxnMap.get(deviceId);
        }
    }

    @Override
    public void logDeviceTransaction(long deviceId, Date usageDate, String cardNo, List<JobDetails> jobDetails, double costOverride, @Nullable String comment,
            @Nullable Boolean invoiced) {
        // Returning here skips the card lookup, so an empty job never creates the offline user.
        if (jobDetails.isEmpty()) {
            logger.debug("No job data, nothing to do");
            return;
        }

        final UserCardLookupResult r = getUserByCardNoInternal(deviceId, cardNo);
        User u = r.user;
        if (u == null) {
            // Unknown user, convert to the "guest user"
            appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.unknown-offline-user", new String[] { cardNo }));

            // An unknown card is charged to the configured offline username, which is created if
            // missing. Both EXISTS and CREATED are accepted.
            String username = configManager.getString("ext-device.unknown-offline-username");
            UserManagerImpl.UserCreationEnum uce = userCoordinator.createInternalUser(username, null);
            if (uce == UserManagerImpl.UserCreationEnum.EXISTS || uce == UserManagerImpl.UserCreationEnum.CREATED) {
                u = userManager.getUser(username);
            } else {
                // The job is dropped with only an info log and nothing is charged.
                logger.info(
                        "Unable to log offline device transaction for device {} as offline username \"{}\" does not exist and can't be created.  Job details: {}",
                        deviceId, username, jobDetails);

                return;
            }
        }

        // Throws IllegalStateException if the offline user could not be loaded even after creation
        // succeeded.
        Preconditions.checkState(u != null, "No user to log device usage against");

        Long sharedAccountId = null;
        // An auto-charged shared account takes priority over the default one. If neither is set,
        // the ID stays null.
        AccountSelectionOptions aso = extDeviceIntegrationAPIOperations.getUserAccountSelectionOptions(u, deviceId);
        if (aso.getAutoChargedSharedAccount() != null) {
            sharedAccountId = aso.getAutoChargedSharedAccount().getAccountId();
        } else if (aso.getDefaultSharedAccount() != null) {
            sharedAccountId = aso.getDefaultSharedAccount().getAccountId();
        }

        List<Account> accountsToCharge = getAccountsToCharge(deviceId, u, sharedAccountId);

        // No document name override is passed for card-based logging.
        chargeDeviceUsage(usageDate, deviceId, u.getUserName(), sharedAccountId, accountsToCharge, null, costOverride, comment, invoiced, jobDetails);
    }

    @Override
    public void logDeviceTransaction(final long deviceId, final Date usageDate, final String username, @Nullable final Long sharedAccountId,
            final List<JobDetails> jobDetails, @Nullable final String documentNameOverride, final double costOverride, @Nullable final String comment,
            @Nullable final Boolean invoiced) {
        if (jobDetails.isEmpty()) {
            logger.debug("Skip logging empty job");
            return;
        }

        User user = userManager.getUser(username);
        if (user == null) {
            UserManagerImpl.UserCreationEnum result = userCoordinator.createInternalUser(username, null);
            // The user is created on demand; only when it neither exists nor could be created is
            // the job skipped.
            if (!result.isUserExists() && !result.isUserCreated()) {
                logger.debug("Skip logging job, unable to create user '{}'", username);
                return;

            }
            user = getExistingUser(username);
        }

        // The caller's sharedAccountId is used as given, with no lookup of account selection
        // options.
        List<Account> accountsToCharge = getAccountsToCharge(deviceId, user, sharedAccountId);
        chargeDeviceUsage(usageDate, deviceId, username, sharedAccountId, accountsToCharge, documentNameOverride, costOverride, comment, invoiced, jobDetails);
    }

    @Override
    public List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(final long deviceId, @Nullable final String userName, @Nullable final SharedAccount sharedAccount) {
        return extDeviceIntegrationAPIOperations.getDevicePriceLinesWithCost(deviceId, userName, sharedAccount);
    }

    @Override
    public CurrencySettings getCurrencySettings() {
        String currencySign = "";
        boolean currencySignAtStart = true;
        String decimal = ".";
        NumberFormat balFormat = creditUtilities.getBalanceNumberFormat(Locale.getDefault());
        int balanceDecimals = balFormat.getMaximumFractionDigits();
        int costSettingsDecimals = balanceDecimals;
        // A format that is not a DecimalFormat keeps the defaults: no sign, sign at start, "."
        // separator, and both decimal counts equal to the maximum fraction digits.
        if (balFormat instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) balFormat;
            String formatCurrSign = StringUtils.trimToEmpty(df.getDecimalFormatSymbols().getCurrencySymbol());
            String currPrefix = StringUtils.trimToEmpty(df.getPositivePrefix());
            String currSuffix = StringUtils.trimToEmpty(df.getPositiveSuffix());

            // If the currency symbol is the generic currency sign, translate an "XXX" prefix or suffix
            // back into the generic currency sign.
            String universalCurrSign = "\u00A4";
            if (formatCurrSign.equals(universalCurrSign)) {
                if (currPrefix.equals("XXX")) {
                    currPrefix = universalCurrSign;
                }
                if (currSuffix.equals("XXX")) {
                    currSuffix = universalCurrSign;
                }
            }

            // A non-blank prefix wins and the sign is placed at the start. Otherwise the suffix is
            // used, which may be empty.
            currencySignAtStart = StringUtils.isNotBlank(currPrefix);
            currencySign = currencySignAtStart ? currPrefix : currSuffix;
            decimal = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());

            // Counts the decimals shown when formatting a cost-setting value of zero.
            String costSettingStr = StringUtils.trimToEmpty(creditUtilities.formatCostSetting(0.00, Locale.getDefault()));
            String zeroAndDecimal = "0" + decimal;
            int index = costSettingStr.indexOf(zeroAndDecimal);
            if (index < 0) {
                costSettingsDecimals = 0;
            } else {
                int zeros = 0;
                for (int i = index + zeroAndDecimal.length(); i < costSettingStr.length()
                        && costSettingStr.charAt(i) == '0'; i++) {
                    zeros++;
                }
                costSettingsDecimals = zeros;
            }
        }

        return new CurrencySettings(currencySign, currencySignAtStart, decimal, balanceDecimals, costSettingsDecimals);
    }

    @Override
    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        return extDeviceIntegrationAPIOperations.getAuthenticationOptions(deviceId);
    }

    @Override
    public String getDeviceConfig(long deviceId, String configName) {
        return extDeviceIntegrationAPIOperations.getDeviceConfig(deviceId, configName);
    }

    public boolean isDeviceConfigFromPrinter(long deviceId, String configName) {
        return extDeviceIntegrationAPIOperations.isDeviceAttribFromPrinter(deviceId, configName);
    }

    @Override
    public List<String> getDeviceConfigStringList(final long deviceId, final String configName) {
        final String config = getDeviceConfig(deviceId, configName);
        if (StringUtils.isBlank(config)) {
            return Lists.newArrayList();
        }
        // Splits on commas, trims each part and drops empties, so "a, ,b," gives [a, b]. A blank
        // config gives a new empty list.
        return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().trimResults().split(config));
    }


    @Override
    public String getServerConfig(String configName, String defaultValue) {
        // Lowercased first so that mixed-case names cannot get past the filters below. Filtered
        // names return "" rather than defaultValue.
        configName = configName.toLowerCase();
        if (configName.startsWith("auth.")) {
            return "";
        }
        if (configName.startsWith("ldap.")) {
            return "";
        }
        // Do not get password related items as part of getServerConfig
        if (configName.contains("password")) {
            return "";
        }
        // Do not get auth token as part of getServerConfig
        if (configName.contains("release.auth-token")) {
            return "";
        }

        // A null from the config manager becomes "".
        return Strings.nullToEmpty(configManager.getString(configName, defaultValue));
    }

    @Override
    public Map<String, String> getAllDeviceConfig(long deviceId) {
        return extDeviceIntegrationAPIOperations.getAllDeviceConfig(deviceId);
    }

    @Override
    public String getDeviceConfigLastUpdated(long deviceId) {
        return extDeviceIntegrationAPIOperations.getDeviceConfigLastUpdated(deviceId);
    }

    @Override
    public Map<String, String> getAllDeviceMessages(long deviceId) {
        return getAllDeviceMessages(deviceId, null);
    }

    @Override
    public Map<String, String> getAllDeviceMessages(long deviceId, @Nullable String languageCode) {
        return extDeviceIntegrationAPIOperations.getAllDeviceMessages(deviceId, languageCode);
    }

    @Override
    public String getDeviceMessage(long deviceId, String messageKey, String defaultMessage) {
        return getDeviceMessage(deviceId, messageKey, null, defaultMessage);
    }

    public String getDeviceMessage(final long deviceId, final String messageKey, @Nullable final String languageCode, final String defaultMessage) {
        return extDeviceIntegrationAPIOperations.getDeviceMessage(deviceId, messageKey, languageCode, defaultMessage);
    }

    @Override
    public void setDeviceMessage(long deviceId, String messageKey, String message) {
        extDeviceIntegrationAPIOperations.setDeviceMessage(deviceId, messageKey, message);
    }

    public void setDeviceConfigInt(long deviceId, String configName, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(deviceId, configName, "DEFAULT");
            return;
        }
        // A literal "DEFAULT" in any case writes nothing, so the stored value is kept. A blank
        // value, by contrast, explicitly writes "DEFAULT".
        if (value.equalsIgnoreCase("DEFAULT")) {
            // nothing to do
            return;
        }
        try {
            // Parsing then reformatting normalises the value, so "+042" is stored as "42".
            // Out-of-range input such as "3000000000" fails to parse and stores "DEFAULT".
            int v = Integer.parseInt(value);
            setDeviceConfig(deviceId, configName, String.valueOf(v));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid int value '{}' of config key {} for device: {}. Use default value.", value, configName, deviceId);
            setDeviceConfig(deviceId, configName, "DEFAULT");
        }
    }

    public void setDeviceConfigLong(long deviceId, String configName, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(deviceId, configName, "DEFAULT");
            return;
        }
        if (value.equalsIgnoreCase("DEFAULT")) {
            // nothing to do
            return;
        }
        try {
            // Parsing then reformatting normalises the value. Input outside the long range fails
            // to parse and stores "DEFAULT".
            long v = Long.parseLong(value);
            setDeviceConfig(deviceId, configName, String.valueOf(v));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid long value '{}' of config key {} for device: {}. Use default value.", value, configName, deviceId);
            setDeviceConfig(deviceId, configName, "DEFAULT");
        }
    }

    @Override
    public void setDeviceConfig(long deviceId, String configName, @Nullable String value) {
        // The printer is fetched first because both the refusal logs and the device-type lookup
        // need it.
        Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        // Lowercased before the prefix checks so that "System.x" is refused too. The key is also
        // stored lowercased.
        configName = configName.toLowerCase();
        if (configName.startsWith("system.")) {
            logger.warn("Not allowed to set 'system' device config entry: {} for device: {}", configName, p.getDisplayName());
            return;
        }

        // Script keys are accepted only when the boot configuration allows remote script
        // configuration.
        if (!BootConfig.getInstance().getAllowDeviceScriptingRemoteConfiguration() && configName.startsWith("script.")) {
            logger.warn("Not allowed to set 'script' device config entry: {} for device: {}", configName, p.getDisplayName());
            return;
        }

        // The rewrite runs before validation, so the checks see the corrected key. Any suffix
        // after the old prefix is kept.
        if (configName.startsWith("ext-device.kyocera-mita.limit.extra-app-button")) {
            // Rewrite the misnamed "ext-device.kyocera-mita.limit.extra-app-button" key to the correct one
            configName = configName
                    .replace("ext-device.kyocera-mita.limit.extra-app-button", "ext-device.kyocera-mita.extra-app-button");
        }

        // Validate the config key; failures only throw in a development environment.
        checkIsSettableDeviceConfig(extDeviceIntegrationAPIOperations.getExistingDeviceType(p.getDeviceType().getName()), configName, ServerConfig.getInstance().isRunningInDevelopmentEnvironment());
        checkDeviceConfigEnumeration(extDeviceIntegrationAPIOperations.getExistingDeviceType(p.getDeviceType().getName()), configName, ServerConfig.getInstance().isRunningInDevelopmentEnvironment());
        deviceCoordinator.setDeviceConfig(deviceId, configName, value, null);
    }

    @Override
    public boolean checkDeviceConfigEnumeration(ExtDeviceType devType, String configName, boolean throwErrorIfNotInEnum) {
        // The match is case-sensitive, and keys outside this type's namespace, including vendor
        // keys, always pass.
        if (!configName.startsWith("ext-device." + devType.getConfigNamespace() + ".")) {
            return true;
        }

        logger.debug("Checking device config: {}", configName);
        String stripName = EXT_DEVICE_PREFIX_PATTERN.matcher(configName).replaceFirst("");
        String deviceType = devType.getType();
        // EXT_GENERIC devices skip the registry check, so any key in their namespace is accepted.
        if (!"EXT_GENERIC".equals(deviceType) && !ExtDeviceConfigOptionRegistry.checkDeviceConfigExists(deviceType, stripName)) {
            debugOrThrowMessage(throwErrorIfNotInEnum, "Config name: " + stripName + " for device type: "
                    + deviceType + " is not configured in *ConfigOption.java and/or *DeviceTypeRegistration.java");
            return false;
        }
        return true;
    }

    /**
     * Throws ApplicationException when throwError is true; otherwise logs the message at debug.
     */
    private void debugOrThrowMessage(boolean throwError, String msg) {
        if (throwError) {
            throw new ApplicationException(msg);
        }
        logger.debug(msg);
    }

    @Override
    public boolean checkIsSettableDeviceConfig(@Nullable ExtDeviceType devType, String configName, boolean throwErrorIfNotSettable) {
        // The rules are checked in order: snmpv3 keys, two fixed keys, vendor keys, then the
        // device type's own namespace.
        configName = configName.toLowerCase();
        // SNMP config keys are always allowed
        if (configName.startsWith("snmpv3.")) {
            return true;
        }
        // Price line count can be set
        if (configName.equals("ext-device.price-line.count") ||
                // Similarly, integration enable/disable can be pushed
                configName.equals("ext-device.integration.enabled")) {
            return true;
        }
        // vendor.* namespaces can always be set
        final String PREFIX_VENDOR = "ext-device.vendor.";
        if (configName.startsWith(PREFIX_VENDOR)) {
            return true;
        }

        // With a null devType only the keys accepted above pass, and the message shows an empty
        // prefix.
        String prefix = "";
        if (devType != null) {
            prefix = "ext-device." + devType.getConfigNamespace() + '.';
            if (configName.startsWith(prefix)) {
                return true;
            }
        }

        debugOrThrowMessage(throwErrorIfNotSettable, "Can only set config names beginning with: " + prefix
                + ". Config: " + configName);
        return false;
    }

    @Override
    public void setDeviceSerialNumber(long deviceId, String serialNumber) {
        // A blank serial number is ignored and leaves the existing value.
        if (StringUtils.isNotBlank(serialNumber)) {
            logger.debug("Setting device serial number to: {}", serialNumber);
            Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
            p.setSerialNumber(serialNumber);
        }
    }
}
