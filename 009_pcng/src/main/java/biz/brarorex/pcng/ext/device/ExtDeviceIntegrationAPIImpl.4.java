/*
 * Serves external devices: it prices copy, scan and fax jobs, and it exposes filtered device and
 * server configuration, device messages, currency display settings and authentication options. Job
 * costs come from the device's cost models and then pass through applyCostAdjustment, which scales
 * by the user's own rate and then by a shared account's override rate. Configuration reads go
 * through getDeviceConfigInternal, which reads 'ext-device.' keys from the printer's attributes
 * and computes 'system.' keys. Messages come from a resource bundle keyed by the device type's
 * namespace and can be overridden by 'ext-device-msg.' printer attributes, which are stored with
 * newlines escaped as backslash-n. Some reads also write to the printer attributes: a missing
 * message stores its default, and the account confirmation lookup moves a legacy key to the new
 * one.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase  implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Log logger = LogFactory.getLog(ExtDeviceIntegrationAPIImpl.class);

    /**
     * Radix passed to Long.toString for the config-last-updated value, so the change time is sent
     * as digits 0-9 and a-z; for example, 1000 becomes "rs" (27 * 36 + 28).
     */
    private static final int CONFIG_LAST_UPDATED_RADIX = 36;

    /**
     * Prices one job whose details all share one class. A blank userName skips the user
     * adjustment, but a named user that does not exist is rejected before the details are checked.
     * The device lookup runs first, even for an empty list.
     */
    public double calculateJobCost(long deviceId, 
                                   String userName, 
                                   Long sharedAccountId, 
                                   List<ExtDeviceIntegrationAPI.JobDetails> jobDetails) {
        Printer device = getPrinterForDeviceId(deviceId);

        User user = null;
        if (StringUtils.isNotBlank(userName)) {
            user = getUserManager().getUser(userName);
            if (user == null) {
                throw new IllegalArgumentException("User " + userName + " does not exist.");
            }
        }
        // A null or empty list costs 0, and no cost model or adjustment is consulted.
        if (jobDetails == null || jobDetails.isEmpty()) return 0d;
        for (ExtDeviceIntegrationAPI.JobDetails jobDetail : jobDetails) {
            // Compares exact runtime classes with the first entry, so even two subclasses of one
            // detail type count as a mix. This check lets each branch below cast every entry based
            // only on the first one.
            if (!jobDetail.getClass().equals(jobDetails.get(0).getClass())) {
                throw new IllegalArgumentException("Cannot calculate job cost. Invalid combination" +
                        " of job details: " + jobDetails);
            }
        }
        double cost;
        if (jobDetails.get(0) instanceof ExtDeviceIntegrationAPI.CopyDetails) {
            List<ExtDeviceIntegrationAPI.CopyDetails> copyDetails = new ArrayList<>(jobDetails.size());
            for (ExtDeviceIntegrationAPI.JobDetails jobDetail : jobDetails) {
                copyDetails.add((ExtDeviceIntegrationAPI.CopyDetails) jobDetail);
            }
            // Copy details are passed on as a whole list, so pricing across several copy entries
            // is left to ExtDeviceUtils.
            cost = ExtDeviceUtils.calculateCopyJobCost(device, copyDetails, getApplicationLogManager());
        } else if (jobDetails.get(0) instanceof ExtDeviceIntegrationAPI.ScanJobDetails) {
            // Scan and fax details are priced on their summed page count; for example, entries of
            // 3 and 5 pages are priced once as 8 pages.
            int pages = 0;
            for (ExtDeviceIntegrationAPI.JobDetails jobDetail : jobDetails) {
                pages += ((ExtDeviceIntegrationAPI.ScanJobDetails) jobDetail).getPages();
            }
            // calculate the cost
            ScanCostModel costModel = device.getScanCostModel();
            // With no scan cost model the job is free, and the method returns before any user or
            // account adjustment.
            if (costModel == null) {
                return 0.0;
            }
            cost = costModel.calculateCost(pages, getApplicationLogManager());
        } else if (jobDetails.get(0) instanceof ExtDeviceIntegrationAPI.FaxJobDetails) {
            int pages = 0;
            for (ExtDeviceIntegrationAPI.JobDetails jobDetail : jobDetails) {
                pages += ((ExtDeviceIntegrationAPI.FaxJobDetails) jobDetail).getPages();
            }
            FaxCostModel costModel = device.getFaxCostModel();
            // With no fax cost model the job is free, and the method returns before any user or
            // account adjustment.
            if (costModel == null) {
                return 0.0;
            }
            cost = costModel.calculateCost(pages, getApplicationLogManager());
        } else {
            // Reached when the first detail is not copy, scan or fax, which also covers every
            // entry, since all entries share its class.
            throw new IllegalArgumentException("unknown jobDetails type in calculateJobCost()");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Cost: " + cost + ", Details: " + jobDetails);
        }

        // If the account lookup yields null, only the user rate can apply; applyCostAdjustment
        // also ignores any account that is not shared.
        Account a = null;
        if (sharedAccountId != null) {
            a = getAccountManager().getAccountById(sharedAccountId);
        }
        return applyCostAdjustment(cost, user, a);
    }

    /**
     * Re-prices a logged copy job by building a single-copy PrintEvent from the log's paper size,
     * page counts and duplex flag, then running it through the device's print cost model.
     */
    private double calculateCopyCostFromPrintLog(PrinterUsageLog log, Printer device, User user) {
        PrintEvent event = new PrintEvent();
        event.setCopies(1);
        event.setPaperSizeName(log.getPaperSize().getName());
        event.normalizePaperSizeInformation();
        event.setTotalPages(log.getTotalPages());
        event.setTotalColorPages(log.getTotalColorPages());
        // The color page count is taken from the log, so it is marked as exact rather than
        // estimated.
        event.setColorPagesEstimated(false);
        event.setDuplex(log.isDuplex());

        double cost = device.getCostModel().calculateCost(event, getApplicationLogManager());
        if (logger.isDebugEnabled()) {
            logger.debug("Copy cost: " + cost + 
                    ", total pages: " + log.getTotalPages() +
                    ", color pages: " + log.getTotalColorPages() +
                    ", paper: " + log.getPaperSize() +
                    ", duplex: " + log.isDuplex() + ", Copier: " + device.getDisplayName());
        }

        // The log's account decides which rates apply: a shared account adds its override rate,
        // while any other account gets only the user rate.
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            // Shared account log entry.
            cost = applyCostAdjustment(cost, user, log.getAssociatedWithAccount());
        }
        else {
            cost = applyCostAdjustment(cost, user, null);
        }

        // A negative result is logged and clamped to zero, so a copy never yields a credit.
        if (cost < 0d) {
            logger.warn("Copy costs calculated as negative: " + cost +
                        " for device: " + device.getDisplayName() + ". Setting cost to 0.0");
            cost = 0d;
        }

        return cost;
    }


    /**
     * Applies up to two percentage multipliers in order. The user's rate applies only when the
     * user both overrides printer-level settings and enables the adjustment rate; the shared
     * account's override rate follows. For example, a cost of 2.00 with a user rate of 50 and an
     * account rate of 200 becomes 2.00 * 0.5 * 2.0 = 2.00.
     */
    private double applyCostAdjustment(double cost, User u, Account sharedAccount) {
        Attributes attribs = u == null ? null : u.getAttributes();
        if (attribs != null && attribs.getBoolean("override-printer-level-settings", false)
                && attribs.getBoolean("apply-printer-cost-adjustment-rate", false)) {
            // A missing rate attribute defaults to 100, a multiplier of 1.0; a negative user rate
            // is skipped, leaving the cost unchanged.
            double rate = attribs.getDouble("printer-cost-adjustment-rate-percent", 100d) / 100d;
            if (rate >= 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Applying user cost adjustment for user: " + u.getUserName()
                            + " Rate: " + rate
                            + " Before: " + cost +
                            "  After: " + (cost * rate));
                }
                cost = cost * rate;
            }
        }

        if (sharedAccount != null && sharedAccount.isSharedAccount()) {
            // Unlike the user rate, the account rate is multiplied in even when negative; the
            // check below only guards the debug log.
            double rate = sharedAccount.getCostOverrideRate() / 100d;
            if (rate >= 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Applying user cost adjustment for shared account: "
                            + sharedAccount.getDisplayName()
                            + " Rate: " + rate
                            + " Before: " + cost
                            + "  After: " + (cost * rate));
                }
            }
            cost = cost * rate;
            // If rate < 0 the negative result is clamped to 0.
            if (cost < 0) {
                logger.error("Adjusted cost is less than zero!: " + cost);
                cost = 0d;
            }
        }
        return cost;
    }

    /**
     * Pending escrow transactions keyed by string; lookups by device id in the map below are made
     * while holding this map's lock.
     */
    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns =
            new HashMap<>();
    /**
     * Pending escrow transactions keyed by device id.
     */
    private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap =
            new HashMap<>();

    /**
     * Returns the device's pending copier escrow transaction, or null when the map holds none for
     * that id.
     */
    public EscrowTransactionDetails getIncompleteCopierTransaction(long deviceId) {
        EscrowTransactionDetails details;
        synchronized(_pendingEscrowTxns) {
            details = _deviceEscrowTxnMap.get(deviceId);
        }
        return details;
    }

    /**
     * Builds one costed line for each price line configured on the device, in the order the
     * manager returns them. Each line's paper size, gray-scale flag and duplex flag are priced
     * through calculatePageCost for the given user and shared account.
     */
    public List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(long deviceId,
                                                                     String userName,
                                                                     SharedAccount sharedAccount) {
        User user = null;
        if (StringUtils.isNotBlank(userName)) {
            // Unlike calculateJobCost, an unknown user name is not rejected here.
            user = getUserManager().getUser(userName);
        }
        List<DevicePriceLine> lines = this.getExtDeviceManager().getExtDevicePriceLines(deviceId);
        List<DevicePriceLineWithCost> costLines = new ArrayList<>(lines.size());
        Account acct = null;
        if (sharedAccount != null) {
            acct = this.getAccountManager().getAccountById(sharedAccount.getAccountId());
            // A deleted shared account is treated as absent, so pricing gets a null account.
            if (acct != null && acct.isDeleted()) acct = null;
        }
        for(DevicePriceLine line: lines) {
            double pageCost = calculatePageCost(deviceId, user, acct,
                    line.getPaperSize(), line.isGrayScale(), line.isDuplex());

            costLines.add(new DevicePriceLineWithCost(line.getLineNumber(), line.getPaperSize(),
                    line.isGrayScale(), line.isDuplex(), pageCost));
        }
        return costLines;
    }

    /**
     * Derives display settings from the default-locale balance format. The currency sign is the
     * trimmed positive prefix, or the suffix when the prefix is empty, and the decimal separator
     * comes from the format's symbols. A format that is not a DecimalFormat keeps an empty sign,
     * "." and the balance's digit count for cost settings too.
     */
    public CurrencySettings getCurrencySettings() {
        String currencySign = "";
        String decimal = ".";
        NumberFormat balFormat = this.getCreditUtilities().getBalanceNumberFormat(Locale.getDefault());
        int balanceDecimals = balFormat.getMaximumFractionDigits();
        int costSettingsDecimals = balanceDecimals;
        if (balFormat instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) balFormat;
            String currPrefix = StringUtils.trimToEmpty(df.getPositivePrefix());
            String currSuffix = StringUtils.trimToEmpty(df.getPositiveSuffix());
            currencySign = currPrefix.length() > 0 ? currPrefix : currSuffix;
            decimal = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());

            // Cost-setting precision is found by formatting zero and counting the zeros after "0"
            // plus the separator; for example, "$0.0000" gives 4, and text without "0." gives 0.
            String costSettingStr = StringUtils.trimToEmpty(this.getCreditUtilities().formatCostSetting(0.0,
                    Locale.getDefault()));
            String zeroAndDecimal = "0" + decimal;
            int index = costSettingStr.indexOf(zeroAndDecimal);
            if (index < 0) {
                costSettingsDecimals = 0;
            } else {
                int zeros = 0;
                for(int i = index + zeroAndDecimal.length();
                    i < costSettingStr.length() && costSettingStr.charAt(i) == '0';
                    i++) {
                    ++zeros;
                }
                costSettingsDecimals = zeros;
            }
        }
        return new CurrencySettings(currencySign, decimal,
                balanceDecimals, costSettingsDecimals);
    }

    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        return this.getExtDeviceManager().getAuthenticationOptions(deviceId);
    }

    public String getDeviceConfig(long deviceId, String configName) {
        return getDeviceConfigInternal(deviceId, configName);
    }

    /**
     * Lower-cases the name and returns an empty string for auth, LDAP, password and release
     * auth-token names, so this method does not hand those values to devices. Other names go to
     * the config manager with the given default. A null name throws NullPointerException.
     */
    public String getServerConfig(String configName, String defaultValue) {
        configName = configName.toLowerCase();
        if (configName.startsWith("auth.")) return "";
        if (configName.startsWith("ldap.")) return "";
        if (configName.contains("password")) return "";
        if (configName.contains("release.auth-token")) return "";

        return this.getConfigManager().getString(configName, defaultValue);
    }

    /**
     * The 'system.' names that getAllDeviceConfig adds; each is computed by
     * getDeviceConfigInternal, and only non-blank values are kept.
     */
    private static final Set<String> DEVICE_SYS_CONFIG_NAMES = new HashSet<>(Arrays.asList(
            "system.device-function", "system.allowed-auth-modes", "system.auto-login-user-name",
            "system.auth-login-requires-pin", "system.auth-id-login-requires-pin",
            "system.auth-mask-id-number", "system.auth-card-login-requires-pin",
            "system.account-confirmation", "system.copy-price-line-costs", "system.disabled-by-admin",
            "system.config-last-updated", "system.inactivity-timeout-secs", "system.hostname",
            "system.port", "system.is-release-any", "system.release-all-on-login",
            "system.card-self-registration.enabled", "system.card-self-registration.requires-pin"));

    /**
     * True for keys hidden from the public device config: anything outside 'ext-device.',
     * price-line and auth-mode keys, and keys with a single dot. For example,
     * "ext-device.hostname" is hidden, while "ext-device.x.y" is kept.
     */
    private boolean removeFromPublicDeviceConfig(String keyName) {
        if (!keyName.startsWith("ext-device.")) return true;
        if (keyName.startsWith("ext-device.price-line")) return true;
        if (keyName.startsWith("ext-device.auth-mode.")) return true;

        int lastDotIndex = keyName.lastIndexOf('.');
        int firstDotIndex = keyName.indexOf('.');
        if (lastDotIndex == firstDotIndex) {
            // Only one dot. So no config namespace.
            return true;
        }
        return false;
    }

    /**
     * Collects the device's public 'ext-device.' attributes, then adds the computed 'system.'
     * values. Keys outside 'ext-device.' are dropped in the first loop, so the two sets cannot
     * collide.
     */
    public Map<String, String> getAllDeviceConfig(long deviceId) {
        Printer p = getPrinterForDeviceId(deviceId);

        Map<String, String> r = new HashMap<>();
        for (Map.Entry<String, String> entry : p.getAttributes().getMap().entrySet()) {
            String key = entry.getKey();
            if (this.removeFromPublicDeviceConfig(key)) continue;
            // Keys under the extra-app-button prefix are also reported under the 'limit' alias
            // with the same value; setDeviceConfig maps the alias back to this stored key.
            if (key.startsWith("ext-device.kyocera-mita.extra-app-button")) {
                // Add alias to kyocera-mita.extra-app-button
                String altKey = key.replace("ext-device.kyocera-mita.extra-app-button",
                        "ext-device.kyocera-mita.limit.extra-app-button");
                r.put(altKey, entry.getValue());
            }
            r.put(key, entry.getValue());
        }
        for(String name : DEVICE_SYS_CONFIG_NAMES) {
            String val = getDeviceConfigInternal(deviceId, name);
            if (StringUtils.isNotBlank(val)) r.put(name, val);
        }

        return r;
    }

    /**
     * Resolves one config value. 'ext-device.' names read the printer attribute, and 'system.'
     * names are computed from device state and options. An unrecognised 'system.' name yields an
     * empty string, and any other prefix throws ApplicationException.
     */
    private String getDeviceConfigInternal(long deviceId, String configName) {
        String result = "";
        if (configName.startsWith("ext-device.")) {
            result = getDeviceAttribFromPrinter(deviceId, configName);
        }
        else if (configName.startsWith("system.")) {
            if (configName.equals("system.device-function")) {
                result = StringUtils.join(getDeviceFunctions(deviceId), ',');
                if (getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE)) {
                    // For backwards compatibility RELEASE is reported as RELEASE_STATION.
                    result = result.replace(ExtDeviceFunction.RELEASE.toString(),
                            "RELEASE_STATION");
                }
            }
            else if (configName.equals("system.disabled-by-admin")) {
                result = isDeviceEnabled(deviceId) ? "N" : "Y";
            }
            else if (configName.equals("system.config-last-updated")) {
                // The device's configuration change time is sent in base 36.
                result = Long.toString(this.getExtDeviceStateManager()
                        .getDeviceConfigurationChangedTime(deviceId), CONFIG_LAST_UPDATED_RADIX);
            }
            else if (configName.equals("system.auto-login-user-name")) {
                result = this.getAuthenticationOptions(deviceId).getAutoLoginUserName();
            }
            else if (configName.equals("system.auth-login-requires-pin")) {
                AuthenticationOptions ao = this.getAuthenticationOptions(deviceId);
                // Y when an enabled login method, card or id, requires a PIN; a PIN setting on a
                // disabled method does not count.
                result = (ao.isAllowLoginByCard() && ao.isPinRequiredForCard())
                        || (ao.isAllowLoginById() && ao.isPinRequiredForId()) ? "Y" : "N";
            }
            else if (configName.equals("system.auth-card-login-requires-pin")) {
                AuthenticationOptions ao = this.getAuthenticationOptions(deviceId);
                result = (ao.isAllowLoginByCard() && ao.isPinRequiredForCard()) ? "Y" : "N";
            }
            else if (configName.equals("system.auth-id-login-requires-pin")) {
                AuthenticationOptions ao = this.getAuthenticationOptions(deviceId);
                result = (ao.isAllowLoginById() && ao.isPinRequiredForId()) ? "Y" : "N";
            }
            else if (configName.equals("system.auth-mask-id-number")) {
                AuthenticationOptions ao = this.getAuthenticationOptions(deviceId);
                result = (ao.isAllowLoginById() && ao.isMaskIdNumber()) ? "Y" : "N";
            }
            else if (configName.equals("system.allowed-auth-modes")) {
                AuthenticationOptions authOptions = this.getAuthenticationOptions(deviceId);
                // An auto-login user name overrides the other modes, so only AUTO_LOGIN is
                // reported. Otherwise each allowed method adds its mode names: card and id
                // together give "CARD,ID_WITH_CARD,ID,ID_WITH_KEYPAD", and no allowed method gives
                // an empty string.
                if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
                    result = "AUTO_LOGIN";
                }
                else {
                    List<String> l = new ArrayList<>();
                    if (authOptions.isAllowLoginByUsernamePassword()) l.add("USERNAME_PASSWORD");
                    if (authOptions.isAllowLoginByCard()) {
                        l.add("CARD");
                        l.add("ID_WITH_CARD");
                    }
                    if (authOptions.isAllowLoginById()) {
                        l.add("ID");
                        l.add("ID_WITH_KEYPAD");
                    }
                    result = StringUtils.join(l.iterator(), ',');
                }
            }
            else if (configName.equals("system.hostname")) {
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.hostname");
            }
            else if (configName.equals("system.port")) {
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.port");
            }
            else if (configName.equals("system.inactivity-timeout-secs")) {
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.inactivity-timeout-secs");
                // A blank stored timeout falls back to 60 seconds.
                if (StringUtils.isBlank(result)) result = String.valueOf(60);
            }
            else if (configName.equals("system.copy-price-line-costs")) {
                // Costs are computed with no user and no shared account, then joined by commas in
                // price-line order, e.g. "0.1,0.25".
                List<DevicePriceLineWithCost> l = getDevicePriceLinesWithCost(deviceId, null, null);
                StringBuilder sb = new StringBuilder();
                for(DevicePriceLineWithCost line : l) {
                    if (sb.length() == 0) {
                        sb.append(String.valueOf(line.getPageCost()));
                    }
                    else {
                        sb.append(',').append(String.valueOf(line.getPageCost()));
                    }
                }
                result = sb.toString();
            }
            else if (configName.equals("system.is-release-any")) {
                result = isReleaseAnyEnabled(deviceId) ? "Y" : "N";
            }
            else if (configName.equals("system.release-all-on-login")) {
                result = isReleaseAllOnLoginEnabled(deviceId) ? "Y" : "N";
            }
            else if (configName.equals("system.card-self-registration.enabled")) {
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.self-registration-enabled");
            }
            else if (configName.equals("system.card-self-registration.requires-pin")) {
                result = getDeviceAttribFromPrinter(deviceId,
                        "ext-device.self-registration-request-pin");
            }
            else if (configName.equals("system.account-confirmation")) {
                // provide default value of Y
                // logic here to upgrade the legacy
                // config value from "ext-device.{DeviceType}.show-account-confirmation"
                result = getDeviceAttribFromPrinter(deviceId, "ext-device.show-account-confirmation");
                // When the new key is blank, the legacy per-device-type key is consulted. Its
                // value, or the default Y, is then written to the new key, so later reads skip
                // this branch.
                if (StringUtils.isBlank(result)) {
                    String legacyName = ("ext-device." +
                            getExtDeviceDefinition(deviceId).getDeviceType().getConfigNamespace() +
                            ".show-account-confirmation").toLowerCase();
                    Printer p = getPrinterForDeviceId(deviceId);
                    String legacyValue = p.getAttributes().getString(legacyName, "");
                    if (StringUtils.isBlank(legacyValue)) {
                        result = "Y"; // default
                        logger.debug("Setting default 'show account confirmation' to Y");
                    }
                    else {
                        // remove the legacy entry
                        p.getAttributes().remove(legacyName);
                        result = legacyValue;
                        logger.debug("Upgrade legacy 'show account confirmation' setting." +
                                " Value: " + legacyValue);
                    }
                    p.getAttributes().setString("ext-device.show-account-confirmation", result);
                }
            }
        }
        else {
            throw new ApplicationException("Only allowed to retrieve 'ext-device.' and 'system.' config values.");
        }
        return result;
    }

    /**
     * Reads the lower-cased key as a long string attribute, giving an empty string when it is
     * absent.
     */
    private String getDeviceAttribFromPrinter(long deviceId, String configName) {
        Printer p = getPrinterForDeviceId(deviceId);
        return p.getAttributes().getLongString(configName.toLowerCase(), "");
    }

    public Map<String, String> getAllDeviceMessages(long deviceId) {
        return getAllDeviceMessages(deviceId, null);
    }

    /**
     * Merges the bundle messages for the device type's namespace, with the prefix stripped, then
     * overwrites them with the printer's 'ext-device-msg.' attributes. For example, bundle key
     * "ext-device-msg.T.welcome" and attribute "ext-device-msg.welcome" both map to "welcome", and
     * the attribute wins.
     */
    public Map<String, String> getAllDeviceMessages(long deviceId, String languageCode) {
        // A null language code uses the JVM default locale.
        Locale locale = languageCode == null ? Locale.getDefault() : new Locale(languageCode);
        Printer p = getPrinterForDeviceId(deviceId);
        Map<String, String> r = new HashMap<>();
        String messageBundleKeyPrefix = "ext-device-msg." +
                getExtDeviceDefinition(deviceId).getDeviceType().getConfigNamespace() + ".";
        ResourceBundle messages = Messages.loadBundle(this.getClass(), locale);
        Enumeration<String> keys = messages.getKeys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (!key.startsWith(messageBundleKeyPrefix)) continue;
            String subKey = key.substring(messageBundleKeyPrefix.length());
            r.put(subKey, messages.getString(key));
        }
        for (Map.Entry<String, String> entry : p.getAttributes().getMap().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("ext-device-msg.")) {
                // Stored attribute values hold escaped newlines, which are expanded here.
                String value = entry.getValue().replace("\\n", "\n");
                r.put(key.substring("ext-device-msg.".length()), value);
            }
        }
        return r;
    }

    public String getDeviceMessage(long deviceId, String messageKey, String defaultMessage) {
        return getDeviceMessage(deviceId, messageKey, null, defaultMessage);
    }

    /**
     * Finds the bundle message for this device type, lets a printer attribute override it, and
     * returns it with escaped newlines expanded. When both are blank, the default is stored as the
     * device's message before it is returned, so later calls find it as an override.
     */
    public String getDeviceMessage(long deviceId, String messageKey, String languageCode,
                                   String defaultMessage) {
        Locale locale = languageCode == null ? Locale.getDefault() : new Locale(languageCode);
        Printer p = getPrinterForDeviceId(deviceId);

        String message = "";
        String messageBundleKey = "ext-device-msg." +
                getExtDeviceDefinition(deviceId).getDeviceType().getConfigNamespace() +
                "." + messageKey;

        ResourceBundle messages = Messages.loadBundle(this.getClass(), locale);
        Enumeration<String> keys = messages.getKeys();
        // Scans the bundle's keys instead of calling getString directly, so a missing key leaves
        // the message empty rather than throwing MissingResourceException.
        while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.equals(messageBundleKey)) {
                message = messages.getString(key);
                break;
            }
        }
        // see if we are overriding the bundle message.
        message = p.getAttributes().getString("ext-device-msg." + messageKey, message);

        if (StringUtils.isBlank(message)) {
            setDeviceMessageInternal(p, messageKey, defaultMessage);
            return defaultMessage;
        }
        else {
            return message.replace("\\n", "\n");
        }
    }

    /**
     * Stores the message under the lower-cased key.
     */
    public void setDeviceMessage(long deviceId, String messageKey, String message) {
        Printer p = getPrinterForDeviceId(deviceId);
        setDeviceMessageInternal(p, messageKey.toLowerCase(), message);
    }

    /**
     * Newlines are escaped as backslash-n before storing, which matches the expansion in the
     * readers. A blank message is stored as an empty string, which getDeviceMessage then treats as
     * unset and replaces with the default.
     */
    private void setDeviceMessageInternal(Printer device, String messageKey, String message) {
        String rawValue;
        if (StringUtils.isBlank(message)) {
            rawValue = "";
        }
        else {
            rawValue = message.replace("\n", "\\n");
        }
        String fullMessageKey = "ext-device-msg." + messageKey;
        device.getAttributes().setString(fullMessageKey, rawValue);
    }

    /**
     * Writes a device config value to the printer attributes. 'system.' names are refused with a
     * warning because they are computed on read.
     */
    public void setDeviceConfig(long deviceId, String configName, String value) {
        Printer p = getPrinterForDeviceId(deviceId);
        if (configName.startsWith("system.")) {
            // can't set system config use this method.
            logger.warn("Not allowed to set 'system' device config entry: " + configName
                        + " for device: " + p.getDisplayName());
            return;
        }
        if (configName.startsWith("ext-device.kyocera-mita.limit.extra-app-button")) {
            // Store under the canonical key name.
            configName = configName.replace("ext-device.kyocera-mita.limit.extra-app-button",
                    "ext-device.kyocera-mita.extra-app-button");
        }
        // Settability is checked only when running in the development environment; elsewhere any
        // non-system name is stored.
        if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
            this.checkIsSettableDeviceConfig(this.getExtDeviceManager().getDeviceType(
                            p.getDeviceType()), configName, true);
        }
        // The key is lower-cased to match getDeviceAttribFromPrinter, and the value is stored
        // through setLongString with the argument 1000.
        p.getAttributes().setLongString(configName.toLowerCase(), value, 1000);
    }

}
