/*
 * Answers configuration, cost, message and account questions from external devices, each keyed by
 * a device id that getPrinterForDeviceId turns into a Printer record. That lookup throws a
 * ServiceException when the record is missing, deleted or not an external device. getDeviceConfig
 * routes a config name by prefix either to the printer's stored attributes or to getSystemConfig,
 * which builds "system." values (mostly "Y"/"N" flags or comma lists) from authentication options,
 * device definitions, server-wide settings and licensing. Cost methods price a page or a job from
 * the device's cost models, then pass the amount through applyCostAdjustment for user and
 * shared-account rates. Several reads also write: legacy-setting conversion, the
 * inactivity-timeout default and the fallback device message all store values on the printer, and
 * a static cache shared by all instances remembers which devices were found licensed.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceLoginScriptManager;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.DeviceLanguageSelectionEnum;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.DevicePriceLineWithCost;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("ExtDeviceIntegrationAPIOperations")
@Transactional
public class ExtDeviceIntegrationAPIOperations {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIOperations.class);

    /**
     * Matched with endsWith in getDeviceConfig, so any "ext-device." name ending in this suffix,
     * whatever its device-type segment, can be replaced by the welcome-message override.
     */
    private static final String CONFIG_DEVICE_LOGIN_INSTRUCTION = ".login-instruction";
    /**
     * Logged in place of the value of any config whose name contains SENSITIVE_CONFIG_KEYWORD,
     * matched ignoring case, so a name like "ext-device.admin-Password" is logged with "***".
     */
    private static final String SENSITIVE_CONFIG_MASKED_VALUE = "***";
    private static final String SENSITIVE_CONFIG_KEYWORD = "password";

    /**
     * getAllDeviceConfig calls getDeviceConfig for every name here and keeps the non-blank
     * results; "system." names that getSystemConfig handles but that are absent here, such as
     * "system.id-number.label" or "system.release-any-as-anonymous", are returned only when asked
     * for by name.
     */
    private static final Set<String> DEVICE_SYS_CONFIG_NAMES = initConfigNames();

    /**
     * Each entry needs a matching case in getSystemConfig's switch; a name without one yields ""
     * and is then dropped by getAllDeviceConfig.
     */
    private static Set<String> initConfigNames() {
        return ImmutableSet.of(
                "system.device-function",
                "system.allowed-auth-modes",
                "system.auto-login-user-name",
                "system.auth-login-requires-pin",
                "system.auth-id-login-requires-pin",
                "system.auth-mask-id-number",
                "system.auth-card-login-requires-pin",
                "system.account-confirmation",
                "system.allow-release-all",
                "system.copy-price-line-costs",
                "system.disabled-by-admin",
                "system.config-last-updated",
                "system.inactivity-timeout-secs",
                "system.integrated-scanning.enabled",
                "system.home-screen.mandatory",
                "system.hostname",
                "system.port",
                "system.is-release-any",
                "system.release-all-on-login",
                "system.card-self-registration.enabled",
                "system.card-self-registration.requires-pin",
                "system.swipe-logout-enabled",
                "system.offline-mode-enabled",
                "system.offline-delay-seconds",
                "system.offline-unlock-required",
                "system.offline-unlock-code",
                "system.remote-logging.enabled",
                "system.home-screen.show-balance",
                "system.show-print-job-account",
                "system.show-print-job-account-balance",
                "system.change-print-job-settings.duplex.enabled",
                "system.change-print-job-settings.grayscale.enabled",
                "system.language-selection.enabled",
                "system.language-selection.locales",
                "system.print-as-grayscale-by-default",
                "system.print-as-duplex-by-default"
        );
    }

    private final ExtDeviceManager extDeviceManager;
    private final ExtDeviceStateManager extDeviceStateManager;
    private final PrinterManager printerManager;
    private final UserManager userManager;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;
    private final AccountManager accountManager;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    private final TransactionHelper transactionHelper;
    private final CreditSourceManager creditSourceManager;
    private final ExtDeviceLoginScriptManager extDeviceLoginScriptManager;
    private final LicenseHelper licenseHelper;

    /**
     * Compared against names already lower-cased by removeFromPublicDeviceConfig, so entries only
     * match when written in lower case.
     */
    private final Set<String> PRIVATE_KEYS = Collections.unmodifiableSet(
            Sets.newHashSet("ext-device.card-self-association.use-secondary-card-number")
    );

    /**
     * Prefix shared by per-device message attributes and message-bundle keys; getAllDeviceMessages
     * strips it, so the attribute "ext-device-msg.welcome" becomes the key "welcome".
     */
    private static final String EXT_DEVICE_MSG_PREFIX = "ext-device-msg.";
    /**
     * Both keys are replaced by a non-blank welcome override in getAllDeviceMessages and
     * getDeviceMessage.
     */
    private static final String CONFIG_DEVICE_MSG_WELCOME = "welcome";
    private static final String CONFIG_DEVICE_MSG_WELCOME_TEXT = "welcome-text";


    /**
     * Spring constructor injection; each collaborator is kept in a final field and nothing else is
     * set up.
     */
    @Autowired
    public ExtDeviceIntegrationAPIOperations(
            final ExtDeviceManager extDeviceManager,
            final ExtDeviceStateManager extDeviceStateManager,
            final PrinterManager printerManager,
            final UserManager userManager,
            final SystemDefaultLocaleManager systemDefaultLocaleManager,
            final AccountManager accountManager,
            final ApplicationLogManager applicationLogManager,
            final ConfigManager configManager,
            final TransactionHelper transactionHelper,
            final CreditSourceManager creditSourceManager,
            final ExtDeviceLoginScriptManager extDeviceLoginScriptManager,
            final LicenseHelper licenseHelper) {
        this.extDeviceManager = extDeviceManager;
        this.extDeviceStateManager = extDeviceStateManager;
        this.printerManager = printerManager;
        this.userManager = userManager;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
        this.accountManager = accountManager;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
        this.transactionHelper = transactionHelper;
        this.creditSourceManager = creditSourceManager;
        this.extDeviceLoginScriptManager = extDeviceLoginScriptManager;
        this.licenseHelper = licenseHelper;
    }

    /**
     * Release Any is reported only when the device type is not auto-release-only and
     * "ext-device.release-mode" equals "ANY" exactly; the test is case-sensitive, so "any" or a
     * missing attribute (read as "") gives false.
     */
    public boolean isDeviceReleaseAnyEnabled(long deviceId) {
        if (getExistingDeviceType(deviceId).isAutoReleaseOnly()) {
            // No Release Any option when auto release only.
            return false;
        }

        String releaseModeStr = getDeviceAttribFromPrinter(deviceId, "ext-device.release-mode");
        return "ANY".equals(releaseModeStr);
    }

    /**
     * Throws IllegalStateException through Guava Preconditions.checkState instead of returning
     * null when no type is defined under this name.
     */
    public ExtDeviceType getExistingDeviceType( final String deviceType ) {
        ExtDeviceType type = extDeviceManager.getDeviceType( deviceType );
        Preconditions.checkState(
                type != null, "Device type definition not found for device type: %s", deviceType );
        return type;
    }

    /**
     * Goes through getRegisteredDeviceType, so a device whose definition is missing or marked
     * deleted also fails here with IllegalStateException.
     */
    public ExtDeviceType getExistingDeviceType( final long deviceId ) {
        ExtDeviceType devType = getRegisteredDeviceType( deviceId );
        Preconditions.checkState( devType != null, "Device type definition not found for device id: %s", deviceId );
        return devType;
    }

    /**
     * The attribute name is lower-cased before lookup, so "ext-device.Release-Mode" and
     * "ext-device.release-mode" read the same value, and a missing attribute is given the default
     * "". An unusable device id raises the ServiceException from getPrinterForDeviceId.
     */
    public String getDeviceAttribFromPrinter(long deviceId, String configName) {
        Printer p = getPrinterForDeviceId(deviceId);
        return p.getAttributes().getLongString(configName.toLowerCase(), "");
    }

    /**
     * Tests only whether the lower-cased attribute name exists on the device's printer record,
     * without reading its value.
     */
    public boolean isDeviceAttribFromPrinter(long deviceId, String configName) {
        Printer p = getPrinterForDeviceId(deviceId);
        return p.getAttributes().exists(configName.toLowerCase());
    }

    /**
     * Almost every device method starts here, so these three checks decide which ids are usable at
     * all: an unknown id, a deleted printer or a printer that is not an external device each raise
     * a ServiceException naming the id and, where known, the display name.
     */
    public Printer getPrinterForDeviceId(long deviceId) {
        final Printer device = printerManager.getPrinterById(deviceId);
        if (device == null) {
            throw new ServiceException("Unknown device with id: " + deviceId);
        }

        if (device.isDeleted()) {
            throw new ServiceException("Device with id: " + deviceId + " is deleted: "
                    + device.getDisplayName());
        }
        if (!device.isExternalDevice()) {
            throw new ServiceException("Device with id: " + deviceId + " is not an external device: "
                    + device.getDisplayName());
        }
        return device;
    }

    /**
     * Print release requires the device to be licensed and to have the release function
     * (see {@link #getDeviceFunctions}).
     *
     * @param deviceId the device ID
     * @return if print release mode is available/enabled for the provided device
     */
    public boolean isPrintReleaseEnabled(final long deviceId) {
        // The licence check runs first, so for an unlicensed device isDeviceNotLicensed logs its
        // warning and the function set is never read.
        return !isDeviceNotLicensed(deviceId) && getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE);
    }

    /**
     * Returns null rather than throwing when the device has no definition or only a deleted one;
     * callers that need a type use getExistingDeviceType.
     */
    @Nullable
    public ExtDeviceType getRegisteredDeviceType(long deviceId) {
        ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        if (def == null) {
            return null;
        }
        return def.getDeviceType();
    }

    /**
     * Hides deleted definitions, so every caller in this class treats a deleted definition exactly
     * like a missing one.
     */
    @Nullable
    public ExtDeviceDefinition getExtDeviceDefinition(final long deviceId) {
        ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(deviceId);
        if ((def == null)  || (def.isDeleted())) {
            return null;
        }
        return def;
    }

    /**
     * A device without a live definition is reported as a plain copier, through a new set holding
     * only COPIER; otherwise the definition's own function set is returned.
     */
    public Set<ExtDeviceFunction> getDeviceFunctions(final long deviceId) {
        ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        if (def == null) {
            return Sets.newHashSet(ExtDeviceFunction.COPIER);
        }

        return def.getFunctions();
    }



    /**
     * Gets the user language for a particular device.
     *
     * @param deviceId the device ID to lookup
     * @return the Locale set for the user on the device
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public Locale getUserLocale(long deviceId) {
        // Falls back in order: the locale stored for the device's current user, the server default
        // from SystemDefaultLocaleManager, and finally ServerConfig's initial system locale, which
        // is returned without a null check.
        Locale locale = extDeviceStateManager.getUserLocale(deviceId);
        if (locale != null) {
            return locale;
        }
        // No user locale, so fall back to the server's locale.
        locale = systemDefaultLocaleManager.getDefaultLocale();
        if (locale != null) {
            return locale;
        }
        return ServerConfig.getInstance().getInitialSystemLocale();
    }

    @Nullable
    public String getChargeToUserName(final long deviceId, final String releasedByUsername) {
        // Stays null unless the device is in Release Any mode and a non-blank releasing user name
        // was given; only then is the name normalised by UserManager and returned.
        String chargeToUserName = null;
        if (isDeviceReleaseAnyEnabled(deviceId) && StringUtils.isNotBlank(releasedByUsername)) {
            chargeToUserName = userManager.normaliseNetworkUsername(releasedByUsername);
        }
        return chargeToUserName;
    }

    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        // Delegates to ExtDeviceManager; getSystemConfig fetches these options afresh for each
        // authentication-related config name.
        return extDeviceManager.getAuthenticationOptions(deviceId);
    }

    /**
     * The prefix tests are case-sensitive, so "System.port" falls into the final branch and raises
     * ApplicationException; "snmpv3." names are read straight from the printer attributes like
     * "ext-device." names.
     */
    public String getDeviceConfig(final long deviceId, final String configName) {
        String result = "";
        if (configName.startsWith("ext-device.")) {
            // It is an external device config
            // The login instruction may be replaced by the welcome message override
            if (configName.endsWith(CONFIG_DEVICE_LOGIN_INSTRUCTION)) {
                result = LicenseUtils.getDeviceWelcomeMessageOverride(configManager, licenseHelper, deviceId);
            }
            // A blank override, or a name without the login-instruction suffix, leaves result as
            // "", so the stored attribute is read instead.
            if (StringUtils.isBlank(result)) {
                result = getDeviceAttribFromPrinter(deviceId, configName);
            }

        } else if (configName.startsWith("snmpv3.")) {
            result = getDeviceAttribFromPrinter(deviceId, configName);

        } else if (configName.startsWith("system.")) {
            result = getSystemConfig(deviceId, configName);

        } else {
            String error = String.format(
                    "Only allowed to retrieve 'ext-device.' and 'system.' config values. Tried to retrieve %s",
                    configName);

            throw new ApplicationException( error );
        }

        // valueForLogging masks or shortens the value, and it is only computed when debug logging
        // is on.
        if(logger.isDebugEnabled()) {
            logger.debug("Get device config '{}' = {}", configName, valueForLogging(configName, result));
        }

        return result;
    }

    /**
     * Each case maps one "system." name to a string the device understands, flags as "Y"/"N" and
     * lists comma-joined. A name with no case leaves result at "" and raises no error. Several
     * cases read printer attributes and some also write and save them.
     */
    private String getSystemConfig(final long deviceId, final String configName) {
        String result = "";

        // Legacy device type specific settings (like ext-device.[namespace].offline-delay) are
        // converted on demand into generic settings when the config is requested.
        class ConvertLegacyValue {
            /**
             * Leaves an existing non-blank generic attribute alone. Otherwise it takes the legacy
             * type-specific value if one exists, removing it, or else the given default, then
             * stores the result under the generic name and saves the printer;
             * getExistingExtDeviceDefinition throws if the device has no live definition.
             */
            private void run(String typeSpecificSuffix, String genericName, String defaultValue) {
                String result = getDeviceAttribFromPrinter(deviceId, genericName);
                if (StringUtils.isBlank(result)) {
                    // Make the "ext-device.[namespace].offline-delay" style name
                    String legacyName = ("ext-device." + getExistingExtDeviceDefinition(deviceId)
                            .getDeviceType().getConfigNamespace() + "." + typeSpecificSuffix).toLowerCase();
                    Printer p = getPrinterForDeviceId(deviceId);
                    // The legacy name is lower-cased, e.g. suffix "offline-delay" on a type with
                    // namespace "Abc" reads "ext-device.abc.offline-delay"; a missing attribute is
                    // treated as "".
                    String legacyValue = p.getAttributes().getString(legacyName).orElse("");

                    if (StringUtils.isBlank(legacyValue)) {
                        // No overriding specific legacy value, just use generic default
                        result = defaultValue;
                        logger.debug("Setting default '{}' to {}", typeSpecificSuffix, defaultValue);
                    } else {
                        // Use the existing legacy "ext-device.[namespace].offline-delay" style setting
                        // and replace it with the generic setting.
                        p.getAttributes().remove(legacyName);
                        result = legacyValue;
                        logger.debug("Upgrade legacy '{}' setting. Value: {}", typeSpecificSuffix, legacyValue);
                    }

                    // Store the generic setting so later calls don't have to repeat the conversion:
                    p.getAttributes().setString(genericName, result);
                    // One savePrinter call persists both the removal of the legacy attribute and
                    // the new generic one.
                    printerManager.savePrinter(p);
                }
            }
        };

        switch (configName) {
            case "system.device-function":
                // Function names are joined with commas in the set's iteration order.
                result = StringUtils.join(getDeviceFunctions(deviceId), ',');

                // Report "RELEASE_STATION" instead of "RELEASE" when print release is enabled.
                if (isPrintReleaseEnabled(deviceId)) {
                    // The replacement works on the joined string, e.g. "COPIER,RELEASE" becomes
                    // "COPIER,RELEASE_STATION"; on an unlicensed device isPrintReleaseEnabled is
                    // false and the plain "RELEASE" stays.
                    result = result.replace(ExtDeviceFunction.RELEASE.toString(), "RELEASE_STATION");
                }
                break;
            case "system.disabled-by-admin":
                // Inverted: "Y" means the device is disabled
                result = isDeviceEnabled(deviceId) ? "N" : "Y";
                break;
            case "system.config-last-updated":
                // Device config last updated in Radix 36 format.
                result = getDeviceConfigLastUpdated(deviceId);
                break;

            case "system.auto-login-user-name":
                result = getAuthenticationOptions(deviceId).getAutoLoginUserName();
                break;
            case "system.auth-login-requires-pin":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    // "Y" when either login path that can ask for a PIN has it on: card login with
                    // the card PIN, or ID login with the ID PIN; a PIN flag on a login method that
                    // is not allowed does not count.
                    result = (ao.isAllowLoginByCard() && ao.isPinRequiredForCard())
                            || (ao.isAllowLoginById() && ao.isPinRequiredForId()) ? "Y" : "N";
                    break;
                }
            case "system.auth-card-login-requires-pin":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    result = ao.isAllowLoginByCard() && ao.isPinRequiredForCard() ? "Y" : "N";
                    break;
                }
            case "system.auth-id-login-requires-pin":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    result = ao.isAllowLoginById() && ao.isPinRequiredForId() ? "Y" : "N";
                    break;
                }
            case "system.auth-mask-id-number":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    // The mask flag counts only while ID login is allowed, so masking with ID
                    // login off reports "N".
                    result = ao.isAllowLoginById() && ao.isMaskIdNumber() ? "Y" : "N";
                    break;
                }

            case "system.allowed-auth-modes":
                {
                    AuthenticationOptions authOptions = getAuthenticationOptions(deviceId);
                    // Modes are added in a fixed order, card login and ID login each adding two
                    // entries, e.g. username/password plus card gives
                    // "USERNAME_PASSWORD,CARD,ID_WITH_CARD"; with nothing allowed the result is
                    // "".
                    List<String> l = new ArrayList<>();
                    if (authOptions.isAllowLoginByUsernamePassword()) {
                        l.add("USERNAME_PASSWORD");
                    }
                    if (authOptions.isAllowLoginByCard()) {
                        l.add("CARD");
                        l.add("ID_WITH_CARD");
                    }
                    if (authOptions.isAllowLoginById()) {
                        l.add("ID");
                        l.add("ID_WITH_KEYPAD");
                    }
                    if (authOptions.isAllowAutoLogin()) {
                        l.add("AUTO_LOGIN");
                    }
                    result = StringUtils.join(l.iterator(), ',');
                    break;
                }

            case "system.hostname":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.hostname");
                break;
            case "system.port":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.port");
                break;
            case "system.inactivity-timeout-secs":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.inactivity-timeout-secs");
                // A blank stored timeout returns "60" on this call; when the device type supports
                // inactivity timeouts the type's own default is also stored and saved, so later
                // calls return that stored value, which may differ from 60.
                if (StringUtils.isBlank( result )) {
                    result = String.valueOf(60);

                    ExtDeviceType deviceType = getExistingExtDeviceDefinition(deviceId).getDeviceType();
                    if (deviceType.isSupportsInactivityTimeout()) {
                        Printer p = getPrinterForDeviceId(deviceId);
                        p.getAttributes().setInteger("ext-device.inactivity-timeout-secs",
                                deviceType.getDefaultInactivityTimeoutSecs());
                        printerManager.savePrinter(p);
                    }
                }
                break;
            case "system.copy-price-line-costs":
                // Prices each configured line with no user and no shared account, so
                // applyCostAdjustment leaves the costs unchanged, and joins them in price-line
                // order, e.g. lines costing 0.1 and 0.2 give "0.1,0.2"; no price lines give "".
                List<DevicePriceLineWithCost> priceLines = getDevicePriceLinesWithCost(deviceId, null, null);
                StringBuilder sb = new StringBuilder();
                for (DevicePriceLineWithCost line : priceLines) {
                    if (sb.isEmpty()) {
                        sb.append(line.getPageCost());
                    } else {
                        sb.append(',').append(line.getPageCost());
                    }
                }
                result = sb.toString();
                break;
            case "system.is-release-any":
                result = isDeviceReleaseAnyEnabled(deviceId) ? "Y" : "N";
                break;
            case "system.release-any-as-anonymous":
                // Read from server-wide config with default true, not from the device.
                result = configManager.getBooleanWithDefault("ext-device.release-any-as-anonymous", true) ? "Y" : "N";
                break;
            case "system.release-all-on-login":
                // Passes no user, so only the device attribute and device-type rules decide;
                // user-level auto-release settings are not consulted on this path.
                result = isReleaseAllOnLoginEnabledImpl(deviceId, null) ? "Y" : "N";
                break;
            case "system.card-self-registration.enabled":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.self-registration-enabled");
                break;
            case "system.card-self-registration.requires-pin":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.self-registration-request-pin");
                break;
            case "system.account-confirmation":
                // Converts any legacy type-specific setting before the read below; with neither a
                // generic nor a legacy value, the default "Y" is stored and then returned.
                new ConvertLegacyValue().run("show-account-confirmation", "ext-device.show-account-confirmation", "Y");
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.show-account-confirmation");
                break;
            case "system.allow-release-all":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.allow-release-all");
                break;
            case "system.swipe-logout-enabled":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    result = ao.isAllowLoginByCard() && ao.isAllowSwipeLogout() ? "Y" : "N";
                    break;
                }
            case "system.offline-mode-enabled":
                // The conversion only migrates the stored "ext-device.offline-allowed" attribute;
                // the returned value comes from the authentication options and is "Y" only when
                // card login is also allowed.
                new ConvertLegacyValue().run("offline-mode", "ext-device.offline-allowed", "N");
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    result = ao.isAllowLoginByCard() && ao.isEnableOfflineMode() ? "Y" : "N";
                    break;
                }
            case "system.offline-delay-seconds":
                // When neither the generic nor the legacy value exists, "120" is stored, so the
                // read below returns it.
                new ConvertLegacyValue().run("offline-delay", "ext-device.offline-delay-seconds", "120");
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.offline-delay-seconds");
                break;
            case "system.offline-unlock-required":
                {
                    AuthenticationOptions ao = getAuthenticationOptions(deviceId);
                    result = (ao.isAllowLoginByCard() && ao.isEnableOfflineMode() && ao.isRequireOfflineUnlock()) ? "Y" : "N";
                    break;
                }
            case "system.offline-unlock-code":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.offline-unlock-code");
                break;
            case "system.integrated-scanning.enabled":
                // Any exception inside isIntegratedScanningEnabled is logged there and reported
                // here as "N".
                result = isIntegratedScanningEnabled(deviceId) ? "Y" : "N";
                break;
            case "system.home-screen.mandatory":
                result = isHomeScreenMandatory() ? "Y" : "N";
                break;
            // The three ID-number values are server-wide, identical for every device.
            case "system.id-number.label":
                result = getIdNumberLabelOverride();
                break;
            case "system.id-number.in-prompt":
                result = getIdNumberInPromptOverride();
                break;
            case "system.id-number.mask":
                result = isIdNumberMasked() ? "Y" : "N";
                break;
            case "system.remote-logging.enabled":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.remote-logging.enabled");
                break;
            case "system.home-screen.show-balance":
                result = isBalanceDisplayedOnHomeScreen() ? "Y" : "N";
                break;
            case "system.show-print-job-account":
                result = isShowHeldPrintJobAccount() ? "Y" : "N";
                break;
            case "system.show-print-job-account-balance":
                result = isShowHeldPrintJobAccountBalance() ? "Y" : "N";
                break;
            case "system.change-print-job-settings.duplex.enabled":
                result = isChangePrintJobSettingsDuplex() ? "Y" : "N";
                break;
            case "system.change-print-job-settings.grayscale.enabled":
                result = isChangePrintJobSettingsGrayscale() ? "Y" : "N";
                break;
            case "system.language-selection.enabled":
                result = isLanguageSelectionEnabled(deviceId) ? "Y" : "N";
                break;
            case "system.language-selection.locales":
                // Locales are joined with Locale.toString, e.g. English and Canadian French give
                // "en,fr_CA"; disabled language selection gives an empty list and so "".
                List<Locale> locales = getLanguageSelectionLocales(deviceId);
                if (locales.isEmpty()) {
                    result = "";
                } else {
                    result = locales.stream()
                            .map(Locale::toString)
                            .collect(Collectors.joining(","));
                }
                break;

            case "system.print-as-grayscale-by-default":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.print-as-grayscale-by-default");
                break;
            case "system.print-as-duplex-by-default":
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.print-as-duplex-by-default");
                break;
        }
        return result;
    }

    /**
     * These server-wide flags come from ConfigManager, the second argument being the value used
     * when a setting is absent: false for home-screen and balance display and ID masking, true for
     * the two change-print-job-settings flags.
     */
    private boolean isHomeScreenMandatory() {
        return configManager.getBoolean("ext-device.home-screen.force-show", false);
    }

    private String getIdNumberLabelOverride() {
        return configManager.getString("ext-device.id-number.label");
    }

    private String getIdNumberInPromptOverride() {
        return configManager.getString("ext-device.id-number.in-prompt");
    }

    private boolean isIdNumberMasked() {
        return configManager.getBoolean("ext-device.id-number.mask", false);
    }

    private boolean isBalanceDisplayedOnHomeScreen() {
        return configManager.getBoolean("ext-device.home-screen.show-balance", false);
    }

    private boolean isChangePrintJobSettingsDuplex() {
        return configManager.getBoolean("ext-device.change-print-job-settings.duplex.enabled", true);
    }

    private boolean isChangePrintJobSettingsGrayscale() {
        return configManager.getBoolean("ext-device.change-print-job-settings.grayscale.enabled", true);
    }

    /**
     * Case-insensitive substring test, so "snmpv3.auth-password" and "ext-device.PASSWORD" both
     * count as sensitive.
     */
    private static boolean isSensitiveConfig(final String configName) {
        return StringUtils.containsIgnoreCase(configName, SENSITIVE_CONFIG_KEYWORD);
    }

    /**
     * Non-sensitive values over 100 characters are cut by StringUtils.abbreviate to 97 characters
     * followed by "...".
     */
    private static String valueForLogging(final String configName, final String originalValue) {
        return isSensitiveConfig(configName) ? SENSITIVE_CONFIG_MASKED_VALUE : StringUtils.abbreviate(originalValue, 100);
    }

    /**
     * A missing or deleted definition counts as disabled, as does one reporting
     * isCurrentlyDisabled.
     */
    public boolean isDeviceEnabled(final long deviceId) {
        ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        return ((def != null) && (!def.isCurrentlyDisabled()));
    }

    /**
     * Same null check as getExistingDeviceType but returns the whole definition; throws
     * IllegalStateException when there is none.
     */
    public ExtDeviceDefinition getExistingExtDeviceDefinition( final long deviceId ) {
        ExtDeviceDefinition defn = getExtDeviceDefinition(deviceId);
        Preconditions.checkState( defn != null, "Device definition not found for device id: %s", deviceId );
        return defn;
    }

    /**
     * Static, so shared by every instance and every device. Only true is ever stored, so an
     * unlicensed device is re-checked on every call, while a device that stops being licensed
     * keeps reading as licensed until its entry expires, at most 30 minutes after it was written.
     */
    private static final Cache<Long, Boolean> _deviceLicensedCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();

    /**
     * The device licensing state is included in the config last modified date value: an
     * unlicensed device gets a value one higher than the stored change time.
     * @param deviceId the device ID
     * @return the lastUpdated time in Radix 36.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public String getDeviceConfigLastUpdated(final long deviceId) {
        long lastUpdated = extDeviceStateManager.getDeviceConfigurationChangedTime(deviceId);
        Boolean isLicensed = _deviceLicensedCache.getIfPresent(deviceId);
        if (isLicensed == null)  {
            // The method runs with SUPPORTS propagation and may have no transaction, so the
            // licence check goes through transactionHelper.runInTransaction; each unlicensed
            // result also logs a warning in isDeviceNotLicensed.
            isLicensed = transactionHelper.runInTransaction( () -> ! isDeviceNotLicensed( deviceId ));
            if (isLicensed) {
                // NOTE: Only the licensed state is cached.
                _deviceLicensedCache.put(deviceId, true);
            }
        }

        if (! isLicensed) {
            // Example: a stored change time of 1000 is sent as "rs" when licensed and, raised to
            // 1001, as "rt" when not, so the value differs whenever the licence state differs.
            lastUpdated = lastUpdated + 1;
        }

        return Long.toString(lastUpdated, 36);
    }

    /**
     * Checks whether the device is licensed, logging a warning when it is not.
     *
     * @param deviceId the device ID
     * @return if device is NOT licensed
     */
    public boolean isDeviceNotLicensed(final long deviceId) {
        boolean notLicensed = !extDeviceStateManager.isDeviceLicensed(deviceId);
        if (notLicensed) {
            // Add some useful data for debugging devices that seem to have dodgy licensing.
            ExtDeviceDefinition dev = getExtDeviceDefinition(deviceId);
            String name = (dev == null) ? "<unknown>" : dev.getDisplayName();
            String type = (dev == null) ? "<unknown>" : dev.getDeviceType().getType();
            logger.warn("Device not licenced. Name: {}. Type: {}, DeviceId: {}", name, type, deviceId);
        }
        return notLicensed;
    }

    public List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(
            final long deviceId, @Nullable final String userName, @Nullable final SharedAccount sharedAccount) {
        // The user is fetched straight from UserManager, without getUser's existence check, and a
        // deleted shared account is set aside; in either case that adjustment step is skipped.
        User user = null;
        if (StringUtils.isNotBlank(userName)) {
            user = userManager.getUser(userName);
        }

        List<DevicePriceLine> lines = extDeviceManager.getExtDevicePriceLines(deviceId);

        List<DevicePriceLineWithCost> costLines = new ArrayList<>(lines.size());

        Account acct = null;
        if (sharedAccount != null) {
            acct = accountManager.getAccountById(sharedAccount.getAccountId());
            if (acct != null && acct.isDeleted()) {
                acct = null;
            }
        }

        for (DevicePriceLine line : lines) {
            // One cost line is built per configured price line, keeping its line number, paper
            // size and colour and duplex flags.
            double pageCost = calculatePageCost(deviceId, user, acct, line.getPaperSize(), line.isGrayScale(), line.isDuplex());
            costLines.add(new DevicePriceLineWithCost(line.getLineNumber(), line.getPaperSize(), line.isGrayScale(), line.isDuplex(), pageCost));
        }

        return costLines;
    }

    public double calculateJobCost(final long deviceId, @Nullable final String userName,
                                   @Nullable final Long sharedAccountId,
                                   @Nullable final List<JobDetails> jobDetails) {
        // A null or empty list costs 0.0 before the device or user is looked up, so even an
        // unknown device id returns 0.0 here.
        if (jobDetails == null || jobDetails.isEmpty()) {
            return 0.0;
        }

        // All the jobDetails should be of the same type: either CopyJobDetails.class or ScanJobDetails.class or FaxJobDetails.class
        for (JobDetails jobDetail: jobDetails) {
            // Runtime classes must be equal, not just compatible, so mixing copy and scan details,
            // or a subclass with its parent, raises IllegalArgumentException.
            if (!jobDetail.getClass().equals(jobDetails.getFirst().getClass())) {
                // invalid combination:
                throw new IllegalArgumentException("Cannot calculate job cost. Invalid combination of job details: " + jobDetails);
            }
        }

        Printer device = getPrinterForDeviceId(deviceId);
        // getUser throws IllegalArgumentException for a non-blank name that matches no user; a
        // blank name gives null and no user rate.
        User user = getUser(userName);
        double cost = calculateCost(device, jobDetails);
        logger.debug("Cost: {}, Details: {}", cost, jobDetails);
        // An id with no account maps to null through Optional.map, so only the user adjustment can
        // apply.
        Account account = Optional.ofNullable(sharedAccountId).map(accountManager::getAccountById).orElse(null);
        return applyCostAdjustment(cost, user, account);
    }


    /**
     * Dispatch is on the first element only, which calculateJobCost has already checked against
     * every other element. Copy jobs are priced by ExtDeviceUtils from the whole list; scan and
     * fax jobs sum their pages and price the total once, e.g. scans of 3 and 2 pages are priced as
     * 5 pages.
     */
    private double calculateCost(Printer device, List<JobDetails> jobDetails) {
        return switch (jobDetails.getFirst()) { // check the first element to determine the class stored in the entire list
            case CopyJobDetails details -> {
                @SuppressWarnings("unchecked")
                List<CopyJobDetails> copyJobDetails = jobDetails.stream().map(jobDetail1 -> (CopyJobDetails) jobDetail1)
                        .collect(Collectors.toList());
                yield ExtDeviceUtils.calculateCopyJobCost(device, copyJobDetails, applicationLogManager, configManager);
            }
            case ScanJobDetails scanJobDetails -> {
                int pages = 0;
                for (JobDetails jobDetail : jobDetails) {
                    pages += jobDetail.getPages();
                }
                ScanCostModel costModel = device.getScanCostModel();
                yield costModel.calculateCost(pages);
            }
            case FaxJobDetails faxJobDetails -> {
                int pages = 0;
                for (JobDetails jobDetail : jobDetails) {
                    pages += jobDetail.getPages();
                }
                FaxCostModel costModel = device.getFaxCostModel();
                yield costModel.calculateCost(pages);
            }
            // Any other JobDetails type raises IllegalArgumentException.
            case null, default -> throw new IllegalArgumentException("unknown jobDetails type in calculateJobCost()");
        };
    }


    /**
     * With no user only the shared-account rate is applied.
     * Example: cost 0.20, user rate 50% gives 0.10; a shared account rate of 150 then gives 0.15.
     */
    public double applyCostAdjustment(double cost, @Nullable User u, @Nullable Account sharedAccount) {
        Attributes<UserAttribute> attribs = u == null ? null : u.getAttributes();
        // The user rate applies only when both "override-printer-level-settings" and
        // "apply-printer-cost-adjustment-rate" are true; a missing percent attribute defaults to
        // 100, a rate of 1.0 that leaves the cost unchanged, and a negative rate is skipped.
        if (attribs != null && attribs.getBoolean("override-printer-level-settings", false)
                && attribs.getBoolean("apply-printer-cost-adjustment-rate", false)) {
            double rate = attribs.getDouble("printer-cost-adjustment-rate-percent", 100.0) / 100;
            if (rate >= 0.0) {
                logger.debug("Applying user cost adjustment for user: {} Rate: {} Before: {}  After: {}",
                        u.getUserName(), rate, cost, cost * rate);
                cost *= rate;
            }
        }
        // Only accounts reporting isSharedAccount are applied, so a personal account changes
        // nothing; the override rate is a percentage, e.g. 80 gives 0.8.
        if (sharedAccount != null && sharedAccount.isSharedAccount()) {
            double rate = sharedAccount.getCostOverrideRate() / 100.0;
            if (rate >= 0.0) {
                logger.debug("Applying user cost adjustment for shared account: {} Rate: {} Before: {}  After: {}",
                        sharedAccount.getDisplayName(), rate, cost, cost * rate);
            }
            cost *= rate;
            // Any negative result is logged and clamped to 0.0.
            if (cost < 0.0) {
                logger.error("Adjusted cost is less than zero!: {}", cost);
                cost = 0.0;
            }

        }
        return cost;
    }

    public double calculatePageCost(final long deviceId, @Nullable final String userName,
                                    @Nullable final Long sharedAccountId,
                                    final PaperSizeEnum paperSize, final boolean grayScale, final boolean duplex) {
        // getUser throws for a non-blank unknown name; a deleted shared account is set aside
        // before pricing, so only the user rate can apply.
        User u = getUser(userName);
        Account account = null;
        if (sharedAccountId != null) {
            account = accountManager.getAccountById(sharedAccountId);
            if (account != null && account.isDeleted()) {
                account = null;
            }
        }
        return calculatePageCost(deviceId, u, account, paperSize, grayScale, duplex);
    }

    private double calculatePageCost(long deviceId, @Nullable User user,
                                     @Nullable Account sharedAccount, PaperSizeEnum paperSize,
                                     boolean grayScale, boolean duplex) {
        Printer p = getPrinterForDeviceId(deviceId);
        // Base cost for one page of the given paper size and colour and duplex flags, then the
        // same user and shared-account adjustment used for job costs.
        double cost = ExtDeviceUtils.calculateSinglePageCost(p, paperSize, grayScale, duplex, applicationLogManager, configManager);
        return applyCostAdjustment(cost, user, sharedAccount);
    }

    /**
     * Determines if integrated scanning is enabled for a device. The device must be licensed,
     * its device type must support integrated scanning and the device setting must be enabled.
     *
     * @param deviceId the ID of the device to check
     * @return true if integrated scanning is enabled for the device
     */
    public boolean isIntegratedScanningEnabled(final long deviceId) {
        // Any Exception, including the ServiceException or IllegalStateException the lookups below
        // can raise, is logged and reported as false rather than thrown.
        try {
            if (!extDeviceStateManager.isDeviceLicensed(deviceId)) {
                return false;
            }

            ExtDeviceType devType = getExistingDeviceType(deviceId);
            if (!devType.supportsIntegratedScanning()) {
                logger.debug("Device type doesn't support integrated scanning, deviceId: {}", deviceId);
                return false;
            }

            boolean integratedScanningSupported = extDeviceStateManager.isSupportsIntegratedScanning(deviceId);
            logger.debug("Device state store support integrated scanning: {} for deviceId: {}",
                    integratedScanningSupported, deviceId);

            // On a primary server the device state must report support
            if (!integratedScanningSupported && ServerConfig.getInstance().getServerType().isPrimary()) {
                // On a non-primary server a false state flag does not stop the check, and the
                // device attribute below decides alone.
                return false;
            }

            // Device level setting
            Printer device = getPrinterForDeviceId(deviceId);
            // A missing attribute counts as disabled.
            boolean integratedScanningEnabled = device.getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false);

            logger.debug("Integrated scanning is enabled: {} for deviceId: {}", integratedScanningEnabled, deviceId);

            return integratedScanningEnabled;
        } catch (Exception e) {
            logger.error("Unable to determine integrated scan support", e);
            return false;
        }
    }

    public boolean isLanguageSelectionEnabled(final long deviceId) {
        Printer p = getPrinterForDeviceId(deviceId);
        // A missing option is treated as DEVICE_DEFAULT_LANGUAGE, so only an explicit
        // ALLOW_LANGUAGE_SELECTION enables selection.
        DeviceLanguageSelectionEnum deviceLanguageSelectionEnum = p.getAttributes().getEnum(
                "ext-device.language-selection.option",
                DeviceLanguageSelectionEnum.class, DeviceLanguageSelectionEnum.DEVICE_DEFAULT_LANGUAGE);
        return deviceLanguageSelectionEnum == DeviceLanguageSelectionEnum.ALLOW_LANGUAGE_SELECTION;
    }

    public List<Locale> getLanguageSelectionLocales(long deviceId) {
        if (!isLanguageSelectionEnabled(deviceId)) {
            logger.debug("Language selection is disabled, returning no locales to select");
            return Collections.emptyList();
        }

        List<Locale> result = new ArrayList<>();
        String locales = getDeviceAttribFromPrinter(deviceId, "ext-device.language-selection.locales");
        // The first occurrence wins and order is kept, e.g. "en,fr,en" gives [en, fr]; entries for
        // which LocaleUtils returns null are skipped with a warning.
        if (!locales.isEmpty()) {
            String[] localeList = locales.split(",");
            for (String locale : localeList) {
                Locale localeToAdd = LocaleUtils.getLocaleFromString(locale);
                if (localeToAdd == null) {
                    logger.warn("Skipping selectable locale as it is not set");
                } else if (result.contains(localeToAdd)) {
                    logger.debug("Skipping selectable locale {} as it is a duplicate", localeToAdd);
                } else {
                    result.add(localeToAdd);
                }
            }
        }
        return result;
    }

    /**
     * Unlike the "system.release-all-on-login" config path, which passes null, this entry lets the
     * user's own auto-release setting count.
     */
    public boolean isReleaseAllOnLoginEnabled(final long deviceId, @Nullable final String userName) {
        return isReleaseAllOnLoginEnabledImpl(deviceId, userName);
    }

    /**
     * Checks run in order and the first decisive one wins: no print release gives false, an
     * auto-release-only type gives true, Release Any mode gives false, and otherwise the device
     * attribute or the user's setting enables it. For example a release device with release-mode
     * "ANY" returns false even when the user has auto-release on.
     */
    private boolean isReleaseAllOnLoginEnabledImpl(
            long deviceId,
            @Nullable String userName) {

        if (!isPrintReleaseEnabled(deviceId)) {
            return false;
        }

        if (getExistingDeviceType(deviceId).isAutoReleaseOnly()) {
            // All jobs are always auto-release for auto-release only devices.
            logger.debug("Enable release all on login for auto-release only device: {}", deviceId);
            return true;
        }

        if (isDeviceReleaseAnyEnabled(deviceId)) {
            logger.debug("Disable release all on login when 'release any' mode enabled on device: {}", deviceId);
            return false;
        }

        return deviceAttrAutoReleaseJobsEnabled(deviceId) || userAttrAutoReleaseJobsEnabled(userName);
    }

    private boolean deviceAttrAutoReleaseJobsEnabled(long deviceId) {
        // Compared ignoring case, so "y" also enables it; a missing attribute reads as "" and
        // disables it.
        String deviceReleaseModeStr = getDeviceAttribFromPrinter(deviceId, "ext-device.release-all-on-login");
        return ("Y".equalsIgnoreCase(deviceReleaseModeStr));
    }

    private boolean userAttrAutoReleaseJobsEnabled(@Nullable String userName) {
        // A user counts only when both "override-printer-level-settings" and "auto-release-jobs"
        // are true; a blank name gives false, while a non-blank unknown name makes getUser throw
        // IllegalArgumentException.
        return Optional.ofNullable(getUser(userName))
                .map(User::getAttributes)
                .map(attr -> attr.getBoolean("override-printer-level-settings", false)
                        && attr.getBoolean("auto-release-jobs", false))
                .orElse(false);
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isShowHeldPrintJobAccount() {
        return configManager.getBoolean("ext-device.show-print-job-account", true);
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isShowHeldPrintJobAccountBalance() {
        // Both flags default to true when unset, and the balance is shown only while the account
        // itself is shown, so turning the account display off also hides the balance.
        return isShowHeldPrintJobAccount() && configManager.getBoolean("ext-device.show-print-job-account-balance", true);
    }

    @Nullable
    public PerPageCostModel getJobCostModel(final long deviceId,
                                            @Nullable final String userName,
                                            @Nullable final Long sharedAccountId,
                                            final JobType jobType) {
        // Returns null when the device lacks the function for the requested type, e.g. SCAN on a
        // device without SCANNER; any type other than SCAN or FAX throws IllegalArgumentException.
        Printer extDevice = getPrinterForDeviceId(deviceId);
        User user = getUser(userName);
        Account a = null;
        if (sharedAccountId != null) {
            a = accountManager.getAccountById(sharedAccountId);
        }

        switch (jobType) {
            case SCAN:
                if (extDevice.getExtDeviceFunctions().contains(ExtDeviceFunction.SCANNER)) {
                    ScanCostModel model = extDevice.getScanCostModel();
                    return setupScanCostModel(model, user, a);
                }
                break;
            case FAX:
                if (extDevice.getExtDeviceFunctions().contains(ExtDeviceFunction.FAX)) {
                    FaxCostModel model = extDevice.getFaxCostModel();
                    // setupScanCostModel takes a ScanCostModel, so the fax model, which it
                    // accepts, is a ScanCostModel subtype and receives the same adjustment.
                    return setupScanCostModel(model, user, a);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported JobType in getJobCostModel()");
        }
        return null;
    }

    private ScanCostModel setupScanCostModel(final ScanCostModel model,
                                             @Nullable final User user,
                                             @Nullable final Account account) {
        // Both the normal and the volume per-page cost are set on the given model through its
        // setters, and that same instance is returned.
        model.setCostPerPage(applyCostAdjustment(model.getCostPerPage(), user, account));
        model.setVolumeCostPerPage(applyCostAdjustment(model.getVolumeCostPerPage(), user, account));
        logger.debug("setupScanCostModel: {}", model);
        return model;
    }

    /**
     * Return a user for the specified userName, or null if
     * a userName was not provided. Throws an IllegalArgumentException
     * if a userName is provided but the user does not exist.
     *
     * @param userName user to retrieve
     * @return the user or null
     */
    @Nullable
    private User getUser(@Nullable final String userName) {
        User user = null;
        if (StringUtils.isNotBlank(userName)) {
            user = userManager.getUser(userName);
            if (user == null) {
                throw new IllegalArgumentException("User " + userName + " does not exist.");
            }
        }
        return user;
    }

    /**
     * Starts from the filtered printer attributes, then adds the computed "system." values on top.
     * Because getDeviceConfig can write back (legacy conversion, timeout default), building this
     * map may save the printer.
     */
    public Map<String, String> getAllDeviceConfig(final long deviceId) {
        Printer p = getPrinterForDeviceId(deviceId);
        Map<String, String> r = new HashMap<>();
        for (String attrName : p.getAttributes().getNames()) {
            if (removeFromPublicDeviceConfig(attrName)) {
                continue;
            }

            String attrValue = p.getAttributes().getString(attrName).orElse("");
            // Cope with an old Kyocera option name.
            if (attrName.startsWith("ext-device.kyocera-mita.extra-app-button")) {
                String altKey = attrName.replace(
                        "ext-device.kyocera-mita.extra-app-button",
                        "ext-device.kyocera-mita.limit.extra-app-button");
                r.put(altKey, attrValue);
            }
            r.put(attrName, attrValue);
        }
        for (String name : DEVICE_SYS_CONFIG_NAMES) {
            String val = getDeviceConfig(deviceId, name);
            // Blank values are left out, so a system value computed as "" never appears in the
            // map.
            if (StringUtils.isNotBlank(val)) {
                r.put(name, val);
            }
        }

        return r;
    }

    /**
     * Returns true for keys to hide, checking in order: script keys when remote scripting
     * configuration is off, any key outside "ext-device.", price lines, auth-mode keys, private
     * keys, and finally keys with exactly one dot.
     */
    private boolean removeFromPublicDeviceConfig(String keyName) {
        // Lower-casing first makes every prefix test and the PRIVATE_KEYS lookup case-insensitive.
        keyName = keyName.toLowerCase();

        // When remote device scripting is disabled filter out as the script cannot be viewed anyway.
        if (!BootConfig.getInstance().getAllowDeviceScriptingRemoteConfiguration()
                && keyName.startsWith("script.")) {
            return true;
        }

        // Removing the rest of config namespaces
        if (!keyName.startsWith("ext-device.")) {
            return true;
        }

        // Removes ext-device.price-line.[number]
        if (keyName.startsWith("ext-device.price-line")) {
            return true;
        }

        // Removes ext-device.auth-mode.* settings
        if (keyName.startsWith("ext-device.auth-mode.")) {
            return true;
        }

        // Removes private settings from public device configuration
        if (PRIVATE_KEYS.contains(keyName)) {
            return true;
        }

        // Remove device type level settings. ext-device.[device-type].
        int lastDotIndex = keyName.lastIndexOf('.');
        int firstDotIndex = keyName.indexOf('.');

        // Every key reaching here starts with "ext-device.", so equal first and last dot positions
        // mean exactly one dot: "ext-device.hostname" (both at index 10) is hidden, while
        // "ext-device.abc.limit" is kept.
        return lastDotIndex == firstDotIndex;
    }

    /**
     * Three layers, each overwriting the one before per key: bundle messages for the device type,
     * then per-device "ext-device-msg." attributes, then a non-blank welcome override for both
     * "welcome" and "welcome-text". Throws if the device has no live definition.
     */
    public Map<String, String> getAllDeviceMessages(final long deviceId, @Nullable final String languageCode) {
        // Fall back to the default locale if null languageCode is passed in.
        Locale locale = (languageCode == null) ? Locale.getDefault() : new Locale(languageCode);
        // Get messages defined in the messages bundle
        Map<String, String> r = getAllDeviceMessages(deviceId, locale);
        // Get the overridden messages
        Printer p = getPrinterForDeviceId(deviceId);

        // Parse out the ext device messages in the config
        p.getAttributes().getNames().stream()
                .filter(attrName -> attrName.startsWith(EXT_DEVICE_MSG_PREFIX))
                .forEach(attrName -> {
                    // Stored values hold line breaks as a literal backslash followed by n, the
                    // form setDeviceMessageInternal writes; this turns them back into real line
                    // breaks.
                    String value = StringUtils.replace(p.getAttributes().getString(attrName).orElse(""), "\\n", "\n");
                    String key = attrName.substring(EXT_DEVICE_MSG_PREFIX.length());
                    r.put(key, value);
                });

        // The welcome message may be overridden
        String welcomeMessageOverride = LicenseUtils.getDeviceWelcomeMessageOverride(configManager, licenseHelper, deviceId);
        if (StringUtils.isNotBlank(welcomeMessageOverride)) {
            r.put(CONFIG_DEVICE_MSG_WELCOME, welcomeMessageOverride);
            r.put(CONFIG_DEVICE_MSG_WELCOME_TEXT, welcomeMessageOverride);
        }

        return r;
    }

    /**
     * Keeps only bundle keys under "ext-device-msg.[namespace]." and strips that prefix, e.g.
     * "ext-device-msg.[namespace].card-login" becomes "card-login"; keys for other device types
     * are ignored.
     */
    private Map<String, String> getAllDeviceMessages(final long deviceId, final Locale locale) {
        Map<String, String> r = new HashMap<>();
        // Load the device type's messages from the ExtDeviceIntegrationAPI message bundle.
        String messageBundleKeyPrefix = EXT_DEVICE_MSG_PREFIX + getExistingExtDeviceDefinition(deviceId).getDeviceType().getConfigNamespace() + ".";
        ResourceBundle messages = loadDeviceMessageBundle(locale);
        Enumeration<String> keys = messages.getKeys();
        while ( keys.hasMoreElements() ) {
            String key = keys.nextElement();
            if (!key.startsWith(messageBundleKeyPrefix)) {
                continue;
            }
            // Get the sub key removing the prefix
            String subKey = key.substring(messageBundleKeyPrefix.length());
            r.put(subKey, messages.getString(key));
        }
        return r;
    }

    private static ResourceBundle loadDeviceMessageBundle(final Locale locale) {
        // The bundle is resolved for the ExtDeviceIntegrationAPI class and the given locale
        // through Messages.loadBundle.
        return Messages.loadBundle(ExtDeviceIntegrationAPI.class, locale);
    }

    /**
     * Precedence from lowest to highest: bundle text for the device type, a per-device
     * "ext-device-msg." attribute, then a non-blank welcome override for "welcome" or
     * "welcome-text". When all are blank, the caller's default is set as the device's message
     * attribute and returned.
     */
    public String getDeviceMessage(final long deviceId, final String messageKey, @Nullable final String languageCode, final String defaultMessage) {
        // Fall back to the default locale if null languageCode is passed in.
        Locale locale = (languageCode == null) ? Locale.getDefault() : new Locale(languageCode);
        Printer p = getPrinterForDeviceId(deviceId);
        // Load the message from the bundle
        String message = getDeviceMessage(deviceId, messageKey, locale);

        // A message set on the device overrides the server bundle message
        message = p.getAttributes().getString(EXT_DEVICE_MSG_PREFIX + messageKey).orElse(message);

        // The welcome message may be overridden
        if (messageKey.equals(CONFIG_DEVICE_MSG_WELCOME) || messageKey.equals(CONFIG_DEVICE_MSG_WELCOME_TEXT)) {
            String welcomeMessageOverride = LicenseUtils.getDeviceWelcomeMessageOverride(configManager, licenseHelper, deviceId);
            if (StringUtils.isNotBlank(welcomeMessageOverride)) {
                message = welcomeMessageOverride;
            }
        }
        // An attribute stored as "" replaces a non-empty bundle message and so also lands here,
        // unless a welcome override applies.
        if (StringUtils.isBlank(message)) {
            // If we dont have anything in the bundle or config, store and return the default message
            setDeviceMessageInternal(p, messageKey, defaultMessage);
            return defaultMessage;
        }
        // Stored literal backslash-n pairs become line breaks; the default returned above skips
        // this conversion.
        return message.replace("\\n", "\n");
    }

    /**
     * Scans every bundle key for an exact match, e.g. "ext-device-msg.[namespace].card-login" for
     * the key "card-login", and returns "" when none matches instead of failing.
     */
    private String getDeviceMessage(final long deviceId, final String messageKey, final Locale locale) {

        String message = "";
        // e.g ext-device-msg.print-release.card-login
        String messageBundleKey = EXT_DEVICE_MSG_PREFIX + getExistingExtDeviceDefinition(deviceId).getDeviceType()
                .getConfigNamespace() + "." + messageKey;
        ResourceBundle messages = loadDeviceMessageBundle(locale);
        Enumeration<String> keys = messages.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.equals(messageBundleKey)){
                message = messages.getString(key);
                break;
            }
        }

        return message;
    }

    public void setDeviceMessage(final long deviceId, final String messageKey, final String message) {
        Printer p = getPrinterForDeviceId(deviceId);
        // The key is lower-cased before storing, so "Welcome" ends up under
        // "ext-device-msg.welcome".
        setDeviceMessageInternal(p, messageKey.toLowerCase(), message);
    }

    private void setDeviceMessageInternal(final Printer device, final String messageKey, final String message) {

        // Line breaks are stored as a literal backslash followed by n so the value fits on one
        // attribute line; a null or blank message is stored as "". Only the printer's attributes
        // are changed here, with no savePrinter call.
        String rawValue = StringUtils.isBlank(message) ? "" : message.replace("\n", "\\n");
        String fullMessageKey = EXT_DEVICE_MSG_PREFIX + messageKey;
        device.getAttributes().setString(fullMessageKey, rawValue);
    }

    /**
     * Returns null for an unknown user name, whereas the overload below always returns an options
     * object.
     */
    public AccountSelectionOptions getUserAccountSelectionOptions(String userName,
                                                                  @Nullable Long deviceId) {
        User u = userManager.getUser(userName);
        if (u == null) {
            return null;
        }

        return getUserAccountSelectionOptions(u, deviceId);
    }

    public AccountSelectionOptions getUserAccountSelectionOptions(User u,
                                                                  @Nullable Long deviceId) {

        AccountSelectionOptions options = new AccountSelectionOptions();

        try {
            // Sync with the external account first so the shared accounts are up to
            // date before we calculate and return them.
            creditSourceManager.syncUserWithExtAccount(userManager, u.getUserName(), null);
        } catch (Throwable th) {
            logger.error("Failed to sync user '{}' with external account", u.getUserName(), th);
            // Checked exceptions from the sync are logged and swallowed so the options are still
            // computed; Throwables.propagateIfPossible rethrows unchecked exceptions and Errors.
            Throwables.propagateIfPossible(th, Error.class);
        }

        // Every flag set below comes from this one resolved selection mode.
        PrintAccountSelectionMode pasm = accountManager.resolveAccountSelectionOptions(u, null, true);

        options.setPersonalAccountAllowed(pasm.isChargePersonal());
        options.setSharedAccountFromListAllowed(pasm.isSelectFromList());
        options.setSharedAccountWithCodeAllowed(pasm.isSelectByPin());
        options.setCanOnlyChargeToPersonal(pasm.canOnlyChargeToPersonal());
        // True only when the account charge action is PERSONAL.
        options.setChargePersonalWhenSharedSelected(
                pasm.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL);

        // Advanced options cover both the advanced selection popup and the manager-mode popup.
        options.setAdvancedAccountOptions(
                pasm.getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                        || pasm.getMode() == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP);

        // An id of 0 or less means no auto-charged account; an id with no account yields null
        // through accountToSharedAccount.
        if (pasm.getAutoSharedAccountId() > 0) {
            Account autoAcc = accountManager.getAccountById(pasm.getAutoSharedAccountId());
            options.setAutoChargedSharedAccount(
                    accountToSharedAccount(autoAcc, false, null));
        }

        if (pasm.getDefaultSharedAccountId() > 0) {
            Account defAcc = accountManager.getAccountById(pasm.getDefaultSharedAccountId());
            SharedAccount sharedDefAcc = accountToSharedAccount(defAcc, false, null);

            // Avoid passing a default account that the user is not allowed to charge to
            if (sharedDefAcc != null) {
                // The default account is kept only when the device's login-script whitelist allows
                // it, otherwise null is passed; a null deviceId is handed to the script manager as
                // is.
                boolean canChargeToDefaultAccount = isSharedAccountAllowedByDeviceScripting(deviceId, u.getId(),
                        sharedDefAcc.getParentAccountName(), sharedDefAcc.getSubAccountName());
                if (!canChargeToDefaultAccount) {
                    sharedDefAcc = null;
                }
            }

            options.setDefaultSharedAccount(sharedDefAcc);
        }

        return options;
    }

    @Nullable
    public SharedAccount accountToSharedAccount(@Nullable Account acc,
                                                boolean populateSubAccountsCount,
                                                @Nullable User hasSubAccountsUser) {
        if (acc == null) {
            return null;
        }

        // -1 for a parent account when counting is not requested, its child count when it is
        // (limited to the children returned for the given user when one is passed), and 0 for a
        // non-parent account.
        int childCount = -1;
        if (acc.isParentAccount()) {
            if (populateSubAccountsCount) {
                if (hasSubAccountsUser != null) {
                    childCount = accountManager.getChildAccountsForUser(hasSubAccountsUser, acc).size();
                } else {
                    childCount = accountManager.getChildAccounts(acc).size();
                }
            }
        } else {
            childCount = 0;
        }

        // The enabled flag passed here is the inverse of isCurrentlyDisabled.
        return new SharedAccount(
                acc.getId(),
                acc.getDisplayName(),
                acc.getParentName(),
                acc.getSubName(),
                acc.getParentPin(),
                acc.getSubPin(),
                acc.getInvoicing(),
                acc.getComments(),
                !acc.isCurrentlyDisabled(),
                childCount
        );
    }

    public boolean isSharedAccountAllowedByDeviceScripting(@Nullable Long deviceId,
                                                           long userId,
                                                           String parentName,
                                                           @Nullable String subName) {

        // When the script supplies a list, the account is allowed only if a shared account with
        // this parent and sub name is found among the listed ids.
        List<Long> acctIds = extDeviceLoginScriptManager.getSharedAccountsWhitelist(deviceId, userId);
        if (acctIds != null) {
            Account accountAllowed = accountManager.getSharedAccountByName(parentName, subName, acctIds);
            return accountAllowed != null;

        } else {
            // If accounts whitelist is not provided from script then we do not restrict
            return true;
        }
    }

}
