package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.DomainException;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.plugin.CommandPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserDataHistory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJob;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJobParameters;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationTaskStatus;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreator;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.diagnostics.JavaDiagnostics;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.service.printer.sync.PrinterFileImport;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Doubles;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Entry points of the web-services API. Each public method that takes an auth token validates it
 * before doing anything else, then logs the call with its arguments. Where a password or PIN is
 * masked in that log, the caller masks it before calling logAPIUse. Read-only methods clear the
 * database session once their result is in hand.
 */
public class ApiRPCHandler {

    private static final Logger logger = LoggerFactory.getLogger(ApiRPCHandler.class);

    private final ServerConfig               serverConfig;
    private final AccountManager             accountManager;
    private final AccountSyncOperations      accountSyncOperations;
    private final ApplicationLogManager      applicationLogManager;
    private final BackgroundTaskManager      backgroundTaskManager;
    private final ConfigManager              configManager;
    private final CreditSourceManager        creditSourceManager;
    private final GroupMemberFunctions       groupMemberFunctions;
    private final GroupManager               groupManager;
    private final PrintEventManager          printEventManager;
    private final PrinterManager             printerManager;
    private final SynchronisationManager     synchronisationManager;
    private final SystemManager              systemManager;
    private final TopUpCardManager           topUpCardManager;
    private final UserManager                userManager;
    private final AuthenticationManager      authenticationManager;
    private final UserCoordinator            userCoordinator;
    private final CreditUtilities            creditUtilities;
    private final InternalPasswordEncoder    passwordEncoder;
    private final UserDataHistory            userDataHistory;
    private final NotificationManager        notificationManager;
    private final ExtDeviceManager           extDeviceManager;
    private final ExtDeviceStateManager      extDeviceStateManager;
    private final DeviceDeploymentManager    deviceDeploymentManager;
    private final BatchDeviceCreator         batchDeviceCreator;
    private final PrinterFileImport          printerFileImport;
    private final ReportManager              reportManager;
    private final ReportDefinitions          reportDefinitions;
    private final JavaDiagnostics            javaDiagnostics;
    private final LicenseManager             licenseManager;

    /**
     * Status of the most recent background task that this handler started with a TaskStatus. Every
     * such call overwrites it, so getTaskStatus reports only the latest task. It stays null until
     * the first such call, and getTaskStatus reports null as completed. It is volatile because
     * request threads write it, while other request threads and the background task lambdas read
     * it.
     */
    @Nullable
    private volatile TaskStatus currentTaskStatus;

    /**
     * Printer properties that getPrinterProperty and setPrinterProperty can address by name.
     * Callers lowercase the name before lookup, so public names must stay lowercase. The two
     * print-stats entries and cost-model are read-only: the setter rejects them. The two
     * override-user-level-settings entries are write-only: the getter rejects them.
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
        OverriderUserLevelSettingsChargeTo("override-user-level-settings-charge-to"),

        /**
         * Also matches any name starting with "advanced-config.". The rest of the name is the
         * printer attribute key, so "advanced-config.foo" reads or writes key "foo".
         */
        AdvancedConfig("advanced-config");

        private final String publicName;

        PrinterProperty(final String publicName) {
            this.publicName = publicName;
        }

        /**
         * Exact public names are tried first, and only then the advanced-config prefix. Returns
         * null rather than throwing when nothing matches, and callers turn null into "not valid".
         * The name must not be null, because startsWith is called on it.
         */
        @Nullable
        public static PrinterProperty getByPublicName(final String publicName) {
            for (final PrinterProperty pp : values()) {
                if (pp.getPublicName().equals(publicName)) {
                    return pp;
                }
            }
            if (publicName.startsWith(getAdvancedConfigPrefix())) {
                return AdvancedConfig;
            }
            return null;
        }

        public String getPublicName() {
            return publicName;
        }

        /**
         * Strips the prefix, or returns "" when the name lacks it. Callers lowercase the whole
         * property name first, so the key that reaches the printer attributes is lowercase too.
         * Example: "advanced-config.some-key" gives "some-key".
         */
        public static String getAdvancedConfigKey(String publicName) {
            if (publicName.startsWith(getAdvancedConfigPrefix())) {
                return publicName.substring(getAdvancedConfigPrefix().length());
            }
            return "";
        }

        private static String getAdvancedConfigPrefix() {
            // Built from the AdvancedConfig public name, which gives "advanced-config.".
            return AdvancedConfig.getPublicName() + ".";
        }
    }

    /**
     * Shared account properties used by the get/setSharedAccountProperty methods. Every entry can
     * be both read and written. Public names must stay lowercase, because callers lowercase input
     * before lookup.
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
        Restricted("restricted"),
        OverdraftAmount("overdraft-amount");

        private final String publicName;

        SharedAccountProperty(final String publicName) {
            this.publicName = publicName;
        }

        /**
         * Exact, case-sensitive match; returns null for an unknown name.
         */
        @Nullable
        public static SharedAccountProperty getByPublicName(final String publicName) {
            for (final SharedAccountProperty sap : values()) {
                if (sap.getPublicName().equals(publicName)) {
                    return sap;
                }
            }
            return null;
        }

        public String getPublicName() {
            return publicName;
        }
    }

    /**
     * User properties for getUserProperty(ies) and setUserProperty(ies). Every entry except
     * Password can be read; Password is write-only. Only a subset can be written: the setter
     * rejects AutoSharedAccount, Internal, the print and net stats, and the four account-selection
     * entries. Names must stay lowercase and must not clash with AdvancedUserProperty names,
     * because basic names are looked up first.
     */
    enum UserProperty {
        Balance("balance"),
        CardNumber("card-number"),
        PrimaryCardNumber("primary-card-number"),
        SecondaryCardNumber("secondary-card-number"),
        CardPIN("card-pin"),

        DefaultSharedAccount("default-shared-account"),
        AutoSharedAccount("auto-shared-account"),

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
        CanChargeSharedFromPIN("account-selection.can-charge-shared-by-pin"),
        OtherEmails("other-emails"),
        UserNameAlias("username-alias"),
        Home("home"),
        Unauthenticated("unauthenticated"),
        OverdraftAmount("overdraft-amount");

        private final String publicName;

        UserProperty(final String publicName) {
            this.publicName = publicName;
        }

        /**
         * Returns an empty Optional rather than null for an unknown name, so the caller can fall
         * through to the AdvancedUserProperty lookup.
         */
        static Optional<UserProperty> getByPublicName(final String publicName) {
            return Arrays.stream(UserProperty.values())
                    .filter(property -> property.getPublicName().equals(publicName))
                    .findFirst();
        }

        public String getPublicName() {
            return publicName;
        }
    }

    // Properties of the user's printer-level settings override; setting one enables the override
    enum AdvancedUserProperty {
        DontHoldJobsInReleaseStation("dont-hold-jobs-in-release-station"),
        DontApplyPrinterFilterRules("dont-apply-printer-filter-rules"),
        PrinterCostAdjustmentRatePercent("printer-cost-adjustment-rate-percent"),
        DontArchive("dont-archive"),
        AutoReleaseJobs("auto-release-jobs");

        private final String publicName;

        AdvancedUserProperty(final String publicName) {
            this.publicName = publicName;
        }

        /**
         * Exact match on the lowercased name, tried only after no basic UserProperty matched.
         */
        static Optional<AdvancedUserProperty> getByPublicName(final String publicName) {
            return Arrays.stream(AdvancedUserProperty.values())
                    .filter(property -> property.getPublicName().equals(publicName))
                    .findFirst();
        }

        public String getPublicName() {
            return publicName;
        }
    }

    /**
     * Every collaborator is required. None is null-checked here, so a null only shows up when a
     * method first uses it.
     */
    public ApiRPCHandler(ServerConfig serverConfig,
                         AccountManager accountManager,
                         AccountSyncOperations accountSyncOperations,
                         ApplicationLogManager applicationLogManager,
                         BackgroundTaskManager backgroundTaskManager,
                         ConfigManager configManager,
                         CreditSourceManager creditSourceManager,
                         GroupMemberFunctions groupMemberFunctions,
                         GroupManager groupManager,
                         PrintEventManager printEventManager,
                         PrinterManager printerManager,
                         SynchronisationManager synchronisationManager,
                         SystemManager systemManager,
                         TopUpCardManager topUpCardManager,
                         UserManager userManager,
                         AuthenticationManager authenticationManager,
                         UserCoordinator userCoordinator,
                         CreditUtilities creditUtilities,
                         InternalPasswordEncoder passwordEncoder,
                         UserDataHistory userDataHistory,
                         NotificationManager notificationManager,
                         ExtDeviceManager extDeviceManager,
                         ExtDeviceStateManager extDeviceStateManager,
                         DeviceDeploymentManager deviceDeploymentManager,
                         BatchDeviceCreator batchDeviceCreator,
                         PrinterFileImport printerFileImport,
                         ReportManager reportManager,
                         ReportDefinitions reportDefinitions,
                         JavaDiagnostics javaDiagnostics,
                         LicenseManager licenseManager) {

        this.serverConfig = serverConfig;
        this.accountManager = accountManager;
        this.accountSyncOperations = accountSyncOperations;
        this.applicationLogManager = applicationLogManager;
        this.backgroundTaskManager = backgroundTaskManager;
        this.configManager = configManager;
        this.creditSourceManager = creditSourceManager;
        this.groupMemberFunctions = groupMemberFunctions;
        this.groupManager = groupManager;
        this.printEventManager = printEventManager;
        this.printerManager = printerManager;
        this.synchronisationManager = synchronisationManager;
        this.systemManager = systemManager;
        this.topUpCardManager = topUpCardManager;
        this.userManager = userManager;
        this.authenticationManager = authenticationManager;
        this.userCoordinator = userCoordinator;
        this.creditUtilities = creditUtilities;
        this.passwordEncoder = passwordEncoder;
        this.userDataHistory = userDataHistory;
        this.notificationManager = notificationManager;
        this.extDeviceManager = extDeviceManager;
        this.extDeviceStateManager = extDeviceStateManager;
        this.deviceDeploymentManager = deviceDeploymentManager;
        this.batchDeviceCreator = batchDeviceCreator;
        this.printerFileImport = printerFileImport;
        this.reportManager = reportManager;
        this.reportDefinitions = reportDefinitions;
        this.javaDiagnostics = javaDiagnostics;
        this.licenseManager = licenseManager;
    }

    /**
     * Retrieves the current value of the specified configuration key. No changes are made.
     *
     * @param authToken  authorisation token. Must be authenticated with either the internal
     *                   admin password or the web services auth token configured in the server
     *                   config.
     * @param configName name of the configuration item to retrieve.
     */
    public String getConfigValue(String authToken,
                                 String configName) {
        // Authentication comes before logging, so a rejected call is never logged as API use.
        validateAuthToken(authToken);
        logAPIUse("getConfigValue", configName);
        // Returns whatever the config manager holds for the name. The name is passed through
        // untrimmed and unvalidated.
        return configManager.getString(configName);
    }

    /**
     * Updates the current value of the specified configuration key.
     *
     * NOTE: Please use extreme caution when using this - it is possible to
     * severely break your system.
     *
     * @param authToken        authorisation token. Must be authenticated with either the internal
     *                         admin password or the web services auth token configured in the server
     *                         config.
     * @param configName       name of the configuration item to update.
     * @param configValue new value for the specified config item.
     * @return success indicator
     */
    public boolean setConfigValue(String authToken,
                                  String configName,
                                  String configValue) {
        validateAuthToken(authToken);
        logAPIUse("setConfigValue", configName, configValue);
        // Neither the name nor the value is checked here. The call returns true unless setString
        // throws.
        configManager.setString(configName, configValue);
        return true;
    }

    /**
     * Changes the internal admin password.
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal
     *                    admin password or the web services auth token configured in the server
     *                    config.
     * @param newPassword the new password to use
     * @return false if the new password is blank, otherwise true
     */
    public boolean changeInternalAdminPassword(String authToken,
                                               String newPassword) {
        validateAuthToken(authToken);
        // The new password never reaches the log.
        logAPIUse("changeInternalAdminPassword", "[password hidden]");

        // A blank password (null, empty or whitespace only) is refused with false rather than an
        // exception, and the stored password stays as it was.
        if (StringUtils.isBlank(newPassword)) {
            return false;
        }

        final String adminName = serverConfig.getAdminUserName();
        // The password is encoded together with the admin user name, and only the encoded form is
        // saved under that name.
        final String encodedPassword = passwordEncoder.encodeAdmin(adminName, newPassword);
        serverConfig.saveAdminUserAndPassword(adminName, encodedPassword);

        return true;
    }

    /**
     * Check if a user exists.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server
     *                           config.
     * @param username           user name to check for existence
     */
    public boolean isUserExists(String authToken,
                                String username) {
        validateAuthToken(authToken);
        logAPIUse("isUserExists", username);
        return userManager.userExists(username);
    }

    /**
     * To look up the user's total balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server
     *                           config.
     * @param username           user name to be looked up
     * @return the user's total balance; an error is thrown if the user can not be found
     */
    public double getUserAccountBalance(String authToken,
                                        String username) {
        validateAuthToken(authToken);
        logAPIUse("getUserAccountBalance", username);
        // The balance is read before the session is cleared.
        final double r = getTotalUserBalance(username);
        clearReadOnlyDBSession();
        return r;
    }

    /**
     * To look up the balance of one of the user's personal accounts.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server
     *                           config.
     * @param username           user name to be looked up
     * @param accountName        optional, distinguishes the account to get. If blank the total
     *                           balance is returned.
     * @return double containing the balance; an error is thrown if the user or account can not be found
     */
    public double getUserAccountBalance(String authToken,
                                        String username,
                                        String accountName) {
        validateAuthToken(authToken);
        logAPIUse("getUserAccountBalance", username, accountName);
        try {
            // A blank account name means the user's total balance, not just the built-in account.
            // Otherwise the named personal account must exist.
            return StringUtils.isBlank(accountName)
                    ? getTotalUserBalance(username)
                    : getExistingUserAccount(username, accountName).getBalance();
        } finally {
            // Runs in finally, so the session is also cleared when the user or the account is not
            // found.
            clearReadOnlyDBSession();
        }
    }

    /**
     * Get a Property Value from a User based on the name of the Property.
     * If propertyName is card-number or primary-card-number,
     * the primary card/ID number will be returned.
     *
     * Note: If the user is not found, an error is thrown
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server config.
     * @param userName           user name to be looked up
     * @param propertyName       It is case <u>insensitive</u>
     *
     *                           Balance - the user's total balance will be returned.
     *
     * @return the property value; an error is thrown if the property name is not valid
     */
    public String getUserProperty(String authToken,
                                  String userName,
                                  String propertyName) {
        validateAuthToken(authToken);

        // Trimmed and lowercased before both logging and lookup, so " Balance " and "balance" name
        // the same property. A null name becomes "".
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getUserProperty", userName, propertyName);
        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }
        // Throws ApiErrorException when the user does not exist.
        final User u = getExistingUser(userName);

        final String v = getUserPropertyValue(u, propertyName);
        clearReadOnlyDBSession();
        return v;
    }

    /**
     * Basic properties win on a name clash. A name found in neither enum throws a ServiceException
     * that names it.
     */
    private String getUserPropertyValue(final User user,
                                        final String propertyName) {
        return UserProperty.getByPublicName(propertyName)
                .map(basicUserProperty -> getBasicUserPropertyValue(user, basicUserProperty))
                .orElseGet(() ->
                        AdvancedUserProperty.getByPublicName(propertyName)
                                .map(advancedUserProperty -> getAdvancedUserPropertyValue(user, advancedUserProperty))
                                .orElseThrow(() ->
                                        new ServiceException("The property '" + propertyName + "' is not valid."))
                );
    }

    private String getBasicUserPropertyValue(final User user,
                                             final UserProperty property) {

        final Attributes<UserAttribute> attr = user.getAttributes();

        // Every read returns a string. Booleans and numbers go through String.valueOf, for example
        // "true" or "12.5". Text fields are trimmed, and null reads as "".
        switch (property) {
            case Balance:
                // This is the total balance. Compare the Balance setter, which writes only the
                // built-in user account.
                return String.valueOf(accountManager.getTotalUserBalance(user));
            case CardNumber:
            // Both names read the same primary card field.
            case PrimaryCardNumber:
                return StringUtils.trimToEmpty(user.getCardNumber());
            case SecondaryCardNumber:
                return StringUtils.trimToEmpty(user.getCardNumber2());
            case CardPIN:
                return StringUtils.trimToEmpty(user.getCardPin());
            case DefaultSharedAccount: {
                String accountName = "";
                // A user with no stored mode counts as auto-charge-to-personal, and that mode
                // never reports a default shared account.
                final PrintAccountSelectionModeEnum selectMode = attr.getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                // A default shared account is only reported in the two popup modes. In any other
                // mode this returns "" even if an id is stored.
                if (selectMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP || selectMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                    // The attribute reads -1 when absent. The setter stores 0 to clear it, and the
                    // > 0 test treats both as "no account".
                    final long defaultAcctId = attr.getLong("default-shared-account-id", -1);
                    if (defaultAcctId > 0) {
                        final Account defAcct = accountManager.getAccountById(defaultAcctId);
                        // A stored id is reported only while the account still exists, is shared,
                        // and is neither deleted nor disabled; otherwise "".
                        if (defAcct != null && defAcct.isSharedAccount() && !defAcct.isDeleted() && !defAcct.isDisabled()) {
                            accountName = defAcct.getDisplayName();
                        }
                    }
                }
                return accountName;
            }
            case AutoSharedAccount: {
                String accountName = "";
                final PrintAccountSelectionModeEnum selectMode = attr.getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                // Same rules as the default account, but it applies only in auto-charge-to-shared
                // mode and reads its own attribute.
                if (selectMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                    final long autoAcctId = attr.getLong("auto-charge-shared-account-id", -1);
                    if (autoAcctId > 0) {
                        final Account autoAcct = accountManager.getAccountById(autoAcctId);
                        if (autoAcct != null && autoAcct.isSharedAccount() && !autoAcct.isDeleted() && !autoAcct.isDisabled()) {
                            accountName = autoAcct.getDisplayName();
                        }
                    }
                }
                return accountName;
            }
            case Department:
                return StringUtils.trimToEmpty(user.getDepartment());
            case DisabledNet:
                return String.valueOf(user.isDisabledNet());
            case DisabledPrinting:
                return String.valueOf(user.isDisabledPrinting());
            case Email:
                return StringUtils.trimToEmpty(user.getEmail());
            case FullName:
                return StringUtils.trimToEmpty(user.getFullName());
            case Internal:
                return String.valueOf(user.isInternal());
            case Notes:
                return StringUtils.trimToEmpty(user.getNotes());
            case Office:
                return StringUtils.trimToEmpty(user.getOffice());
            case PrintStatsJobCount:
                return String.valueOf(user.getPrintStatistics().getTotalJobs());
            case PrintStatsPageCount:
                return String.valueOf(user.getPrintStatistics().getTotalPages());
            case NetStatsDataMB:
                return String.valueOf(user.getNetStatistics().getTotalMegabytes());
            case NetStatsTimeHours:
                return String.valueOf(user.getNetStatistics().getTotalTimeHours());
            case Restricted:
                // Read from the built-in user account only.
                return String.valueOf(user.getBuiltInUserAccount().isRestricted());
            case Password:
                // Password can be written but never read back. Reading it fails with the same
                // message as an unknown property.
                throw new ServiceException("The property '" + property.getPublicName() + "' is not valid.");
            case CanChargePersonal:
                // Each of these four entries resolves the selection options afresh. Asking for all
                // four in one getUserProperties call resolves them four times.
                return String.valueOf(accountManager.resolveAccountSelectionOptions(user, null, false).isChargePersonal());
            case CanChargeSharedFromList:
                return String.valueOf(accountManager.resolveAccountSelectionOptions(user, null, false).isSelectFromList());
            case CanChargeSharedFromPIN:
                return String.valueOf(accountManager.resolveAccountSelectionOptions(user, null, false).isSelectByPin());
            case AccountSelectionMode:
                // This is the resolved mode, not the raw print-account-selection-mode attribute
                // that the shared account cases read.
                return accountManager.resolveAccountSelectionOptions(user, null, false).getMode().getName();
            case OtherEmails:
                // Uses List.toString format, for example "[first, second]"; no addresses gives
                // "[]". The setter expects a plain comma-separated list without brackets.
                List<String> emails = user.getEmailAddresses().stream()
                        .map(UserEmailAddress::getEmailAddress)
                        .collect(Collectors.toList());
                return emails.toString();
            case UserNameAlias:
                // With the alias feature off, this returns "" even when an alias is stored.
                if (configManager.getBoolean("secondary-user-name.enabled")) {
                    return StringUtils.trimToEmpty(user.getSecondaryUserName());
                } else {
                    return "";
                }
            case Home:
                return StringUtils.trimToEmpty(user.getHomeDirectory());
            case Unauthenticated:
                // A missing attribute reads as "false".
                return String.valueOf(attr.getBoolean("unauthenticated", false));
            case OverdraftAmount:
                // The overdraft of the built-in user account.
                return String.valueOf(user.getBuiltInUserAccount().getOverdraft());
            default:
                throw new ServiceException("The property '" + property.getPublicName() + "' is not valid.");
        }
    }

    private String getAdvancedUserPropertyValue(final User user,
                                                final AdvancedUserProperty property) {
        final Attributes<UserAttribute> attr = user.getAttributes();
        switch (property) {
            case DontHoldJobsInReleaseStation:
                return String.valueOf(attr.getBoolean("dont-hold-jobs-in-release-station", false));
            case DontApplyPrinterFilterRules:
                return String.valueOf(attr.getBoolean("dont-apply-printer-filter-rules", false));
            // Reads "-1" while the adjustment is not applied. Otherwise it reads the stored
            // percent, with 100.0 used when none is stored, for example "85.0".
            case PrinterCostAdjustmentRatePercent:
                if (attr.getBoolean("apply-printer-cost-adjustment-rate", false)) {
                    return String.valueOf(attr.getDouble("printer-cost-adjustment-rate-percent", 100.0));
                } else {
                    // -1 is never a stored rate here, since the setter refuses negative values.
                    return String.valueOf(-1);
                }
            case DontArchive:
                return String.valueOf(attr.getBoolean("dont-archive", false));
            case AutoReleaseJobs:
                return String.valueOf(attr.getBoolean("auto-release-jobs", false));
            default:
                throw new ServiceException("The property '" + property.getPublicName() + "' is not valid.");
        }
    }

    /**
     * Get Property Values from a User based on the names of the Properties.
     *
     * Note: If the user is not found, an error is thrown
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token configured in
     *                           the server config.
     * @param userName           user name to be looked up
     * @param propertyNames      It is case <u>insensitive</u>
     *                           The same property names as accepted by getUserProperty.
     *
     * @return the property values, in the order of the property names
     */
    public Vector<String> getUserProperties(String authToken,
                                            String userName,
                                            Vector<String> propertyNames) {
        validateAuthToken(authToken);

        logAPIUse("getUserProperties", userName, propertyNames);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }
        // The user must exist, or ApiErrorException is thrown before any value is read.
        final User u = getExistingUser(userName);

        final Vector<String> propertyValues = new Vector<>();
        for (String propertyName : propertyNames) {
            // Each name is normalised as in getUserProperty. A blank or unknown name aborts the
            // whole call, and no partial list is returned.
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
            if (StringUtils.isBlank(propertyName)) {
                throw new ServiceException("The supplied property name was empty.");
            }
            propertyValues.add(getUserPropertyValue(u, propertyName));
        }
        // The session is cleared only after every value has been read.
        clearReadOnlyDBSession();
        return propertyValues;
    }

    /**
     * Set multiple Property Values for a User based on the names of the Properties.
     *
     * Note: If the user is not found, an error is thrown
     *
     * @param authToken                authorisation token. Must be authenticated with either the
     *                                 internal admin password or the web services auth token
     *                                 configured in the server config.
     * @param userName                 user name to set properties for
     * @param propertyNamesAndValues   a list of pairs, each holding the property name and the
     *                                 property value to set to
     *
     *                                 Notes: Balance - Only the built-in user account
     *                                 balance will be modified.
     *
     *                                 Setting one of the advanced printer properties enables the
     *                                 user's printer-level settings override.
     *
     * @return success indicator
     */
    public boolean setUserProperties(String authToken,
                                     String userName,
                                     Vector<Vector<String>> propertyNamesAndValues) {
        validateAuthToken(authToken);

        logAPIUse("setUserProperties", userName, maskSecretPropertyValues(propertyNamesAndValues));

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }
        final User u = getExistingUser(userName);

        // Each entry must hold at least a name and a value; a shorter entry throws from List.get.
        // Pairs are applied in order, so when one fails, the pairs before it have already been
        // applied.
        for (final List<String> propertyNameAndValue : propertyNamesAndValues) {
            String propertyName = propertyNameAndValue.get(0);
            // The value is passed on as given, untrimmed.
            final String propertyValue = propertyNameAndValue.get(1);
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
            if (StringUtils.isBlank(propertyName)) {
                throw new ServiceException("The supplied property name was empty.");
            }
            setUserPropertyValue(u, propertyName, propertyValue);
        }
        // Returns true only when every pair was applied without an exception.
        return true;
    }

    /**
     * Set a Property Value for a User based on the name of the Property
     *
     * Note: If the user is not found, an error is thrown
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           user name to set the property for
     * @param propertyName       It is case <u>insensitive</u>
     * @param propertyValue      the property value to set to, depending on the value of propertyName
     *
     *                           Notes: Balance - Only the built-in user account balance will be modified.
     *
     *                           Setting one of the advanced printer properties enables the
     *                           user's printer-level settings override.
     *
     * @return success indicator
     */
    public boolean setUserProperty(String authToken,
                                   String userName,
                                   String propertyName,
                                   String propertyValue) {
        validateAuthToken(authToken);

        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        // Password and PIN values are masked in the log. The test uses the normalised name, so
        // "Password" or " CARD-PIN " are masked too.
        final boolean secretValue = UserProperty.Password.getPublicName().equals(propertyName)
                || UserProperty.CardPIN.getPublicName().equals(propertyName);
        logAPIUse("setUserProperty", userName, propertyName, secretValue ? "[value hidden]" : propertyValue);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }
        final User u = getExistingUser(userName);
        setUserPropertyValue(u, propertyName, propertyValue);

        return true;
    }

    /**
     * Copies the pairs for logging, with Password and PIN values masked as in setUserProperty.
     */
    @Nullable
    private static List<List<String>> maskSecretPropertyValues(@Nullable final List<? extends List<String>> pairs) {
        if (pairs == null) {
            return null;
        }
        final List<List<String>> masked = new ArrayList<>();
        for (final List<String> pair : pairs) {
            final List<String> copy = pair == null ? null : new ArrayList<>(pair);
            if (copy != null && copy.size() > 1) {
                final String name = StringUtils.trimToEmpty(copy.get(0)).toLowerCase();
                if (UserProperty.Password.getPublicName().equals(name) || UserProperty.CardPIN.getPublicName().equals(name)) {
                    copy.set(1, "[value hidden]");
                }
            }
            masked.add(copy);
        }
        return masked;
    }

    private boolean setUserPropertyValue(final User user,
                                         final String propertyName,
                                         final String propertyValue) {
        // Same lookup order as the getter: basic properties, then advanced ones, otherwise a
        // ServiceException.
        return UserProperty.getByPublicName(propertyName)
                .map(basicProperty -> setBasicUserPropertyValue(user, basicProperty, propertyValue))
                .orElseGet(() ->
                        AdvancedUserProperty.getByPublicName(propertyName)
                                .map(advancedProperty -> setAdvancedUserPropertyValue(user, advancedProperty, propertyValue))
                                .orElseThrow(() -> new ServiceException("The property '" + propertyName + "' is not valid.")));
    }

    private boolean setBasicUserPropertyValue(final User user,
                                              final UserProperty property,
                                              final String propertyValue) {
        final Attributes<UserAttribute> attr = user.getAttributes();

        // Every accepted basic write ends by saving the built-in user account below, even when the
        // field lives on the user itself. A case that throws skips that save.
        switch (property) {
            case Balance:
                setUserPropertyValueBalance(user, propertyValue);
                break;
            case CardNumber:
            case PrimaryCardNumber:
                setUserPropertyValueCardNumber(user, propertyValue);
                break;
            case SecondaryCardNumber:
                setUserPropertyValueSecCardNumber(user, propertyValue);
                break;
            case CardPIN:
                setUserPropertyValueCardPIN(user, propertyValue);
                break;
            case DefaultSharedAccount:
                setUserPropertyValueDefaultShAcct(user, propertyValue);
                break;
            case Department:
                setUserPropertyValueDepartment(user, propertyValue);
                break;
            case DisabledNet:
                setUserPropertyValueDisabledNet(user, propertyValue);
                break;
            case DisabledPrinting:
                setUserPropertyValueDisabledPrinting(user, propertyValue);
                break;
            case Email:
                setUserPropertyValueEmail(user, propertyValue);
                break;
            case FullName:
                user.setFullName(propertyValue);
                break;
            case Notes:
                user.setNotes(propertyValue);
                break;
            case Office:
                setUserPropertyValueOffice(user, propertyValue);
                break;
            case Restricted:
                // Boolean.valueOf gives true only for "true" in any letter case. Anything else,
                // including null, clears the flag.
                user.getBuiltInUserAccount().setRestricted(Boolean.valueOf(propertyValue));
                break;
            case Password:
                setUserPropertyValuePassword(user, propertyValue);
                break;
            case OtherEmails:
                setUserPropertyValueOtherEmails(user, propertyValue);
                break;
            case UserNameAlias:
                setUserPropertyValueUserNameAlias(user, propertyValue);
                break;
            case Home:
                setUserHomeDirectory(user, propertyValue);
                break;
            case Unauthenticated:
                // Stored as the "unauthenticated" user attribute, which the getter reads with
                // false as default.
                user.getAttributes().setBoolean("unauthenticated", Boolean.valueOf(propertyValue));
                break;
            case OverdraftAmount:  //nb double value only
                // Double.valueOf accepts forms such as "5", "-2.5" or "1e3". A
                // NumberFormatException, or a DomainException from setOverdraft, becomes a
                // ServiceException that names the value and the user.
                try {
                    user.getBuiltInUserAccount().setOverdraft(Double.valueOf(propertyValue));
                } catch (final NumberFormatException | DomainException e) {
                    throw new ServiceException("Overdraft amount '" + propertyValue + "' (for user '" + user.getUserName() + "') is not valid.");
                }
                break;
            default:
                // The read-only entries listed on UserProperty end here, before anything is saved.
                throw new ServiceException("The property '" + property.getPublicName() + "' is not valid.");
        }
        accountManager.saveAccount(user.getBuiltInUserAccount());
        return true;
    }

    private boolean setAdvancedUserPropertyValue(final User user,
                                                 final AdvancedUserProperty property,
                                                 final String propertyValue) {
        // The first advanced write turns the override on. Turning it on first resets all five
        // advanced settings to their defaults, so only the property written now carries a value.
        // Writes made while the override is already on keep the earlier settings. Example: with
        // the override off, writing dont-archive=true leaves auto-release-jobs false even if it
        // was true before.
        if (!user.getAttributes().getBoolean("override-printer-level-settings", false)) {
            setOverridePrinterLevelSettings(user, true);
        }

        switch (property) {
            case DontHoldJobsInReleaseStation:
                // Same Boolean.valueOf rule as the basic flags: only "true", in any case, sets it.
                setDontHoldJobsInReleaseStation(user, Boolean.valueOf(propertyValue));
                break;
            case DontApplyPrinterFilterRules:
                setDontApplyPrinterFilterRules(user, Boolean.valueOf(propertyValue));
                break;
            case PrinterCostAdjustmentRatePercent:
                // The value must not be null. "" switches the cost adjustment off.
                setUserPrinterCostAdjustment(user, propertyValue);
                break;
            case DontArchive:
                setDontArchive(user, Boolean.valueOf(propertyValue));
                break;
            case AutoReleaseJobs:
                setAutoReleaseJobs(user, Boolean.valueOf(propertyValue));
                break;
            default:
                throw new ServiceException("The property '" + property.getPublicName() + "' is not valid.");
        }

        return true;
    }

    /**
     * Defaults: the four flags false, and the cost adjustment off with a rate of 0.0.
     */
    private void clearAdvancedUserProperties(final User user) {
        setDontHoldJobsInReleaseStation(user, false);
        setDontApplyPrinterFilterRules(user, false);
        setDontArchive(user, false);
        setAutoReleaseJobs(user, false);
        setUserPrinterCostAdjustment(user, "");
    }

    /**
     * Clears before setting the flag, so both enabling and disabling leave the advanced settings
     * at their defaults.
     */
    private void setOverridePrinterLevelSettings(User user, boolean value) {
        clearAdvancedUserProperties(user);
        user.getAttributes().setBoolean("override-printer-level-settings", value);
    }

    private void setDontHoldJobsInReleaseStation(User user, boolean value) {
        user.getAttributes().setBoolean("dont-hold-jobs-in-release-station", value);
    }

    private void setDontApplyPrinterFilterRules(User user, boolean value) {
        user.getAttributes().setBoolean("dont-apply-printer-filter-rules", value);
    }

    private void setDontArchive(User user, boolean value) {
        user.getAttributes().setBoolean("dont-archive", value);
    }

    private void setAutoReleaseJobs(User user, boolean value) {
        user.getAttributes().setBoolean("auto-release-jobs", value);
    }

    private void setUserPrinterCostAdjustment(final User user, final String propertyValue) {
        // propertyValue must not be null, because isEmpty is called on it. "" turns the adjustment
        // off and stores a rate of 0.0.
        if (propertyValue.isEmpty()) {
            user.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", false);
            user.getAttributes().setDouble("printer-cost-adjustment-rate-percent", 0.0);
            return;
        }

        // Doubles.tryParse returns null for text that is not a number, and that ends in the same
        // error as a negative value. 0 is accepted. Example: "85.5" stores 85.5 and switches the
        // adjustment on.
        final double percent =
                Optional.ofNullable(Doubles.tryParse(propertyValue))
                        .filter(value -> value >= 0.0)
                        .orElseThrow(() -> new ServiceException("Could not set the user property "
                                + AdvancedUserProperty.PrinterCostAdjustmentRatePercent.getPublicName()
                                + " to " + propertyValue + " as it is not a valid number"));

        // The flag and rate are written only after parsing succeeds, so a rejected value leaves
        // the previous settings intact.
        user.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", true);
        user.getAttributes().setDouble("printer-cost-adjustment-rate-percent", percent);
    }

    /**
     * Only values accepted by isValidUserHomeDirectory are stored. Any other value throws and
     * leaves the directory unchanged.
     */
    private void setUserHomeDirectory(final User u, final String propertyValue) {
        if (UserUtils.isValidUserHomeDirectory(propertyValue)) {
            u.setHomeDirectory(propertyValue);
            return;
        }

        throw new ServiceException(
                "Could not set the property " + UserProperty.Home.name()
                        + " to " + propertyValue + " as it is not a valid address");
    }

    private void setUserPropertyValueUserNameAlias(final User u, final String propertyValue) {
        // Uniqueness is checked only while the alias feature is on and the value is not blank.
        // With the feature off, any value is stored unchecked.
        if (configManager.getBoolean("secondary-user-name.enabled")
                && StringUtils.isNotBlank(propertyValue)
                && !userManager.isUserNameUnique(u.getUserName(), propertyValue)) {
            throw new ServiceException("Tried to set user name alias for user \"" + u.getUserName() + "\", but alias is not unique. Alias: " + propertyValue);
        }
        u.setSecondaryUserName(propertyValue);
    }

    private void setUserPropertyValueOtherEmails(final User u, final String propertyValue) {
        // Entries are not trimmed, so "a, b" sends " b" with a leading space. An empty value
        // splits into one empty entry, which is still passed to addSecondaryEmail. The value must
        // not be null.
        final String[] emailStrs = propertyValue.split(",");
        // All existing secondary addresses are deleted before any new one is added. A failure
        // part-way therefore leaves only the addresses added before it.
        userManager.deleteSecondaryEmails(UserEmailFilter.username(u.getUserName()).build());

        for (String email : emailStrs) {
            final UserManager.AddEmailResponse result = userManager.addSecondaryEmail(u.getUserName(), email);
            // A SUCCESS result must carry the email entity; a null one fails this precondition
            // with IllegalArgumentException.
            if (result.getStatus() == UserManager.AddEmailResponse.Status.SUCCESS) {
                Preconditions.checkArgument(result.getEmail() != null,
                        "Successful verification result, without email set: %s", result);
                // Addresses set through the API are marked verified straight away.
                result.getEmail().setEmailStatus(EmailVerificationStatus.VERIFIED);
            } else if (result.getStatus() == UserManager.AddEmailResponse.Status.EMAIL_TAKEN) {
                throw new ServiceException("Could not add user " + u.getUserName() + " as specified email address '" + propertyValue + "' is already in use (must be unique).");
            } else {
                // Any status other than SUCCESS or EMAIL_TAKEN is reported as "not valid".
                throw new ServiceException("Could not add user " + u.getUserName() + " as specified email address '" + propertyValue + "' is not valid");
            }
        }
    }

    private void setUserPropertyValuePassword(final User u, final String propertyValue) {
        // Only internal users hold a password here. The value is encoded with the user name and
        // stored in the internal-password attribute.
        if (u.isInternal()) {
            final String encodedCredentials = passwordEncoder.encode(u.getUserName(), propertyValue);
            u.getAttributes().setString("internal-password", encodedCredentials);
        } else {
            throw new ServiceException("Password may only be set on internal users.");
        }
    }

    private void setUserPropertyValueOffice(final User u, final String propertyValue) {
        // The old value is captured before the change, so the history gets the new value followed
        // by the old one.
        final String oldOffice = u.getOffice();
        u.setOffice(propertyValue);
        userManager.recordFieldValueChange(u, UserFieldType.OFFICE, u.getOffice(), oldOffice);
    }

    private void setUserPropertyValueEmail(final User u, final String propertyValue) {
        // Uniqueness is checked before anything changes.
        if (!userManager.isEmailUnique(u.getUserName(), propertyValue)) {
            throw new ServiceException("Could not add user " + u.getUserName() + " as specified email address '" + propertyValue + "' is already in use (must be unique).");
        }

        final String oldEmail = u.getEmail();
        u.setEmail(propertyValue);
        // The event fires only when the new address is non-empty and differs from the old one.
        // Clearing the email, or setting the same address again, posts nothing.
        if (!Strings.isNullOrEmpty(u.getEmail()) && !Objects.equal(oldEmail, u.getEmail())) {
            EventBusImpl.getInstance().post(new User.EmailAssignedEvent(u.getUserName(), u.getEmail()));
        }
    }

    private void setUserPropertyValueDisabledPrinting(final User u, final String propertyValue) {
        final boolean disabledPrinting = Boolean.valueOf(propertyValue);
        u.setDisabledPrinting(disabledPrinting);
        // Enabling also drops the end time of any earlier timed disable. Disabling leaves the
        // existing end time as it is.
        if (!disabledPrinting) {
            u.setDisabledPrintingUntil(null);
        }
    }

    private void setUserPropertyValueDisabledNet(final User u, final String propertyValue) {
        final boolean disabledNet = Boolean.valueOf(propertyValue);
        u.setDisabledNet(disabledNet);
        // Same rule as printing: enabling clears the net disable end time.
        if (!disabledNet) {
            u.setDisabledNetUntil(null);
        }
    }

    private void setUserPropertyValueDepartment(final User u, final String propertyValue) {
        final String oldDepartment = u.getDepartment();
        u.setDepartment(propertyValue);
        userManager.recordFieldValueChange(u, UserFieldType.DEPARTMENT, u.getDepartment(), oldDepartment);
    }

    private void setUserPropertyValueDefaultShAcct(final User u, final String propertyValue) {
        // The value must not be null. "" stores 0, which the getter treats as no account. Any
        // other value must name an existing shared account, or the call throws before the
        // attribute changes.
        long accountId = 0;

        if (!propertyValue.isEmpty()) {
            final Account account = getSharedAccount(propertyValue);
            accountId = account.getId();
        }

        //nb does not check if the user can access the account.

        u.getAttributes().setLong("default-shared-account-id", accountId);
    }

    private void setUserPropertyValueCardPIN(final User u, final String propertyValue) {
        // The failure reason is localised in the server's default locale.
        final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(propertyValue);
        if (validity.isValid()) {
            u.setCardPin(propertyValue);
        } else {
            throw new ServiceException("The card PIN for user '" + u.getUserName() + "' is not valid: " + validity.getLocalizedName(Locale.getDefault()));
        }
    }

    private void setUserPropertyValueSecCardNumber(final User u, final String propertyValue) {
        // A blank value skips both checks and clears the number.
        if (StringUtils.isNotBlank(propertyValue)) {
            if (!userManager.isCardNumberUnique(u.getUserName(), propertyValue)) {
                throw new ServiceException("Tried to set secondary card/ID number for user \"" + u.getUserName() + "\", but number is not unique. Card number: " + propertyValue);
            }
            // Uniqueness is checked before the minimum length from user.card-id-min-length. For
            // example, with a minimum of 4, a unique "123" still fails on length.
            if (propertyValue.length() < configManager.getInteger("user.card-id-min-length")) {
                throw new ServiceException("Unable to save user: " + u.getUserName() +
                        ". You must enter at least " + configManager.getInteger("user.card-id-min-length") + " characters for card/ID number.");
            }
        }
        u.setCardNumber2(propertyValue);
    }

    private void setUserPropertyValueCardNumber(final User u, final String propertyValue) {
        // Same rules as the secondary number: a blank value clears it, otherwise it must be unique
        // and long enough.
        if (StringUtils.isNotBlank(propertyValue)) {
            if (!userManager.isCardNumberUnique(u.getUserName(), propertyValue)) {
                throw new ServiceException("Tried to set card/ID number for user \"" + u.getUserName() + "\", but number is not unique.  Card number: " + propertyValue);
            }
            if (propertyValue.length() < configManager.getInteger("user.card-id-min-length")) {
                throw new ServiceException("Unable to save user: " + u.getUserName() +
                        ". You must enter at least " + configManager.getInteger("user.card-id-min-length") + " characters for card/ID number.");
            }
        }
        u.setCardNumber(propertyValue);
    }

    private void setUserPropertyValueBalance(final User u, final String propertyValue) {
        // Refused while multiple personal accounts is on, because this path writes only the
        // built-in account.
        if (accountManager.isMultiplePersonalAccountsEnabled()) {
            throw new ServiceException("Cannot set balance using this method with multiple-personal-accounts enabled." +
                    " Use the set or adjust balance methods");
        }
        final double balance;
        try {
            // Any parse failure, including a null value, becomes a ServiceException.
            balance = Double.valueOf(propertyValue);
        } catch (final Exception exc) {
            throw new ServiceException("Balance '" + propertyValue + "' (for user '" + u.getUserName() + "') is not valid.");
        }
        // Recorded as an ADJUST transaction with an empty comment.
        creditSourceManager.setBalance(u.getBuiltInUserAccount(), balance, AccountTransactionType.ADJUST, "");
    }

    /**
     * To find the user name associated with a particular ID number.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param idNo               user's ID number / card number
     * @return string containing the username or empty string if the user can not be found
     */

    public synchronized String lookUpUserNameByIDNo(String authToken,
                                                    String idNo) {
        // Synchronized on this handler like the other synchronized entry points, so those calls
        // run one at a time on a given instance.
        validateAuthToken(authToken);

        logAPIUse("lookUpUserNameByIDNo", idNo);

        if (StringUtils.isBlank(idNo)) {
            throw new ServiceException("The id number supplied was empty.");
        }

        final User user = userManager.getUserByCardNumber(idNo);
        // An unknown card gives "" rather than an error; only blank input is rejected above.
        final String userName = user == null ? "" : user.getUserName();
        clearReadOnlyDBSession();
        return userName;
    }

    /**
     * To find the user name associated with a particular card number.
     * Same as lookUpUserNameByIDNo().
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param cardNo             user's card number
     * @return string containing the username or empty string if the user can not be found
     */

    public synchronized String lookUpUserNameByCardNo(String authToken,
                                                      String cardNo) {
        // Same lookup. Java monitors are reentrant, so the nested synchronized call does not
        // block.
        return this.lookUpUserNameByIDNo(authToken, cardNo);
    }

    /**
     * To find the user name of the user with the given email address.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param email              the user's email address
     * @return string containing the username or empty string if the user can not be found
     */
    public String lookUpUserNameByEmail(String authToken,
                                        String email) {
        validateAuthToken(authToken);

        logAPIUse("lookUpUserNameByEmail", email);

        if (StringUtils.isBlank(email)) {
            throw new ServiceException("The email address supplied was empty.");
        }

        final User user = userManager.getUserByEmail(email);
        final String userName = user == null ? "" : user.getUserName();
        clearReadOnlyDBSession();
        return userName;
    }

    /**
     * To find the user name of the user with the given secondary user name.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param secondaryUserName  the user's secondary user name
     * @return string containing the username or empty string if the user can not be found
     */
    public String lookUpUserNameBySecondaryUserName(String authToken,
                                                    String secondaryUserName) {
        validateAuthToken(authToken);

        logAPIUse("lookUpUserNameBySecondaryUserName", secondaryUserName);

        if (StringUtils.isBlank(secondaryUserName)) {
            throw new ServiceException("The secondary user name supplied was empty.");
        }

        final User user = userManager.getUserBySecondaryUserName(secondaryUserName);
        final String userName = user == null ? "" : user.getUserName();
        clearReadOnlyDBSession();
        return userName;
    }

    /**
     * To find the user names of the users with the given full name.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param fullName           the users' full name
     * @return the user names found, empty if there are none
     */
    public Vector<String> lookUpUsersByFullName(String authToken,
                                                String fullName) {
        validateAuthToken(authToken);

        logAPIUse("lookUpUsersByFullName", fullName);

        if (StringUtils.isBlank(fullName)) {
            throw new ServiceException("The full name supplied was empty.");
        }

        final Vector<String> userNames = userManager.getUsersWithFullName(fullName).stream()
                .map(User::getUserName)
                .collect(Collectors.toCollection(Vector::new));
        clearReadOnlyDBSession();
        return userNames;
    }

    /**
     * To add a user to a group. The user must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           the user's user name
     * @param groupName          the group to add the user to, can be the all users or internal users group
     * @return success indicator
     */
    public synchronized boolean addUserToGroup(String authToken,
                                               String userName,
                                               String groupName) {
        validateAuthToken(authToken);

        logAPIUse("addUserToGroup", userName, groupName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }

        // The user is looked up before the group, so when both are missing the user error is
        // reported.
        final User user = getExistingUser(userName);

        final Group group = getExistingGroup(groupName);

        // Adding an existing member does nothing and still returns true.
        if (!user.getGroups().contains(group)) {
            groupManager.addUserToGroup(group, user);
        }

        return true;
    }

    /**
     * To remove a user from a group. The user must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           the user's user name
     * @param groupName          the group to remove the user from, can be the all users or internal users group
     * @return success indicator
     */
    public synchronized boolean removeUserFromGroup(String authToken,
                                                    String userName,
                                                    String groupName) {
        validateAuthToken(authToken);

        logAPIUse("removeUserFromGroup", userName, groupName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }

        final User user = getExistingUser(userName);

        final Group group = getExistingGroup(groupName);

        // Removing a non-member does nothing and still returns true.
        if (user.getGroups().contains(group)) {
            groupManager.removeUserFromGroup(group, user);
        }

        return true;
    }

    /**
     * To clear a user's printer-level settings override and its advanced printer settings.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param userName           the user's user name
     * @return success indicator
     */
    public boolean clearUserAdvancedPrinterSettings(String authToken,
                                                    String userName) {
        validateAuthToken(authToken);

        logAPIUse("clearAdvancedPrinterSettings", userName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        final User user = getExistingUser(userName);
        // Passing false still clears all five advanced settings first.
        setOverridePrinterLevelSettings(user, false);
        return true;
    }

    /**
     * Adds an Admin Access User. The user must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           the user's user name
     * @return success indicator
     */
    public boolean addAdminAccessUser(String authToken,
                                      String userName) {
        validateAuthToken(authToken);

        logAPIUse("addAdminAccessUser", userName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        final User user = getExistingUser(userName);

        authenticationManager.addAdminUser(user);
        return true;
    }

    /**
     * Removes from the Admin Access Users list. The user must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           the user's user name
     * @return success indicator
     */
    public boolean removeAdminAccessUser(String authToken,
                                         String userName) {
        validateAuthToken(authToken);

        logAPIUse("removeAdminAccessUser", userName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        final User user = getExistingUser(userName);

        authenticationManager.removeAdminUser(user.getId());
        return true;
    }

    /**
     * Adds an Admin Access Group. The group must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param groupName          the group name
     * @return success indicator
     */
    public boolean addAdminAccessGroup(String authToken,
                                       String groupName) {
        validateAuthToken(authToken);

        logAPIUse("addAdminAccessGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }

        final Group group = getExistingGroup(groupName);

        authenticationManager.addAdminGroup(group);
        return true;
    }

    /**
     * Removes from the Admin Access Group list. The group must already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param groupName          the group name
     * @return success indicator
     */
    public boolean removeAdminAccessGroup(String authToken,
                                          String groupName) {
        validateAuthToken(authToken);

        logAPIUse("removeAdminAccessGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }

        final Group group = getExistingGroup(groupName);

        authenticationManager.removeAdminGroup(group);
        return true;
    }

    /**
     * Tests if a particular shared account exists.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param accountName        name of shared account
     * @return returns true or false
     */
    public boolean isSharedAccountExists(String authToken,
                                         String accountName) {
        validateAuthToken(authToken);

        logAPIUse("isSharedAccountExists", accountName);

        // The display name is split into parent and sub parts; a top-level account has an empty
        // sub part. A missing account gives false, never an error.
        final String[] splitName = Account.splitSharedAccountDisplayName(accountName);
        final Account a = accountManager.getSharedAccountByName(splitName[0], splitName[1]);
        clearReadOnlyDBSession();
        return a != null;
    }

    /**
     * Tests if a shared account with the given id exists.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param accountId          id of the shared account
     * @return returns true or false
     */
    public boolean isSharedAccountExistsById(String authToken,
                                             String accountId) {
        validateAuthToken(authToken);

        logAPIUse("isSharedAccountExistsById", accountId);

        final Account a = accountManager.getSharedAccountById(parseAccountId(accountId));
        clearReadOnlyDBSession();
        return a != null;
    }

    /**
     * Tests if a sub account exists with the given parent account PIN and sub account PIN.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param parentPin          PIN of the parent account
     * @param subPin             PIN of the sub account
     * @return returns true or false
     */
    public boolean childSharedAccountExistsByPin(String authToken,
                                                 String parentPin,
                                                 String subPin) {
        validateAuthToken(authToken);

        logAPIUse("childSharedAccountExistsByPin", parentPin, subPin);

        if (StringUtils.isBlank(parentPin) || StringUtils.isBlank(subPin)) {
            throw new ServiceException("The supplied PIN was empty.");
        }

        final Account a = accountManager.getSharedAccountByFullPin(
                StringUtils.trim(parentPin) + "-" + StringUtils.trim(subPin), null);
        clearReadOnlyDBSession();
        return a != null && !a.isParentAccount();
    }

    /**
     * Adjust a user's account balance by the specified amount. Note: This
     * returns success even if the users account is restricted and has
     * insufficient credit.
     * <p>
     * Note: this adjusts the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to adjust the balance for
     * @param adjustment account balance adjustment amount to add or subtract
     * @param comment    comment that will appear in the transaction log
     * @return success indicator
     */
    public synchronized boolean adjustUserAccountBalance(String authToken,
                                                         String username,
                                                         double adjustment,
                                                         String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalance", username, adjustment, comment);

        // Always the built-in USER account; the overloads that take an account name can choose
        // another type.
        final Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);

        creditSourceManager.adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        return true;
    }

    /**
     * Adjust a user's personal account balance by the specified amount. If multiple personal accounts
     * are supported, this will adjust the account with the supplied display name.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * Note: This returns success even if the users account is restricted and has
     * insufficient credit.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to adjust the balance for
     * @param adjustment account balance adjustment amount to add or subtract
     * @param comment    comment that will appear in the transaction log
     * @param accountName optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public synchronized boolean adjustUserAccountBalance(String authToken,
                                                         String username,
                                                         double adjustment,
                                                         String comment,
                                                         String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalance", username, adjustment, comment, accountName);

        // With multiple personal accounts on, a name is required. Without the feature, a blank
        // name selects the built-in account.
        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Account acct = getExistingUserAccount(username, accountName);

        creditSourceManager.adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        return true;
    }

    /**
     * Adjust a user's account balance by the specified amount, where you can specify only
     * the id number. Note: This returns success even if the users account is
     * restricted and has insufficient credit.
     *
     * Note: this adjusts the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured
     *                           in the server config.
     * @param cardNumber user's ID number
     * @param adjustment account balance adjustment to add or subtract
     * @param comment    comment that will appear in the transaction log
     * @return true if successful, false if no user has this card number
     */
    public synchronized boolean adjustUserAccountBalanceByCardNumber(String authToken,
                                                                     String cardNumber,
                                                                     double adjustment,
                                                                     String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByCardNumber", cardNumber, adjustment, comment);

        // An unknown card returns false instead of throwing. Any other failure still throws.
        final User user = userManager.getUserByCardNumber(cardNumber);
        if (user == null) {
            return false;
        } else {
            final Account acct = getExistingUserAccount(user.getUserName(), AccountTypeEnum.USER);
            creditSourceManager.adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
            return true;
        }
    }

    /**
     * Adjust a user's personal account balance by the specified amount, where you can specify only
     * the id number. If multiple personal accounts are supported, this will adjust the account
     * with the supplied display name.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * Note: This returns success even if the users account is restricted and has
     * insufficient credit.
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal
     *                    admin password or the web services auth token configured
     *                    in the server config.
     * @param cardNumber  user's ID number
     * @param adjustment  account balance adjustment to add or subtract
     * @param comment     comment that will appear in the transaction log
     * @param accountName optional name of personal account to affect. Will return an error if no personal account matches
     * @return true if successful, false if no user has this card number
     */
    public synchronized boolean adjustUserAccountBalanceByCardNumber(String authToken,
                                                                     String cardNumber,
                                                                     double adjustment,
                                                                     String comment,
                                                                     String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByCardNumber", cardNumber, adjustment, comment, accountName);

        final User user = userManager.getUserByCardNumber(cardNumber);
        if (user != null) {
            // The account-name check runs only once a user is found. An unknown card therefore
            // returns false even when a name would have been required.
            assertAccountNameNotBlankIfMPAEnabled(accountName);
            final Account acct = getExistingUserAccount(user.getUserName(), accountName);
            creditSourceManager.adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
            return true;
        }
        return false;
    }

    private void assertAccountNameNotBlankIfMPAEnabled(@Nullable final String accountName) {
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(accountName) && accountManager.isMultiplePersonalAccountsEnabled()) {
            throw new ServiceException("Multiple personal accounts is enabled. Please provide the account name to adjust");
        }
    }

    /**
     * Adjust a user's account balance by the specified amount if there is
     * enough credit in the restricted account.
     *
     * Note: this adjusts the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to adjust the balance for
     * @param adjustment account balance adjustment amount to add
     * @param comment    comment that will appear in the transaction log
     * @return success indicator
     */
    public synchronized boolean adjustUserAccountBalanceIfAvailable(String authToken,
                                                                    String username,
                                                                    double adjustment,
                                                                    String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment);

        // A null account name selects the built-in account. If multiple personal accounts is on,
        // the inner assert throws.
        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, null);
    }

    /**
     * Adjust a user's personal account balance by the specified amount if there is
     * enough credit in the restricted account. If multiple personal accounts are supported, this
     * will adjust the account with the supplied display name.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal
     *                    admin password or the web services auth token configured in the
     *                    server config.
     * @param username    user name to adjust the balance for
     * @param adjustment  account balance adjustment amount to add
     * @param comment     comment that will appear in the transaction log
     * @param accountName optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public synchronized boolean adjustUserAccountBalanceIfAvailable(String authToken,
                                                                    String username,
                                                                    double adjustment,
                                                                    String comment,
                                                                    String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceIfAvailable", username, adjustment, comment, accountName);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, 0.0, comment, accountName);
    }

    /**
     * Adjust a user's account balance (nb the built-in user account) by the specified
     * amount if there is enough credit in the account. Allows for leaving some
     * credit behind.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to adjust the balance for
     * @param adjustment account balance adjustment amount to add
     * @param leaveRemaining     if the adjustAmount would go below this value then the return
     *                           values is false
     * @param comment            comment that will appear in the transaction log
     * @return success indicator, false if amount was insufficient
     */
    public synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken,
                                                                                  String username,
                                                                                  double adjustment,
                                                                                  double leaveRemaining,
                                                                                  String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, null);
    }

    /**
     * Adjust a user's personal account balance by the specified amount if there is
     * enough credit in the account. Allows for leaving some
     * credit behind. If multiple personal accounts are supported, this will adjust
     * the account with the supplied display name.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the
     *                       server config.
     * @param username       user name to adjust the balance for
     * @param adjustment     account balance adjustment amount to add
     * @param leaveRemaining if the adjustAmount would go below this value then the return
     *                       values is false
     * @param comment        comment that will appear in the transaction log
     * @param accountName    optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator, false if amount was insufficient
     */
    public synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemaining(String authToken,
                                                                                  String username,
                                                                                  double adjustment,
                                                                                  double leaveRemaining,
                                                                                  String comment,
                                                                                  String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceIfAvailableLeaveRemaining", username, adjustment, comment, accountName);

        return adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(username, adjustment, leaveRemaining, comment, accountName);
    }

    // Only deductions from restricted accounts are checked against the available credit
    private synchronized boolean adjustUserAccountBalanceIfAvailableLeaveRemainingInternal(final String username,
                                                                                           final double adjustment,
                                                                                           final double leaveRemaining,
                                                                                           final String comment,
                                                                                           @Nullable final String accountName) {
        // The name rule and account lookup come first, so a refused name or an unknown account
        // throws before any credit check.
        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Account acct = getExistingUserAccount(username, accountName);

        boolean allow = true;
        if (adjustment < 0 && acct.isRestricted()) {
            final double available = accountManager.getAvailableCredit(acct);
            // Example: available credit 10.00, adjustment -7.50, leaveRemaining 2.00 gives 2.50,
            // which is at or above 2.00, so the adjustment is applied. An adjustment of -9.00
            // would leave 1.00, so the call returns false.
            allow = creditUtilities.compareCredit(available + adjustment, leaveRemaining) >= 0;
        }

        if (allow) {
            // A refused adjustment writes nothing, not even a transaction record.
            creditSourceManager.adjustBalance(acct, adjustment, AccountTransactionType.ADJUST, comment);
        }
        return allow;
    }

    /**
     * Adjusts the balance of all members of a group in the background.
     *
     * Note: this adjusts the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param group              group to affect, can be the all users or internal users group
     * @param adjustment account balance adjustment amount to add
     * @param comment            comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean adjustUserAccountBalanceByGroup(String authToken,
                                                   String group,
                                                   double adjustment,
                                                   String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment);

        // The group is resolved before queuing, so an unknown group fails the call itself.
        // Failures inside the background run do not reach the caller.
        final Group g = getExistingGroup(group);

        // The fresh TaskStatus is not stored in currentTaskStatus, so getTaskStatus does not
        // follow these group runs.
        backgroundTaskManager.addSingleRunTask(() ->
                groupMemberFunctions.adjustBalance(
                        new TaskStatus(),
                        g,
                        AccountTypeEnum.USER,
                        adjustment,
                        AccountTransactionType.ADJUST,
                        comment
                ));

        return true;
    }


    /**
     * Adjusts the balance of all members of a group in the background.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param group          group to affect, can be the all users or internal users group
     * @param adjustment     account balance adjustment amount to add
     * @param comment        comment that will appear in the transaction log
     * @param accountName    optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public boolean adjustUserAccountBalanceByGroup(String authToken,
                                                   String group,
                                                   double adjustment,
                                                   String comment,
                                                   String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByGroup", group, adjustment, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        // The account type is resolved before queuing, so an unknown personal account name fails
        // the call rather than the background run.
        final AccountTypeEnum type = getUserAccountType(accountName);

        backgroundTaskManager.addSingleRunTask(() ->
                groupMemberFunctions.adjustBalance(
                        new TaskStatus(),
                        g,
                        type,
                        adjustment,
                        AccountTransactionType.ADJUST,
                        comment
                ));

        return true;
    }


    /**
     * Adds credit to all members of a group in the background, up to the specified limit.
     *
     * Note: this adjusts the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param group              group to affect, can be the all users or internal users group
     * @param adjustment account balance adjustment amount to add
     * @param limit              the credit limit
     * @param comment            comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean adjustUserAccountBalanceByGroupUpTo(String authToken,
                                                       String group,
                                                       double adjustment,
                                                       double limit,
                                                       String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment);

        final Group g = getExistingGroup(group);

        backgroundTaskManager.addSingleRunTask(
                () -> groupMemberFunctions.addCreditUpToLimit(
                        new TaskStatus(),
                        g,
                        AccountTypeEnum.USER,
                        adjustment,
                        AccountTransactionType.ADJUST,
                        limit,
                        comment
                ));

        return true;
    }

    /**
     * Adds credit to all members of a group in the background, up to the specified limit.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param group              group to affect, can be the all users or internal users group
     * @param adjustment account balance adjustment amount to add
     * @param limit              the credit limit
     * @param comment            comment that will appear in the transaction log
     * @param accountName        optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public boolean adjustUserAccountBalanceByGroupUpTo(String authToken,
                                                       String group,
                                                       double adjustment,
                                                       double limit,
                                                       String comment,
                                                       String accountName) {
        validateAuthToken(authToken);

        logAPIUse("adjustUserAccountBalanceByGroupUpTo", group, adjustment, limit, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        final AccountTypeEnum type = getUserAccountType(accountName);

        backgroundTaskManager.addSingleRunTask(
                () -> groupMemberFunctions.addCreditUpToLimit(
                        new TaskStatus(),
                        g,
                        type,
                        adjustment,
                        AccountTransactionType.ADJUST,
                        limit,
                        comment
                ));

        return true;
    }

    /**
     * Adjust a shared account's balance by the specified amount. Note: This
     * returns success even if the account is restricted and has
     * insufficient credit.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param accountName        name of account to adjust the balance for
     * @param adjustment account balance adjustment amount to add or subtract
     * @param comment    comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean adjustSharedAccountAccountBalance(String authToken,
                                                     String accountName,
                                                     double adjustment,
                                                     String comment) {
        validateAuthToken(authToken);

        logAPIUse("adjustSharedAccountAccountBalance", accountName, adjustment, comment);

        final Account acc = getExistingSharedAccount(accountName);
        creditSourceManager.adjustBalance(acc, adjustment, AccountTransactionType.ADJUST, comment);

        return true;
    }

    /**
     * Sets a user account's balance to the specified amount.
     *
     * Note: this sets the built-in user account balance.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to set the balance for
     * @param balance    the user account balance
     * @param comment    comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean setUserAccountBalance(String authToken,
                                         String username,
                                         double balance,
                                         String comment) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountBalance", username, balance, comment);

        final Account acct = getExistingUserAccount(username, AccountTypeEnum.USER);
        creditSourceManager.setBalance(acct, balance, AccountTransactionType.ADJUST, comment);

        return true;
    }

    /**
     * Sets a user account's balance to the specified amount.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           user name to set the balance for
     * @param balance    the user account balance
     * @param comment    comment that will appear in the transaction log
     * @param accountName optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public boolean setUserAccountBalance(String authToken,
                                         String username,
                                         double balance,
                                         String comment,
                                         String accountName) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountBalance", username, balance, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Account acct = getExistingUserAccount(username, accountName);
        creditSourceManager.setBalance(acct, balance, AccountTransactionType.ADJUST, comment);

        return true;
    }


    /**
     * Sets the balance of all members of a group in the background.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param group              group to affect, can be the all users or internal users group
     * @param balance            the new account balance
     * @param comment            comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean setUserAccountBalanceByGroup(String authToken,
                                                String group,
                                                double balance,
                                                String comment) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountBalanceByGroup", group, balance, comment);

        final Group g = getExistingGroup(group);

        backgroundTaskManager.addSingleRunTask(
                () -> groupMemberFunctions.setBalance(
                        new TaskStatus(), g, AccountTypeEnum.USER, balance, AccountTransactionType.ADJUST, comment, true
                ));
        return true;
    }

    /**
     * Sets the balance of all members of a group in the background.
     *
     * If accountName is blank, and multiple personal accounts is NOT enabled, then the [user] account is used
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param group              group to affect, can be the all users or internal users group
     * @param balance            the new account balance
     * @param comment            comment that will appear in the transaction log
     * @param accountName        optional name of personal account to affect. Will return an error if no personal account matches
     * @return success indicator
     */
    public boolean setUserAccountBalanceByGroup(String authToken,
                                                String group,
                                                double balance,
                                                String comment,
                                                String accountName) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountBalanceByGroup", group, balance, comment, accountName);

        assertAccountNameNotBlankIfMPAEnabled(accountName);
        final Group g = getExistingGroup(group);
        final AccountTypeEnum type = getUserAccountType(accountName);

        backgroundTaskManager.addSingleRunTask(
                () -> groupMemberFunctions.setBalance(
                        new TaskStatus(), g, type, balance, AccountTransactionType.ADJUST, comment, true
                ));
        return true;
    }

    /**
     * Returns the current balance for the specified shared account
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal
     *                    admin password or the web services auth token configured
     *                    in the server config.
     * @param accountName shared account name to look up
     * @return double containing the balance; an error is thrown if the account can not be found
     */
    public double getSharedAccountAccountBalance(String authToken,
                                                 String accountName) {
        validateAuthToken(authToken);

        logAPIUse("getSharedAccountAccountBalance", accountName);

        final Account acc = getExistingSharedAccount(accountName);
        final double b = acc.getBalance();
        clearReadOnlyDBSession();
        return b;
    }

    /**
     * Sets the account balance for the specified shared account
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param accountName        shared account name
     * @param balance    balance to set to
     * @param comment    comment that will appear in the transaction log
     * @return success indicator
     */
    public boolean setSharedAccountAccountBalance(String authToken,
                                                  String accountName,
                                                  double balance,
                                                  String comment) {
        validateAuthToken(authToken);

        logAPIUse("setSharedAccountAccountBalance", accountName, balance, comment);

        final Account acc = getExistingSharedAccount(accountName);

        creditSourceManager.setBalance(acc, balance, AccountTransactionType.ADJUST, comment);

        // After the balance change, the shared-account last-modified time is bumped.
        accountManager.updateSharedAccountLastModifiedTime();

        return true;
    }

    /**
     * To reset a user's printing statistics.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the
     *                           server config.
     * @param username           the user to have their statistics reset
     * @param resetBy    text description that will be associated with this reset
     * @return success indicator
     */
    public boolean resetUserCounts(String authToken,
                                   String username,
                                   String resetBy) {
        validateAuthToken(authToken);

        logAPIUse("resetUserCounts", username, resetBy);

        final User user = getExistingUser(username);
        user.getPrintStatistics().resetAllCounts(resetBy);
        userManager.saveUser(user);
        return true;
    }

    /**
     * To reapply the configured "Initial User Settings" to a user.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server config.
     * @param username           the user to reapply initial settings to
     * @return success indicator
     */
    public boolean reapplyInitialUserSettings(String authToken,
                                              String username) {
        validateAuthToken(authToken);
        logAPIUse("reapplyInitialUserSettings", username);
        final User user = getExistingUser(username);
        userManager.applyInitialUserSettingsTxn(user.getId());
        return true;
    }

    /**
     * To set a user to be configured to automatically charge all printing to a configured
     * shared account.
     *
     * @param authToken    authorisation token. Must be authenticated with either the internal
     *                     admin password or the web services auth token configured in the server config.
     * @param userName     the user to configure
     * @param accountName  shared account name to automatically charge to
     * @param chargeToPersonal charge to the personal account when the shared account is selected
     * @return success indicator
     */
    public boolean setUserAccountSelectionAutoSelectSharedAccount(String authToken,
                                                                  String userName,
                                                                  String accountName,
                                                                  boolean chargeToPersonal) {
        validateAuthToken(authToken);

        logAPIUse(
                "setUserAccountSelectionAutoSelectSharedAccount", userName);

        // The account is resolved before the user, so when both are missing the account error is
        // reported. Nothing is written unless both exist.
        final Account a = getSharedAccount(accountName);

        final User user = getExistingUser(userName);

        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);

        user.getAttributes().setLong("auto-charge-shared-account-id", a.getId());

        // Stored as the strings "PERSONAL" or "SHARED". The popup setter writes the same
        // attribute.
        if (chargeToPersonal) {
            user.getAttributes().setString("select-account-charge-action", "PERSONAL");
        } else {
            user.getAttributes().setString("select-account-charge-action", "SHARED");
        }
        return true;
    }

    /**
     * Configure a user to see the account selection window when they print,
     * with the options supported as checkboxes.
     *
     * @param authToken                  authorisation token. Must be authenticated with either the
     *                                   internal admin password or the web services auth token
     *                                   configured in the server config.
     * @param userName                   user to affect
     * @param allowPersonal              allow personal charging
     * @param allowListSelection         allow charging shared account from list
     * @param allowPinCode               allow charging shared account by entering a pin
     * @param allowPrintingAsOtherUser   allow charging to any other user account
     * @param chargeToPersonalWhenSharedSelected charge to the personal account when a shared
     *                                           account is selected
     * @return success indicator
     */
    public boolean setUserAccountSelectionStandardPopup(String authToken,
                                                        String userName,
                                                        boolean allowPersonal,
                                                        boolean allowListSelection,
                                                        boolean allowPinCode,
                                                        boolean allowPrintingAsOtherUser,
                                                        boolean chargeToPersonalWhenSharedSelected) {
        // Passing null as the default account leaves the stored default untouched.
        return setUserAccountSelectionStandardPopup(authToken, userName, allowPersonal,
                allowListSelection, allowPinCode, allowPrintingAsOtherUser, chargeToPersonalWhenSharedSelected, null);
    }

    /**
     * Configure a user to see the account selection window when they print,
     * with the options supported as checkboxes.
     *
     * @param authToken                  authorisation token. Must be authenticated with either the
     *                                   internal admin password or the web services auth token
     *                                   configured in the server config.
     * @param userName                   user to affect
     * @param allowPersonal              allow personal charging
     * @param allowListSelection         allow charging shared account from list
     * @param allowPinCode               allow charging shared account by entering a pin
     * @param allowPrintingAsOtherUser   allow charging to any other user account
     * @param chargeToPersonalWhenSharedSelected charge to the personal account when a shared
     *                                           account is selected
     * @param defaultSharedAccount       the default shared account selected in the popup; null leaves it unchanged,
     *                                   empty clears it
     * @return success indicator
     */
    public boolean setUserAccountSelectionStandardPopup(String authToken,
                                                        String userName,
                                                        boolean allowPersonal,
                                                        boolean allowListSelection,
                                                        boolean allowPinCode,
                                                        boolean allowPrintingAsOtherUser,
                                                        boolean chargeToPersonalWhenSharedSelected,
                                                        @Nullable final String defaultSharedAccount) {
        validateAuthToken(authToken);

        logAPIUse(
                "setUserAccountSelectionStandardPopup", userName);

        // 0 means no default account. It is stored only when the caller passed a non-null value,
        // so "" clears the default and null keeps the old one.
        long accountId = 0;
        if (defaultSharedAccount != null && !defaultSharedAccount.isEmpty()) {
            // The account is looked up before the user, so an unknown account throws before any
            // attribute changes.
            final Account account = getSharedAccount(defaultSharedAccount);
            accountId = account.getId();
        }

        final User user = getExistingUser(userName);

        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
        user.getAttributes().setBoolean(
                "can-charge-printing-to-personal-account", allowPersonal);
        user.getAttributes().setBoolean(
                "can-charge-printing-to-account-from-list", allowListSelection);
        user.getAttributes().setBoolean(
                "can-charge-printing-to-account-with-pin", allowPinCode);
        user.getAttributes().setBoolean("can-charge-printing-to-other-users",
                allowPrintingAsOtherUser);

        if (chargeToPersonalWhenSharedSelected) {
            user.getAttributes().setString("select-account-charge-action", "PERSONAL");
        } else {
            user.getAttributes().setString("select-account-charge-action", "SHARED");
        }

        if (defaultSharedAccount != null) {
            // if defaultSharedAccount = null we don't want to set as we have no info to set it to
            user.getAttributes().setLong("default-shared-account-id", accountId);
        }
        return true;
    }

    /**
     * Configure a user to see the advanced account selection window when they print. See
     * {@link #setUserAccountSelectionAdvancedPopup(String, String, boolean, boolean, String)}; this
     * form leaves the default shared account unchanged.
     */
    public boolean setUserAccountSelectionAdvancedPopup(String authToken,
                                                        String userName,
                                                        boolean allowPersonal,
                                                        boolean chargeToPersonalWhenSharedSelected) {
        return setUserAccountSelectionAdvancedPopup(authToken, userName, allowPersonal,
                chargeToPersonalWhenSharedSelected, null);
    }

    /**
     * Configure a user to see the advanced account selection window when they print.
     *
     * @param authToken                  authorisation token. Must be authenticated with either the
     *                                   internal admin password or the web services auth token
     *                                   configured in the server config.
     * @param userName                   user to affect
     * @param allowPersonal              allow personal charging
     * @param chargeToPersonalWhenSharedSelected charge to the personal account when a shared
     *                                           account is selected
     * @param defaultSharedAccount       the default shared account selected in the popup; null leaves it unchanged,
     *                                   empty clears it
     * @return success indicator
     */
    public boolean setUserAccountSelectionAdvancedPopup(String authToken,
                                                        String userName,
                                                        boolean allowPersonal,
                                                        boolean chargeToPersonalWhenSharedSelected,
                                                        @Nullable final String defaultSharedAccount) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountSelectionAdvancedPopup", userName);

        long accountId = 0;
        if (defaultSharedAccount != null && !defaultSharedAccount.isEmpty()) {
            final Account account = getSharedAccount(defaultSharedAccount);
            accountId = account.getId();
        }

        final User user = getExistingUser(userName);

        user.getAttributes().setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
        user.getAttributes().setBoolean(
                "can-charge-printing-to-personal-account", allowPersonal);

        if (chargeToPersonalWhenSharedSelected) {
            user.getAttributes().setString("select-account-charge-action", "PERSONAL");
        } else {
            user.getAttributes().setString("select-account-charge-action", "SHARED");
        }

        if (defaultSharedAccount != null) {
            user.getAttributes().setLong("default-shared-account-id", accountId);
        }
        return true;
    }

    /**
     * To set the user to automatically charge any print job to their personal printing account,
     * with no account selection popup.
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal
     *                           admin password or the web services auth token configured in the server config.
     * @param userName                the user to configure
     * @return success indicator
     */
    public boolean setUserAccountSelectionAutoChargePersonal(
            String authToken, String userName) {
        return setUserAccountSelectionAutoChargePersonal(authToken, userName, false);
    }

    /**
     * As {@link #setUserAccountSelectionAutoChargePersonal(String, String)}; withPopup charges the
     * personal account after a confirmation popup instead.
     */
    public boolean setUserAccountSelectionAutoChargePersonal(
            String authToken, String userName, boolean withPopup) {
        validateAuthToken(authToken);

        logAPIUse("setUserAccountSelectionAutoChargePersonal", userName);

        final User user = getExistingUser(userName);

        // Only the mode changes. Any stored default or auto-charge account id stays, and
        // getUserProperty reports it again once its mode is selected.
        user.getAttributes().setEnum("print-account-selection-mode", withPopup
                ? PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION
                : PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        return true;
    }

    /**
     * Get a Property Value from a printer based on the name of the Property
     * @param authToken        authorisation token. Must be authenticated with either the
     *                         internal admin password or the web services auth token
     *                         configured in the server config.
     * @param serverName       printer server
     * @param printerName      full printer name.
     * @param propertyName     name/code for the property. This value is case <b>insensitive</b>.
     *                         Names starting with "advanced-config." read the printer's advanced
     *                         config key that follows the prefix.
     *
     * @return the property value, or empty string if the advanced config key does not exist
     */
    public String getPrinterProperty(String authToken,
                                     String serverName,
                                     String printerName,
                                     String propertyName) {
        validateAuthToken(authToken);

        // Normalised before logging, so the log shows the lowercased name.
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getPrinterProperty", serverName, printerName,
                propertyName);
        if (StringUtils.isBlank(serverName)) {
            throw new ServiceException("The supplied server name was empty.");
        }
        if (StringUtils.isBlank(printerName)) {
            throw new ServiceException("The supplied printer name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }

        // The printer is looked up before the property name is resolved, so a missing printer is
        // reported ahead of an invalid property.
        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/"
                    + printerName + "' was not found.");
        }

        final PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
        if (property == null) {
            throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        // The finally block clears the session on every path, including the "not valid" throws
        // below.
        try {
            switch (property) {
                case Disabled:
                    return String.valueOf(p.isCurrentlyDisabled());
                case PrintStatsJobCount:
                    return String.valueOf(p.getPrintStatistics().getTotalJobs());
                case PrintStatsPageCount:
                    return String.valueOf(p.getPrintStatistics().getTotalPages());
                case CostModel:
                    return p.getChargeType().getName();
                case Custom1:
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
                // A missing key reads as "", the same as a key holding an empty value.
                case AdvancedConfig:
                    final String advancedConfigKey = PrinterProperty.getAdvancedConfigKey(propertyName);
                    final Attributes<PrinterAttribute> attributes = p.getAttributes();
                    if (!attributes.exists(advancedConfigKey)) {
                        return "";
                    }
                    return attributes.getLongString(advancedConfigKey, "");
                // The two override-user-level-settings properties are write-only and end here.
                default:
                    throw new ServiceException("The property '" + propertyName + "' is not valid.");
            }
        } finally {
            clearReadOnlyDBSession();
        }
    }

    /**
     * Set a printer property based on the name of the property
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param serverName     printer server
     * @param printerName    full printer name.
     * @param propertyName   this value is case <b>insensitive</b>
     * @param propertyValue  new value to set, depending on the value of propertyName. <br>
     *                       AdvancedConfig - names starting with "advanced-config." set the printer's
     *                       advanced config key that follows the prefix. No further validation is done.
     * @return success indicator
     */
    public boolean setPrinterProperty(String authToken,
                                      String serverName,
                                      String printerName,
                                      String propertyName,
                                      String propertyValue) {
        validateAuthToken(authToken);
        // Normalised before logging. The value is logged as given.
        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("setPrinterProperty", serverName, printerName,
                propertyName, propertyValue);
        if (StringUtils.isBlank(serverName)) {
            throw new ServiceException("The supplied server name was empty.");
        }
        if (StringUtils.isBlank(printerName)) {
            throw new ServiceException("The supplied printer name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/"+ printerName + "' was not found.");
        }

        final PrinterProperty property = PrinterProperty.getByPublicName(propertyName);
        if (property == null) {
            throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        // Every accepted property ends with one savePrinter call. Rejected ones, including the
        // read-only stats and cost-model entries, throw before it.
        switch (property) {
            case Disabled:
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
            case AdvancedConfig:
                final String advanceConfigKey = PrinterProperty.getAdvancedConfigKey(propertyName);
                // The key comes from the lowercased property name. No check is made on the value
                // here.
                p.getAttributes().setLongString(advanceConfigKey, propertyValue, 1000);
                break;
            case OverrideUserLevelSettings:
                p.getAttributes().setBoolean("override-user-level-settings", Boolean.valueOf(propertyValue));
                break;
            case OverriderUserLevelSettingsChargeTo:
                // Three forms. A blank value clears both flags. "[personal]", in any letter case,
                // charges the personal account and resets the shared id to -1. Anything else must
                // be an existing shared account name, whose id is stored with the action "SHARED".
                // Whenever one flag is set, the other is written false.
                if (StringUtils.isBlank(propertyValue)) {
                    p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
                    p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
                } else {
                    if (propertyValue.equalsIgnoreCase("[personal]")) {
                        p.getAttributes().setBoolean("override-no-popup-charge-personal", true);
                        p.getAttributes().setBoolean("override-no-popup-charge-shared", false);
                        p.getAttributes().setLong("override-no-popup-charge-shared-id", -1);
                    } else {
                        p.getAttributes().setBoolean("override-no-popup-charge-shared", true);
                        final Account a = getExistingSharedAccount(propertyValue);
                        p.getAttributes().setLong("override-no-popup-charge-shared-id", a.getId());
                        p.getAttributes().setBoolean("override-no-popup-charge-personal", false);
                        p.getAttributes().setString("override-no-popup-shared-account-action", "SHARED");
                    }
                }
                break;
            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        printerManager.savePrinter(p);

        return true;
    }

    /**
     * Returns a list of printer and device names.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param offset     starting position in the list
     * @param limit      maximum number of results to return
     * @return a vector containing the printer names
     */
    public Vector<String> listPrinters(String authToken,
                                       int offset,
                                       int limit) {
        validateAuthToken(authToken);

        logAPIUse("listPrinters", offset, limit);

        return new Vector<>(printerManager.getPrinterAndDeviceNames(offset, limit));
    }

    /**
     * Returns a list of printer names, device names or both.
     *
     * @param deviceType "printers", "devices" or "all"
     */
    public Vector<String> listPrinters(String authToken, int offset, int limit, String deviceType) {
        if ("all".equalsIgnoreCase(deviceType)) {
            return listPrinters(authToken, offset, limit);
        }
        validateAuthToken(authToken);
        logAPIUse("listPrinters", offset, limit, deviceType);
        List<Printer> printers;
        if ("printers".equalsIgnoreCase(deviceType)) {
            printers = printerManager.findPrinters(null, null, false, offset, limit);
        } else if ("devices".equalsIgnoreCase(deviceType)) {
            printers = printerManager.findDevices(null, null, false, offset, limit);
        } else {
            throw new ServiceException("Unknown device type '" + deviceType + "'. Use printers, devices or all.");
        }
        return printers.stream().map(Printer::getDisplayName).collect(Collectors.toCollection(Vector::new));
    }

    /**
     * To set a printer to the simple charging model with the given cost per page.
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal admin
     *                    password or the web services auth token configured in the server
     *                    config.
     * @param serverName  printer server
     * @param printerName printer name
     * @param costPerPage cost to charge per page
     * @return success indicator
     */
    public boolean setPrinterCostSimple(String authToken,
                                        String serverName,
                                        String printerName,
                                        double costPerPage) {
        validateAuthToken(authToken);

        logAPIUse("setPrinterCostSimple", serverName, printerName, costPerPage);

        if (StringUtils.isBlank(serverName)) {
            throw new ServiceException("The supplied server name was empty.");
        }
        if (StringUtils.isBlank(printerName)) {
            throw new ServiceException("The supplied printer name was empty.");
        }

        // Zero is accepted; only negative costs are refused.
        if (costPerPage < 0) {
            throw new ServiceException("Invalid page cost.");
        }

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        // The printer is switched to the SIMPLE model whatever model it used before.
        p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
        p.setDefaultCost(costPerPage);
        printerManager.savePrinter(p);

        return true;
    }

    /**
     * To find the cost per page for a printer that uses the simple charging model.  This function fails otherwise.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal admin
     *                       password or the web services auth token configured in the server
     *                       config.
     * @param serverName     printer server
     * @param printerName    printer name
     */
    public double getPrinterCostSimple(String authToken,
                                       String serverName,
                                       String printerName) {
        validateAuthToken(authToken);

        logAPIUse("getPrinterCostSimple", serverName, printerName);

        if (StringUtils.isBlank(serverName)) {
            throw new ServiceException("The supplied server name was empty.");
        }
        if (StringUtils.isBlank(printerName)) {
            throw new ServiceException("The supplied printer name was empty.");
        }

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        // Any other charge model makes the call fail rather than return a cost.
        if (!p.getChargeType().equals(PrinterChargeTypeEnum.SIMPLE)) {
            throw new ServiceException("This printer is configured to use an other charging model: " + p.getChargeType().getName());
        }

        clearReadOnlyDBSession();
        return p.getDefaultCost();
    }

    /**
     * To reset a printer's statistics, including those of its direct print queues.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal admin
     *                       password or the web services auth token configured in the server config.
     * @param serverName     printer server
     * @param printerName    printer name
     * @param resetBy the text description that will be recorded as having performed this reset.
     * @return success indicator
     */
    public boolean resetPrinterCounts(String authToken,
                                      String serverName,
                                      String printerName,
                                      String resetBy) {
        validateAuthToken(authToken);

        logAPIUse("resetPrinterCounts", serverName, printerName, resetBy);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }

        p.getPrintStatistics().resetAllCounts(resetBy);
        printerManager.savePrinter(p);

        // Direct print queues are reset with the same resetBy text and saved one by one, after the
        // printer itself.
        if (p.hasDirectPrintQueues()) {
            printerManager.getQueues(p.getId()).stream()
                    .map(PrintQueue::unwrap)
                    .forEach(q -> {
                        q.getPrintStatistics().resetAllCounts(resetBy);
                        printerManager.savePrinter(q);
                    });
        }
        return true;
    }

    /**
     * To add a printer group to a printer. Only one extra printer group can be added at a time. This
     * will not remove any existing printer groups.
     *
     * @param authToken         authorisation token. Must be authenticated with either the internal
     *                          admin password or the web services auth token configured
     *                          in the server config.
     * @param serverName        printer server
     * @param printerName       printer name
     * @param printerGroupName  printer group to add
     * @return success indicator
     */
    public boolean addPrinterGroup(String authToken,
                                   String serverName,
                                   String printerName,
                                   String printerGroupName) {
        validateAuthToken(authToken);

        logAPIUse("addPrinterGroup", serverName, printerName, printerGroupName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }

        // Existing memberships are kept; only this one name is added.
        final List<String> groupNames = new ArrayList<>();
        groupNames.add(printerGroupName);
        printerManager.addGroupsToPrinter(p.getId(), groupNames);
        return true;
    }

    /**
     * To replace the list of printer groups that a printer is a member of with a comma delimited list.
     *
     * @param authToken   authorisation token. Must be authenticated with either the internal admin
     *                    password or the web services auth token configured in the server config.
     * @param serverName  printer server
     * @param printerName printer name
     * @param printerGroupNames    comma separated list of printer group names to set to. Empty entries
     *                             are ignored.
     * @return success indicator
     */
    public boolean setPrinterGroups(String authToken,
                                    String serverName,
                                    String printerName,
                                    String printerGroupNames) {
        validateAuthToken(authToken);

        logAPIUse("setPrinterGroups", serverName, printerName, printerGroupNames);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }

        // printerGroupNames must not be null. Entries are not trimmed, so "a, b" names " b". Empty
        // entries, as in "a,,b" or an empty string, are skipped.
        final String[] groupNames = printerGroupNames.split(",");

        final List<String> printerGroupList = new ArrayList<>();

        for (String printerGroupName : groupNames) {
            if (printerGroupName.length() != 0) {
                printerGroupList.add(printerGroupName);
            }
        }
        // Adding first and then retaining leaves the printer in exactly the listed groups. An
        // empty string passes an empty list to both calls.
        printerManager.addGroupsToPrinter(p.getId(), printerGroupList);
        printerManager.retainPrinterGroups(p.getId(), printerGroupList);

        return true;
    }

    /**
     * To enable a currently disabled printer.
     *
     * @param authToken   authorisation token. Must be authenticated with either the
     *                    internal admin password or the web services auth token
     *                    configured in the server config.
     * @param serverName  printer server
     * @param printerName printer name
     * @return success indicator
     */
    public boolean enablePrinter(String authToken,
                                 String serverName,
                                 String printerName) {
        validateAuthToken(authToken);

        logAPIUse("enablePrinter", serverName, printerName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }

        p.enablePrinter();
        printerManager.savePrinter(p);

        return true;
    }

    /**
     * Disable a printer for the given time.
     *
     * @param disableMins the time in minutes to disable the printer for.
     * @param authToken   authorisation token. Must be authenticated with either the
     *                    internal admin password or the web services auth token
     *                    configured in the server config.
     * @param serverName  printer server
     * @param printerName printer name
     * @return success indicator
     */
    public boolean disablePrinter(String authToken,
                                  String serverName,
                                  String printerName,
                                  int disableMins) {
        validateAuthToken(authToken);

        logAPIUse("disablePrinter", serverName, printerName, disableMins);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer can not be found.");
        }

        p.disablePrinter(disableMins);
        printerManager.savePrinter(p);

        return true;
    }

    /**
     * To delete a printer, or all printers for a given server when the printer name is "[All Printers]"
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param serverName     printer server
     * @param printerName    printer name, or {@code [All Printers]} to delete all printers of the server
     */
    public boolean deletePrinter(String authToken,
                                 String serverName,
                                 String printerName) {
        validateAuthToken(authToken);

        logAPIUse("deletePrinter", serverName, printerName);

        // "[All Printers]" matches in any letter case. A server without printers is an error, not
        // a no-op.
        if (printerName.compareToIgnoreCase("[All Printers]") == 0) {
            Collection<Printer> printers = printerManager.findAllPrinters(serverName);
            if (printers.isEmpty()) {
                throw new ServiceException("No printers were found on the server named '" + serverName + "'.");
            }
            printers.forEach(printerManager::deletePrinter);
        } else {
            final Printer p = printerManager.findPrinter(serverName, printerName);
            if (p == null) {
                throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
            }
            printerManager.deletePrinter(p);
        }
        return true;
    }

    /**
     * To rename a printer.
     *
     * @param authToken     authorisation token. Must be authenticated with either the internal
     *                      admin password or the web services auth token configured in the server config.
     * @param serverName    printer server
     * @param printerName   printer name
     * @param newServerName new server name, can be the current one if no change
     * @param newPrinterName   new printer name
     * @return success indicator
     */
    public boolean renamePrinter(String authToken,
                                 String serverName,
                                 String printerName,
                                 String newServerName,
                                 String newPrinterName) {
        validateAuthToken(authToken);

        logAPIUse("renamePrinter", serverName, printerName, newServerName, newPrinterName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        printerManager.renamePrinter(p, newServerName, newPrinterName);
        return true;
    }

    /**
     * To add a group to the printer's group access list. Nothing is done for the all users group.
     *
     * @param authToken     authorisation token. Must be authenticated with either the internal
     *                      admin password or the web services auth token configured in
     *                      the server config.
     * @param serverName    printer server
     * @param printerName   printer name
     * @param groupName     group name to add
     * @return success indicator
     */
    public boolean addPrinterAccessGroup(String authToken,
                                         String serverName,
                                         String printerName,
                                         String groupName) {
        validateAuthToken(authToken);

        logAPIUse("addPrinterAccessGroup", serverName, printerName, groupName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        // Trimmed. The membership test below is exact and case-sensitive on this trimmed name.
        groupName = StringUtils.trimToEmpty(groupName);
        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' could not be found.");
        }

        // The all users group is never added. The call returns true without any change.
        if (!g.isAllUsersGroup()) {
            // Only the first group ACL filter is touched. If the printer has none, nothing changes
            // and the call still returns true.
            final List<PrintEventFilter> filters = p.getPrintEventFilters(false);
            for (final PrintEventFilter filter : filters) {
                if (filter instanceof GroupACLPrintFilter) {
                    final List<String> allowedGroups = ((GroupACLPrintFilter) filter).getAllowedGroups();
                    if (!allowedGroups.contains(groupName)) {
                        // Adding a group also activates the filter.
                        filter.setActive(true);
                        allowedGroups.add(groupName);
                        ((GroupACLPrintFilter) filter).setAllowedGroups(allowedGroups);
                        filter.save(p);
                        return true;
                    } else {
                        // A group that is already listed is an error, not a no-op.
                        throw new ServiceException("Group '" + groupName + "' is already listed in the printer group access list.");
                    }
                }
            }
        }

        return true;
    }

    /**
     * To remove a group from the printer's group access list. Nothing is done for the all users group.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in
     *                       the server config.
     */
    public boolean removePrinterAccessGroup(String authToken,
                                            String serverName,
                                            String printerName,
                                            String groupName) {
        validateAuthToken(authToken);

        logAPIUse("removePrinterAccessGroup", serverName, printerName, groupName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        groupName = StringUtils.trimToEmpty(groupName);
        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' could not be found.");
        }

        if (!g.isAllUsersGroup()) {
            final List<PrintEventFilter> filters = p.getPrintEventFilters(true);
            for (final PrintEventFilter filter : filters) {
                if (filter instanceof GroupACLPrintFilter) {
                    final List<String> allowedGroups = ((GroupACLPrintFilter) filter).getAllowedGroups();
                    if (allowedGroups.contains(groupName)) {
                        // The filter's active state is left as it is, even when the list becomes
                        // empty.
                        allowedGroups.remove(groupName);
                        ((GroupACLPrintFilter) filter).setAllowedGroups(allowedGroups);
                        filter.save(p);
                        return true;
                    }
                    throw new ServiceException("Group '" + groupName + "' is not listed in the printer group access list.");
                }
            }
        }

        return true;
    }

    /**
     * To list the groups in the printer's group access list.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in
     *                       the server config.
     * @param serverName     printer server
     * @param printerName    printer name
     * @return the group names, empty if the printer has no group access list
     */
    public Vector<String> listPrinterAccessGroups(String authToken,
                                                  String serverName,
                                                  String printerName) {
        validateAuthToken(authToken);

        logAPIUse("listPrinterAccessGroups", serverName, printerName);

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        final Vector<String> groups = new Vector<>();
        for (final PrintEventFilter filter : p.getPrintEventFilters(false)) {
            if (filter instanceof GroupACLPrintFilter) {
                groups.addAll(((GroupACLPrintFilter) filter).getAllowedGroups());
                break;
            }
        }
        clearReadOnlyDBSession();
        return groups;
    }

    /**
     * To turn the printer's group access list on or off. While it is on, only the listed groups
     * may print to the printer.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in
     *                       the server config.
     * @param serverName     printer server
     * @param printerName    printer name
     * @param restricted     "true" or "false", in any letter case
     * @return success indicator
     */
    public boolean setPrinterRestrictedAccess(String authToken,
                                              String serverName,
                                              String printerName,
                                              String restricted) {
        validateAuthToken(authToken);

        logAPIUse("setPrinterRestrictedAccess", serverName, printerName, restricted);

        restricted = StringUtils.trimToEmpty(restricted);
        if (!"true".equalsIgnoreCase(restricted) && !"false".equalsIgnoreCase(restricted)) {
            throw new ServiceException("The supplied value '" + restricted + "' must be true or false.");
        }

        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }

        for (final PrintEventFilter filter : p.getPrintEventFilters(false)) {
            if (filter instanceof GroupACLPrintFilter) {
                filter.setActive(Boolean.parseBoolean(restricted));
                filter.save(p);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the devices listed in a CSV import file, in the background. The file is checked
     * before this returns, and any invalid row fails the call. Progress comes through
     * getTaskStatus.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param importFile     a full file path to the CSV import file
     * @param throughput     the number of devices to create in parallel; 0 for the default (25)
     * @return the job's status message
     */
    public String batchCreateDevices(String authToken,
                                     String importFile,
                                     int throughput) {
        validateAuthToken(authToken);

        logAPIUse("batchCreateDevices", importFile, throughput);

        validateFileReadability(importFile);

        final BatchDeviceCreationTaskStatus taskStatus =
                new BatchDeviceCreationTaskStatus("Batch device creation", TaskStatus.getUniqueTaskID());
        final BatchDeviceCreationJob job;
        try {
            job = batchDeviceCreator.createJob(taskStatus, new BatchDeviceCreationJobParameters(importFile, throughput));
        } catch (RuntimeException e) {
            throw new ServiceException(e.getMessage());
        }
        currentTaskStatus = taskStatus;

        backgroundTaskManager.addSingleRunTask(taskStatus, () -> batchDeviceCreator.runJob(job));
        return taskStatus.getStatusMessage();
    }

    /**
     * Deploys a staged device.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param deviceName     the device name
     * @return the device's deployment status once the deploy is started
     */
    public String deployStagedDevice(String authToken,
                                     String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("deployStagedDevice", deviceName);

        final Printer p = getExistingDevice(deviceName);
        try {
            deviceDeploymentManager.deployDevice(p.getId());
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage());
        }
        return deviceDeploymentManager.getDeviceDeploymentStatus(p.getId()).toString();
    }

    /**
     * Checks whether a device is staged.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param deviceName     the device name
     * @return true if the device is staged
     */
    public boolean isDeviceStaged(String authToken,
                                  String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("isDeviceStaged", deviceName);

        final boolean staged = extDeviceStateManager.isDeviceStaged(getExistingDevice(deviceName).getId());
        clearReadOnlyDBSession();
        return staged;
    }

    /**
     * The device's current status as the device details page shows it: its running state, then
     * any status text and errors.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param deviceName     the device name
     * @return the status text
     */
    public String getDeviceStatus(String authToken,
                                  String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("getDeviceStatus", deviceName);

        final String status = extDeviceManager.getDeviceStatus(getExistingDevice(deviceName).getId())
                .getDisplayStringWithDetails(Locale.getDefault());
        clearReadOnlyDBSession();
        return status;
    }

    /**
     * Sends the device any configuration changes saved since it last picked them up, e.g. through
     * setPrinterProperty.
     *
     * @param authToken  authorisation token. Must be authenticated with either the internal
     *                   admin password or the web services auth token configured in the server
     *                   config.
     * @param deviceName the device name
     * @return success indicator
     */
    public boolean applyDeviceSettings(String authToken,
                                       String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("applyDeviceSettings", deviceName);

        extDeviceManager.deviceConfigurationChanged(getExistingDevice(deviceName));
        return true;
    }

    /**
     * Lists the SNMPv3 settings of a printer, or of all printers of a server when the printer name
     * is "[All Printers]". Passwords are left out.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param serverName     printer server
     * @param printerName    printer name, or {@code [All Printers]}
     * @return one line per printer
     */
    public String getPrinterSnmpv3(String authToken,
                                   String serverName,
                                   String printerName) {
        validateAuthToken(authToken);

        logAPIUse("getPrinterSnmpv3", serverName, printerName);

        final String r = getSnmpv3Settings(getExistingPrinters(serverName, printerName));
        clearReadOnlyDBSession();
        return r;
    }

    /**
     * Lists the SNMPv3 settings of a device, or of all devices when the device name is
     * "[All Devices]". Passwords are left out.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param deviceName     device name, or {@code [All Devices]}
     * @return one line per device
     */
    public String getDeviceSnmpv3(String authToken,
                                  String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("getDeviceSnmpv3", deviceName);

        final String r = getSnmpv3Settings(getExistingDevices(deviceName));
        clearReadOnlyDBSession();
        return r;
    }

    /**
     * Enables SNMPv3 for a printer's status and toner queries, or for all printers of a server when
     * the printer name is "[All Printers]". The arguments come in the order of the server-command
     * usage.
     *
     * @param authToken       authorisation token. Must be authenticated with either the internal
     *                        admin password or the web services auth token configured in the server config.
     * @param serverName      printer server
     * @param printerName     printer name, or {@code [All Printers]}
     * @param contextName     SNMPv3 context name, may be empty
     * @param userName        SNMPv3 user name
     * @param authPassword    SNMPv3 authentication password
     * @param privacyPassword SNMPv3 privacy password
     * @param authProtocol    MD5 or SHA
     * @param privacyProtocol DES or AES
     * @return success indicator
     */
    public boolean enablePrinterSnmpv3(String authToken,
                                       String serverName,
                                       String printerName,
                                       String contextName,
                                       String userName,
                                       String authPassword,
                                       String privacyPassword,
                                       String authProtocol,
                                       String privacyProtocol) {
        validateAuthToken(authToken);

        logAPIUse("enablePrinterSnmpv3", serverName, printerName, contextName, userName,
                "[password hidden]", "[password hidden]", authProtocol, privacyProtocol);

        for (final Printer p : getExistingPrinters(serverName, printerName)) {
            enableSnmpv3(p, contextName, userName, authPassword, privacyPassword, authProtocol, privacyProtocol);
        }
        return true;
    }

    /**
     * Enables SNMPv3 for a device, or for all devices when the device name is "[All Devices]". The
     * arguments come in the order of the server-command usage.
     *
     * @param authToken       authorisation token. Must be authenticated with either the internal
     *                        admin password or the web services auth token configured in the server config.
     * @param deviceName      device name, or {@code [All Devices]}
     * @param contextName     SNMPv3 context name, may be empty
     * @param userName        SNMPv3 user name
     * @param authPassword    SNMPv3 authentication password
     * @param privacyPassword SNMPv3 privacy password
     * @param authProtocol    MD5 or SHA
     * @param privacyProtocol DES or AES
     * @return success indicator
     */
    public boolean enableDeviceSnmpv3(String authToken,
                                      String deviceName,
                                      String contextName,
                                      String userName,
                                      String authPassword,
                                      String privacyPassword,
                                      String authProtocol,
                                      String privacyProtocol) {
        validateAuthToken(authToken);

        logAPIUse("enableDeviceSnmpv3", deviceName, contextName, userName,
                "[password hidden]", "[password hidden]", authProtocol, privacyProtocol);

        for (final Printer p : getExistingDevices(deviceName)) {
            enableSnmpv3(p, contextName, userName, authPassword, privacyPassword, authProtocol, privacyProtocol);
        }
        return true;
    }

    /**
     * Disables SNMPv3 for a printer, or for all printers of a server when the printer name is
     * "[All Printers]". Its SNMP requests go back to SNMP V1.
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param serverName     printer server
     * @param printerName    printer name, or {@code [All Printers]}
     * @return success indicator
     */
    public boolean disablePrinterSnmpv3(String authToken,
                                        String serverName,
                                        String printerName) {
        validateAuthToken(authToken);

        logAPIUse("disablePrinterSnmpv3", serverName, printerName);

        getExistingPrinters(serverName, printerName).forEach(this::disableSnmpv3);
        return true;
    }

    /**
     * Disables SNMPv3 for a device, or for all devices when the device name is "[All Devices]".
     *
     * @param authToken      authorisation token. Must be authenticated with either the internal
     *                       admin password or the web services auth token configured in the server config.
     * @param deviceName     device name, or {@code [All Devices]}
     * @return success indicator
     */
    public boolean disableDeviceSnmpv3(String authToken,
                                       String deviceName) {
        validateAuthToken(authToken);

        logAPIUse("disableDeviceSnmpv3", deviceName);

        getExistingDevices(deviceName).forEach(this::disableSnmpv3);
        return true;
    }

    /**
     * The snmpv3.* printer attributes, as the printer details and device create pages save them.
     * The protocols must be the names the pages offer, in any letter case. A device is then told
     * of its changed configuration, as the printer details page does on save.
     */
    private void enableSnmpv3(final Printer p, final String contextName, final String userName,
                              final String authPassword, final String privacyPassword,
                              final String authProtocol, final String privacyProtocol) {
        final Attributes<PrinterAttribute> attrs = p.getAttributes();
        try {
            attrs.setString("snmpv3.auth-protocol",
                    SNMPConfiguration.Snmpv3AuthProtocol.valueOf(StringUtils.trimToEmpty(authProtocol).toUpperCase()).name());
            attrs.setString("snmpv3.privacy-protocol",
                    SNMPConfiguration.Snmpv3PrivacyProtocol.valueOf(StringUtils.trimToEmpty(privacyProtocol).toUpperCase()).name());
        } catch (IllegalArgumentException e) {
            throw new ServiceException("The SNMPv3 protocols '" + authProtocol + "' and '" + privacyProtocol
                    + "' are not valid. Use MD5 or SHA, and DES or AES.");
        }
        attrs.setBoolean("snmpv3.enabled", true);
        attrs.setString("snmpv3.context-name", contextName);
        attrs.setString("snmpv3.username", userName);
        attrs.setString("snmpv3.auth-password", authPassword);
        attrs.setString("snmpv3.privacy-password", privacyPassword);
        savePrinterOrDevice(p);
    }

    private void disableSnmpv3(final Printer p) {
        p.getAttributes().setBoolean("snmpv3.enabled", false);
        savePrinterOrDevice(p);
    }

    private void savePrinterOrDevice(final Printer p) {
        printerManager.savePrinter(p);
        if (p.isExternalDevice()) {
            extDeviceManager.deviceConfigurationChanged(p);
        }
    }

    private static String getSnmpv3Settings(final Collection<Printer> printers) {
        return printers.stream()
                .map(p -> p.getDisplayName() + ": snmpv3.enabled=" + p.getAttributes().getBoolean("snmpv3.enabled", false)
                        + Arrays.stream(new String[] {"snmpv3.context-name", "snmpv3.username",
                                        "snmpv3.auth-protocol", "snmpv3.privacy-protocol"})
                                .map(name -> ", " + name + "=" + p.getAttributes().getString(name, ""))
                                .collect(Collectors.joining()))
                .collect(Collectors.joining("\n"));
    }

    /**
     * "[All Printers]" matches in any letter case, as in deletePrinter, and a server without
     * printers is an error.
     */
    private Collection<Printer> getExistingPrinters(final String serverName, final String printerName) {
        if ("[All Printers]".equalsIgnoreCase(printerName)) {
            final Collection<Printer> printers = printerManager.findAllPrinters(serverName);
            if (printers.isEmpty()) {
                throw new ServiceException("No printers were found on the server named '" + serverName + "'.");
            }
            return printers;
        }
        final Printer p = printerManager.findPrinter(serverName, printerName);
        if (p == null) {
            throw new ServiceException("The printer '" + serverName + "/" + printerName + "' was not found.");
        }
        return Collections.singletonList(p);
    }

    /**
     * "[All Devices]" matches in any letter case, and no devices at all is an error.
     */
    private Collection<Printer> getExistingDevices(final String deviceName) {
        if ("[All Devices]".equalsIgnoreCase(deviceName)) {
            final List<Printer> devices = extDeviceManager.getAllDevices();
            if (devices.isEmpty()) {
                throw new ServiceException("No devices were found.");
            }
            return devices;
        }
        return Collections.singletonList(getExistingDevice(deviceName));
    }

    private Printer getExistingDevice(final String deviceName) {
        final Printer p = printerManager.findDevice(deviceName);
        if (p == null) {
            throw new ServiceException("The device '" + deviceName + "' was not found.");
        }
        return p;
    }

    /**
     * Temporarily disable printing for the specified user.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName              user name to change the active state
     * @param disableMins        the time in minutes to disable printing for
     * @return success indicator
     */
    public boolean disablePrintingForUser(String authToken,
                                          String userName,
                                          int disableMins) {
        validateAuthToken(authToken);

        logAPIUse("disablePrintingForUser", userName, disableMins);

        final User u = getExistingUser(userName);
        u.disablePrinting(disableMins);
        userManager.saveUser(u);
        return true;
    }

    /**
     * Temporarily disable the specified shared account.
     *
     * @param accountName      name of the shared account to disable - must include the sub account name if a sub account
     * @param disableMins      the time in minutes to disable the account for
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @return returns success when finished
     */
    public boolean disableSharedAccount(String authToken,
                                        String accountName,
                                        int disableMins) {
        validateAuthToken(authToken);

        logAPIUse("disableSharedAccount", accountName, disableMins);

        final Account account = getExistingSharedAccount(accountName);

        account.disable(disableMins);

        accountManager.saveAccount(account);
        return true;
    }

    /**
     * Adds a new group and starts a background sync of it.
     * Nothing is done if the group already exists.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param groupName      the group name
     * @return success indicator
     */
    public boolean addNewGroup(String authToken,
                               String groupName) {
        validateAuthToken(authToken);

        logAPIUse("addNewGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        // Uses the name as given. An existing group returns true with no sync started and
        // currentTaskStatus unchanged.
        final Group group = groupManager.getGroup(groupName);
        if (group != null) {
            logger.debug("Asked to add the group '{}', but the group already existed.", groupName);
            return true;
        }

        groupManager.createGroup(groupName);

        // Set before queuing, so getTaskStatus reports this sync as soon as the call returns.
        currentTaskStatus = new TaskStatus("Synchronizing new group: " + groupName, TaskStatus.getUniqueTaskID());

        //set the sync so it can run later in the background
        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus, synchronisationManager, "syncGroup", new Object[] {groupName, currentTaskStatus}, 500
        );

        return true;
    }

    /**
     * Syncs an existing group in the background.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param groupName      the existing group to run the sync for
     * @return success indicator
     */
    public boolean syncGroup(String authToken,
                             String groupName) {
        validateAuthToken(authToken);

        logAPIUse("syncGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The supplied group name does not exist.");
        }

        final TaskStatus taskStatus = new TaskStatus("Synchronizing new group: " + groupName, TaskStatus.getUniqueTaskID());
        currentTaskStatus = taskStatus;

        backgroundTaskManager.addSingleRunTask(
                taskStatus, () -> synchronisationManager.syncGroup(groupName, taskStatus)
        );

        return true;
    }

    /**
     * Deletes an existing group.
     * NOTE: You cannot delete a special group.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param groupName      the group name
     * @return success indicator
     */
    public boolean removeGroup(String authToken,
                               String groupName) {
        validateAuthToken(authToken);

        logAPIUse("removeGroup", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The supplied group name does not exist.");
        }

        // Checked after existence, so an unknown name reports "does not exist" rather than
        // "special group".
        if (g.isSpecialGroup()) {
            throw new ServiceException("The supplied group name is a special group and cannot be deleted.");
        }

        authenticationManager.removeAdminGroup(g);  //Just in case the group to be removed is a member of admin group.

        groupManager.deleteGroup(g);
        return true;
    }

    /**
     * Retrieves a list of the user groups.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param offset     starting position in the list to retrieve results from. 0 offset starts at the beginning of the list.
     * @param limit      maximum number of results to return.
     * @return list of group names
     */
    public Vector<String> listUserGroups(String authToken,
                                         int offset,
                                         int limit) {
        validateAuthToken(authToken);

        logAPIUse("listUserGroups", offset, limit);

        return new Vector<>(groupManager.getGroupNames(offset, limit));

    }

    /**
     * To find the list of groups a user belongs to.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param userName   used to find the user's details
     * @return the display names of the user's groups, without the all users group
     */
    public Vector<String> getUserGroups(String authToken,
                                        String userName) {
        validateAuthToken(authToken);

        logAPIUse("getUserGroups", userName);

        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The supplied user name was empty.");
        }

        final Vector<String> groups = new Vector<>();

        final User usr = getExistingUser(userName);
        // Display names are returned, but the exclusion compares the internal group name. The
        // internal users group is still included.
        for (final Group group : usr.getGroups()) {
            //don't return the internal all users group
            if (group.getGroupName().equals("!!All Users!!")) {
                continue;
            }
            groups.add(group.getDisplayName());
        }
        clearReadOnlyDBSession();
        return groups;
    }

    /**
     * To find the user names of the members of a group.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param groupName  the group's name
     * @param offset     starting position in the list to retrieve results from. 0 offset starts at the beginning of the list.
     * @param limit      maximum number of results to return.
     * @return list of user names
     */
    public Vector<String> getGroupMembers(String authToken,
                                          String groupName,
                                          int offset,
                                          int limit) {
        validateAuthToken(authToken);

        logAPIUse("getGroupMembers", groupName, offset, limit);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty.");
        }

        final Group group = getExistingGroup(groupName);
        final Vector<String> userNames =
                new Vector<>(groupManager.getGroupMemberUserNames(group.getGroupName(), offset, limit));
        clearReadOnlyDBSession();
        return userNames;
    }

    /**
     * Tests if a particular user group exists.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param groupName  group name to look up
     * @return returns true or false
     */
    public boolean isGroupExists(String authToken,
                                 String groupName) {
        validateAuthToken(authToken);

        logAPIUse("isGroupExists", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty or invalid.");
        }

        // The name is used as given. Display names of the all users and internal users groups are
        // not mapped here, unlike in getExistingGroup.
        final Group g = groupManager.getGroup(groupName);
        clearReadOnlyDBSession();
        return g != null;
    }

    /**
     * To set quota values for a group. This will modify any existing quota
     * settings for the group.
     *
     * @param authToken            authorisation token. Must be authenticated with either the
     *                             internal admin password or the web services auth token
     *                             configured in the server config.
     * @param groupName            group name to look up
     * @param quotaAmount  amount to set. Accepted values >= 0.
     * @param period               schedule period to set. The CUSTOM period is not supported.
     * @param quotaMaxAccumulation maximum accumulation limit, 0 or less for none
     * @return success indicator
     */
    public boolean setGroupQuota(String authToken,
                                 String groupName,
                                 double quotaAmount,
                                 String period,
                                 double quotaMaxAccumulation) {
        validateAuthToken(authToken);

        logAPIUse(
                "setGroupQuota", groupName, quotaAmount,
                period, quotaMaxAccumulation
        );

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty.");
        }
        if (StringUtils.isBlank(period)) {
            throw new ServiceException("The supplied schedule period is empty.");
        }

        // Matched after upper-casing, so lower-case periods are accepted.
        final SchedulePeriodEnum periodEnum = SchedulePeriodEnum.getEnum(StringUtils.upperCase(period));
        if (periodEnum == null) {
            throw new ServiceException("The supplied schedule period '" + period + "' is invalid or unsupported.");
        }
        // CUSTOM exists as a value but is refused here.
        if (periodEnum.equals(SchedulePeriodEnum.CUSTOM)) {
            throw new ServiceException("CUSTOM period is current unsupported via this API.");
        }
        // All input checks run before the group lookup. An amount of 0 is accepted.
        if (quotaAmount < 0) {
            throw new ServiceException("Invalid quotaAmount amount.");
        }

        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The group '"
                    + groupName + "' does not exist.");
        }

        g.setSchedulePeriod(periodEnum);
        g.setScheduleAmount(quotaAmount);
        // A maximum of 0 or less is stored as 0.0, so -5 is saved as 0.0.
        if (quotaMaxAccumulation > 0) {
            g.setMaxAccumulationBalance(quotaMaxAccumulation);
        } else {
            g.setMaxAccumulationBalance(0.0);
        }
        groupManager.saveGroup(g);
        return true;
    }

    /**
     * To find the current quota settings for a group.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param groupName  group name to look up
     * @return Hashtable containing: QuotaAmount (double), QuotaPeriod (String) and QuotaMaxAccumulation (double)
     */
    public Hashtable<String, Object> getGroupQuota(String authToken,
                                                   String groupName) {
        validateAuthToken(authToken);

        logAPIUse("getGroupQuota", groupName);

        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The supplied group name was empty.");
        }

        final Group g = groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("The group '"
                    + groupName + "' does not exist.");
        }

        // Keys and value types match the javadoc. QuotaPeriod is the period's name.
        final Hashtable<String, Object> r = new Hashtable<>();
        r.put("QuotaAmount", g.getScheduleAmount());
        r.put("QuotaPeriod", g.getSchedulePeriod().getName());
        r.put("QuotaMaxAccumulation", g.getMaxAccumulationBalance());

        clearReadOnlyDBSession();
        return r;
    }

    /**
     * Read-only methods call this once their result is computed. The methods in this class that
     * write never call it.
     */
    private void clearReadOnlyDBSession() {
        logger.debug("Read-only transaction, do not save to DB");
        userManager.clearSession();
    }

    /**
     * To check whether the last task launched by this class is completed or not
     *
     * @return Hashtable containing: completed (boolean), message (String)
     */
    public Hashtable<String, Object> getTaskStatus() {
        final String COMPLETED = "completed";
        final String MESSAGE = "message";

        logAPIUse("getTaskStatus");
        final Hashtable<String, Object> r = new Hashtable<>();
        // Read once into a local, so the null check and the reads below see the same task even if
        // another call replaces the field meanwhile.
        final TaskStatus status = currentTaskStatus;
        logger.debug("Status: {}", status);
        // When no task has been started yet, the result is completed with an empty message.
        if (status == null) {
            r.put(COMPLETED, true);
            r.put(MESSAGE, "");
            return r;
        }
        r.put(COMPLETED, status.isComplete());
        r.put(MESSAGE, StringUtils.trimToEmpty(status.getStatusMessage()));
        return r;
    }

    /**
     * To perform an online database backup. The backup will be
     * performed in the background so this function may return before completion.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return success indicator
     */
    public boolean performOnlineBackup(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("performOnlineBackup");
        // Not tracked in currentTaskStatus, so getTaskStatus never reports backups.
        backgroundTaskManager.addSingleRunTask(systemManager, "backupDatabaseNow", null, 500);
        return true;
    }

    /**
     * To run one pass of the group synchronisation. This is not a blocking call and will return before the
     * sync is complete.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return success indicator
     */
    public boolean performGroupSync(String authToken) {
        validateAuthToken(authToken);

        logAPIUse("performGroupSync");

        // Replaces currentTaskStatus before queuing, like the other sync entry points.
        currentTaskStatus = new TaskStatus("Group Sync", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus, synchronisationManager, "syncAllGroups", new Object[] {currentTaskStatus}, 500
        );

        return true;
    }

    /**
     * To run one pass of the user and group synchronisation. This is not a blocking call and will return before the
     * sync is complete.
     *
     * Note that this method will not delete users that no longer exist on the
     * external directory.
     *
     * If you wish to delete users missing from directory use {@link #performUserAndGroupSyncAdvanced}
     *
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @return success indicator
     */
    public boolean performUserAndGroupSync(String authToken) {
        validateAuthToken(authToken);
        logAPIUse("performUserAndGroupSync");

        final TaskStatus taskStatus = new TaskStatus("User and Group Sync", TaskStatus.getUniqueTaskID());
        currentTaskStatus = taskStatus;
        // The update-details setting is read at request time, not when the task runs. Deleting
        // users is always off on this path.
        final boolean updateDetails = configManager.getBoolean("user-source.update-user-details");

        backgroundTaskManager.addSingleRunTask(
                taskStatus, () -> synchronisationManager.syncUsersAndGroups(false, updateDetails, taskStatus)
        );

        return true;
    }

    /**
     * To run one pass of the user and group synchronisation. This is not a blocking call and will return before the
     * sync is complete.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param deleteUsers        whether to delete users that are missing from the external
     *                           source of users
     * @param updateUserDetails  whether to update details on the users from the
     *                           external source
     * @return success indicator
     */
    public boolean performUserAndGroupSyncAdvanced(String authToken,
                                                   boolean deleteUsers,
                                                   boolean updateUserDetails) {
        validateAuthToken(authToken);
        logAPIUse("performUserAndGroupSyncAdvanced", deleteUsers, updateUserDetails);

        final TaskStatus taskStatus = new TaskStatus("User and Group Sync Advanced", TaskStatus.getUniqueTaskID());
        currentTaskStatus = taskStatus;

        backgroundTaskManager.addSingleRunTask(
                taskStatus,
                () -> synchronisationManager.syncUsersAndGroups(
                        deleteUsers, updateUserDetails, taskStatus))
        ;

        return true;
    }

    /**
     * Adds newly found users from the user source in the background.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @return success indicator
     */
    public boolean addNewUsers(String authToken) {
        validateAuthToken(authToken);

        logAPIUse("addNewUsers");

        currentTaskStatus = new TaskStatus("Add New Users", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus, synchronisationManager, "addNewUsers", new Object[] {currentTaskStatus}, 500
        );
        return true;
    }

    /**
     * Adds a new user if it does not already exist.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param username           user name to add
     * @return success indicator
     */
    public boolean addNewUser(String authToken,
                              String username) {
        validateAuthToken(authToken);

        logAPIUse("addNewUser", username);

        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }

        userCoordinator.createUserIfRequired(username, true);

        return true;
    }

    /**
     * Adds a new internal user.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param username           username. Must be unique
     * @param password           password. Must not be blank
     * @param fullName           full display name
     * @param email              primary email. Must be unique if it is used.
     * @param cardId             card number. Must be unique if it is used.
     * @param pin                card PIN
     * @return success indicator
     */
    public boolean addNewInternalUser(String authToken,
                                      String username,
                                      String password,
                                      String fullName,
                                      String email,
                                      String cardId,
                                      String pin) {
        validateAuthToken(authToken);

        // Password and PIN are masked in the log.
        logAPIUse("addNewInternalUser", username,
                "[password hidden]", fullName, email, cardId, "[pin hidden]");
        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }
        if (StringUtils.isBlank(password)) {
            throw new ServiceException("The password supplied was empty.");
        }
        // Both uniqueness checks run before the user is created.
        if (!userManager.isCardNumberUnique(username, cardId)) {
            throw new ServiceException("Could not add user " + username + " as specified card/ID number '" + cardId + "' is already in use (must be unique).");
        }
        if (!userManager.isEmailUnique(username, email)) {
            throw new ServiceException("Could not add user " + username + " as specified email address '" + email + "' is already in use (must be unique).");
        }

        // EXISTS gets its own message. Any other result except CREATED is logged at debug level
        // and reported generically.
        final UserManagerImpl.UserCreationEnum result = userCoordinator.createInternalUser(username, password);
        if (result != UserManagerImpl.UserCreationEnum.CREATED) {
            if (result == UserManagerImpl.UserCreationEnum.EXISTS) {
                throw new ServiceException("A username with this name already exists (name must be unique): " + username);
            }
            logger.debug("Unexpected error creating internal user: {}", result);
            throw new ServiceException("Unexpected error creating internal user.");
        }

        if (StringUtils.isNotBlank(email)) {
            // The primary email is set by user name, before the user entity is loaded below.
            userManager.setPrimaryEmail(username, email);
        }

        final User u = getExistingUser(username);
        if (StringUtils.isNotBlank(fullName)) {
            u.setFullName(fullName);
        }

        if (StringUtils.isNotBlank(cardId)) {
            if (cardId.length() < configManager.getInteger("user.card-id-min-length")) {
                throw new ServiceException("Could not add user: " + username +
                        ". You must enter at least " + configManager.getInteger("user.card-id-min-length") + " characters for card/ID number.");
            }
            u.setCardNumber(cardId);
        }
        if (StringUtils.isNotBlank(pin)) {
            final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(pin);
            if (!validity.isValid()) {
                final int minLength = configManager.getInteger("user.card-id-min-length");
                throw new ServiceException("Could not add user: " + username +
                        ". You must enter numeric pin of at least " + minLength + " digit" + (minLength > 1 ? "s" : "") + ".");
            }
            u.setCardPin(pin);
        }
        userManager.saveUser(u);

        return true;
    }

    /**
     * As {@link #addNewInternalUser(String, String, String, String, String, String, String)}; with
     * sendEmail, the new user is sent the configured internal-user confirmation e-mail, as a batch
     * import of internal users does.
     */
    public boolean addNewInternalUser(String authToken, String username, String password, String fullName,
                                      String email, String cardId, String pin, boolean sendEmail) {
        addNewInternalUser(authToken, username, password, fullName, email, cardId, pin);
        if (sendEmail && StringUtils.isNotBlank(email)) {
            final String template = configManager.getLongString("internal-users.confirmation-email.template", "");
            final Map<String, Object> notificationData = new HashMap<>();
            notificationData.put("password", password);
            notificationData.put("full_name", StringUtils.defaultString(fullName));
            notificationData.put("id_num", StringUtils.defaultString(cardId));
            notificationData.put("id_pin", StringUtils.isNotBlank(pin) ? "****" : "");
            notificationManager.queueEmailNotification(email,
                    NotificationUtils.formatMessage(configManager, creditUtilities, template, getExistingUser(username), notificationData),
                    null);
        }
        return true;
    }

    /**
     * Adds a new shared account. The account security is copied from the
     * template account.
     *
     * @param authToken         authorisation token. Must be authenticated with either the
     *                          internal admin password or the web services auth token
     *                          configured in the server config.
     * @param sharedAccountName shared account name, this can be in the format of Parent\Sub
     *                          where the parent must already exist.
     *                          The Template Account must exist to use this method.
     * @return success indicator
     */
    public boolean addNewSharedAccount(String authToken,
                                       String sharedAccountName) {
        validateAuthToken(authToken);

        logAPIUse("addNewSharedAccount", sharedAccountName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        // The sub part is "" for a top-level name. Otherwise the parent must already exist; it is
        // looked up with an empty sub name.
        final String[] name = Account.splitSharedAccountDisplayName(sharedAccountName);
        final Account parent;
        final Account a;
        if (name[1].equals("")) {
            parent = null;
            a = new Account(name[0], AccountTypeEnum.SHARED);
        } else {
            parent = accountManager.getSharedAccountByName(name[0], "");
            if (parent == null) {
                throw new ServiceException("The parent account '" + name[0] + "' was not found.");
            }
            a = new Account(parent, name[1]);
        }

        // Uniqueness is checked on the new, unsaved account built above.
        if (!accountManager.checkSharedAccountNameForUniqueness(a)) {
            throw new ServiceException("A shared account with the same name already exists (name must be unique): " + sharedAccountName);
        }

        final Account templateAccount = accountManager.getTemplateAccount();
        // A missing template account fails with IllegalStateException from Preconditions, not with
        // a ServiceException.
        Preconditions.checkState(templateAccount != null, "Template account is required but not found");
        accountManager.copySharedAccountSecurity(templateAccount, a);
        if (parent != null) {
            a.setParentPin(parent.getParentPin()); // sub accounts take the parent's pin
        }
        accountManager.saveAccount(a);

        applicationLogManager.log(
                getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                "ApiRPCHandler.created-shared-account",
                new String[] { a.getDisplayName() }
        );

        return true;
    }

    /**
     * Get a Shared Account Value based on the name of the Property and the
     * name of the shared account.
     *
     * Note: If the account is not found, an error is thrown
     *
     * @param authToken          authorisation token. Must be authenticated with either the internal admin
     *                           password or the web services auth token configured in the server config.
     * @param sharedAccountName  shared account name
     * @param propertyName       name/code for the property. This value is case <b>insensitive</b>
     * @return the property value; an error is thrown if the property name is not valid
     */
    public String getSharedAccountProperty(String authToken,
                                           String sharedAccountName,
                                           String propertyName) {
        validateAuthToken(authToken);

        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("getSharedAccountProperty", sharedAccountName, propertyName);
        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The supplied account name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }
        final Account a = getExistingSharedAccount(sharedAccountName);

        final String r = getSharedAccountPropertyValue(a, propertyName);
        clearReadOnlyDBSession();
        return r;
    }

    private String getSharedAccountPropertyValue(final Account a,
                                                 final String propertyName) {
        final SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
        if (property == null) {
            throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        switch (property) {
            case AccessGroups:
                return Group.toString(a.getGroups());
            case AccessUsers:
                return User.toString(a.getUsers());
            case Balance:
                return String.valueOf(a.getBalance());
            case CommentOption:
                return a.getComments().getName();
            case Disabled:
                return String.valueOf(a.isCurrentlyDisabled());
            case InvoiceOption:
                return a.getInvoicing().getName();
            case Notes:
                return StringUtils.trimToEmpty(a.getNotes());
            case Pin:
                // A parent account reports its own pin; a sub account reports its sub pin.
                if (a.isParentAccount()) {
                    return StringUtils.trimToEmpty(a.getParentPin());
                } else {
                    return StringUtils.trimToEmpty(a.getSubPin());
                }
            case Restricted:
                return String.valueOf(a.isRestricted());
            case OverdraftAmount:
                return String.valueOf(a.getOverdraft());
            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }
    }

    /**
     * Get Shared Account Values based on the names of the Properties and the
     * name of the shared account.
     *
     * Note: If the account is not found, an error is thrown
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param sharedAccountName  shared account name
     * @param propertyNames      It is case <u>insensitive</u>
     *
     * @return the property values, in the order of the property names
     */
    public Vector<String> getSharedAccountProperties(String authToken,
                                                     String sharedAccountName,
                                                     Vector<String> propertyNames) {
        validateAuthToken(authToken);

        logAPIUse("getSharedAccountProperties", sharedAccountName,
                propertyNames);
        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The supplied account name was empty.");
        }
        final Account a = getExistingSharedAccount(sharedAccountName);

        final Vector<String> propertyValues = new Vector<>();
        // A blank or unknown name aborts the whole call, and no partial list is returned.
        for (final String name : propertyNames) {
            final String propertyName = StringUtils.trimToEmpty(name).toLowerCase();
            if (StringUtils.isBlank(propertyName)) {
                throw new ServiceException("The supplied property name was empty.");
            }
            propertyValues.add(getSharedAccountPropertyValue(a, propertyName));
        }
        clearReadOnlyDBSession();
        return propertyValues;
    }

    /**
     * Set Shared Account Values based on the names of the Properties and the
     * name of the shared account.
     *
     * Note: If the account is not found, an error is thrown
     *
     * @param authToken                authorisation token. Must be authenticated with either the
     *                                 internal admin password or the web services auth token
     *                                 configured in the server config.
     * @param sharedAccountName        shared account name
     * @param propertyNamesAndValues   a list of pairs, each holding the property name (case
     *                                 <u>insensitive</u>) and the property value to set to
     * @return success indicator
     */
    public boolean setSharedAccountProperties(String authToken,
                                              String sharedAccountName,
                                              Vector<Vector<String>> propertyNamesAndValues) {
        validateAuthToken(authToken);

        logAPIUse(
                "setSharedAccountProperties", sharedAccountName,
                propertyNamesAndValues
        );
        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The supplied account name was empty.");
        }
        final Account a = getExistingSharedAccount(sharedAccountName);

        // Same pair rules as setUserProperties: each entry needs at least two elements, pairs
        // apply in order, and earlier pairs stay applied when a later one fails.
        for (final List<String> propertyNameAndValue : propertyNamesAndValues) {
            String propertyName = propertyNameAndValue.get(0);
            final String propertyValue = propertyNameAndValue.get(1);
            propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
            if (StringUtils.isBlank(propertyName)) {
                throw new ServiceException("The supplied property name was empty.");
            }
            setSharedAccountPropertyValue(a, propertyName, propertyValue);
        }
        return true;
    }

    private boolean setSharedAccountPropertyValue(final Account a,
                                                  final String propertyName,
                                                  final String propertyValue) {
        final SharedAccountProperty property = SharedAccountProperty.getByPublicName(propertyName);
        if (property == null) {
            throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        // Only the cases that set this bump the shared-account last-modified time below. Balance,
        // Notes, Restricted and OverdraftAmount leave it false.
        boolean notifyClients = false;
        // Non-null only after a parent pin change, so that the children are saved as well.
        List<Account> subAccounts = null;

        switch (property) {
            case AccessGroups:
                final List<Group> groups = new ArrayList<>();
                final List<Group> existingGroups = a.getGroups();
                // Every listed group is looked up before any link changes, so one unknown name
                // fails the call with nothing changed. Names are trimmed and may use the all users
                // or internal users display names. Example: existing links A and B with the value
                // "B,C" links C and unlinks A. A blank value unlinks every group.
                if (StringUtils.isNotBlank(propertyValue)) {
                    for (final String groupName : propertyValue.split(",")) {
                        groups.add(getExistingGroup(StringUtils.trimToEmpty(groupName)));
                    }
                    for (final Group group : groups) {
                        if (!existingGroups.contains(group)) {
                            accountManager.linkAccountToGroupTxn(a.getId(), group.getId());
                            notifyClients = true;
                        }
                    }
                    for (final Group group : existingGroups) {
                        if (!groups.contains(group)) {
                            accountManager.unlinkAccountToGroupTxn(a.getId(), group.getId());
                            notifyClients = true;
                        }
                    }
                } else {
                    for (final Group group : existingGroups) {
                        accountManager.unlinkAccountToGroupTxn(a.getId(), group.getId());
                        notifyClients = true;
                    }
                }
                break;
            case AccessUsers:
                final List<User> users = new ArrayList<>();
                final List<User> existingUsers = a.getUsers();
                final long accountId = a.getId();
                if (StringUtils.isNotBlank(propertyValue)) {
                    // User names are used as given, untrimmed. Every user must exist before any
                    // link changes.
                    for (final String userName : propertyValue.split(",")) {
                        users.add(getExistingUser(userName));
                    }
                    for (final User user : users) {
                        if (!existingUsers.contains(user)) {
                            accountManager.linkAccountToUserTxn(accountId, user.getId());
                            notifyClients = true;
                        }
                    }
                    for (final User user : existingUsers) {
                        if (!users.contains(user)) {
                            accountManager.unlinkAccountToUserTxn(accountId, user.getId());
                            notifyClients = true;
                        }
                    }
                } else {
                    for (final User user : existingUsers) {
                        accountManager.unlinkAccountToUserTxn(accountId, user.getId());
                        notifyClients = true;
                    }
                }
                break;
            case Balance:
                final double balance;
                try {
                    // Any parse failure, including a null value, becomes a ServiceException. The
                    // new balance is recorded as an ADJUST transaction with an empty comment.
                    balance = Double.valueOf(propertyValue);
                } catch (final Exception exc) {
                    throw new ServiceException("Balance '" + propertyValue + "' (for account '" + a.getDisplayName() + "') is not valid.");
                }
                creditSourceManager.setBalance(a, balance, AccountTransactionType.ADJUST, "");
                break;
            case CommentOption:
                // An unknown option name is refused before anything changes.
                final AccountCommentOption aco = AccountCommentOption.getEnum(propertyValue);
                if (aco == null) {
                    throw new ServiceException("Account comment option '" + propertyValue + "' is not valid.");
                }
                a.setComments(aco);
                notifyClients = true;
                break;
            case Disabled:
                a.setDisabled(Boolean.valueOf(propertyValue));
                notifyClients = true;
                break;
            case InvoiceOption:
                final AccountInvoiceOption aio = AccountInvoiceOption.getEnum(propertyValue);
                if (aio == null) {
                    throw new ServiceException("Account invoice option '" + propertyValue + "' is not valid.");
                }
                a.setInvoicing(aio);
                notifyClients = true;
                break;
            case Notes:
                a.setNotes(propertyValue);
                break;
            case Pin:
                // The new pin is set before the uniqueness check, because the check receives the
                // account itself. The old pin is put back on failure.
                if (a.isParentAccount()) {
                    final String originalPin = a.getParentPin();
                    a.setParentPin(propertyValue);
                    if (!accountManager.checkPinForUniqueness(a)) {// restore the old pin if the new one is not unique
                        a.setParentPin(originalPin);
                        throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
                    }
                    // Sub accounts carry their parent's pin, so a parent pin change is copied to
                    // each child. The children are saved after the parent.
                    subAccounts = accountManager.getChildAccounts(a);
                    if (subAccounts != null) {
                        for (final Account sub : subAccounts) {
                            sub.setParentPin(propertyValue);
                        }
                    }
                } else {
                    final String originalPin = a.getSubPin();
                    a.setSubPin(propertyValue);
                    if (!accountManager.checkPinForUniqueness(a)) {// restore the old pin if the new one is not unique
                        a.setSubPin(originalPin);
                        throw new ServiceException("Account PIN for '" + a.getDisplayName() + "' is not unique.");
                    }
                }
                notifyClients = true;
                break;
            case Restricted:
                a.setRestricted(Boolean.valueOf(propertyValue));
                break;
            case OverdraftAmount:  //nb double value only
                try {
                    a.setOverdraft(Double.valueOf(propertyValue));
                } catch (final NumberFormatException | DomainException e) {
                    throw new ServiceException("Overdraft amount '" + propertyValue + "' (for shared account '" + a.getDisplayName() + "') is not valid.");
                }
                break;
            default:
                throw new ServiceException("The property '" + propertyName + "' is not valid.");
        }

        // The account is saved on every accepted path, even when only access links changed.
        accountManager.saveAccount(a);
        if (subAccounts != null) {
            subAccounts.forEach(accountManager::saveAccount);
        }
        if (notifyClients) {
            accountManager.updateSharedAccountLastModifiedTime();
        }
        return true;
    }

    /**
     * Set a Shared Account Value based on the name of the Property and the
     * name of the shared account.
     *
     * Note: If the account is not found, an error is thrown
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param sharedAccountName   shared account name
     * @param propertyName       this value is case <b>insensitive</b>
     * @param propertyValue      new value to set, depending on the value of propertyName
     *                           <b> Special notes on particular shared account properties: <br></b>
     *                           Pin - must be unique.
     *                           AccessGroups - comma delimited list
     *                           AccessUsers - comma delimited list
     *
     * @return success indicator
     */
    public boolean setSharedAccountProperty(String authToken,
                                            String sharedAccountName,
                                            String propertyName,
                                            String propertyValue) {
        validateAuthToken(authToken);

        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("setSharedAccountProperty", sharedAccountName, propertyName,
                SharedAccountProperty.Pin.getPublicName().equals(propertyName) ? "[value hidden]" : propertyValue);
        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The supplied account name was empty.");
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }
        final Account a = getExistingSharedAccount(sharedAccountName);

        return setSharedAccountPropertyValue(a, propertyName, propertyValue);
    }

    /**
     * As {@link #setSharedAccountProperty(String, String, String, String)}, for the shared account
     * with the given id.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param accountId          id of the shared account
     * @param propertyName       this value is case <b>insensitive</b>
     * @param propertyValue      new value to set, depending on the value of propertyName
     * @return success indicator
     */
    public boolean setSharedAccountPropertyById(String authToken,
                                                String accountId,
                                                String propertyName,
                                                String propertyValue) {
        validateAuthToken(authToken);

        propertyName = StringUtils.trimToEmpty(propertyName).toLowerCase();
        logAPIUse("setSharedAccountPropertyById", accountId, propertyName,
                SharedAccountProperty.Pin.getPublicName().equals(propertyName) ? "[value hidden]" : propertyValue);
        if (StringUtils.isBlank(propertyName)) {
            throw new ServiceException("The supplied property name was empty.");
        }
        final Account a = getExistingSharedAccountById(accountId);

        return setSharedAccountPropertyValue(a, propertyName, propertyValue);
    }

    /**
     * To add a user to the shared account's Access Users List.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param sharedAccountName  shared account name
     * @param userName           user name to add
     * @return success indicator
     */
    public boolean addSharedAccountAccessUser(String authToken,
                                              String sharedAccountName,
                                              String userName) {
        validateAuthToken(authToken);

        logAPIUse(
                "addSharedAccountAccessUser", sharedAccountName,
                userName
        );

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }
        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(sharedAccountName);
        final User user = getExistingUser(userName);

        validateUserAccountParams(user, account);

        // An already-linked user is left as is and does not bump the last-modified time.
        if (!accountManager.getUsersForAccount(account).contains(user)) {
            accountManager.linkAccountToUser(account.getId(), user.getId());
            accountManager.updateSharedAccountLastModifiedTime();
        }
        return true;
    }

    private static void validateUserAccountParams(@Nullable final User user,
                                                  @Nullable final Account account) {
        Optional.ofNullable(account).orElseThrow(() -> new ServiceException("Invalid shared account name."));
        Optional.ofNullable(user).orElseThrow(() -> new ServiceException("Invalid user name."));
    }

    /**
     * To remove a user from the Access Users List.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param sharedAccountName   shared account name
     * @param userName   user name to remove
     * @return success indicator
     */
    public boolean removeSharedAccountAccessUser(String authToken,
                                                 String sharedAccountName,
                                                 String userName) {
        validateAuthToken(authToken);

        logAPIUse(
                "removeSharedAccountAccessUser", sharedAccountName,
                userName
        );

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }
        if (StringUtils.isBlank(userName)) {
            throw new ServiceException("The user name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(sharedAccountName);
        final User user = getExistingUser(userName);

        validateUserAccountParams(user, account);

        accountManager.unlinkAccountToUserTxn(account.getId(), user.getId());
        accountManager.updateSharedAccountLastModifiedTime();

        return true;
    }

    /**
     * To add a group to the shared account's Access Groups List.
     * User group names can be used, including the all users and internal users groups.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param sharedAccountName  shared account name
     * @param groupName  group name to add
     * @return success indicator
     */
    public boolean addSharedAccountAccessGroup(String authToken,
                                               String sharedAccountName,
                                               String groupName) {
        validateAuthToken(authToken);

        logAPIUse("addSharedAccountAccessGroup", sharedAccountName, groupName);

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(sharedAccountName);
        // The group may be named by the all users or internal users display name, as
        // getExistingGroup maps both.
        final Group group = getExistingGroup(groupName);

        validateAccountAndGroup(account, group);

        if (!accountManager.getGroupsForAccount(account).contains(group)) {
            accountManager.linkAccountToGroupTxn(account.getId(), group.getId());
            accountManager.updateSharedAccountLastModifiedTime();
        }
        return true;
    }

    private static void validateAccountAndGroup(@Nullable final Account account,
                                                @Nullable final Group group) {
        if (account == null) {
            throw new ServiceException("Invalid shared account name.");
        }
        if (group == null) {
            throw new ServiceException("Invalid group name.");
        }
    }

    /**
     * To remove a group from the shared account's Access Groups List.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param sharedAccountName  shared account name
     * @param groupName  group name to remove
     * @return success indicator
     */
    public boolean removeSharedAccountAccessGroup(String authToken,
                                                  String sharedAccountName,
                                                  String groupName) {
        validateAuthToken(authToken);

        logAPIUse(
                "removeSharedAccountAccessGroup", sharedAccountName,
                groupName
        );

        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }
        if (StringUtils.isBlank(groupName)) {
            throw new ServiceException("The group name supplied was empty.");
        }
        final Account account = getExistingSharedAccount(sharedAccountName);
        final Group group = getExistingGroup(groupName);

        validateAccountAndGroup(account, group);

        accountManager.unlinkAccountToGroupTxn(account.getId(), group.getId());
        accountManager.updateSharedAccountLastModifiedTime();

        return true;
    }

    /**
     * To create/update/delete shared accounts from an import file, in the background.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param importFilePath     a full file path to the import file. The server must have
     *                           read access to this file.
     * @param test               perform a test run, do not make any actual changes to the
     *                           accounts
     * @param deleteNonExistentAccounts true to delete accounts not found in the import file,
     *                                  false to keep them.
     * @return a message that the operation was started
     */
    public String batchImportSharedAccounts(String authToken,
                                            String importFilePath,
                                            boolean test,
                                            boolean deleteNonExistentAccounts) {
        validateAuthToken(authToken);

        logAPIUse(
                "batchImportSharedAccounts", importFilePath, test,
                deleteNonExistentAccounts
        );

        // The file must exist and be readable at call time. The background task reads it later.
        validateFileReadability(importFilePath);

        if (!test) {
            // Only real runs go to the application log; test runs do not.
            applicationLogManager.log(
                    getClass(),
                    ApplicationLogLevelEnum.INFORMATION,
                    "ApiRPCHandler.initiated-account-sync",
                    new String[0]);
        }
        // Set before queuing. The status travels inside the argument array, so the task reports to
        // this exact status even if the field is replaced later.
        currentTaskStatus = new TaskStatus("Batch Shared Account Import", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                accountSyncOperations,
                "syncAccountsAgainstFile",
                new Object[] {currentTaskStatus, importFilePath, test, deleteNonExistentAccounts},
                500);
        // Returns once the import is queued. Progress comes through getTaskStatus.
        return "Operation started in the background";
    }

    /**
     * To create/update users by using a CSV import file, in the background.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param importFile     a full file path to the import file. The format is CSV.
     * @param createNewUsers create any new users that are found.
     * @return success indicator
     */
    public boolean batchImportUsers(String authToken,
                                    String importFile,
                                    boolean createNewUsers) {
        return batchImportUsers(authToken, importFile, createNewUsers, false);
    }

    /**
     * As {@link #batchImportUsers(String, String, boolean)}; emailUsersOnCreation sends each new
     * user the configured new-user e-mail.
     */
    public boolean batchImportUsers(String authToken,
                                    String importFile,
                                    boolean createNewUsers,
                                    boolean emailUsersOnCreation) {
        validateAuthToken(authToken);

        logAPIUse("batchUserDataImport", importFile, createNewUsers, emailUsersOnCreation);

        validateFileReadability(importFile);

        currentTaskStatus = new TaskStatus("Batch User Data Import", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus,
                synchronisationManager,
                "processBatchUserDataImportFile",
                new Object[] {importFile, createNewUsers, currentTaskStatus, emailUsersOnCreation},
                500
        );
        return true;
    }

    /**
     * To create/update internal users from a CSV import file, in the background.
     * The internal users feature must be enabled.
     *
     * @param authToken                   authorisation token. Must be authenticated with either the
     *                                    internal admin password or the web services auth token
     *                                    configured in the server config.
     * @param importFile                  a full file path to the import file. The format is CSV.
     * @param overwriteExistingPasswords  whether to overwrite existing passwords
     * @param overwriteExistingPINs       whether to overwrite existing PINs
     */
    public boolean batchImportInternalUsers(String authToken,
                                            String importFile,
                                            boolean overwriteExistingPasswords,
                                            boolean overwriteExistingPINs) {
        return batchImportInternalUsers(authToken, importFile, overwriteExistingPasswords, overwriteExistingPINs, false);
    }

    /**
     * As {@link #batchImportInternalUsers(String, String, boolean, boolean)}; emailUserOnCreation sends
     * each new user the configured new-user e-mail.
     */
    public boolean batchImportInternalUsers(String authToken,
                                            String importFile,
                                            boolean overwriteExistingPasswords,
                                            boolean overwriteExistingPINs,
                                            boolean emailUserOnCreation) {
        validateAuthToken(authToken);
        logAPIUse("batchImportInternalUsers", importFile,
                overwriteExistingPasswords, overwriteExistingPINs);
        validateFileReadability(importFile);

        // The file checks run first, so a missing file is reported even when the feature is off.
        if (!configManager.getBoolean("internal-users.enable")) {
            throw new ServiceException(
                    "The internal user batch import was not run because the 'Internal Users' feature is not enabled.  "
                            + "To import internal users first enable the 'Internal Users' option. To import standard users "
                            + "standard user import.");
        }

        currentTaskStatus = new TaskStatus("Batch Internal User Import", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus,
                synchronisationManager,
                "processBatchInternalUserImportFile",
                new Object[] {importFile, overwriteExistingPasswords, overwriteExistingPINs, currentTaskStatus,
                        emailUserOnCreation},
                500
        );

        return true;
    }

    /**
     * To update card and ID fields of existing users by using a CSV import file, in the background.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param importFile         a full file path to the import file. The format is CSV.
     * @param overwriteExistingPINs whether to overwrite existing PINs
     * @return success indicator
     */
    public boolean batchImportUserCardIdNumbers(String authToken,
                                                String importFile,
                                                boolean overwriteExistingPINs) {
        validateAuthToken(authToken);

        logAPIUse(
                "batchImportUserCardIdNumbers", importFile,
                overwriteExistingPINs
        );

        validateFileReadability(importFile);

        currentTaskStatus = new TaskStatus("Batch User Card/ID Import", TaskStatus.getUniqueTaskID());

        backgroundTaskManager.addSingleRunTask(
                currentTaskStatus,
                synchronisationManager,
                "processBatchUserCardIDImportFile",
                new Object[] {importFile, overwriteExistingPINs, currentTaskStatus},
                500
        );
        return true;
    }

    /**
     * To create/update printers from a tab-delimited import file, in the background.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param importFile         a full file path to the import file
     * @return success indicator
     */
    public boolean batchImportPrinters(String authToken,
                                       String importFile) {
        validateAuthToken(authToken);

        logAPIUse("batchImportPrinters", importFile);

        validateFileReadability(importFile);

        final TaskStatus taskStatus = new TaskStatus("Batch Printer Import", TaskStatus.getUniqueTaskID());
        currentTaskStatus = taskStatus;

        backgroundTaskManager.addSingleRunTask(
                taskStatus, () -> printerFileImport.importPrinters(taskStatus, new File(importFile)));
        return true;
    }

    /**
     * Renames a user.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param currentUserName    the user to rename
     * @param newUserName        the new user name
     * @return success indicator
     */
    public boolean renameUserAccount(String authToken,
                                     String currentUserName,
                                     String newUserName) {
        validateAuthToken(authToken);

        logAPIUse(
                "renameUserAccount", currentUserName, newUserName
        );

        ServiceUtils.renameUser(userManager, authenticationManager, currentUserName, newUserName);
        return true;
    }

    /**
     * Delete an existing user, without redacting user history data.
     *
     * @see #deleteExistingUser(String, String, boolean)
     */
    public boolean deleteExistingUser(String authToken, String username) {
        return deleteExistingUser(authToken, username, false);
    }

    /**
     * Delete an existing user, and optionally redact the user's history data after deletion.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param username           the user to delete
     * @param redactUserData     whether to redact all user history data
     * @return success indicator
     */
    public boolean deleteExistingUser(final String authToken, final String username, boolean redactUserData) {
        validateAuthToken(authToken);

        logAPIUse("deleteExistingUser", username);

        if (StringUtils.isBlank(username)) {
            throw new ServiceException("The username supplied was empty.");
        }
        final User user = getExistingUser(username);
        // The user is deleted first. Redaction then uses the id of the user object loaded before
        // deletion.
        ServiceUtils.deleteUser(userManager, authenticationManager, user);

        if (redactUserData) {
            logger.info("Redacting of user data requested for: {}", username);
            userDataHistory.redact(user.getId());
        }

        return true;
    }

    /**
     * To return a list of user accounts.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return returns a vector containing any user names that can be found
     */
    public Vector<String> listUserAccounts(String authToken,
                                           int offset,
                                           int limit) {
        validateAuthToken(authToken);

        logAPIUse("listUserAccounts", offset, limit);

        return new Vector<>(userManager.getUserNames(offset, limit));
    }

    /**
     * To return a count of total user accounts.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return returns a integer value of total user accounts
     */
    public int getTotalUsers(String authToken) {
        validateAuthToken(authToken);

        logAPIUse("getTotalUsers");

        return userManager.getTotalUsers();
    }

    /**
     * To list the deleted users, as "id,user name", sorted by user name.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param deletedBefore  only users deleted before this time (yyyy-MM-ddTHH:mm); blank for no limit
     * @param deletedAfter   only users deleted after this time (yyyy-MM-ddTHH:mm); blank for no limit
     * @param offset         starting position in the list to retrieve results from. 0 offset starts at the beginning of the list.
     * @param limit          maximum number of results to return.
     * @return the deleted users found
     */
    public Vector<String> listDeletedUsers(String authToken,
                                           String deletedBefore,
                                           String deletedAfter,
                                           int offset,
                                           int limit) {
        validateAuthToken(authToken);

        logAPIUse("listDeletedUsers", deletedBefore, deletedAfter, offset, limit);

        final DeletedUserReportFilter filter = new DeletedUserReportFilter();
        filter.setDeletedDateBefore(parseDateTime(deletedBefore));
        filter.setDeletedDateAfter(parseDateTime(deletedAfter));

        final Vector<String> users = userManager.getDeletedUsers(filter, offset, limit, null, true).stream()
                .map(row -> row[0] + "," + row[1])
                .collect(Collectors.toCollection(Vector::new));
        clearReadOnlyDBSession();
        return users;
    }

    /**
     * Reads a local date and time such as "2019-10-05T00:00"; blank gives null.
     */
    @Nullable
    private static Date parseDateTime(@Nullable final String dateTime) {
        if (StringUtils.isBlank(dateTime)) {
            return null;
        }
        try {
            return Date.from(LocalDateTime.parse(dateTime.trim()).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new ServiceException("The date '" + dateTime + "' is not in the format yyyy-MM-ddTHH:mm.");
        }
    }

    /**
     * To return a list of shared accounts, including sub accounts.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return returns a vector containing any shared account names that can be found
     */
    public Vector<String> listSharedAccounts(String authToken,
                                             int offset,
                                             int limit) {
        validateAuthToken(authToken);

        logAPIUse("listSharedAccounts", offset, limit);

        // Both parent and sub accounts are listed; the template account is not.
        final SharedAccountFilter filter = new SharedAccountFilter();
        filter.setIncludeParentAccounts(true);
        filter.setIncludeSubAccounts(true);
        filter.setIncludeTemplateAccount(false);

        // Paged by offset and limit over the accountName ordering.
        final List<Account> accounts = this.accountManager.findSharedAccounts(filter, "accountName", false, offset, limit);

        final Vector<String> accountNames = accounts.stream()
                .map(Account::getDisplayName)
                .collect(Collectors.toCollection(Vector::new));

        clearReadOnlyDBSession();
        return accountNames;
    }

    /**
     * To return a list of all shared accounts that
     * this user can access.
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param userName           the user to look up
     * @param offset             The starting position in the list to retrieve the results from. A value of 0
     *                           will start the results from the beginning of the list.
     * @param limit              the maximum number of records to return.
     * @param ignoreAccountMode  If true, return all accounts regardless of account mode
     * @return returns a vector containing any shared account names that can be found, empty if the user is not found
     */
    public Vector<String> listUserSharedAccounts(String authToken,
                                                 String userName,
                                                 int offset,
                                                 int limit,
                                                 boolean ignoreAccountMode) {
        validateAuthToken(authToken);

        logAPIUse("listUserSharedAccounts", userName, offset, limit);

        // An unknown user gives an empty list rather than an error, unlike most user lookups here.
        final User u = userManager.getUser(userName);
        if (u == null) {
            return new Vector<>(0);
        }

        final List<Account> accounts = this.accountManager.getSharedAccountsForUser(
                u, null, false, false, false, false, ignoreAccountMode, false, null, offset, limit);

        final Vector<String> accountNames = accounts.stream()
                .map(Account::getDisplayName)
                .collect(Collectors.toCollection(Vector::new));

        clearReadOnlyDBSession();
        return accountNames;

    }

    /**
     * See {@link #listUserSharedAccounts(String, String, int, int, boolean)}
     */
    public Vector<String> listUserSharedAccounts(String authToken,
                                                 String userName,
                                                 int offset,
                                                 int limit) {
        return this.listUserSharedAccounts(authToken, userName, offset, limit, false);
    }

    /**
     * To rename a shared account. Sub accounts cannot be moved between parents.
     *
     * @param authToken                  authorisation token. Must be
     *                                   authenticated with either the internal admin password
     *                                   or the web services auth token configured in the server config.
     * @param currentSharedAccountName   the full name of the account
     * @param newSharedAccountName the new account name, must include the parent name if a sub account
     */
    public boolean renameSharedAccount(String authToken,
                                       String currentSharedAccountName,
                                       String newSharedAccountName) {
        validateAuthToken(authToken);

        logAPIUse(
                "renameSharedAccount", currentSharedAccountName,
                newSharedAccountName
        );

        if (StringUtils.isBlank(currentSharedAccountName)) {
            throw new ServiceException("The current shared account name supplied was empty.");
        }
        if (StringUtils.isBlank(newSharedAccountName)) {
            throw new ServiceException("The new shared account name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(currentSharedAccountName);
        // A parent stays a parent: its new name may not contain a backslash, and every child gets
        // the new parent name too.
        if (account.isParentAccount()) {
            if (newSharedAccountName.contains("\\")) {
                throw new ServiceException("A parent account cannot be renamed to a sub account");
            }
            final List<Account> childAccounts = accountManager.getChildAccounts(account);
            for (final Account child : childAccounts) {
                child.setParentName(newSharedAccountName);
            }
            account.setParentName(newSharedAccountName);
        } else {
            // For a sub account only the sub part may change. The parent parts are compared
            // ignoring case, so "Dept\A" to "dept\B" is accepted, while "Dept\A" to "Other\B" is
            // refused. The stored parent name keeps its current spelling.
            final String[] currentSplitName = Account.splitSharedAccountDisplayName(currentSharedAccountName);
            final String[] newSplitName = Account.splitSharedAccountDisplayName(newSharedAccountName);
            if (newSplitName[0].compareToIgnoreCase(currentSplitName[0]) != 0) { // check parents are same
                throw new ServiceException("The accounts cannot be moved between parents");
            }
            if (StringUtils.isBlank(newSplitName[1])) {
                throw new ServiceException("The new shared account sub name was empty.");
            }
            account.setSubName(newSplitName[1]);
        }

        if (!accountManager.checkSharedAccountNameForUniqueness(account)) {
            throw new ServiceException("The account name: " + account.getDisplayName() + " is not unique.");
        }

        accountManager.updateSharedAccountLastModifiedTime();
        return true;
    }

    /**
     * As {@link #renameSharedAccount(String, String, String)}, for the shared account with the
     * given id.
     *
     * @param authToken            authorisation token. Must be authenticated with either the
     *                             internal admin password or the web services auth token
     *                             configured in the server config.
     * @param accountId            id of the shared account
     * @param newSharedAccountName the new account name, must include the parent name if a sub account
     */
    public boolean renameSharedAccountById(String authToken,
                                           String accountId,
                                           String newSharedAccountName) {
        validateAuthToken(authToken);

        logAPIUse("renameSharedAccountById", accountId, newSharedAccountName);

        final Account account = getExistingSharedAccountById(accountId);
        return renameSharedAccount(authToken, account.getDisplayName(), newSharedAccountName);
    }

    /**
     * To delete an existing shared account.
     *
     * @param authToken                 authorisation token. Must be authenticated
     *                                  with either the internal admin password
     *                                  or the web services auth token configured in the server config.
     * @param sharedAccountName the full name of the account, must include the parent name if a sub account
     */
    public boolean deleteExistingSharedAccount(String authToken,
                                               String sharedAccountName) {
        validateAuthToken(authToken);

        logAPIUse("deleteExistingSharedAccount", sharedAccountName);
        if (StringUtils.isBlank(sharedAccountName)) {
            throw new ServiceException("The account name supplied was empty.");
        }

        final Account account = getExistingSharedAccount(sharedAccountName);
        // Deleted by id. The log entry uses the name exactly as the caller supplied it.
        accountManager.deleteAccount(account.getId());

        accountManager.updateSharedAccountLastModifiedTime();
        applicationLogManager.log(
                getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                "ApiRPCHandler.deleted-shared-account",
                new String[] { sharedAccountName });

        return true;
    }

    /**
     * To use a top up card.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param userName   user the card's credit will be added to
     * @param cardNumber the top up card number
     * @return the name of the outcome
     */
    public String useCard(String authToken,
                          String userName,
                          String cardNumber) {
        validateAuthToken(authToken);
        logAPIUse("useCard", userName, cardNumber);
        // Both values are trimmed after logging, so the log shows the raw input.
        userName = StringUtils.trimToEmpty(userName);
        cardNumber = StringUtils.trimToEmpty(cardNumber);

        return topUpCardManager.useTopUpCard(userName, cardNumber).getName();
    }

    /**
     * To write the client accounts file with the shared accounts.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return done indicator
     */
    public boolean createUserClientAccountsFile(String authToken) {
        validateAuthToken(authToken);

        logAPIUse("createUserClientAccountsFile");

        final SharedAccountFilter f = new SharedAccountFilter();
        f.setIncludeTemplateAccount(false);

        // PINs go into the file only when account.pin-is-visible is true; the default is false.
        final boolean sendPin = configManager.getBoolean("account.pin-is-visible", false);

        final List<Account> accounts = accountManager.findSharedAccounts(f, null, false, -1, -1);

        logger.debug("Retrieved {} accounts to save to client account file.", accounts.size());
        final List<ClientAccount> clientAccounts = accounts.stream()
                .map(account -> account.sharedAccountToClientAccount(sendPin))
                .collect(Collectors.toList());

        try {
            // Written to client/client-accounts.dat under the server data path.
            final File file = new File(serverConfig.getDataPath(), "client/client-accounts.dat");
            final String fileName = file.getAbsolutePath();

            ClientAccountFile.writeClientAccountFile(fileName, clientAccounts, 3);
        } catch (Exception e) {
            logger.error("Error writing client account list file: {}", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Writes a scheduled report, found by its title, into the given directory on the server. The
     * file is named like the report's write-to-file output without the date stamp, or after the
     * report type for an e-mailed report. Custom reports are not supported.
     *
     * @param authToken     authorisation token. Must be authenticated with either the
     *                      internal admin password or the web services auth token
     *                      configured in the server config.
     * @param reportTitle   the title of the scheduled report
     * @param saveLocation  the directory to write the report file into
     * @return success indicator
     */
    public boolean generateScheduledReport(String authToken,
                                           String reportTitle,
                                           String saveLocation) {
        validateAuthToken(authToken);

        logAPIUse("generateScheduledReport", reportTitle, saveLocation);

        final ScheduledReport sr = reportManager.getScheduledReports().stream()
                .filter(r -> StringUtils.equals(r.getTitle(), reportTitle))
                .findFirst()
                .orElseThrow(() -> new ServiceException("The scheduled report '" + reportTitle + "' was not found."));
        if (sr.getCustomReportID() != null) {
            throw new ServiceException("The scheduled report '" + reportTitle + "' is a custom report, which can not be generated here.");
        }
        if (!new File(saveLocation).isDirectory()) {
            throw new ServiceException("The save location '" + saveLocation + "' is not a directory.");
        }

        // Parameters as the report schedule page reads them.
        final Clock clock = Clock.systemDefaultZone();
        final DataParams params = sr.parseDataParams(reportDefinitions.getReportDefinition(sr.getReportID()),
                reportManager.createReportSchedulePeriod(clock, sr.getSchedulePeriod()), clock);
        final String fileName = StringUtils.defaultIfBlank(sr.getFileName(), sr.getReportID().getName())
                + sr.getExportType().getFileExtension();
        try (OutputStream out = new FileOutputStream(new File(saveLocation, fileName))) {
            reportManager.renderReport(sr.getReportID(), params, sr.getExportType(), sr.getTitle(),
                    SystemManager.SYSTEM_USER_NAME, sr.getLocale(), out);
        } catch (IOException e) {
            throw new ServiceException("Error writing report: " + e.getMessage());
        }
        return true;
    }

    /**
     * Writes the state of all server threads to the server log, as the advanced options page does.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @return success indicator
     */
    public boolean saveThreadSnapshot(String authToken) {
        validateAuthToken(authToken);

        logAPIUse("saveThreadSnapshot");

        javaDiagnostics.dumpThreadState();
        return true;
    }

    /**
     * Installs a licence file. It is validated as the registration page validates an uploaded
     * file, then installed; a file that is not valid is refused with the reason.
     *
     * @param authToken   authorisation token. Must be authenticated with either the
     *                    internal admin password or the web services auth token
     *                    configured in the server config.
     * @param licenseFile a full file path to the licence file
     * @return success indicator
     */
    public boolean installLicense(String authToken,
                                  String licenseFile) {
        validateAuthToken(authToken);

        logAPIUse("installLicense", licenseFile);

        validateFileReadability(licenseFile);

        final File file = new File(licenseFile);
        Pair<LicenseManager.LicenseStatusEnum, String> status = licenseManager.validateLicense(file);
        if (status.get0().isLicensed()) {
            status = licenseManager.installLicense(file);
        }
        if (!status.get0().isLicensed()) {
            throw new ServiceException("The license was not installed: " + status.get1());
        }
        return true;
    }

    /**
     * Records a past print job.
     *
     * @param authToken  authorisation token. Must be authenticated with either the
     *                   internal admin password or the web services auth token
     *                   configured in the server config.
     * @param jobDetails CSV list of key=value fields. Required: "user", "server", "printer".
     *                   Optional:
     *                   "time"
     *                   "cost"
     *                   "total-pages" <- defaults to 1
     *                   "total-color-pages" <- defaults to the total-pages
     *                   "copies" <- defaults to 1
     *                   "duplex" true/false <- defaults to false
     *                   "grayscale" true/false <- defaults to false
     *                   "job-type" <- defaults to PRINT
     *                   "shared-account" <- the full display name of the account, e.g. Parent\\Sub
     *                   "invoice" true/false
     * @return success indicator
     */
    public boolean processJob(String authToken,
                              String jobDetails) {
        validateAuthToken(authToken);

        logAPIUse("processJob");

        // Any failure in parsing, required-field checks or mapping becomes a ServiceException
        // carrying the cause's message.
        final Map<String, String> jobDetailsMap;
        PastPrintEvent pastPrintEvent;
        try {
            jobDetailsMap = convertJobDetailsToMap(jobDetails);
            validatePastPrintEventRequiredFields(jobDetailsMap);
            final Map<String, String> pastPrintEventMap = convertJobDetailsMapToPastPrintEventMap(jobDetailsMap);
            pastPrintEvent = PastPrintEvent.buildFromMap(pastPrintEventMap);
        } catch (Exception e) {
            final String errorMsg = "Error processing job details: " + e.getMessage();
            logger.error(errorMsg);
            throw new ServiceException(errorMsg);
        }

        // Defaults are judged on the original map, where "time" still exists. The converted map
        // has already renamed it to "event-time".
        pastPrintEvent = applyPastPrintEventDefaults(pastPrintEvent, jobDetailsMap);

        // Failures while processing are logged and rethrown as ServiceException.
        try {
            printEventManager.processPastPrintEvent(pastPrintEvent);
        } catch (Exception e) {
            final String errorMsg = "Error processing job: " + e.getMessage();
            logger.error(errorMsg);
            throw new ServiceException(errorMsg);
        }

        return true;
    }

    /**
     * Each CSV cell holds one key=value pair, and quoting lets a value contain commas. Cells from
     * several lines are merged into one map, and a repeated key keeps its last value. Example:
     * user=u1,server=s1,printer=p1,total-pages=3 gives four entries.
     */
    private Map<String, String> convertJobDetailsToMap(final String jobDetails) {
        final Map<String, String> m = new HashMap<>();
        try (ICsvListReader reader = new CsvListReader(new StringReader(jobDetails), CsvPreference.STANDARD_PREFERENCE)) {
            List<String> fields;
            while ((fields = reader.read()) != null) {
                for (final String field : fields) {
                    // Split at the first '=' only, so "key=a=b" gives the value "a=b".
                    final String[] keyAndValue = field.split("=", 2);
                    // A cell without '=' rejects the whole job.
                    if (keyAndValue.length != 2) {
                        throw new ServiceException("Invalid item: " + field);
                    }
                    m.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        } catch (IOException ignored) {
            // nothing to do
        }
        // An IOException while reading is ignored, and whatever was parsed so far is returned. The
        // required-field check then decides whether that is enough.
        return m;
    }

    /**
     * Exports the history data of the given user.
     *
     * @param authToken    authorisation token. Must be authenticated with either the
     *                     internal admin password or the web services auth token
     *                     configured in the server config.
     * @param userName     the user to export
     * @param saveLocation where to save the export
     * @return true on success; an error is thrown if the export fails
     */
    public boolean exportUserDataHistory(String authToken,
                                         String userName,
                                         String saveLocation) {
        validateAuthToken(authToken);
        logAPIUse("exportUserDataHistory");

        try {
            userDataHistory.export(userName, saveLocation);
            return true;
        } catch (IOException e) {
            logger.error("Failed to export data for user '{}': {}", userName, String.valueOf(e));
            // Reported as ApiErrorException, unlike most errors in this class.
            throw new ApiErrorException("Failed to export data for user " + userName + ": " + e.getMessage());
        }
    }

    /**
     * Redacts the history data of the given user.
     *
     * @param authToken authorisation token. Must be authenticated with either the
     *                  internal admin password or the web services auth token
     *                  configured in the server config.
     * @param userName  the user name
     * @return the redaction result, false if the user is not found
     */
    public boolean redactUserDataHistory(String authToken,
                                         String userName) {
        validateAuthToken(authToken);
        logAPIUse("redactUserDataHistory");

        // An unknown user gives false.
        return Optional.ofNullable(userManager.getUser(userName))
                .map(user -> userDataHistory.redact(user.getId()))
                .orElse(false);
    }

    private void validatePastPrintEventRequiredFields(final Map<String, String> jobDetailsMap) {
        String errorMsg = null;
        final String errorPrefix = "Job details missing required field: ";
        // Checked in the order user, server, printer, and only the first missing field is
        // reported. Only key presence is checked, so an empty value passes.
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

    private Map<String, String> convertJobDetailsMapToPastPrintEventMap(final Map<String, String> jobDetailsMap) {
        // Works on a copy, so the caller's map keeps the original keys.
        final Map<String, String> m = new HashMap<>(jobDetailsMap);
        // Renames API keys to the names buildFromMap reads: time becomes event-time and cost
        // becomes override-cost.
        String value = m.remove("time");
        if (value != null) {
            m.put("event-time", value);
        }
        value = m.remove("cost");
        if (value != null) {
            m.put("override-cost", value);
        }
        value = m.remove("shared-account");
        if (value != null) {
            // The account is resolved to its id. An unknown name rejects the job.
            final String[] splitName = Account.splitSharedAccountDisplayName(value);
            final Account a = accountManager.getSharedAccountByName(splitName[0], splitName[1]);
            if (a == null) {
                throw new ServiceException("Shared account not found: " + value);
            }
            m.put("override-shared-account-id", String.valueOf(a.getId()));

            // ALWAYS_INVOICE forces "true" and NEVER_INVOICE forces "false", whatever the caller
            // sent. USER_CHOICE_ON supplies "true" only when no invoice key was given. Any other
            // option keeps the caller's value, or its absence. Example: invoice=false on an
            // ALWAYS_INVOICE account is recorded as invoiced.
            if (a.getInvoicing() == AccountInvoiceOption.ALWAYS_INVOICE
                    || (m.get("invoice") == null && a.getInvoicing() == AccountInvoiceOption.USER_CHOICE_ON)) {
                m.put("invoice", "true");
            } else if (a.getInvoicing() == AccountInvoiceOption.NEVER_INVOICE) {
                m.put("invoice", "false");
            }
        }

        return m;
    }

    /**
     * A default applies only when the key was absent from the request. A key that was present is
     * left to buildFromMap.
     */
    private PastPrintEvent applyPastPrintEventDefaults(final PastPrintEvent pastPrintEvent, final Map<String, String> jobDetailsMap) {
        if (!jobDetailsMap.containsKey("time")) {
            // Without a time, the current server time is used.
            pastPrintEvent.setEventTime(new Date());
        }
        if (!jobDetailsMap.containsKey("total-pages")) {
            pastPrintEvent.setTotalPages(1);
        }
        if (!jobDetailsMap.containsKey("total-color-pages")) {
            // Runs after the total-pages default. With neither key given, both values become 1;
            // with total-pages=4 alone, colour pages become 4.
            pastPrintEvent.setTotalColorPages(pastPrintEvent.getTotalPages());
        }
        if (!jobDetailsMap.containsKey("copies")) {
            pastPrintEvent.setCopies(1);
        }
        if (!jobDetailsMap.containsKey("duplex")) {
            pastPrintEvent.setDuplex(false);
        }
        if (!jobDetailsMap.containsKey("grayscale")) {
            pastPrintEvent.setGrayScale(false);
        }
        if (!jobDetailsMap.containsKey("job-type")) {
            pastPrintEvent.setJobType(PrintJobType.PRINT);
        }
        return pastPrintEvent;
    }

    /**
     * To run a command provided by a command plugin.
     *
     * @param authToken      authorisation token. Must be authenticated with either the
     *                       internal admin password or the web services auth token
     *                       configured in the server config.
     * @param commandName    the command to run, case insensitive
     * @param args           the arguments to the command
     * @return the command's result
     */
    public String runCommand(String authToken,
                             String commandName,
                             Vector<String> args) {
        validateAuthToken(authToken);

        logAPIUse("runCommand", commandName, args);
        // The command name is logged raw, then trimmed and lowercased for matching.
        commandName = StringUtils.trimToEmpty(commandName).toLowerCase();

        //find all plug-in commands
        final List<CommandPlugin> plugins = PluginManager.getInstance().getPlugins(CommandPlugin.class);
        // Rebuilt on every call from the plugins registered at that moment.
        final Map<String, CommandPlugin> commands = new HashMap<>();
        for (final CommandPlugin plugin : plugins) {
            final String name = StringUtils.trimToEmpty(plugin.getCommandName()).toLowerCase();
            // When two plugins share a normalised name, the later one wins, with a warning.
            if (commands.containsKey(name)) {
                logger.warn(
                        "Duplicate command name ({}) detected. Replacing: {} with: {}",
                        name, commands.get(name), plugin);
            }
            commands.put(name, plugin);
        }

        if (commands.containsKey(commandName)) {
            final CommandPlugin plugin = commands.get(commandName);
            // args must not be null. The plugin receives them as an array in the same order.
            final String[] argArray = args.toArray(new String[args.size()]);
            logger.debug("Start plugin command: {}", plugin);
            final String result = plugin.runCommand(argArray);
            logger.debug("Completed command. Result: {}", result);
            return result;
        }

        // An unknown command throws IllegalArgumentException, not ServiceException, and lists the
        // valid names sorted.
        final List<String> cmdList = new ArrayList<>(commands.keySet());
        Collections.sort(cmdList);
        throw new IllegalArgumentException("Unknown command: "
                + commandName + ". " + (commands.size() == 0
                ? "No commands available." : "Valid commands: " + StringUtils.join(cmdList, ", ")));
    }

    /**
     * Blank tokens are refused before any lookup.
     */
    private void validateAuthToken(final String authToken) {
        if (StringUtils.isBlank(authToken)) {
            logger.debug("Empty auth token supplied");
            throw new ServiceException("Empty authentication token supplied");
        }

        // The configured token is trimmed, but the supplied token is compared exactly. A blank
        // configured value turns this shortcut off.
        final String alternateAuthToken = StringUtils.trimToEmpty(configManager.getString("auth.webservices.auth-token"));
        if (StringUtils.isNotBlank(alternateAuthToken)
                && alternateAuthToken.equals(authToken)) {
            return;
        }

        // Otherwise the token must be the built-in admin's password. A failure is logged with the
        // remote address and written to the application log as a warning.
        final String adminUser = serverConfig.getAdminUserName();
        if (!authenticationManager.authenticateBuiltInAdmin(adminUser, authToken, true)) {
            logInfoWithClientDetails("Invalid auth token provided to API call.");
            applicationLogManager.logWarn(
                    getClass(),
                    "ApiRPCHandler.invalid-auth-token",
                    new String[] { (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS") }
            );
            throw new ServiceException("Invalid authentication token supplied");
        }
    }

    /**
     * Throws ApiErrorException rather than ServiceException for an unknown user.
     */
    private User getExistingUser(final String userName) {
        final User user = this.userManager.getUser(userName);
        if (user == null) {
            throw new ApiErrorException("The user with name '" + userName + "' could not be found.");
        }
        return user;
    }

    /**
     * A blank name selects the built-in USER account.
     */
    private Account getExistingUserAccount(String username, @Nullable String accountName) {
        final AccountTypeEnum acctType = getUserAccountType(accountName);
        return getExistingUserAccount(username, acctType);
    }

    private AccountTypeEnum getUserAccountType(@Nullable String accountName) {
        final AccountTypeEnum acctType;
        if (StringUtils.isBlank(accountName)) {
            acctType = AccountTypeEnum.USER;
        } else {
            // A non-blank name must match a configured personal account type.
            acctType = accountManager.getUserAccountType(accountName);
            if (acctType == null) {
                throw new ServiceException("No personal user accounts configured with name: " + accountName);
            }
        }
        return acctType;
    }

    /**
     * The second lookup only chooses the message: unknown user, or a user without that account
     * type.
     */
    private Account getExistingUserAccount(String username, AccountTypeEnum accountType) {
        final Account acct = this.accountManager.getUserAccount(username, accountType);
        if (acct == null) {
            if (!this.userManager.userExists(username)) {
                throw new ServiceException("The user with name '" + username + "' could not be found.");
            } else {
                throw new ServiceException("The user '" + username + "' does not have an account of this type.");
            }
        }
        return acct;
    }

    private double getTotalUserBalance(final String userName) {
        final User u = getExistingUser(userName);
        return this.accountManager.getTotalUserBalance(u);
    }

    /**
     * The all users and internal users groups may be named by their display name in the server's
     * default locale or in US English, in any letter case. Both map to the internal names that
     * groupManager uses. Other names are passed on as given. group must not be null.
     */
    private Group getExistingGroup(String group) {

        if (group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.getDefault())) || group.equalsIgnoreCase(Group.getAllUsersDisplayName(Locale.US))) {
            group = "!!All Users!!";
        } else if (group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.getDefault())) || group.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))) {
            group = "!!Internal Users!!";
        }
        final Group g = groupManager.getGroup(group);

        if (g == null) {
            throw new ServiceException("Group '"
                    + group + "' could not be found.");
        }
        return g;
    }

    private Account getExistingSharedAccount(final String name) {
        return getSharedAccount(name);
    }

    private Account getExistingSharedAccountById(final String accountId) {
        final Account a = accountManager.getSharedAccountById(parseAccountId(accountId));
        if (a == null) {
            throw new ServiceException("The account with id '" + accountId + "' was not found.");
        }
        return a;
    }

    private static long parseAccountId(final String accountId) {
        try {
            return Long.parseLong(StringUtils.trimToEmpty(accountId));
        } catch (NumberFormatException e) {
            throw new ServiceException("The account id '" + accountId + "' is not a number.");
        }
    }

    private void logInfoWithClientDetails(String msg) {
        logger.info("{} RemoteAddr: {}", msg, ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
    }

    /**
     * Arguments are joined with ", " in order, so logAPIUse("x", "u1", 5) logs "x(u1, 5)".
     */
    private void logAPIUse(final String method,
                           final Object... args) {
        logInfoWithClientDetails("Web service API called: " + method + "(" + StringUtils.join(args, ", ") + ").");
    }

    /**
     * Blank paths are refused first. The path must name an existing regular file that the server
     * process can read.
     */
    private void validateFileReadability(final String filePath) {
        if (StringUtils.isBlank(filePath)) {
            throw new ServiceException("The supplied file path was blank.");
        }
        // The catch below also wraps the ServiceExceptions thrown in this block. Callers therefore
        // see those messages prefixed with "Error accessing file: ".
        try {
            final File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                throw new ServiceException("Cannot find a file at the given path.  Check path and try again.");
            } else if (!file.canRead()) {
                throw new ServiceException("Cannot read the file at the given path.  Check permissions and try again.");
            }
        } catch (final Exception e) {
            throw new ServiceException("Error accessing file: " + e.getMessage());
        }
    }

    /**
     * To look up the user's overdraft mode (of the built-in user account)
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param username           user name to be looked up
     * @return "default" or "individual"
     */
    public String getUserOverdraftMode(String authToken,
                                       String username) {
        validateAuthToken(authToken);
        logAPIUse("getUserOverdraftMode", username);

        final User user = getExistingUser(username);

        // "default" when the built-in account uses the global overdraft, "individual" when it has
        // its own.
        return user.getBuiltInUserAccount().isUseGlobalOverdraft() ? "default" : "individual";
    }

    /**
     * To set the user's overdraft mode (of the built-in user account)
     *
     * @param authToken          authorisation token. Must be authenticated with either the
     *                           internal admin password or the web services auth token
     *                           configured in the server config.
     * @param username           user name to be updated
     * @param mode               must be either "default" or "individual"
     * @return success indicator
     */
    public boolean setUserOverdraftMode(String authToken,
                                        String username,
                                        String mode) {
        validateAuthToken(authToken);
        logAPIUse("setUserOverdraftMode", username, mode);

        final User user = getExistingUser(username);

        // Exact, case-sensitive match. The user is looked up first, so an unknown user is reported
        // before a bad mode.
        if (!"default".equals(mode) && !"individual".equals(mode)) {
            throw new ServiceException("The overdraft mode " + mode + " is not valid for " + username + ". Use 'individual' or 'default'");
        }

        user.getBuiltInUserAccount().setUseGlobalOverdraft("default".equals(mode));

        return true;
    }

    /**
     * To look up the current shared account overdraft mode
     *
     * @param authToken          authorisation token. Must be
     *                           authenticated with either the internal admin password
     *                           or the web services auth token configured in the server config.
     * @param accountName the full name of the account
     * @return "default" or "individual"
     */
    public String getSharedAccountOverdraftMode(String authToken,
                                                String accountName) {
        validateAuthToken(authToken);
        logAPIUse("getSharedAccountOverdraftMode", accountName);

        final Account a = getSharedAccount(accountName);
        return a.isUseGlobalOverdraft() ? "default" : "individual";
    }

    /**
     * To set the current shared account overdraft mode
     *
     * @param authToken          authorisation token. Must be
     *                           authenticated with either the internal admin password
     *                           or the web services auth token configured in the server config.
     * @param accountName the full name of the account
     * @param mode must be either "default" or "individual"
     * @return success indicator
     */
    public boolean setSharedAccountOverdraftMode(String authToken,
                                                 String accountName,
                                                 String mode) {
        validateAuthToken(authToken);
        logAPIUse("setSharedAccountOverdraftMode", accountName, mode);

        // Here the mode is checked before the account lookup.
        if (!"default".equals(mode) && !"individual".equals(mode)) {
            throw new ServiceException("The overdraft mode " + mode + " is not valid for " + accountName + ". Use 'individual' or 'default'");
        }

        final Account a = getSharedAccount(accountName);
        a.setUseGlobalOverdraft("default".equals(mode));

        return true;
    }

    /**
     * Accepts "Parent" or "Parent\Sub". Throws a ServiceException naming the full input when no
     * account matches.
     */
    private Account getSharedAccount(final String accountName) {
        final String[] splitName = Account.splitSharedAccountDisplayName(accountName);
        final Account a = accountManager.getSharedAccountByName(splitName[0], splitName[1]);
        if (a == null) {
            throw new ServiceException("The account '" + accountName + "' was not found.");
        }
        return a;
    }
}
