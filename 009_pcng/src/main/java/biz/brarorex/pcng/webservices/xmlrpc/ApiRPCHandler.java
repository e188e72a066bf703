/*
 * Exposes user, account, group, printer, print-job and system administration as remote procedure
 * calls. Most public calls first check the caller's token in validateAuthToken and record the call
 * and the remote address through logAPIUse. They then resolve names through helpers such as
 * getExistingUser, getExistingGroup and getExistingSharedAccount, which turn a missing entity into
 * a ServiceException, and act through manager services injected by the setters. Property-style
 * calls trim and lower-case a public name, map it to one of three private enums, and switch on it
 * to read or write a field. Long-running syncs and imports are queued on the background task
 * manager, and the volatile _currentTaskStatus field holds the most recently started tracked task
 * for getTaskStatus.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.util.CryptoUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.plugin.CommandPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Handler for the XML RPC web services API.
 * Each public API method validates the supplied authentication token before acting.
 */
public class ApiRPCHandler {
    /**
     * Public names accepted by getPrinterProperty and setPrinterProperty. The reader handles
     * Disabled, the two statistics, CostModel and the six custom fields. The writer handles
     * Disabled, the custom fields and the two override settings. A name that is valid here but has
     * no case in the switch being used falls to that switch's default and raises "not valid".
     */
    private enum PrinterProperty {
        Disabled("disabled"),
        PrintStatsJobCount("print-stats.job-count"),
        PrintStatsPageCount("print-stats.page-count"),
        CostModel("cost-model"),
        Custom1("custom-field-1"),
        Custom2("custom-field-2"),
        Custom3("custom-field-3"),
        Custom4("custom-field-4"),
        Custom5("custom-field-5"),
        Custom6("custom-field-6"),
        OverrideUserLevelSettings("override-user-level-settings"),
        OverriderUserLevelSettingsChargeTo("override-user-level-settings-charge-to");

        private final String _publicName;

        PrinterProperty(String pn) {
            _publicName = pn;
        }

        /**
         * Scans every constant and compares names exactly, including case. Callers trim and
         * lower-case first, so " Disabled " arrives as "disabled" and matches. An unknown name
         * returns null, which each caller turns into a ServiceException.
         */
        public static PrinterProperty getByPublicName(String name) {
            for (PrinterProperty p : PrinterProperty.values()) {
                if (p.getPublicName().equals(name)) {
                    return p;
                }
            }
            return null;
        }

        public String getPublicName() {
            return _publicName;
        }
    }

    /**
     * Public names for shared-account properties. Both getSharedAccountPropertyValue and
     * setSharedAccountPropertyValue have a case for every constant, so each name can be both read
     * and written.
     */
    private enum SharedAccountProperty {
        AccessGroups("access-groups"),
        AccessUsers("access-users"),
        Balance("balance"),
        CommentOption("comment-option"),
        Disabled("disabled"),
        InvoiceOption("invoice-option"),
        Notes("notes"),
        Pin("pin"),
        Restricted("restricted");

        private final String _publicName;

        SharedAccountProperty(String pn) {
            _publicName = pn;
        }

        /**
         * Exact, case-sensitive linear lookup. It returns null for unknown names, and callers must
         * have trimmed and lower-cased the input already.
         */
        public static SharedAccountProperty getByPublicName(String name) {
            for (SharedAccountProperty s : SharedAccountProperty.values()) {
                if (s.getPublicName().equals(name)) {
                    return s;
                }
            }
            return null;
        }

        public String getPublicName() {
            return _publicName;
        }
    }

    /**
     * Public names for user properties. Not all are writable: the statistics, Internal,
     * DefaultSharedAccount and the four account-selection names have no case in
     * setUserPropertyValue, so they throw there. Password has no case in getUserPropertyValue, so
     * it can be set but never read.
     */
    private enum UserProperty {
        Balance("balance"),
        CardNumber("card-number"),
        /**
         * CardNumber and PrimaryCardNumber are aliases. Both getter and setter treat them
         * identically and use the first card number field.
         */
        PrimaryCardNumber("primary-card-number"),
        SecondaryCardNumber("secondary-card-number"),
        CardPIN("card-pin"),
        DefaultSharedAccount("default-shared-account"),
        Department("department"),
        DisabledNet("disabled-net"),
        DisabledPrinting("disabled-print"),
        Email("email"),
        FullName("full-name"),
        Internal("internal"),
        Notes("notes"),
        Office("office"),
        Password("password"),
        PrintStatsJobCount("print-stats.job-count"),
        PrintStatsPageCount("print-stats.page-count"),
        NetStatsDataMB("net-stats.data-mb"),
        NetStatsTimeHours("net-stats.time-hours"),
        Restricted("restricted"),
        AccountSelectionMode("account-selection.mode"),
        CanChargePersonal("account-selection.can-charge-personal"),
        CanChargeSharedFromList("account-selection.can-charge-shared-from-list"),
        CanChargeSharedFromPIN("account-selection.can-charge-shared-by-pin");

        private final String _publicName;

        UserProperty(String pn) {
            _publicName = pn;
        }

        /**
         * Exact, case-sensitive scan over all constants. It returns null for unknown names, and
         * the callers that do the lower-casing report that null as an invalid property.
         */
        public static UserProperty getByPublicName(String name) {
            for (UserProperty p : UserProperty.values()) {
                if (p.getPublicName().equals(name)) {
                    return p;
                }
            }
            return null;
        }

        public String getPublicName() {
            return _publicName;
        }
    }


    private static final Log logger = LogFactory.getLog(ApiRPCHandler.class);
    /**
     * Collaborators are supplied only through the public setters near the end of the class.
     * Handler methods use them without null checks, so every manager a method touches must be
     * injected before requests arrive.
     */
    private AccountManager _accountManager;
    private AccountSyncOperations _accountSyncOperations;
    private ApplicationLogManager _applicationLogManager;
    private BackgroundTaskManager _backgroundTaskManager;
    private ConfigManager _configManager;
    private GroupMemberFunctions _groupMemberFunctions;
    private GroupManager _groupManager;
    private PrintEventManager _printEventManager;
    private PrinterManager _printerManager;
    private SynchronisationManager _synchronisationManager;
    private SystemManager _systemManager;
    private TopUpCardManager _topUpCardManager;
    private UserManager _userManager;
    private UserSyncOperations _userSyncOperations;
    private AuthenticationManager _authenticationManager;
    /**
     * Shared by every caller of this handler instance. Each call that starts a tracked background
     * task replaces it, so getTaskStatus reports only the most recently started one. Volatile
     * makes a reference written by one request thread visible to the thread serving getTaskStatus.
     */
    private volatile TaskStatus _currentTaskStatus;

    public String getConfigValue(String authToken, String configName) {
        validateAuthToken(authToken);
        logAPIUse("getConfigValue", configName);
        // A configuration name with no value yields the empty string rather than null.
        return getConfigManager().getString(configName, "");
    }

    public boolean setConfigValue(String authToken, String configName, String configValue) {
        validateAuthToken(authToken);
        logAPIUse("setConfigValue", configName, configValue);
        // The name and value go straight to the config manager. This method returns true whenever
        // the call does not throw.
        getConfigManager().setString(configName, configValue);
        return true;
    }

    public boolean changeInternalAdminPassword(String authToken, String newPassword) {
        validateAuthToken(authToken);
        logAPIUse("changeInternalAdminPassword", "[password hidden]");
        // A blank new password is refused with false after the token check and the log entry, and
        // the stored password stays unchanged. The log entry masks the value.
        if (StringUtils.isBlank(newPassword)) return false;
        ServerConfig conf = ServerConfig.getInstance();
        // The current admin user name is read back and saved again together with the new password,
        // so only the password changes.
        conf.saveAdminUserAndPassword(conf.getAdminUserName(), newPassword);
        return true;
    }

    public boolean isUserExists(String authToken, String username) {
        validateAuthToken(authToken);
        logAPIUse("isUserExists", username);
        return getUserManager().userExists(username);
    }

    public double getUserAccountBalance(String authToken, String username) {
        validateAuthToken(authToken);
        logAPIUse("getUserAccountBalance", username);
        // Reports the combined balance across the user's accounts, not just the built-in personal
        // one, and fails if the user does not exist.
        return getTotalUserBalance(username);
    }

    public double getUserAccountBalance(String authToken, String username, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("getUserAccountBalance", username, accountName);

        // A blank account name means "all accounts" and gives the total. A non-blank name is first
        // mapped to a personal account type, then the user's account of that type is loaded, and
        // its single balance is returned.
        if (StringUtils.isBlank(accountName)) {
            return getTotalUserBalance(username);
        } else {
            return getExistingUserAccount(username, accountName).getBalance();
        }
    }

    public String getUserProperty(String authToken, String userName, String propertyName) {
        validateAuthToken(authToken);
        // The property name is normalised before logging, so the log shows the form actually
        // looked up. The user name is checked only after the log entry is written.
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getUserProperty", userName, propertyName);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The supplied user name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        User u = getExistingUser(userName);
        return getUserPropertyValue(u, propertyName);
    }

    private String getUserPropertyValue(User u, String propertyName) {
        // Shared by getUserProperty and getUserProperties. String fields are passed through
        // trimToEmpty, so a null field is returned as "" rather than null. Flags and counters are
        // returned as their String.valueOf text, such as "true" or "42".
        UserProperty property = UserProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        Attributes attr = u.getAttributes();
        switch (property) {
            case Balance:
                return String.valueOf(getAccountManager().getTotalUserBalance(u));

            case CardNumber:
            case PrimaryCardNumber:
                return StringUtils.trimToEmpty(u.getCardNumber());

            case SecondaryCardNumber:
                return StringUtils.trimToEmpty(u.getCardNumber2());

            case CardPIN:
                // Reads the PIN attribute directly from the user's attributes, defaulting to "".
                return StringUtils.trimToEmpty(u.getAttributes().getString("card-pin", ""));

            case DefaultSharedAccount:
                String accountName = "";
                // A user with no stored selection mode is treated as auto-charge-to-personal. Such
                // a user falls through to the empty result.
                PrintAccountSelectionModeEnum selectMode = (PrintAccountSelectionModeEnum)
                        attr.getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class,
                                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

                // A default shared account is reported only for the two popup modes. In the
                // auto-charge modes this property is "" even if an id is stored.
                if (selectMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
                        selectMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                    long defaultAcctId = attr.getLong("default-shared-account-id", -1l);
                    // The stored id defaults to -1, so a missing id skips the lookup. The account
                    // must still exist, be shared, and be neither deleted nor disabled. Otherwise
                    // the result stays "". For example, id 57 pointing at a disabled shared
                    // account gives "".
                    if (defaultAcctId > 0l) {
                        Account defAcct = getAccountManager().getAccountById(defaultAcctId);
                        if (defAcct != null && defAcct.isSharedAccount() && !defAcct.isDeleted() && !defAcct.isDisabled()) {
                            accountName = defAcct.getDisplayName();
                        }
                    }
                }
                return accountName;

            case Department:
                return StringUtils.trimToEmpty(u.getDepartment());

            case DisabledNet:
                return String.valueOf(u.isDisabledNet());

            case DisabledPrinting:
                return String.valueOf(u.isDisabledPrinting());

            case Email:
                return StringUtils.trimToEmpty(u.getEmail());

            case FullName:
                return StringUtils.trimToEmpty(u.getFullName());

            case Internal:
                return String.valueOf(u.isInternal());

            case Notes:
                return StringUtils.trimToEmpty(u.getNotes());

            case Office:
                return StringUtils.trimToEmpty(u.getOffice());

            case PrintStatsJobCount:
                return String.valueOf(u.getPrintStatistics().getTotalJobs());

            case PrintStatsPageCount:
                return String.valueOf(u.getPrintStatistics().getTotalPages());

            case NetStatsDataMB:
                return String.valueOf(u.getNetStatistics().getTotalMegabytes());

            case NetStatsTimeHours:
                return String.valueOf(u.getNetStatistics().getTotalTimeHours());

            case Restricted:
                // Restriction is read from the user's built-in account, not from any other
                // personal account the user may have.
                return String.valueOf(u.getBuiltInUserAccount().isRestricted());

            case CanChargePersonal:
                // The four account-selection cases each resolve the effective options separately,
                // combining the user's settings, configuration and accounts. Reading several of
                // them in one batch repeats that resolution for each name.
                return String.valueOf(
                        ServiceUtils.resolveAccountSelectionOptions(u, null, false, _configManager, _accountManager).isChargePersonal());

            case CanChargeSharedFromList:
                return String.valueOf(
                        ServiceUtils.resolveAccountSelectionOptions(u, null, false, _configManager, _accountManager).isSelectFromList());

            case CanChargeSharedFromPIN:
                return String.valueOf(
                        ServiceUtils.resolveAccountSelectionOptions(u, null, false, _configManager, _accountManager).isSelectByPin());

            case AccountSelectionMode:
                return ServiceUtils.resolveAccountSelectionOptions(u, null, false, _configManager, _accountManager).getMode().getName();
        }

        // Reached for constants that have no case above, currently Password, so a write-only name
        // reports as unknown.
        throw new ServiceException("Unknown property '" + propertyName + "'");
    }


    public Vector<String> getUserProperties(String authToken, String userName, Vector<String> propertyNames) {
        validateAuthToken(authToken);
        // The property list is logged as given, before normalisation.
        logAPIUse("getUserProperties", userName, propertyNames);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The supplied user name was empty.");

        User u = getExistingUser(userName);
        // Results line up index-for-index with the requested names. A blank or unknown name
        // anywhere aborts the whole call with an exception, and no partial list is returned.
        Vector<String> propertyValues = new Vector<String>();
        for (String propertyName : propertyNames) {
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();

            if (StringUtils.isBlank(propertyName))
                throw new ServiceException("The supplied property name was empty.");

            propertyValues.add(getUserPropertyValue(u, propertyName));
        }

        return propertyValues;
    }

    public boolean setUserProperties(String authToken, String userName, Vector<Vector<String>> propertyNamesAndValues) {
        validateAuthToken(authToken);
        // The pairs are logged through a masked copy, so password and PIN values never reach the
        // log while the originals are applied unchanged.
        logAPIUse("setUserProperties", userName, maskSecretPropertyValues(propertyNamesAndValues));

        if (StringUtils.isBlank(userName)) throw new ServiceException("The supplied user name was empty.");

        User u = getExistingUser(userName);
        // Each pair must hold at least a name and a value. A shorter list makes get(1) throw.
        // Pairs are applied in order, and each goes through its own save. If the third pair fails,
        // the first two have already been saved and stay changed.
        for (List<String> propertyNameAndValue : propertyNamesAndValues) {
            String propertyName = propertyNameAndValue.get(0);
            String propertyValue = propertyNameAndValue.get(1);

            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
            if (StringUtils.isBlank(propertyName))
                throw new ServiceException("The supplied property name was empty.");

            setUserPropertyValue(u, propertyName, propertyValue);
        }
        return true;
    }

    /**
     * Copies the pairs for logging, with password and PIN values hidden as in setUserProperty.
     */
    private static List<List<String>> maskSecretPropertyValues(List<? extends List<String>> pairs) {
        // A null list is logged as null rather than failing.
        if (pairs == null) return null;
        List<List<String>> masked = new ArrayList<>();
        for (List<String> pair : pairs) {
            // Each pair is copied, so masking never alters the list that is applied afterwards.
            // Null pairs and pairs with fewer than two entries are copied as they are.
            List<String> copy = pair == null ? null : new ArrayList<>(pair);
            if (copy != null && copy.size() > 1) {
                // The name is normalised the same way setUserProperty does. " Password " or
                // "CARD-PIN" is therefore masked too.
                String name = StringUtils.trimToEmpty(copy.get(0)).toLowerCase();
                if ("password".equals(name) || "card-pin".equals(name)) copy.set(1, "[value hidden]");
            }
            masked.add(copy);
        }
        return masked;
    }

    public boolean setUserProperty(String authToken, String userName, String propertyName, String propertyValue) {
        validateAuthToken(authToken);
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        // Masking is decided on the normalised name, so any spelling that resolves to password or
        // card-pin is hidden.
        logAPIUse("setUserProperty", userName, propertyName,
                ("password".equals(propertyName) || "card-pin".equals(propertyName)) ? "[value hidden]" : propertyValue);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The supplied user name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        User u = getExistingUser(userName);
        setUserPropertyValue(u, propertyName, propertyValue);
        return true;
    }

    private boolean setUserPropertyValue(User u, String propertyName, String propertyValue) {
        // Applies one property to an already-loaded user and then saves. The same path serves both
        // the single and the batch setter. Names without a case here, the read-only ones, reach
        // the default and throw.
        UserProperty property = UserProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        switch (property) {
            case Balance:
                // Setting the balance this way is not supported when multiple personal accounts are enabled.
                if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
                    throw new ServiceException("Cannot set balance using this method with multiple-personal-accounts enabled. Use the set or adjust balance methods");
                }

                double balance;
                // Double.valueOf rejects null, blank and non-numeric text, and any such failure is
                // reported with the user's name. For example, "12.50" sets the built-in account to
                // 12.5 as an ADJUST transaction with an empty comment, while "12,50" is refused.
                try {
                    balance = Double.valueOf(propertyValue);
                } catch (Exception exc) {
                    throw new ServiceException("Balance '" + propertyValue + "' (for user '" + u.getUserName() + "') is not valid.");
                }

                getAccountManager().setBalance(u.getBuiltInUserAccount(), balance, AccountTransactionType.ADJUST, "");

                break;

            case CardNumber:
            case PrimaryCardNumber:
                // A duplicate card number is logged and skipped rather than thrown. The switch
                // breaks, the account is still saved, and the call reports success, so a batch
                // carries on past it.
                if (!getUserManager().isCardNumberUnique(u.getUserName(), propertyValue)) {
                    logger.error("Tried to set card/ID number for user \"" + u.getUserName() + "\", but number is " +
                            "not unique.  Card number: " + propertyValue);
                    break;
                }
                u.setCardNumber(propertyValue);
                break;

            case SecondaryCardNumber:
                if (!getUserManager().isCardNumberUnique(u.getUserName(), propertyValue)) {
                    logger.error("Tried to set secondary card/ID number for user \"" + u.getUserName() + "\", but number is " +
                            "not unique.  Card number: " + propertyValue);
                    break;
                }
                u.setCardNumber2(propertyValue);
                break;

            case CardPIN:
                // The PIN format is checked before storing. A rejected PIN throws with the
                // localized reason for the server's default locale, and nothing is written.
                CardPinValidity validity = ExtDeviceUtils.checkPinValidity(propertyValue);
                if (validity.isValid()) {
                    u.getAttributes().setString("card-pin", propertyValue);
                } else {
                    throw new ServiceException("The card PIN for user '" + u.getUserName() + "' is not valid: " +
                            validity.getLocalizedName(Locale.getDefault()));
                }
                break;

            case Department:
                // The old department is captured before the setter, so the change record gets both
                // the new and the previous value.
                String oldDepartment = u.getDepartment();
                u.setDepartment(propertyValue);
                getUserManager().recordFieldValueChange(u, UserFieldType.DEPARTMENT, u.getDepartment(), oldDepartment);
                break;

            case DisabledNet:
                // Boolean.valueOf yields true only for "true" in any case. "yes", "1", an empty
                // string or null all mean false.
                boolean disabledNet = Boolean.valueOf(propertyValue);
                u.setDisabledNet(disabledNet);
                // Re-enabling also clears any timed disable, so the user does not become disabled
                // again at a stale end time.
                if (!disabledNet) u.setDisabledNetUntil(null);
                break;

            case DisabledPrinting:
                boolean disabledPrinting = Boolean.valueOf(propertyValue);
                u.setDisabledPrinting(disabledPrinting);
                // As with network access, enabling printing clears the printing disable-until
                // time.
                if (!disabledPrinting) u.setDisabledPrintingUntil(null);
                break;

            case Email:
                u.setEmail(propertyValue);
                break;

            case FullName:
                u.setFullName(propertyValue);
                break;

            case Notes:
                u.setNotes(propertyValue);
                break;

            case Office:
                String oldOffice = u.getOffice();
                u.setOffice(propertyValue);
                getUserManager().recordFieldValueChange(u, UserFieldType.OFFICE, u.getOffice(), oldOffice);
                break;

            case Restricted:
                // Restriction is set on the built-in personal account only.
                u.getBuiltInUserAccount().setRestricted(Boolean.valueOf(propertyValue));
                break;

            case Password:
                if (u.isInternal()) {
                    // The stored value is a hash computed from the user name and the supplied
                    // password, and the plain password is never stored. Only internal users accept
                    // it. Other users throw before anything is saved.
                    String calcDigest = CryptoUtils.getHashedInternalUserPassword(u.getUserName(), propertyValue);
                    u.getAttributes().setString("internal-password", calcDigest);
                } else {
                    throw new ServiceException("Password may only be set on internal users.");
                }
                break;

            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        // Save the main built-in user account.  This will also save user-object fields.
        getAccountManager().saveAccount(u.getBuiltInUserAccount());

        return true;
    }

    public synchronized String lookUpUserNameByIDNo(String authToken, String idNo) {
        validateAuthToken(authToken);
        logAPIUse("lookUpUserNameByIDNo", idNo);
        // A blank number is refused. An unknown number returns "" rather than throwing, so callers
        // must test for the empty string.
        if (StringUtils.isBlank(idNo)) throw new ServiceException("The id number supplied was empty.");
        User user = getUserManager().getUserByCardNumber(idNo);
        // Synchronized, like the other lookup and balance methods, which serialises these calls on
        // this handler instance.
        String userName = (user == null) ? "" : user.getUserName();
        return userName;
    }

    public synchronized String lookUpUserNameByCardNo(String authToken, String cardNo) {
        // The card-number form is the same lookup under another name and takes the same lock
        // again.
        return lookUpUserNameByIDNo(authToken, cardNo);
    }

    public synchronized boolean addUserToGroup(String authToken, String userName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("addUserToGroup", userName, groupName);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The user name supplied was empty.");

        if (StringUtils.isBlank(groupName)) throw new ServiceException("The group name supplied was empty.");

        User user = getExistingUser(userName);
        Group group = getExistingGroup(groupName);

        // Adding an existing member is a no-op. The call still returns true, so repeated calls are
        // harmless.
        if (!user.getGroups().contains(group)) {
            getGroupManager().addUserToGroup(group, user);
        }
        return true;
    }


    public synchronized boolean removeUserFromGroup(String authToken, String userName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("removeUserFromGroup", userName, groupName);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The user name supplied was empty.");

        if (StringUtils.isBlank(groupName)) throw new ServiceException("The group name supplied was empty.");

        User user = getExistingUser(userName);
        Group group = getExistingGroup(groupName);

        // Removing a non-member is a no-op that still returns true. An unknown user or group
        // throws instead.
        if (user.getGroups().contains(group)) {
            getGroupManager().removeUserFromGroup(group, user);
        }
        return true;
    }


    public boolean addAdminAccessUser(String authToken, String userName) {
        validateAuthToken(authToken);
        logAPIUse("addAdminAccessUser", userName);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The user name supplied was empty.");

        User user = getExistingUser(userName);
        // Grants admin access to this one user. The user must already exist, and a missing user
        // throws before the authentication manager is touched.
        getAuthenticationManager().addAdminUser(user);
        return true;
    }


    public boolean removeAdminAccessUser(String authToken, String userName) {
        validateAuthToken(authToken);
        logAPIUse("removeAdminAccessUser", userName);

        if (StringUtils.isBlank(userName)) throw new ServiceException("The user name supplied was empty.");

        User user = getExistingUser(userName);
        // Revokes the user-level admin grant through the authentication manager after confirming
        // that the user exists.
        getAuthenticationManager().removeAdminUser(user);
        return true;
    }

    public boolean addAdminAccessGroup(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("addAdminAccessGroup", groupName);

        if (StringUtils.isBlank(groupName)) throw new ServiceException("The group name supplied was empty.");

        // getExistingGroup also accepts the localized display names of the built-in groups, so
        // admin access can be granted to them by display name.
        Group group = getExistingGroup(groupName);
        getAuthenticationManager().addAdminGroup(group);
        return true;
    }


    public boolean removeAdminAccessGroup(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("removeAdminAccessGroup", groupName);

        if (StringUtils.isBlank(groupName)) throw new ServiceException("The group name supplied was empty.");

        // Resolves the group the same way as the add method, so the built-in groups can be named
        // by their display names here too.
        Group group = getExistingGroup(groupName);
        getAuthenticationManager().removeAdminGroup(group);
        return true;
    }

    public boolean isSharedAccountExists(String authToken, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("isSharedAccountExists", accountName);

        // Names use a backslash between parent and sub-account. The split yields [parent, sub],
        // and a top-level name gives an empty sub part. Existence here is only a lookup result,
        // and nothing else about the account is checked.
        String[] splitName = Account.splitSharedAccountDisplayName(accountName);
        Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
        return (a != null);
    }


    public synchronized boolean adjustUserAccountBalance(String authToken, String username, double adjustment, String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalance", username, adjustment, comment);

        // Always targets the built-in USER account, whatever other personal accounts exist.
        Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);
        getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        return true;
    }

    public synchronized boolean adjustUserAccountBalance(String authToken, String username, double adjustment, String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalance", username, adjustment, comment, accountName);

        // With several personal accounts enabled, a blank name is refused here. Otherwise a blank
        // name falls back to the built-in USER account.
        assertAccountNameNotBlankIfMPAEnabled(accountName);
        Account acct = getExistingUserAccount(username, accountName);
        getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        return true;
    }

    public synchronized boolean adjustUserAccountBalanceByCardNumber(String authToken, String cardNumber, double adjustment, String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByCardNumber", cardNumber, adjustment, comment);

        // An unknown card number returns false instead of throwing. A known card whose user has no
        // USER account still throws.
        User user = getUserManager().getUserByCardNumber(cardNumber);
        if (user != null) {
            Account acct = getExistingUserAccount(user.getUserName(), AccountTypeEnum.USER);
            getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
            return true;
        }
        return false;
    }

    public synchronized boolean adjustUserAccountBalanceByCardNumber(String authToken, String cardNumber, double adjustment, String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByCardNumber", cardNumber, adjustment, comment, accountName);

        User user = getUserManager().getUserByCardNumber(cardNumber);
        // The account-name rule is checked only after a user is found, so an unknown card returns
        // false even when the name is blank under multiple personal accounts.
        if (user != null) {
            assertAccountNameNotBlankIfMPAEnabled(accountName);
            Account acct = getExistingUserAccount(user.getUserName(), accountName);
            getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
            return true;
        }
        return false;
    }

    private void assertAccountNameNotBlankIfMPAEnabled(String accountName) {
        // The rule is that a blank account name is acceptable only when a single personal account
        // exists. That lets getUserAccountType map blank to USER without guessing among several
        // accounts.
        if (StringUtils.isBlank(accountName) && getAccountManager().isMultiplePersonalAccountsEnabled()) {
            throw new ServiceException("Multiple personal accounts is enabled. Please provide the account name to adjust");
        }
    }

    public synchronized boolean adjustUserAccountBalanceIfAvailable(String authToken, String username, double adjustment, String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment);

        // Delegates with leaveRemaining 0, so a restricted account may be debited down to exactly
        // zero available credit but not below.
        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, null);
    }

    public synchronized boolean adjustUserAccountBalanceIfAvailable(String authToken, String username, double adjustment, String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment, accountName);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, accountName);
    }

    public synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken, String username, double adjustment, double leaveRemaining, String comment) {
        validateAuthToken(authToken);
        // leaveRemaining is not among the logged arguments.
        logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, null);
    }

    public synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken, String username, double adjustment, double leaveRemaining, String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment, accountName);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, accountName);
    }

    private synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(String username, double adjustment, double leaveRemaining, String comment, String accountName) {
        // Runs under the same lock as its synchronized public callers, which re-enter it. The
        // credit check and the debit therefore happen without another call through this handler
        // slipping in between.
        assertAccountNameNotBlankIfMPAEnabled(accountName);
        Account acct = getExistingUserAccount(username, accountName);
        boolean allow = true;
        // Only debits on restricted accounts are checked. Credits, and any change to an
        // unrestricted account, go through without a check. For example, with 10.00 available,
        // adjustment -8.00 and leaveRemaining 5.00, 10 - 8 = 2 < 5, so nothing changes and false
        // is returned. With leaveRemaining 0, the same debit is allowed.
        if (adjustment < 0 && acct.isRestricted()) {
            double available = getAccountManager().getAvailableCredit(acct);
            allow = (available + adjustment) >= leaveRemaining;
        }

        if (allow) {
            getAccountManager().adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        }
        return allow;
    }

    public boolean adjustUserAccountBalanceByGroup(String authToken, String group, final double adjustment, final String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment);

        // The group is resolved now, so an unknown group fails the call. The balance changes run
        // later on the background task manager, and true means only "queued".
        final Group g = getExistingGroup(group);
        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            // A fresh TaskStatus is used and is not stored in _currentTaskStatus, so getTaskStatus
            // does not follow this job, and per-member failures are not reported back to the
            // caller.
            public void run() {
                getGroupMemberFunctions().adjustBalance(
                        new TaskStatus(), g, AccountTypeEnum.USER, adjustment,
                        AccountTransactionType.ADJUST, comment);
            }
        });
        return true;
    }

    public boolean adjustUserAccountBalanceByGroup(String authToken, String group, final double adjustment, final String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        // The account type is resolved before queuing, so an unknown personal account name fails
        // immediately rather than inside the background task.
        final AccountTypeEnum type = getUserAccountType(accountName);

        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            public void run() {
                getGroupMemberFunctions().adjustBalance(
                        new TaskStatus(), g, type, adjustment,
                        AccountTransactionType.ADJUST, comment);
            }
        });
        return true;
    }


    public boolean adjustUserAccountBalanceByGroupUpTo(String authToken, String group, final double adjustment, final double limit, final String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment);

        final Group g = getExistingGroup(group);
        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            public void run() {
                // Delegates the "up to limit" credit to the group member functions for the
                // built-in USER account type. The limit is passed through unchanged, and this
                // method does not check it against the adjustment.
                getGroupMemberFunctions().addCreditUpToLimit(
                        new TaskStatus(), g, AccountTypeEnum.USER, adjustment,
                        AccountTransactionType.ADJUST, limit, comment);
            }
        });
        return true;
    }

    public boolean adjustUserAccountBalanceByGroupUpTo(String authToken, String group, final double adjustment, final double limit, final String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        // The same early checks as the other account-aware group methods: the account-name rule,
        // then group existence, then account type, all before queuing.
        final AccountTypeEnum type = getUserAccountType(accountName);

        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            public void run() {
                getGroupMemberFunctions().addCreditUpToLimit(
                        new TaskStatus(), g, type, adjustment,
                        AccountTransactionType.ADJUST, limit, comment);
            }
        });
        return true;
    }


    public boolean adjustSharedAccountAccountBalance(String authToken, String accountName, double adjustment, String comment) {
        validateAuthToken(authToken);
        logAPIUse("adjustSharedAccountAccountBalance", accountName, adjustment, comment);

        // Adjusts by the given amount with no credit check, so a negative adjustment can take the
        // shared account below zero here.
        Account acc = getExistingSharedAccount(accountName);
        getAccountManager().adjustBalance(acc, adjustment, AccountTransactionType.ADJUST, comment);
        return true;
    }

    public boolean setUserAccountBalance(String authToken, String username, double balance, String comment) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountBalance", username, balance, comment);

        Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);
        // Sets an absolute balance on the built-in USER account. The account manager records it as
        // an ADJUST transaction with the caller's comment.
        getAccountManager().setBalance(acct, balance, AccountTransactionType.ADJUST, comment);
        return true;
    }

    public boolean setUserAccountBalance(String authToken, String username, double balance, String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountBalance", username, balance, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        // Account-aware form of the absolute balance set. A blank name is only accepted when a
        // single personal account exists.
        Account acct = getExistingUserAccount(username, accountName);
        getAccountManager().setBalance(acct, balance, AccountTransactionType.ADJUST, comment);
        return true;
    }

    public boolean setUserAccountBalanceByGroup(String authToken, String group, final double balance, final String comment) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountBalanceByGroup", group, balance, comment);

        final Group g = getExistingGroup(group);
        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            public void run() {
                // Queued like the group adjustments. It passes an extra true flag to setBalance,
                // and its meaning lives in the group member functions.
                getGroupMemberFunctions().setBalance(
                        new TaskStatus(), g, AccountTypeEnum.USER, balance,
                        AccountTransactionType.ADJUST, comment, true);
            }
        });
        return true;
    }

    public boolean setUserAccountBalanceByGroup(String authToken, String group, final double balance, final String comment, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountBalanceByGroup", group, balance, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        final AccountTypeEnum type = getUserAccountType(accountName);
        getBackgroundTaskManager().addSingleRunTask(new Runnable() {
            public void run() {
                getGroupMemberFunctions().setBalance(
                        new TaskStatus(), g, type, balance,
                        AccountTransactionType.ADJUST, comment, true);
            }
        });
        return true;
    }


    public double getSharedAccountAccountBalance(String authToken, String accountName) {
        validateAuthToken(authToken);
        logAPIUse("getSharedAccountAccountBalance", accountName);

        // Reads the stored balance of the named parent or sub-account. The lookup throws when the
        // name matches no shared account.
        Account acc = getExistingSharedAccount(accountName);
        return acc.getBalance();
    }


    public boolean setSharedAccountAccountBalance(String authToken, String accountName, double balance, String comment) {
        validateAuthToken(authToken);
        logAPIUse("setSharedAccountAccountBalance", accountName, balance, comment);

        Account acc = getExistingSharedAccount(accountName);
        getAccountManager().setBalance(acc, balance, AccountTransactionType.ADJUST, comment);

        // Mark shared accounts as modified so clients pick up the change.
        getAccountManager().updateSharedAccountLastModifiedTime();

        return true;
    }


    public boolean resetUserCounts(String authToken, String username, String resetBy) {
        validateAuthToken(authToken);
        logAPIUse("resetUserCounts", username, resetBy);

        // Both printing and network counters are reset with the same resetBy label, and then the
        // user is saved once.
        User user = getExistingUser(username);
        user.getPrintStatistics().resetAllCounts(resetBy);
        user.getNetStatistics().resetAllCounts(resetBy);
        getUserManager().saveUser(user);
        return true;
    }


    public boolean reapplyInitialUserSettings(String authToken, String username) {
        validateAuthToken(authToken);
        logAPIUse("reapplyInitialUserSettings", username);

        User user = getExistingUser(username);
        // Passes the user's id rather than the object, so the initial settings are applied to the
        // user as loaded by the user manager.
        getUserManager().applyInitialUserSettingsTxn(user.getId());
        return true;
    }

    public boolean setUserAccountSelectionAutoSelectSharedAccount(String authToken, String userName, String accountName, boolean chargeToPersonal) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountSelectionAutoSelectSharedAccount", userName);

        // The shared account is verified before the user is loaded, so a bad account name fails
        // even for an unknown user.
        String[] name = Account.splitSharedAccountDisplayName(accountName);
        Account a = getAccountManager().getSharedAccountByName(name[0], name[1]);
        if (a == null) {
            throw new ServiceException("The account '" + accountName + "' was not found.");
        }

        User user = getExistingUser(userName);
        // Switches the user to auto-charge a fixed shared account and stores that account's id.
        // The charge action string records whether the cost lands on the personal account
        // ("PERSONAL") or the shared one ("SHARED").
        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
        user.getAttributes().setLong("auto-charge-shared-account-id", a.getId());
        if (chargeToPersonal) {
            user.getAttributes().setString("select-account-charge-action", "PERSONAL");
        } else {
            user.getAttributes().setString("select-account-charge-action", "SHARED");
        }
        return true;
    }


    public boolean setUserAccountSelectionStandardPopup(String authToken, String userName,
                                                        boolean allowPersonal, boolean allowListSelection, boolean allowPinCode,
                                                        boolean allowPrintingAsOtherUser, boolean chargeToPersonalWhenSharedSelected) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountSelectionStandardPopup", userName);

        User user = getExistingUser(userName);
        // Switches the user to the standard selection popup, then stores the four allow flags and
        // the charge action in the user's attributes.
        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);

        user.getAttributes().setBoolean("can-charge-printing-to-personal-account", allowPersonal);
        user.getAttributes().setBoolean("can-charge-printing-to-account-from-list", allowListSelection);
        user.getAttributes().setBoolean("can-charge-printing-to-account-with-pin", allowPinCode);
        user.getAttributes().setBoolean("can-charge-printing-to-other-users", allowPrintingAsOtherUser);
        if (chargeToPersonalWhenSharedSelected) {
            user.getAttributes().setString("select-account-charge-action", "PERSONAL");
        } else {
            user.getAttributes().setString("select-account-charge-action", "SHARED");
        }
        return true;
    }


    public boolean setUserAccountSelectionAutoChargePersonal(String authToken, String userName) {
        validateAuthToken(authToken);
        logAPIUse("setUserAccountSelectionAutoChargePersonal", userName);

        User user = getExistingUser(userName);
        // Only the mode attribute is changed. Previously stored popup flags or auto-charge account
        // ids are left in place.
        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        return true;
    }

    public String getPrinterProperty(String authToken, String serverName, String printerName, String propertyName) {
        validateAuthToken(authToken);
        // Normalisation happens before logging and validation, as in the user property getter.
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getPrinterProperty", serverName, printerName, propertyName);

        if (StringUtils.isBlank(serverName)) throw new ServiceException("The supplied server name was empty.");

        if (StringUtils.isBlank(printerName)) throw new ServiceException("The supplied printer name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        // Printers are addressed by server name plus printer name, and both must be non-blank
        // before this lookup.
        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null)
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");

        PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        switch (property) {
            case Disabled:
                // Reports whether the printer is disabled at this moment, which can differ from
                // the stored disabled flag when a timed disable has expired.
                return String.valueOf(p.isCurrentlyDisabled());

            case PrintStatsJobCount:
                return String.valueOf(p.getPrintStatistics().getTotalJobs());

            case PrintStatsPageCount:
                return String.valueOf(p.getPrintStatistics().getTotalPages());

            case CostModel:
                return p.getChargeType().getName();

            case Custom1:
                // Custom fields are returned as stored and are not trimmed like the user string
                // fields, so an unset field may come back as null.
                return p.getCustomField1();

            case Custom2:
                return p.getCustomField2();

            case Custom3:
                return p.getCustomField3();

            case Custom4:
                return p.getCustomField4();

            case Custom5:
                return p.getCustomField5();

            case Custom6:
                return p.getCustomField6();

            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }
    }

    public boolean setPrinterProperty(String authToken, String serverName, String printerName, String propertyName, String propertyValue) {
        validateAuthToken(authToken);
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("setPrinterProperty", serverName, printerName, propertyName, propertyValue);

        if (StringUtils.isBlank(serverName)) throw new ServiceException("The supplied server name was empty.");

        if (StringUtils.isBlank(printerName)) throw new ServiceException("The supplied printer name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null)
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");

        PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        switch (property) {
            case Disabled:
                // Any text other than "true" in any case disables nothing, that is, it enables the
                // printer.
                p.setDisabled(Boolean.valueOf(propertyValue));
                break;

            case Custom1:
                p.setCustomField1(propertyValue);
                break;

            case Custom2:
                p.setCustomField2(propertyValue);
                break;

            case Custom3:
                p.setCustomField3(propertyValue);
                break;

            case Custom4:
                p.setCustomField4(propertyValue);
                break;

            case Custom5:
                p.setCustomField5(propertyValue);
                break;

            case Custom6:
                p.setCustomField6(propertyValue);
                break;

            case OverrideUserLevelSettings:
                p.getAttributes().setBoolean("override-user-level-settings", Boolean.valueOf(propertyValue));
                break;

            case OverriderUserLevelSettingsChargeTo:
                // Sets which account a printer charges when user-level settings are overridden.
                // "[personal]" in any case selects the personal account and clears the shared
                // choice. Any other non-blank text is treated as a shared account name, such as
                // "Dept\Team", and its id is stored. A blank value turns both choices off but
                // leaves any stored id.
                if (!StringUtils.isBlank(propertyValue)) {
                    if (propertyValue.equalsIgnoreCase("[personal]")) {
                        p.getAttributes().setBoolean("override-no-popup-charge-personal", true);
                        p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
                        p.getAttributes().setLong("override-no-popup-charge-shared-id", -1L);
                    } else {
                        // The shared flag is set before the account lookup. An unknown name throws
                        // before savePrinter runs, so this call does not persist the flag.
                        p.getAttributes().setBoolean("override-no-popup-charge-shared", true);
                        Account a = getExistingSharedAccount(propertyValue);
                        p.getAttributes().setLong("override-no-popup-charge-shared-id", a.getId());
                        p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
                    }
                } else {
                    p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
                    p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
                }
                break;

            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }
        // Reached by every valid case, so each successful property change is saved once.
        getPrinterManager().savePrinter(p);
        return true;
    }

    public Vector<String> listPrinters(String authToken, int offset, int limit) {
        validateAuthToken(authToken);
        logAPIUse("listPrinters", offset, limit);

        // Offset and limit are passed straight to the printer manager, which decides how they page
        // through the names.
        return new Vector<String>(getPrinterManager().getPrinterNames(offset, limit));
    }


    public boolean setPrinterCostSimple(String authToken, String serverName, String printerName, double costPerPage) {
        validateAuthToken(authToken);
        logAPIUse("setPrinterCostSimple", serverName, printerName, costPerPage);

        if (StringUtils.isBlank(serverName)) throw new ServiceException("The supplied server name was empty.");

        if (StringUtils.isBlank(printerName)) throw new ServiceException("The supplied printer name was empty.");

        // A negative cost is refused, while zero is allowed for free printing.
        if (costPerPage < 0) throw new ServiceException("Invalid page cost.");

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null)
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");

        // Setting a simple cost also switches the printer to the SIMPLE charge model, replacing
        // whatever model it used before.
        p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
        p.setDefaultCost(costPerPage);

        getPrinterManager().savePrinter(p);
        return true;
    }


    public double getPrinterCostSimple(String authToken, String serverName, String printerName) {
        validateAuthToken(authToken);
        logAPIUse("getPrinterCostSimple", serverName, printerName);

        if (StringUtils.isBlank(serverName)) throw new ServiceException("The supplied server name was empty.");

        if (StringUtils.isBlank(printerName)) throw new ServiceException("The supplied printer name was empty.");

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null)
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");

        // A single per-page cost exists only under the SIMPLE model. Any other model throws and
        // names the model in use.
        if (!p.getChargeType().equals(PrinterChargeTypeEnum.SIMPLE)) {
            throw new ServiceException("This printer is configured to use an other charging model: " +
                    p.getChargeType().getName());
        }

        return p.getDefaultCost();
    }


    public boolean resetPrinterCounts(String authToken, String serverName, String printerName, String resetBy) {
        validateAuthToken(authToken);
        logAPIUse("resetPrinterCounts", serverName, printerName, resetBy);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }
        // Only the printer's print statistics are reset, recording who reset them, and the printer
        // is then saved.
        p.getPrintStatistics().resetAllCounts(resetBy);
        getPrinterManager().savePrinter(p);
        return true;
    }


    public boolean addPrinterGroup(String authToken, String serverName, String printerName, String printerGroupName) {
        validateAuthToken(authToken);
        logAPIUse("addPrinterGroup", serverName, printerName, printerGroupName);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }
        // Adds a single group name without trimming it. Existing groups on the printer are kept.
        List<String> groupNames = new ArrayList<String>();
        groupNames.add(printerGroupName);
        getPrinterManager().addGroupsToPrinter(p.getId(), groupNames);
        return true;

    }

    public boolean setPrinterGroups(String authToken, String serverName, String printerName, String printerGroupNames) {
        validateAuthToken(authToken);
        logAPIUse("setPrinterGroups", serverName, printerName, printerGroupNames);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }
        // Replaces the printer's groups with a comma-separated list. Empty segments are dropped
        // but names are not trimmed, so "a,,b" gives [a, b] while "a, b" gives [a, " b"].
        String[] groupNames = printerGroupNames.split(",");
        List<String> printerGroupList = new ArrayList<String>();

        for (String printerGroupName : groupNames) {
            if (printerGroupName.length() != 0) {
                printerGroupList.add(printerGroupName);
            }
        }

        // Missing groups are added first, then every group not in the list is removed, leaving the
        // printer with exactly the listed groups.
        getPrinterManager().addGroupsToPrinter(p.getId(), printerGroupList);
        getPrinterManager().retainPrinterGroups(p.getId(), printerGroupList);
        return true;

    }

    public boolean enablePrinter(String authToken, String serverName, String printerName) {
        validateAuthToken(authToken);
        logAPIUse("enablePrinter", serverName, printerName);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }
        // Re-enables the printer object, which is then saved. An unknown printer throws before any
        // change.
        p.enablePrinter();
        getPrinterManager().savePrinter(p);
        return true;
    }


    public boolean disablePrinter(String authToken, String serverName, String printerName, int disableMins) {
        validateAuthToken(authToken);
        logAPIUse("disablePrinter", serverName, printerName, disableMins);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }
        // The printer object handles the duration, and the save persists it.
        p.disablePrinter(disableMins);
        getPrinterManager().savePrinter(p);
        return true;
    }


    /* If "[All Printers]" then delete every printer registered on the
     * print server. */
    public boolean deletePrinter(String authToken, String serverName, String printerName) {
        validateAuthToken(authToken);
        logAPIUse("deletePrinter", serverName, printerName);

        // The literal "[All Printers]", compared ignoring case, deletes every printer registered
        // under the server name. A server with no printers is reported as an error rather than
        // silently succeeding.
        if (printerName.compareToIgnoreCase("[All Printers]") == 0) {
            PrinterFilter f = new PrinterFilter();
            f.setServerName(serverName);
            // Uses the whole-list form of the query, with no sort column and -1 for both paging
            // arguments, as elsewhere in this class.
            List<Printer> printers = getPrinterManager().findPrinters(f, null, true, -1, -1);
            if (printers.isEmpty()) {
                throw new ServiceException("No printers were found on the server named '" + serverName + "'.");
            }
            for (Printer printer : printers) {
                getPrinterManager().deletePrinter(printer);
            }
        } else {
            Printer p = getPrinterManager().getPrinter(serverName, printerName);
            if (p == null) {
                throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
            }
            getPrinterManager().deletePrinter(p);
        }
        return true;
    }

    public boolean renamePrinter(String authToken, String serverName, String printerName, String newServerName, String newPrinterName) {
        validateAuthToken(authToken);
        logAPIUse("renamePrinter", serverName, printerName, newServerName, newPrinterName);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }
        // The printer manager performs the rename. This method only confirms that the current
        // printer exists.
        getPrinterManager().renamePrinter(p, newServerName, newPrinterName);
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean addPrinterAccessGroup(String authToken, String serverName, String printerName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("addPrinterAccessGroup", serverName, printerName, groupName);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        // The name is trimmed before lookup. Unlike getExistingGroup, this uses the manager
        // directly, so display names of the built-in groups are not translated.
        groupName = StringUtils.trimToEmpty(groupName);
        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' could not be found.");
        }

        // The all-users group grants access to everyone, so adding it is accepted as a no-op that
        // returns true.
        if (!g.isAllUsersGroup()) {
            // Only the first group access-list filter found is changed. Adding activates the
            // filter, and adding a group already listed throws. If the printer has no such filter,
            // nothing changes and true is still returned.
            List<PrintEventFilter> filters = p.getPrintEventFilters(false);
            for (PrintEventFilter filter : filters) {
                if (filter instanceof GroupACLPrintFilter) {
                    List<String> allowedGroups = ((GroupACLPrintFilter) filter).getAllowedGroups();
                    if (!allowedGroups.contains(groupName)) {
                        filter.setActive(true);
                        allowedGroups.add(groupName);
                        ((GroupACLPrintFilter) filter).setAllowedGroups(allowedGroups);
                        filter.save(p);
                    } else {
                        throw new ServiceException("Group '" + groupName + "' is already listed in the " +
                                "printer group access list.");
                    }
                    break;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean removePrinterAccessGroup(String authToken, String serverName, String printerName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("removePrinterAccessGroup", serverName, printerName, groupName);

        Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        groupName = StringUtils.trimToEmpty(groupName);
        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' could not be found.");
        }

        if (!g.isAllUsersGroup()) {
            // Only the first group access-list filter is changed. A group not on the list throws,
            // and the filter's active state is left as it was even when its list becomes empty.
            List<PrintEventFilter> filters = p.getPrintEventFilters(true);
            for (PrintEventFilter filter : filters) {
                if (filter instanceof GroupACLPrintFilter) {
                    List<String> allowedGroups = ((GroupACLPrintFilter) filter).getAllowedGroups();
                    if (allowedGroups.contains(groupName)) {
                        allowedGroups.remove(groupName);
                        ((GroupACLPrintFilter) filter).setAllowedGroups(allowedGroups);
                        filter.save(p);
                    } else {
                        throw new ServiceException("Group '" + groupName + "' is not listed in the " +
                                "printer group access list.");
                    }
                    break;
                }
            }
        }
        return true;
    }


    public boolean disablePrintingForUser(String authToken, String userName, int disableMins) {
        validateAuthToken(authToken);
        logAPIUse("disablePrintingForUser", userName, disableMins);

        User u = getExistingUser(userName);
        // The user object applies the timed disable for the given minutes, and the user is then
        // saved.
        u.disablePrinting(disableMins);
        getUserManager().saveUser(u);
        return true;
    }


    public boolean addNewGroup(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("addNewGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        // Adding an existing group succeeds without starting a sync, so repeated calls are
        // harmless.
        if (getGroupManager().getGroup(groupName) != null) {
            logger.debug("Asked to add the group '" + groupName + "', but the group already existed.");
            return true;
        }

        getGroupManager().createGroup(groupName);
        // A new group is created and then synced in the background. The status object is both
        // stored for getTaskStatus and passed to the sync method.
        _currentTaskStatus = new TaskStatus("Syncronizing new group: " + groupName, TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(
                _currentTaskStatus, getSynchronisationManager(),
                "syncGroup", new Object[]{groupName, _currentTaskStatus}, 500);
        return true;
    }

    public boolean syncGroup(String authToken, final String groupName) {
        validateAuthToken(authToken);
        logAPIUse("syncGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The supplied group name does not exist.");
        }
        // A local final copy of the status is captured by the task, so the task keeps reporting to
        // its own status even if another call replaces _currentTaskStatus.
        final TaskStatus status = new TaskStatus("Syncronizing new group: " + groupName, TaskStatus.getUniqueTaskID());
        _currentTaskStatus = status;
        getBackgroundTaskManager().addSingleRunTask(status, new Runnable() {
            public void run() {
                getSynchronisationManager().syncGroup(groupName, status);
            }
        });
        return true;
    }


    public boolean removeGroup(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("removeGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }
        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The supplied group name does not exist.");
        }
        // Special groups, such as the built-in ones, cannot be deleted through this call.
        if (g.isSpecialGroup()) {
            throw new ServiceException("The supplied group name is a special group and cannot be deleted.");
        }
        getGroupManager().deleteGroup(g);
        return true;
    }


    public Vector<String> listUserGroups(String authToken, int offset, int limit) {
        validateAuthToken(authToken);
        logAPIUse("listUserGroups", offset, limit);

        // Returns group names paged by the group manager. getUserGroups, in contrast, returns
        // display names.
        return new Vector<String>(getGroupManager().getGroupNames(offset, limit));
    }

    public Vector<String> getUserGroups(String authToken, String userName) {
        validateAuthToken(authToken);
        logAPIUse("getUserGroups", userName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }

        Vector<String> groups = new Vector<String>();
        User usr = getExistingUser(userName);

        for (Group group : usr.getGroups()) {

            // The built-in All Users group is not listed.
            if (group.getGroupName().equals("!!All Users!!")) {
                continue;
            }

            groups.add(group.getDisplayName());
        }

        return groups;
    }

    public boolean isGroupExists(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("isGroupExists", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }
        // A blank name throws, while a non-blank unknown name gives false.
        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            return false;
        } else {
            return true;
        }
    }


    public boolean setGroupQuota(String authToken,
                                 String groupName, double quotaAmount,
                                 String period, double quotaMaxAccumulation) {
        validateAuthToken(authToken);
        logAPIUse("setGroupQuota", groupName, quotaAmount, period, quotaMaxAccumulation);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty.");
        }
        if (StringUtils.isBlank(period)) {
            throw new ServiceException("The supplied schedule period is empty.");
        }

        // The period text is upper-cased before the enum lookup. An unknown value, or CUSTOM, is
        // refused before the group is loaded.
        SchedulePeriodEnum periodEnum = SchedulePeriodEnum.getEnum(StringUtils.upperCase(period));
        if (periodEnum == null) {
            throw new ServiceException("The supplied schedule period '" + period + "' is invalid or unsupported.");
        }
        if (periodEnum.equals(SchedulePeriodEnum.CUSTOM)) {
            throw new ServiceException("CUSTOM period is current unsupported via this API.");
        }
        // A negative amount is refused, while zero is allowed.
        if (quotaAmount < 0) {
            throw new ServiceException("Invalid quotaAmount amount.");
        }

        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The group '" + groupName + "' does not exist.");
        }
        g.setSchedulePeriod(periodEnum);
        g.setScheduleAmount(quotaAmount);
        // Any value of zero or less is stored as 0. For example, -5 becomes 0 and 20 stays 20.
        if (quotaMaxAccumulation > 0) {
            g.setMaxAccumulationBalance(quotaMaxAccumulation);
        } else {
            g.setMaxAccumulationBalance(0);
        }
        getGroupManager().saveGroup(g);
        return true;
    }

    public Hashtable<String, Object> getGroupQuota(String authToken, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("getGroupQuota", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty.");
        }

        Group g = getGroupManager().getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The group '" + groupName + "' does not exist.");
        }

        // Keys are fixed as QuotaAmount, QuotaPeriod, which holds the period's name, and
        // QuotaMaxAccumulation.
        Hashtable<String, Object> r = new Hashtable<String, Object>();
        r.put("QuotaAmount", g.getScheduleAmount());
        r.put("QuotaPeriod", g.getSchedulePeriod().getName());
        r.put("QuotaMaxAccumulation", g.getMaxAccumulationBalance());
        return r;
    }


    public Hashtable<String, Object> getTaskStatus() {
        String COMPLETED = "completed";
        String MESSAGE = "message";

        Hashtable<String, Object> r = new Hashtable<String, Object>();
        // No token is required. With no tracked task since this handler was created, it reports
        // completed with an empty message.
        if (_currentTaskStatus == null) {
            r.put(COMPLETED, true);
            r.put(MESSAGE, "");
            return r;
        } else {
            // Reads the field twice, so a task started between the two reads could mix the
            // completion state of one status with the message of the next.
            r.put(COMPLETED, _currentTaskStatus.isComplete());
            r.put(MESSAGE, StringUtils.trimToEmpty(_currentTaskStatus.getStatusMessage()));
        }
        return r;
    }


    public boolean performOnlineBackup(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("performOnlineBackup");
        // No status object is stored, so getTaskStatus does not follow the backup.
        getBackgroundTaskManager().addSingleRunTask(getSystemManager(), "backupDatabaseNow", null, 500);
        return true;
    }


    public boolean performGroupSync(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("performGroupSync");
        // The status is stored before queuing, so a caller polling right after this returns sees
        // this sync rather than an older task.
        _currentTaskStatus = new TaskStatus("Group Sync", TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(_currentTaskStatus,
                getSynchronisationManager(), "syncAllGroups", new Object[]{_currentTaskStatus}, 500);
        return true;
    }

    public boolean performUserAndGroupSync(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("performUserAndGroupSync");

        final TaskStatus status = new TaskStatus("User and Group Sync", TaskStatus.getUniqueTaskID());
        _currentTaskStatus = status;
        // The update-details setting is read now, when the call is made, not when the task runs.
        // deleteUsers is fixed to false.
        final boolean updateDetails = getConfigManager().getBoolean("user-source.update-user-details");
        getBackgroundTaskManager().addSingleRunTask(status, new Runnable() {
            public void run() {
                getSynchronisationManager().syncUsersAndGroups(false, updateDetails, status);
            }
        });
        return true;
    }

    public boolean performUserAndGroupSyncAdvanced(String authToken, final boolean deleteUsers, final boolean updateUserDetails) {
        validateAuthToken(authToken);
        logAPIUse("performUserAndGroupSyncAdvanced", deleteUsers, updateUserDetails);

        final TaskStatus status = new TaskStatus("User and Group Sync Advanced", TaskStatus.getUniqueTaskID());
        _currentTaskStatus = status;
        getBackgroundTaskManager().addSingleRunTask(status, new Runnable() {
            public void run() {
                // deleteUsers and updateUserDetails come straight from the caller, and deleting
                // users is possible only through this variant.
                getSynchronisationManager().syncUsersAndGroups(deleteUsers, updateUserDetails, status);
            }
        });

        return true;
    }

    public boolean addNewUsers(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("addNewUsers");

        // The background task receives the status object as its only argument and is the tracked
        // task until another call replaces it.
        _currentTaskStatus = new TaskStatus("Add New Users", TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(_currentTaskStatus,
                getSynchronisationManager(), "addNewUsers",
                new Object[]{_currentTaskStatus}, 500);
        return true;
    }


    public boolean addNewUser(String authToken, String username) {
        validateAuthToken(authToken);
        logAPIUse("addNewUser", username);

        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }
        // Creation goes through the shared helper with a true flag. Its outcome is not inspected,
        // so this returns true whenever the helper does not throw.
        ServiceUtils.createUserIfRequired(getUserManager(), username, true);
        return true;
    }

    public boolean addNewInternalUser(String authToken, String username, String password,
                                      String fullName, String email, String cardId, String pin) {
        validateAuthToken(authToken);
        // The password and PIN are masked in the log, while the other fields are logged as given.
        logAPIUse("addNewInternalUser", username, "[password hidden]", fullName, email, cardId, "[pin hidden]");

        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }

        if (StringUtils.isBlank(password)) {
            throw new ServiceException("The password supplied was empty.");
        }

        // Card uniqueness is checked before the user is created, so a clash leaves no half-created
        // user.
        if (!getUserManager().isCardNumberUnique(username, cardId)) {
            throw new ServiceException("Could not add user " + username +
                    " as specified card/ID number '" + cardId + "' is already in use (must be unique).");
        }

        UserManagerImpl.UserCreationEnum result = ServiceUtils.createInternalUser(getUserManager(), username, password);
        // Only a newly created user gets the optional fields, and blank ones are skipped. An
        // existing name throws. Any other creation result is logged at debug level and reported as
        // a generic error.
        if (result == UserManagerImpl.UserCreationEnum.CREATED) {
            User u = getExistingUser(username);
            if (StringUtils.isNotBlank(fullName)) u.setFullName(fullName);
            if (StringUtils.isNotBlank(email)) u.setEmail(email);
            if (StringUtils.isNotBlank(cardId)) u.setCardNumber(cardId);
            if (StringUtils.isNotBlank(pin)) u.getAttributes().setString("card-pin", pin);
            getUserManager().saveUser(u);

            return true;
        } else if (result == UserManagerImpl.UserCreationEnum.EXISTS) {
            throw new ServiceException("A username with this name already exists (name must be unique): " + username);
        } else {
            logger.debug("Unexpected error creating internal user: " + result);
            throw new ServiceException("Unexpected error creating internal user.");
        }
    }

    public boolean addNewSharedAccount(String authToken, String sharedAccountName) {
        validateAuthToken(authToken);
        logAPIUse("addNewSharedAccount", sharedAccountName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        Account a = null;
        String[] name = Account.splitSharedAccountDisplayName(sharedAccountName);

        // "Parent" alone gives a top-level account. "Parent\Sub" creates a sub-account under an
        // existing top-level parent, whose sub name is "". A missing parent throws.
        if (name[1].equals("")) {
            a = new Account(name[0], AccountTypeEnum.SHARED);
        } else {
            Account parent = getAccountManager().getSharedAccountByName(name[0], "");
            if (parent == null) {
                throw new ServiceException("The parent account '" + name[0] + "' was not found.");
            }
            a = new Account(parent, name[1]);
        }

        // Uniqueness is checked on the unsaved object, so a clash stops before anything is stored.
        if (!getAccountManager().checkSharedAccountNameForUniqueness(a)) {
            throw new ServiceException("A shared account with the same name already exists (name must be unique): "
                    + sharedAccountName);
        }

        // The new account takes its security settings from the template account before its first
        // save.
        getAccountManager().copySharedAccountSecurity(getAccountManager().getTemplateAccount(), a);
        getAccountManager().saveAccount(a);

        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                "ApiRPCHandler.created-shared-account", new String[]{a.getDisplayName()});
        return true;
    }


    public String getSharedAccountProperty(String authToken, String sharedAccountName, String propertyName) {
        validateAuthToken(authToken);
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getSharedAccountProperty", sharedAccountName, propertyName);

        if (StringUtils.isBlank(sharedAccountName)) throw new ServiceException("The supplied account name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        // The account must exist, and its name is resolved through the same backslash split as
        // everywhere else.
        Account a = getExistingSharedAccount(sharedAccountName);
        return getSharedAccountPropertyValue(a, propertyName);
    }

    private String getSharedAccountPropertyValue(Account a, String propertyName) {
        SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        switch (property) {
            case AccessGroups:
                // Group and user lists are rendered by the Group and User classes' own toString
                // helpers.
                return Group.toString(a.getGroups());

            case AccessUsers:
                return User.toString(a.getUsers());

            case Balance:
                return String.valueOf(a.getBalance());

            case CommentOption:
                return a.getComments().getName();

            case Disabled:
                // Reports the account's current disabled state, which may differ from the stored
                // flag when a timed disable has ended.
                return String.valueOf(a.isCurrentlyDisabled());

            case InvoiceOption:
                return a.getInvoicing().getName();

            case Notes:
                return StringUtils.trimToEmpty(a.getNotes());

            case Pin:
                // Parent accounts return the parent PIN, sub-accounts the sub PIN.
                if (a.isParentAccount()) {
                    return StringUtils.trimToEmpty(a.getParentPin());
                } else {
                    return StringUtils.trimToEmpty(a.getSubPin());
                }

            case Restricted:
                return String.valueOf(a.isRestricted());

            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }
    }


    public Vector<String> getSharedAccountProperties(String authToken, String sharedAccountName, Vector<String> propertyNames) {
        validateAuthToken(authToken);
        logAPIUse("getSharedAccountProperties", sharedAccountName, propertyNames);

        if (StringUtils.isBlank(sharedAccountName)) throw new ServiceException("The supplied account name was empty.");

        // Reads happen in request order, and one bad name aborts the whole call, as in
        // getUserProperties.
        Account a = getExistingSharedAccount(sharedAccountName);
        Vector<String> propertyValues = new Vector<String>();
        for (String propertyName : propertyNames) {
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();

            if (StringUtils.isBlank(propertyName))
                throw new ServiceException("The supplied property name was empty.");

            propertyValues.add(getSharedAccountPropertyValue(a, propertyName));
        }

        return propertyValues;
    }


    public boolean setSharedAccountProperties(String authToken, String sharedAccountName, Vector<Vector<String>> propertyNamesAndValues) {
        validateAuthToken(authToken);
        // Values are logged as given, including PINs.
        logAPIUse("setSharedAccountProperties", sharedAccountName, propertyNamesAndValues);

        if (StringUtils.isBlank(sharedAccountName)) throw new ServiceException("The supplied account name was empty.");

        Account a = getExistingSharedAccount(sharedAccountName);
        // Each pair needs two entries and is applied and saved separately. A failure part way
        // leaves the earlier pairs applied.
        for (List<String> propertyNameAndValue : propertyNamesAndValues) {
            String propertyName = propertyNameAndValue.get(0);
            String propertyValue = propertyNameAndValue.get(1);
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();

            if (StringUtils.isBlank(propertyName))
                throw new ServiceException("The supplied property name was empty.");

            setSharedAccountPropertyValue(a, propertyName, propertyValue);
        }
        return true;
    }

    private boolean setSharedAccountPropertyValue(Account a, String propertyName, String propertyValue) {
        SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
        if (property == null)
            throw new ServiceException("The property '" + propertyName + "' is not valid.");

        // Set only by changes that client account lists depend on, such as access, options,
        // disabled state and PIN. Notes, balance and restricted leave the shared last-modified
        // time alone.
        boolean clientSettingsModified = false;
        switch (property) {
            case AccessGroups:

                // Get the group list to add and remove and do the add and remove.
                List<Group> groups = new ArrayList<Group>();
                // Replace semantics: the list given becomes the full access list. For example,
                // existing {A, B} with value "B,C" links C and unlinks A.
                List<Group> existingGroups = a.getGroups();

                // Does value contain a group/group list?
                if (StringUtils.isNotBlank(propertyValue)) {

                    // Split the property value into individual group names.
                    for (String groupName : propertyValue.split(",")) {
                        // Find the group object by name and add it to the list.
                        Group g = getExistingGroup(StringUtils.trimToEmpty(groupName));
                        groups.add(g);
                    }

                    // Add groups if required.
                    for (Group group : groups) {
                        if (!existingGroups.contains(group)) {
                            getAccountManager().linkAccountToGroup(a, group);
                            clientSettingsModified = true;
                        }
                    }

                    // Remove groups if required.
                    for (Group group : existingGroups) {
                        if (!groups.contains(group)) {
                            getAccountManager().unlinkAccountToGroup(a, group);
                            clientSettingsModified = true;
                        }
                    }

                } else {
                    // Value is empty, so remove all existing groups.
                    for (Group group : existingGroups) {
                        getAccountManager().unlinkAccountToGroup(a, group);
                        clientSettingsModified = true;
                    }
                }
                break;

            case AccessUsers:

                // Get the user list to add and remove and do the add and remove.
                List<User> users = new ArrayList<User>();
                List<User> existingUsers = a.getUsers();

                // Does value contain a user/user list?
                if (StringUtils.isNotBlank(propertyValue)) {

                    // Split the property value into individual user names.
                    for (String userName : propertyValue.split(",")) {
                        // Find the user object by name and add it to the list.
                        User u = getExistingUser(userName);
                        users.add(u);
                    }

                    // Add users if required.
                    for (User user : users) {
                        if (!existingUsers.contains(user)) {
                            getAccountManager().linkAccountToUser(a, user);
                            clientSettingsModified = true;
                        }
                    }

                    // Remove users if required.
                    for (User user : existingUsers) {
                        if (!users.contains(user)) {
                            getAccountManager().unlinkAccountToUser(a, user);
                            clientSettingsModified = true;
                        }
                    }

                } else {
                    // Value is empty, so remove all existing users.
                    for (User user : existingUsers) {
                        getAccountManager().unlinkAccountToUser(a, user);
                        clientSettingsModified = true;
                    }
                }
                break;

            case Balance:
                double balance;
                try {
                    balance = Double.valueOf(propertyValue);
                } catch (Exception exc) {
                    throw new ServiceException("Balance '" + propertyValue + "' (for account '" + a.getDisplayName() + "') is not valid.");
                }

                // The parsed value is written as an absolute balance with an ADJUST transaction
                // and an empty comment.
                getAccountManager().setBalance(a, balance, AccountTransactionType.ADJUST, "");
                break;

            case CommentOption:
                // The text must match a comment option known to AccountCommentOption. Otherwise
                // the call throws and nothing is saved.
                AccountCommentOption aco = AccountCommentOption.getEnum(propertyValue);
                if (aco == null) {
                    throw new ServiceException("Account comment option '" + propertyValue + "' is not valid.");
                }
                a.setComments(aco);
                clientSettingsModified = true;
                break;

            case Disabled:
                a.setDisabled(Boolean.valueOf(propertyValue));
                clientSettingsModified = true;
                break;

            case InvoiceOption:
                // The text must match an invoice option known to AccountInvoiceOption. Otherwise
                // the call throws and nothing is saved.
                AccountInvoiceOption aio = AccountInvoiceOption.getEnum(propertyValue);
                if (aio == null) {
                    throw new ServiceException("Account invoice option '" + propertyValue + "' is not valid.");
                }
                a.setInvoicing(aio);
                clientSettingsModified = true;
                break;

            case Notes:
                a.setNotes(propertyValue);
                break;

            case Pin:
                // Parent accounts hold a parent PIN and sub-accounts a sub PIN. The new PIN is set
                // first so the uniqueness check can see it. On a clash the old PIN is restored on
                // the object before throwing, so the object held in memory keeps its previous PIN.
                if (a.isParentAccount()) {
                    String originalPin = a.getParentPin();
                    a.setParentPin(propertyValue);
                    if (!getAccountManager().checkPinForUniqueness(a)) {
                        a.setParentPin(originalPin);
                        throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
                    }
                } else {
                    String originalPin = a.getSubPin();
                    a.setSubPin(propertyValue);
                    if (!getAccountManager().checkPinForUniqueness(a)) {
                        a.setSubPin(originalPin);
                        throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
                    }
                }

                clientSettingsModified = true;
                break;

            case Restricted:
                a.setRestricted(Boolean.valueOf(propertyValue));
                break;

            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }
        // Every valid case that does not throw is saved. The last-modified time is bumped
        // afterwards only if a client-visible setting changed.
        getAccountManager().saveAccount(a);

        if (clientSettingsModified) {
            // Mark shared accounts as modified so clients pick up the change.
            getAccountManager().updateSharedAccountLastModifiedTime();
        }
        return true;
    }

    /*
     * sharedAccountName is the name as seen as something like:
     * "New Parent Account\New Sub-Account" with the "\" separating.
     *
     */
    public boolean setSharedAccountProperty(String authToken, String sharedAccountName, String propertyName, String propertyValue) {
        validateAuthToken(authToken);
        // Unlike the getter, the raw property name is logged here, before it is normalised.
        logAPIUse("setSharedAccountProperty", sharedAccountName, propertyName, propertyValue);

        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        if (StringUtils.isBlank(sharedAccountName)) throw new ServiceException("The supplied account name was empty.");

        if (StringUtils.isBlank(propertyName)) throw new ServiceException("The supplied property name was empty.");

        Account a = getExistingSharedAccount(sharedAccountName);
        return setSharedAccountPropertyValue(a, propertyName, propertyValue);
    }

    public boolean addSharedAccountAccessUser(String authToken, String sharedAccountName, String userName) {
        validateAuthToken(authToken);
        logAPIUse("addSharedAccountAccessUser", sharedAccountName, userName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        Account account = getExistingSharedAccount(sharedAccountName);
        User user = getExistingUser(userName);
        // The link is made even if it already exists. The last-modified time is bumped so clients
        // refresh their lists.
        getAccountManager().linkAccountToUser(account, user);
        getAccountManager().updateSharedAccountLastModifiedTime();
        return true;
    }


    public boolean removeSharedAccountAccessUser(String authToken, String sharedAccountName, String userName) {
        validateAuthToken(authToken);
        logAPIUse("removeSharedAccountAccessUser", sharedAccountName, userName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        Account account = getExistingSharedAccount(sharedAccountName);
        User user = getExistingUser(userName);
        // The shared last-modified time is bumped after unlinking, just as after linking.
        getAccountManager().unlinkAccountToUser(account, user);
        getAccountManager().updateSharedAccountLastModifiedTime();
        return true;
    }


    public boolean addSharedAccountAccessGroup(String authToken, String sharedAccountName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("addSharedAccountAccessGroup", sharedAccountName, groupName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        Account account = getExistingSharedAccount(sharedAccountName);
        // The group name is not blank-checked here, and the lookup accepts the built-in groups'
        // display names.
        getAccountManager().linkAccountToGroup(account, getExistingGroup(groupName));
        getAccountManager().updateSharedAccountLastModifiedTime();
        return true;
    }


    public boolean removeSharedAccountAccessGroup(String authToken, String sharedAccountName, String groupName) {
        validateAuthToken(authToken);
        logAPIUse("removeSharedAccountAccessGroup", sharedAccountName, groupName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }

        // Both names must be non-blank, and both entities must exist before the link is removed.
        Account account = getExistingSharedAccount(sharedAccountName);
        Group group = getExistingGroup(groupName);
        getAccountManager().unlinkAccountToGroup(account, group);
        getAccountManager().updateSharedAccountLastModifiedTime();
        return true;
    }


    /*
     * Starts a background sync of shared accounts against the given import file.
     * When test is true the sync is only a trial run.
     */
    public String batchImportSharedAccounts(String authToken, String importFilePath, boolean test, final boolean deleteNonExistentAccounts) {
        validateAuthToken(authToken);
        logAPIUse("batchImportSharedAccounts", importFilePath, test, deleteNonExistentAccounts);

        // The file is checked in the calling thread, so a bad path fails the call instead of the
        // background task.
        validateFileReadability(importFilePath);

        // Only real runs are recorded in the application log, while trial runs are not.
        if (test == false)
            getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                    "ApiRPCHandler.initiated-account-sync", new String[]{});

        _currentTaskStatus = new TaskStatus("Batch Shared Account Import", TaskStatus.getUniqueTaskID());
        // The status object is passed as the first argument of the sync method. Elsewhere in this
        // class, sync methods receive it as the last argument.
        getBackgroundTaskManager().addSingleRunTask(getAccountSyncOperations(), "syncAccountsAgainstFile",
                new Object[]{_currentTaskStatus, importFilePath, Boolean.valueOf(test), Boolean.valueOf(deleteNonExistentAccounts)}, 500);
        return "Operation started in the background";
    }

    public boolean batchImportUsers(String authToken, String importFile, boolean createNewUsers) {
        validateAuthToken(authToken);
        logAPIUse("batchUserDataImport", importFile, createNewUsers);

        // The file is checked synchronously. Creation of new users is left to the background
        // import, controlled by the flag.
        validateFileReadability(importFile);

        _currentTaskStatus = new TaskStatus("Batch User Data Import", TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(
                _currentTaskStatus, getSynchronisationManager(),
                "processBatchUserDataImportFile",
                new Object[]{importFile, Boolean.valueOf(createNewUsers), _currentTaskStatus}, 500);
        return true;
    }


    public boolean batchImportInternalUsers(String authToken, String importFile,
                                            boolean overwriteExistingPasswords, boolean overwriteExistingPINs) {
        validateAuthToken(authToken);
        logAPIUse("batchImportInternalUsers", importFile, overwriteExistingPasswords, overwriteExistingPINs);

        validateFileReadability(importFile);

        // The internal-user import requires the internal users feature to be enabled. The file is
        // checked before that setting.
        if (!getConfigManager().getBoolean("internal-users.enable")) {
            throw new ServiceException("The internal user batch import was not run because " +
                    "the 'Internal Users' feature is not enabled.  To import internal " +
                    "users first enable the 'Internal Users' option. To import " +
                    "standard users standard user import.");
        }

        _currentTaskStatus = new TaskStatus("Batch Internal User Import", TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(
                _currentTaskStatus, getSynchronisationManager(),
                "processBatchInternalUserImportFile",
                new Object[]{importFile, Boolean.valueOf(overwriteExistingPasswords), Boolean.valueOf(overwriteExistingPINs), _currentTaskStatus}, 500);
        return true;
    }

    public boolean batchImportUserCardIdNumbers(
            String authToken, String importFile,
            boolean overwriteExistingPINs) {
        validateAuthToken(authToken);
        logAPIUse("batchImportUserCardIdNumbers", importFile, overwriteExistingPINs);

        validateFileReadability(importFile);

        // Queued and tracked like the other imports. The PIN overwrite flag is passed through to
        // the import method.
        _currentTaskStatus = new TaskStatus("Batch User Card/ID Import", TaskStatus.getUniqueTaskID());
        getBackgroundTaskManager().addSingleRunTask(
                _currentTaskStatus, getSynchronisationManager(),
                "processBatchUserCardIDImportFile",
                new Object[]{importFile, Boolean.valueOf(overwriteExistingPINs), _currentTaskStatus}, 500);
        return true;
    }


    public boolean renameUserAccount(String authToken, String currentUserName, String newUserName) {
        validateAuthToken(authToken);
        logAPIUse("renameUserAccount", currentUserName, newUserName);

        // The helper renames the user. This method adds no checks of its own beyond the token.
        ServiceUtils.renameUser(getUserManager(), currentUserName, newUserName);
        return true;
    }

    public boolean deleteExistingUser(String authToken, String username) {
        validateAuthToken(authToken);
        logAPIUse("deleteExistingUser", username);

        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }
        // Only a blank name is refused here, and the user manager handles unknown names.
        getUserManager().deleteUser(username);
        return true;
    }


    public Vector<String> listUserAccounts(String authToken, int offset, int limit) {
        validateAuthToken(authToken);
        logAPIUse("listUserAccounts", offset, limit);

        return new Vector<String>(getUserManager().getUserNames(offset, limit));
    }

    public int getTotalUsers(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("getTotalUsers");

        // Returns the user manager's count as an int.
        return getUserManager().getTotalUsers();
    }


    public Vector<String> listSharedAccounts(String authToken, int offset, int limit) {
        validateAuthToken(authToken);
        logAPIUse("listSharedAccounts", offset, limit);
        SharedAccountFilter filter = new SharedAccountFilter();
        // Parents and sub-accounts are both listed, sorted by account name, with the template
        // account excluded.
        filter.setIncludeParentAccounts(true);
        filter.setIncludeSubAccounts(true);
        filter.setIncludeTemplateAccount(false);    // should never be included
        List<Account> accounts = getAccountManager().findSharedAccounts(filter, "accountName", false, offset, limit);
        Vector<String> accountNames = new Vector<String>(accounts.size());
        for (Account account : accounts) {
            accountNames.add(account.getDisplayName());
        }
        return accountNames;
    }

    public Vector<String> listUserSharedAccounts(String authToken, String userName, int offset, int limit) {
        validateAuthToken(authToken);
        logAPIUse("listUserSharedAccounts", userName, offset, limit);

        User u = getUserManager().getUser(userName);
        // An unknown user gives an empty list rather than an error.
        if (u == null) return new Vector<String>(0);
        // All of the user's shared accounts are fetched, and the offset and limit are applied to
        // that list in memory.
        List<Account> accounts = ListUtils.applyOffsetAndLimit(
                getAccountManager().getSharedAccountsForUser(u), offset, limit);
        Vector<String> accountNames = new Vector<String>(accounts.size());
        for (Account account : accounts) {
            accountNames.add(account.getDisplayName());
        }
        return accountNames;
    }

    public boolean renameSharedAccount(String authToken, String currentSharedAccountName, String newSharedAccountName) {
        validateAuthToken(authToken);
        logAPIUse("renameSharedAccount", currentSharedAccountName, newSharedAccountName);

        if (StringUtils.isBlank(currentSharedAccountName)) {
            throw new ServiceException("The current shared account name supplied was empty.");
        }

        if (StringUtils.isBlank(newSharedAccountName)) {
            throw new ServiceException("The new shared account name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(currentSharedAccountName);

        // Renaming a parent account also renames the parent name of all its sub accounts.
        // A sub account can only be renamed within its current parent.
        if (account.isParentAccount()) {
            if (newSharedAccountName.contains("\\")) {
                throw new ServiceException("A parent account cannot be renamed to a sub account");
            }
            List<Account> childAccounts = getAccountManager().getChildAccounts(account);
            for (Account child : childAccounts) {
                child.setParentName(newSharedAccountName);
            }
            account.setParentName(newSharedAccountName);
        } else {
            // A sub-account can be renamed only within its current parent, compared ignoring case.
            // For example, "Dept\Old" to "dept\New" sets the sub name to "New", while "Other\New"
            // is refused.
            String[] currentSplitName = Account.splitSharedAccountDisplayName(currentSharedAccountName);
            String[] newSplitName = Account.splitSharedAccountDisplayName(newSharedAccountName);

            if (newSplitName[0].compareToIgnoreCase(currentSplitName[0]) != 0) {
                throw new ServiceException("The accounts cannot be moved between parents");
            }
            if (StringUtils.isBlank(newSplitName[1])) {
                throw new ServiceException("The new shared account sub name was empty.");
            }
            account.setSubName(newSplitName[1]);
        }

        // Uniqueness is checked after the new name is applied to the objects in memory, so the
        // check sees the final display name.
        if (!getAccountManager().checkSharedAccountNameForUniqueness(account)) {
            throw new ServiceException("The account name: " + account.getDisplayName() + " is not unique.");
        }

        // Mark shared accounts as modified so clients refresh their account lists.
        getAccountManager().updateSharedAccountLastModifiedTime();
        return true;
    }


    public boolean deleteExistingSharedAccount(String authToken, String sharedAccountName) {
        validateAuthToken(authToken);
        logAPIUse("deleteExistingSharedAccount", sharedAccountName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }
        final Account account = getExistingSharedAccount(sharedAccountName);
        // Deleted by id. The original name is written to the application log afterwards.
        getAccountManager().deleteAccount(account.getId());

        // Mark shared accounts as modified so clients refresh their account lists.
        getAccountManager().updateSharedAccountLastModifiedTime();

        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                "ApiRPCHandler.deleted-shared-account",
                new String[]{sharedAccountName});
        return true;
    }


    public boolean isServerSetupComplete(String authToken) {
        // Does not check the token, and reports the setup-completed configuration flag.
        return getConfigManager().getBoolean("system.setup-completed");
    }


    public String useCard(String authToken, String userName, String cardNumber) {
        validateAuthToken(authToken);
        logAPIUse("useCard", userName, cardNumber);

        userName = StringUtils.trimToEmpty(userName);
        cardNumber = StringUtils.trimToEmpty(cardNumber);
        // Both names are trimmed before redeeming the card. The result enum's name is returned as
        // text for the caller to interpret.
        return getTopUpCardManager().useTopUpCard(userName, cardNumber).getName();
    }


    public boolean createUserClientAccountsFile(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("createUserClientAccountsFile");

        // Read the list of shared accounts, excluding the template account.
        SharedAccountFilter f = new SharedAccountFilter();
        f.setIncludeTemplateAccount(false);
        // PINs are written to the client file only when the PIN-visible setting is on, which
        // defaults to off.
        boolean sendPin = getConfigManager().getBoolean("account.pin-is-visible", false);

        List<Account> accounts = getAccountManager().findSharedAccounts(f, null, false, -1, -1);
        if (logger.isDebugEnabled())
            logger.debug("Retrieved " + accounts.size() + " " +
                    "accounts to save to client account file.");

        // Convert from internal accounts to 'flat' ClientAccounts.
        List<ClientAccount> clientAccounts = new ArrayList<ClientAccount>(accounts.size());
        for (Account account : accounts) {
            clientAccounts.add(account.sharedAccountToClientAccount(sendPin));
        }
        // The list of full account objects is dropped once the flat copies exist, leaving only the
        // lighter list during the file write.
        accounts = null;  // free resources

        // And write the account list to the client account file.
        try {
            // The file is written under the server data path at client/client-accounts.dat. A
            // write failure is logged and reported as false rather than thrown.
            File file = new File(ServerConfig.getInstance().getDataPath(), "client/client-accounts.dat");
            String fileName = file.getAbsolutePath();
            ClientAccountFile.writeClientAccountFile(fileName, clientAccounts, 3);
        } catch (Exception e) {
            logger.error("Error writing client account list file: " + e.getMessage(), e);
            return false;
        }

        return true;
    }


    public boolean processJob(String authToken, String jobDetails) {
        validateAuthToken(authToken);
        logAPIUse("processJob");

        Map<String, String> jobDetailsMap;
        PastPrintEvent pastPrintEvent;
        // Job text is turned into an event in four steps: parse key=value pairs, check the
        // required keys, rename keys, and build the event. A failure in any step is wrapped in one
        // ServiceException with the cause's message.
        try {
            jobDetailsMap = convertJobDetailsToMap(jobDetails);
            validatePastPrintEventRequiredFields(jobDetailsMap);
            Map<String, String> pastPrintEventMap = convertJobDetailsMapToPastPrintEventMap(jobDetailsMap);
            pastPrintEvent = PastPrintEvent.buildFromMap(pastPrintEventMap);
        } catch (Exception e) {
            String errorMsg = "Error processing job details: " + e.getMessage();
            logger.error(errorMsg);
            throw new ServiceException(errorMsg);
        }

        // Defaults are applied after building and are based on the original keys, because the
        // renamed map no longer contains names such as "time".
        pastPrintEvent = applyPastPrintEventDefaults(pastPrintEvent, jobDetailsMap);

        try {
            getPrintEventManager().processPastPrintEvent(pastPrintEvent);
        } catch (Exception e) {
            String errorMsg = "Error processing job: " + e.getMessage();
            logger.error(errorMsg);
            throw new ServiceException(errorMsg);
        }

        return true;
    }

    private Map<String, String> convertJobDetailsToMap(String jobDetails) {
        Map<String, String> m = new HashMap<String, String>();

        try {
            // Input is CSV of key=value items, and every row is merged into one map. For example,
            // "user=bob,server=s1,printer=p1,total-pages=4" gives four entries, and a later
            // duplicate key overwrites an earlier one.
            ICsvListReader reader = new CsvListReader(new StringReader(jobDetails), CsvPreference.STANDARD_PREFERENCE);
            List<String> fields;
            while ((fields = reader.read()) != null) {
                for (String field : fields) {
                    // The limit of 2 splits only at the first "=", so "title=a=b" gives the key
                    // "title" and the value "a=b". An item with no "=" throws.
                    String[] keyAndValue = field.split("=", 2);
                    if (keyAndValue.length != 2) {
                        throw new ServiceException("Invalid item: " + field);
                    }
                    m.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        } catch (IOException ioe) {
            // Ignored: reading from a String
        }

        return m;
    }

    private void validatePastPrintEventRequiredFields(Map<String, String> jobDetailsMap) {
        String errorMsg = null;
        String errorPrefix = "Job details missing required field: ";

        // The required keys are checked in the order user, server, printer, and only the first
        // missing one is reported.
        if (!jobDetailsMap.containsKey("user")) {
            errorMsg = errorPrefix + "user";
        } else if (!jobDetailsMap.containsKey("server")) {
            errorMsg = errorPrefix + "server";
        } else if (!jobDetailsMap.containsKey("printer")) {
            errorMsg = errorPrefix + "printer";
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
    }

    private Map<String, String> convertJobDetailsMapToPastPrintEventMap(Map<String, String> jobDetailsMap) {
        // Works on a copy, so the caller's map keeps the original key names needed by
        // applyPastPrintEventDefaults.
        Map<String, String> m = new HashMap<String, String>(jobDetailsMap);

        // Remap some field names of the supplied job details before PastPrintEvent.buildFromMap is called.

        // Change name of time field
        String timeValue = m.remove("time");
        if (timeValue != null) m.put("event-time", timeValue);

        // Change name of cost field
        String costValue = m.remove("cost");
        if (costValue != null) m.put("override-cost", costValue);

        // Convert account name to account id
        String sharedAccountValue = m.remove("shared-account");
        // A shared account name, split on the backslash, is replaced by its id. An unknown name
        // stops the job with an exception.
        if (sharedAccountValue != null) {
            String[] splitName = Account.splitSharedAccountDisplayName(sharedAccountValue);
            Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
            if (a == null) {
                throw new ServiceException("Shared account not found: " + sharedAccountValue);
            }
            m.put("override-shared-account-id", String.valueOf(a.getId()));
        }
        return m;
    }

    private PastPrintEvent applyPastPrintEventDefaults(PastPrintEvent pastPrintEvent, Map<String, String> jobDetailsMap) {
        // Apply defaults for fields missing from the supplied job details.

        // Default: time is now
        if (!jobDetailsMap.containsKey("time")) {
            pastPrintEvent.setEventTime(new Date());
        }

        // Default: total pages is 1
        if (!jobDetailsMap.containsKey("total-pages")) {
            pastPrintEvent.setTotalPages(1);
        }

        // Default: total color pages is all pages
        if (!jobDetailsMap.containsKey("total-color-pages")) {
            pastPrintEvent.setTotalColorPages(pastPrintEvent.getTotalPages());
        }

        // Default: copies is 1
        if (!jobDetailsMap.containsKey("copies")) {
            pastPrintEvent.setCopies(1);
        }

        // Default: not duplex
        if (!jobDetailsMap.containsKey("duplex")) {
            pastPrintEvent.setDuplex(false);
        }

        // Default: not grayscale
        if (!jobDetailsMap.containsKey("grayscale")) {
            pastPrintEvent.setGrayScale(false);
        }

        // Default: job type is PRINT
        if (!jobDetailsMap.containsKey("job-type")) {
            pastPrintEvent.setJobType(PrintJobType.PRINT);
        }

        return pastPrintEvent;
    }

    public String runCommand(String authToken, String commandName, Vector<String> args) {
        validateAuthToken(authToken);
        logAPIUse("runCommand", commandName, args);

        // Matching ignores case and surrounding spaces on both sides.
        commandName = StringUtils.trimToEmpty(commandName).toLowerCase();

        List<CommandPlugin> plugins = PluginManager.getInstance().getPlugins(CommandPlugin.class);

        // Create unique command map (duplicates replace earlier ones with a warning)
        Map<String, CommandPlugin> commands = new HashMap<String, CommandPlugin>();
        // The command table is rebuilt from the plugin manager on every call. When two plugins
        // share a name, the later one in the list wins after a warning.
        for (CommandPlugin plugin : plugins) {
            String name = StringUtils.trimToEmpty(plugin.getCommandName()).toLowerCase();
            if (commands.containsKey(name)) {
                logger.warn("Duplicate command name (" + name + ") detected. Replacing: " +
                        commands.get(name) + " with: " + plugin);
            }
            commands.put(name, plugin);
        }

        if (commands.containsKey(commandName)) {
            CommandPlugin plugin = commands.get(commandName);
            // The argument vector is converted to an array, and the plugin's result is returned as
            // is.
            String[] argArray = args.toArray(new String[args.size()]);
            logger.debug("Start plugin command: " + plugin);
            String result = plugin.runCommand(argArray);
            logger.debug("Completed command. Result: " + result);
            return result;
        } else {
            // Unknown commands raise IllegalArgumentException rather than ServiceException. The
            // message lists the valid names sorted alphabetically.
            List<String> cmdList = new ArrayList<String>(commands.keySet());
            Collections.sort(cmdList);
            throw new IllegalArgumentException("Unknown command: " + commandName + ". " +
                    (commands.size() == 0 ?
                            "No commands available." :
                            "Valid commands: " + StringUtils.join(cmdList, ", ")));
        }
    }


    //===============================================================
    // Private Functions
    //===============================================================

    private void validateAuthToken(String authToken) {
        // Checks run in order. A blank token is refused first. A configured web-services token is
        // accepted if it matches exactly. Otherwise the token must be the admin user's password.
        // For example, with "abc" configured, both "abc" and the admin password are accepted.
        if (StringUtils.isBlank(authToken)) {
            logger.debug("Empty auth token supplied");
            throw new ServiceException("Empty authentication token supplied");
        }

        // An alternate auth token for web services may be set in the configuration.
        String alternateAuthToken = StringUtils.trimToEmpty(
                getConfigManager().getString("auth.webservices.auth-token"));
        if (StringUtils.isNotBlank(alternateAuthToken)) {
            if (alternateAuthToken.equals(authToken)) return;   // Success
        }

        // Otherwise the token must be the admin password.
        ServerConfig config = ServerConfig.getInstance();
        String adminUser = config.getAdminUserName();
        // A failure is written to the server log and the application log with the caller's remote
        // address before the exception is raised.
        if (!config.isValidAdminPassword(adminUser, authToken, true)) {
            logInfoWithClientDetails("Invalid auth token provided to API call.");
            getApplicationLogManager().logWarn(getClass(), "ApiRPCHandler.invalid-auth-token",
                    new String[]{(String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS")});
            throw new ServiceException("Invalid authentication token supplied");
        }
    }


    // Accessors

    public UserManager getUserManager() {
        // Plain accessors for the injected collaborators. Every handler method reaches its
        // managers through these getters.
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        this._accountManager = accountManager;
    }


    /**
     * Used when queuing the shared account import, which is invoked by method name on this object.
     */
    public AccountSyncOperations getAccountSyncOperations() {
        return _accountSyncOperations;
    }

    public UserSyncOperations getUserSyncOperations() {
        return _userSyncOperations;
    }

    public void setUserSyncOperations(UserSyncOperations userSyncOperations) {
        this._userSyncOperations = userSyncOperations;
    }

    public void setAccountSyncOperations(
            AccountSyncOperations accountSyncOperations) {
        this._accountSyncOperations = accountSyncOperations;
    }

    public PrintEventManager getPrintEventManager() {
        return _printEventManager;
    }

    public void setPrintEventManager(PrintEventManager printEventManager) {
        _printEventManager = printEventManager;
    }

    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        this._printerManager = printerManager;
    }

    public BackgroundTaskManager getBackgroundTaskManager() {
        return _backgroundTaskManager;
    }

    public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        _backgroundTaskManager = backgroundTaskManager;
    }

    public SystemManager getSystemManager() {
        return _systemManager;
    }

    public void setSystemManager(SystemManager systemManager) {
        _systemManager = systemManager;
    }

    public SynchronisationManager getSynchronisationManager() {
        return _synchronisationManager;
    }

    public void setSynchronisationManager(
            SynchronisationManager synchronisationManager) {
        this._synchronisationManager = synchronisationManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public GroupMemberFunctions getGroupMemberFunctions() {
        return _groupMemberFunctions;
    }

    public void setGroupMemberFunctions(
            GroupMemberFunctions groupMemberFunctions) {
        this._groupMemberFunctions = groupMemberFunctions;
    }

    public GroupManager getGroupManager() {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this._groupManager = groupManager;
    }

    public TopUpCardManager getTopUpCardManager() {
        return _topUpCardManager;
    }

    public void setTopUpCardManager(TopUpCardManager topUpCardManager) {
        this._topUpCardManager = topUpCardManager;
    }

    public void setAuthenticationManager(AuthenticationManager am) {
        this._authenticationManager = am;
    }

    public AuthenticationManager getAuthenticationManager() {
        return _authenticationManager;
    }

    private User getExistingUser(String userName) {
        // Turns a missing user into a ServiceException that names the user, so callers never
        // receive null.
        User user = getUserManager().getUser(userName);
        if (user == null) {
            throw new ServiceException("The user with name '" + userName + "' could not be found.");
        }

        return user;
    }

    private Account getExistingUserAccount(String username, String accountName) {
        // Resolves the account name to a personal account type first, then loads the user's
        // account of that type.
        AccountTypeEnum acctType = getUserAccountType(accountName);
        return getExistingUserAccount(username, acctType);
    }

    private AccountTypeEnum getUserAccountType(String accountName) {
        AccountTypeEnum acctType;

        // A blank name means the built-in USER account. Any other name must be a configured
        // personal account, or the call throws.
        if (StringUtils.isBlank(accountName)) {
            acctType = AccountTypeEnum.USER;
        } else {
            acctType = getAccountManager().getUserAccountType(accountName);
            if (acctType == null) {
                throw new ServiceException("No personal user accounts configured with name: " + accountName);
            }
        }
        return acctType;
    }

    private Account getExistingUserAccount(String userName, AccountTypeEnum accountType) {
        Account acct = getAccountManager().getUserAccount(userName, accountType);
        // On a missing account, a second check tells whether the user does not exist or just lacks
        // an account of that type, so the error message says which.
        if (acct == null) {
            if (!getUserManager().userExists(userName)) {
                throw new ServiceException("The user with name '" + userName + "' could not be found.");
            } else {
                throw new ServiceException("The user '" + userName + "' does not have an account of this type.");
            }
        }

        return acct;
    }

    private double getTotalUserBalance(String userName) {
        // Fails on an unknown user before the account manager computes the total.
        User u = getExistingUser(userName);
        return getAccountManager().getTotalUserBalance(u);
    }

    private Group getExistingGroup(String group) {
        // The display names of the two built-in groups, in the server's default locale or in US
        // English, are mapped to their internal names. That lets callers use the visible name on a
        // server in any locale. Other names are looked up unchanged.
        if (group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.getDefault()))
                || group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.US))) {
            group = "!!All Users!!";
        } else if (group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.getDefault()))
                || group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))) {
            group = "!!Internal Users!!";
        }
        Group g = getGroupManager().getGroup(group);
        if (g == null) {
            throw new ServiceException("Group '" + group + "' could not be found.");
        }
        return g;
    }

    private Account getExistingSharedAccount(String name) {
        // Splits "Parent\Sub" into its two parts, with an empty sub part for a top-level account,
        // and throws with the original name when nothing is found.
        String[] splitName = Account.splitSharedAccountDisplayName(name);
        Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
        if (a == null) {
            throw new ServiceException("The account '" + name + "' was not found.");
        }
        return a;
    }

    private void logInfoWithClientDetails(String msg) {
        // The remote address is read from the per-thread details set for the current RPC request.
        logger.info(msg + " RemoteAddr: " + ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
    }

    private void logAPIUse(String method, Object... args) {
        // Arguments are joined with ", " into a single info line, so each call's parameters appear
        // as given, except where callers pass masked values.
        logInfoWithClientDetails("Web service API called: " + method + "(" + StringUtils.join(args, ", ") + ").");
    }

    private void validateFileReadability(String filePath) {
        // A path must be non-blank, exist, be a regular file, and be readable.
        if (StringUtils.isBlank(filePath)) {
            throw new ServiceException("The supplied file path was blank.");
        }
        try {
            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                throw new ServiceException("Cannot find a file at the given path.  Check path and try again.");
            }
            if (!file.canRead()) {
                throw new ServiceException("Cannot read the file at the given path.  Check permissions and try again.");
            }
        } catch (Exception e) {
            throw new ServiceException("Error accessing file: " + e.getMessage());
        }
    }
}
