/*
 * Implements the user service: creating users on demand, as internal users or during bulk import;
 * looking users up by name, alias, card number, email or id; updating settings; renaming, deleting
 * and undeleting users; managing secondary emails; and keeping per-field history. Most reads pass
 * straight through to userDAO and its sibling DAOs. Every creation path runs
 * validateAndInitialiseUser, then saveUser, createPersonalAccountsForNewUser and
 * createInitialFieldHistory, and all but one end with applyInitialUserSettings, which merges group
 * initial settings and sets the starting balance. A static cache maps secondary names to usernames
 * and saveUser refreshes it, while a static lock serialises secondary-email additions. On-demand
 * and interactive internal creation require the caller to already hold the per-username creation
 * lock, and they refuse to run while a bulk user sync is in progress.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.RecentAccountsList;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.NewUserManagementSchemeEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserDetails;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.persistence.UserDAOGroupJoinFilter;
import biz.brarorex.pcng.persistence.UserEmailAddressDAO;
import biz.brarorex.pcng.persistence.UserFieldHistoryDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExternalUserLookupManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserLookup;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.BiCache;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NameAlias;
import biz.brarorex.pcng.util.NumberUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

/**
 * Dependencies arrive through the constructor and are kept in final fields. The only mutable state
 * is static and shared by every instance: the secondary-name cache and the flag that limits the
 * post-create hook warning to one occurrence.
 */
public class UserManagerImpl implements UserManager {
    private static final Logger logger = LoggerFactory.getLogger(UserManagerImpl.class);

    /**
     * Used to ensure we don't try to add a new email to a user without
     * validation at the same time. Also makes sure to ensure addition of a
     * secondary email only succeeds if the email does not currently exist
     * within the database (including unvalidated emails).
     */

    private static final Object ADD_EMAIL_LOCK = new Object();

    /**
     * Splits comma-separated lists and swallows the whitespace on either side of each comma, so
     * "alice , bob,carol" yields "alice", "bob" and "carol". Whitespace before the first item or
     * after the last is kept, so callers still check each piece with isNotBlank.
     */
    private static final Pattern CSV_WHITE_SPACED = Pattern.compile("\\s*,\\s*");

    private final UserDAO userDAO;

    private final UserLookup userLookup;

    private final GroupManager groupManager;

    private final ConfigManager configManager;

    private final AccountManager accountManager;

    private final CreditSourceManager creditSourceManager;

    private final UserDirectoryFactory userDirectoryFactory;

    private final ExternalUserLookupManager externalUserLookupManager;

    private final UserOperationState userOperationState;

    private final UserAccountConfigManager userAccountConfigManager;

    private final NotificationManager notificationManager;

    private final UserFieldHistoryDAO userFieldHistoryDAO;

    private final UserEmailAddressDAO userEmailAddressDAO;

    private final TransactionHelper transactionHelper;

    private final CreditUtilities creditUtilities;

    private final InternalPasswordEncoder passwordEncoder;

    private final ApplicationLogManager applicationLogManager;

    private final ServerConfig serverConfig;

    /**
     * Memoized in the constructor, so the alias file is read only when aliasToUsername first falls
     * through to the file lookup, and at most once per instance after that.
     */
    private final Supplier<NameAlias> usernameNameAlias;

    /**
     * Static, so every instance shares it. Keys are lowercased aliases. The value is the owning
     * username, or the alias itself when no user has that secondary name, which lets
     * aliasToUsername tell a remembered miss from a hit without querying again.
     */
    private static final BiCache<String, String> secondaryUsernameCache = new BiCache<>(1_000_000);

    /**
     * Set after the post-create hook warning has been logged, so that callHookPostCreateNewUser
     * warns only on its first call with a hook configured.
     */
    private static boolean warnedDisableUserHook;

    /**
     * Only stores collaborators. The alias file is not read here: loading is deferred to the
     * memoized supplier.
     */
    public UserManagerImpl(UserDAO userDAO, UserLookup userLookup, GroupManager groupManager,
                           ConfigManager configManager, AccountManager accountManager, CreditSourceManager creditSourceManager,
                           UserDirectoryFactory userDirectoryFactory, ExternalUserLookupManager externalUserLookupManager,
                           UserOperationState userOperationState, UserAccountConfigManager userAccountConfigManager,
                           NotificationManager notificationManager, UserFieldHistoryDAO userFieldHistoryDAO,
                           UserEmailAddressDAO userEmailAddressDAO, TransactionHelper transactionHelper,
                           CreditUtilities creditUtilities, InternalPasswordEncoder passwordEncoder,
                           ApplicationLogManager applicationLogManager, ServerConfig serverConfig) {
        this.applicationLogManager = applicationLogManager;
        this.userDAO = userDAO;
        this.userLookup = userLookup;
        this.groupManager = groupManager;
        this.configManager = configManager;
        this.accountManager = accountManager;
        this.creditSourceManager = creditSourceManager;
        this.userDirectoryFactory = userDirectoryFactory;
        this.externalUserLookupManager = externalUserLookupManager;
        this.userOperationState = userOperationState;
        this.userAccountConfigManager = userAccountConfigManager;
        this.notificationManager = notificationManager;
        this.userFieldHistoryDAO = userFieldHistoryDAO;
        this.userEmailAddressDAO = userEmailAddressDAO;
        this.transactionHelper = transactionHelper;
        this.creditUtilities = creditUtilities;
        this.passwordEncoder = passwordEncoder;
        this.serverConfig = serverConfig;
        // Suppliers.memoize runs initUsernameAliasing on the first get() and returns the same
        // NameAlias on every later call.
        this.usernameNameAlias = Suppliers.memoize(() -> initUsernameAliasing(serverConfig));
    }

    /**
     * Builds the alias table from username-aliases.txt in the server's data configuration
     * directory.
     */
    private static NameAlias initUsernameAliasing(ServerConfig serverConfig) {
        String confDir = serverConfig.getDataConfigPath();
        File mappingFile = new File(confDir, "username-aliases.txt");
        return new NameAlias(mappingFile, false);
    }

    /**
     * Loads the user by id and fails fast with IllegalArgumentException when no such user exists.
     * It then applies group initial settings and credit and saves through saveUser, so the
     * secondary-name cache is also refreshed.
     */
    @Override
    public void applyInitialUserSettingsTxn(long userId) {
        User u = getUserById(userId);
        if (u == null) {
            throw new IllegalArgumentException("Cannot apply initial settings to user. "
                    + "User id not found: " + userId);
        }
        // applyInitialUserSettings already saves the user and its account through the DAOs; the
        // saveUser call that follows refreshes the alias cache as well.
        applyInitialUserSettings(u);
        saveUser(u);
    }

    /**
     * Matches users whose print-account-selection-mode attribute holds the string form of the
     * advanced popup mode, as written by changePrintAccountSelectionSettings.
     */
    @Override
    public List<User> getUsersWithAdvancedClientEnabled() {
        return userDAO.getUsersWithAttribute("print-account-selection-mode",
                StringDataUtils.enumToString(PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP));
    }

    @Override
    public void flushAndClearSession() {
        userDAO.flushAndClearSession();
    }

    @Override
    public void clearSession() {
        userDAO.clearSession();
    }

    /**
     * Builds a user from supplied details and persists it together with its personal accounts and
     * initial office/department history. No groups are added and applyInitialUserSettings is not
     * called, so the accounts keep the zero balance and restricted flag set by
     * createPersonalAccountsForNewUser.
     */
    @Override
    public long createNewUserWithoutGroupsOrInitialCredit(BasicUserDetails userIn) {
        User user = new User(userIn.getUserName());
        user.setExternalUserName(userIn.getExternalUserName());
        user.setSecondaryExternalUserName(userIn.getSecondaryExternalUserName());
        user.setFullName(userIn.getFullName());
        user.setEmail(userIn.getEmail());
        user.setCardNumber(userIn.getCardNumber());
        user.setCardNumber2(userIn.getCardNumber2());
        user.setSecondaryUserName(userIn.getSecondaryUserName());
        user.setOffice(userIn.getOffice());
        user.setDepartment(userIn.getDepartment());
        user.setHomeDirectory(userIn.getHomeDirectory());
        user.setCardPin(userIn.getUserPin());
        user.setDisabledPrinting(userIn.isDisabledPrinting());
        user.setPrimaryUserSourceType(userIn.getPrimaryUserSourceType());
        user.setSecondaryUserSourceType(userIn.getSecondaryUserSourceType());

        // Rejects a blank username, defaults the external name to the username and resets counters
        // before anything is written.
        validateAndInitialiseUser(user);
        saveUser(user);
        createPersonalAccountsForNewUser(user);
        createInitialFieldHistory(user);

        // EmailAssignedEvent is posted only for a non-empty primary address; a null or "" email
        // produces no event.
        if (!Strings.isNullOrEmpty(user.getEmail())) {
            EventBusImpl.getInstance().post(new User.EmailAssignedEvent(user.getUserName(), user.getEmail()));
        }

        // Each extra address is stored as already VERIFIED with no verification step, and an event
        // is posted for it.
        for (String email : userIn.getOtherEmails()) {
            UserEmailAddress userEmailAddress = new UserEmailAddress(email);
            userEmailAddress.setUser(user);
            userEmailAddress.setEmailStatus(EmailVerificationStatus.VERIFIED);
            userEmailAddressDAO.save(userEmailAddress);
            EventBusImpl.getInstance().post(new User.EmailAssignedEvent(user.getUserName(), email));
        }

        // If the new primary username already resolves as someone else's alias, the existing user
        // loses it. Example: creating "jsmith" while user "john" has secondary name "jsmith" logs
        // a warning and clears john's secondary name, so "jsmith" now means only the new user.
        String otherUserName = aliasToUsername(userIn.getUserName());
        if (isNotBlank(otherUserName)) {
            applicationLogManager.logWarn(getClass(), "UserManagerImpl.removed-alias-during-standard-user-creation",
                    new String[]{userIn.getUserName(), otherUserName});
            User other = getUser(otherUserName);
            if (other != null) {
                logger.debug("Removing alias {} from user {} as bulk imported primary username takes priority",
                        userIn.getUserName(), otherUserName);
                // Clearing to "" rather than null matches how the other alias-removal path in this
                // class clears a secondary name.
                other.setSecondaryUserName("");
                saveUser(other);
            }
        }

        return user.getId();
    }

    /**
     * Maps the DAO's positional rows into lightweight User objects for list screens. The column
     * order here must match the DAO query exactly, because each value is read by a running index.
     */
    @Override
    public List<Object[]> getUsersWithAccountInfo(final UserListFilter filter,
                                                  final int startIndex, final int maxResults,
                                                  @Nullable final String sortField, final boolean sortDescending) {
        List<Object[]> dbr = userDAO.getUsersWithAccountInfo(filter, userAccountConfigManager.getEnabledAccountTypes(),
                startIndex, maxResults, sortField, sortDescending);

        // Pre-sized because exactly one output row is produced per database row.
        List<Object[]> r = Lists.newArrayListWithCapacity(dbr.size());
        for (Object[] row : dbr) {
            int i = 0;
            // Indices 0 to 16 are user fields: id, username, full name, email, department, office,
            // card, notes, pages, jobs, megabytes, hours, last activity, created date, internal
            // flag, second card and secondary name.
            long id = ((Long) row[i++]);
            User u = new User((String) row[i++]);
            u.setId(id);
            u.setFullName((String) row[i++]);
            u.setEmail((String) row[i++]);
            u.setDepartment((String) row[i++]);
            u.setOffice((String) row[i++]);
            u.setCardNumber((String) row[i++]);
            u.setNotes((String) row[i++]);
            // Count and total columns are cast through Number so any boxed numeric type the query
            // returns converts cleanly to int or double.
            u.getPrintStatistics().setTotalPages(((Number) row[i++]).intValue());
            u.getPrintStatistics().setTotalJobs(((Number) row[i++]).intValue());
            u.getNetStatistics().setTotalMegabytes(((Number) row[i++]).doubleValue());
            u.getNetStatistics().setTotalTimeHours(((Number) row[i++]).doubleValue());
            u.setLastUserActivity((java.util.Date) row[i++]);
            u.setCreatedDate((java.util.Date) row[i++]);
            u.setInternal((Boolean) row[i++]);
            u.setCardNumber2((String) row[i++]);
            u.setSecondaryUserName((String) row[i++]);
            // The four trailing columns, at indices 17 to 20, are passed through untouched behind
            // the User. Java evaluates array initialisers left to right, so the i++ reads stay in
            // column order.
            r.add(new Object[]{u, row[i++], row[i++], row[i++], row[i]});
        }

        return r;
    }

    /**
     * Same mapping as the five-argument overload, but with two more user columns when
     * disabled-printing data is requested.
     */
    @Override
    public List<Object[]> getUsersWithAccountInfo(final UserListFilter filter,
                                                  final int startIndex, final int maxResults,
                                                  @Nullable final String sortField, final boolean sortDescending,
                                                  final boolean includeDisablePrinting) {
        // Without the flag the shorter query and mapping are used, so callers get the same row
        // shape as the five-argument overload.
        if (!includeDisablePrinting) {
            return getUsersWithAccountInfo(filter, startIndex, maxResults, sortField, sortDescending);
        }

        List<Object[]> dbr = userDAO.getUsersWithAccountInfo(filter, userAccountConfigManager.getEnabledAccountTypes(),
                startIndex, maxResults, sortField, sortDescending, includeDisablePrinting);

        List<Object[]> r = Lists.newArrayListWithCapacity(dbr.size());
        for (Object[] row : dbr) {
            int i = 0;
            long id = ((Long) row[i++]);
            User u = new User((String) row[i++]);
            u.setId(id);
            u.setFullName((String) row[i++]);
            u.setEmail((String) row[i++]);
            u.setDepartment((String) row[i++]);
            u.setOffice((String) row[i++]);
            u.setCardNumber((String) row[i++]);
            u.setNotes((String) row[i++]);
            u.getPrintStatistics().setTotalPages(((Number) row[i++]).intValue());
            u.getPrintStatistics().setTotalJobs(((Number) row[i++]).intValue());
            u.getNetStatistics().setTotalMegabytes(((Number) row[i++]).doubleValue());
            u.getNetStatistics().setTotalTimeHours(((Number) row[i++]).doubleValue());
            u.setLastUserActivity((java.util.Date) row[i++]);
            u.setCreatedDate((java.util.Date) row[i++]);
            u.setInternal((Boolean) row[i++]);
            u.setCardNumber2((String) row[i++]);
            u.setSecondaryUserName((String) row[i++]);
            // Here indices 17 and 18 hold the disabled-printing flag and its end date, which
            // shifts the four pass-through columns to indices 19 to 22.
            u.setDisabledPrinting((Boolean) row[i++]);
            u.setDisabledPrintingUntil((java.util.Date) row[i++]);
            r.add(new Object[]{u, row[i++], row[i++], row[i++], row[i]});
        }

        return r;
    }

    /**
     * Passes the enabled account types through so the report only considers those accounts.
     */
    @Override
    public List<Object[]> getDeletedUsers(DeletedUserReportFilter filter, int startIndex, int maxResults,
                                          @Nullable String sortField, boolean sortDescending) {
        return userDAO.getDeletedUsers(filter,
                userAccountConfigManager.getEnabledAccountTypes(), startIndex, maxResults,
                sortField, sortDescending);
    }

    @Override
    public List<Object[]> getUserBalanceReportData(UserBalanceReportFilter filter,
                                                   List<AccountTypeEnum> enabledUserAccountTypes, int startIndex,
                                                   int maxResults, final String sortField, final boolean sortDescending) {
        return userDAO.getUserBalanceReportData(
                filter, enabledUserAccountTypes,
                startIndex, maxResults,
                sortField, sortDescending);
    }

    @Override
    public List<User> getUserList(UserListFilter filter, int startIndex, int maxResults,
                                  @Nullable String sortField, boolean sortDescending) {
        return userDAO.getUserList(filter,
                userAccountConfigManager.getEnabledAccountTypes(), startIndex, maxResults, sortField, sortDescending);
    }

    /**
     * Builds full User entities through getUserList and then converts each one with toUserDetails;
     * the filter, paging and sort order are unchanged.
     */
    @Override
    public List<UserDetails> getUserDetailsList(final UserListFilter filter,
                                                final int startIndex, final int maxResults,
                                                @Nullable final String sortField, final boolean sortDescending) {
        return getUserList(filter, startIndex, maxResults, sortField, sortDescending).stream()
                .map(User::toUserDetails).collect(Collectors.toList());
    }

    /**
     * Unwraps the lookup's Optional into a nullable User. Most lookups by name in this class go
     * through here.
     */
    @Override
    @Nullable
    public User getUser(@Nullable String username) {
        return userLookup.getUser(username).orElse(null);
    }

    /**
     * Collects the usernames whose jobs this user may release. Usernames come from a
     * comma-separated attribute and are normalised. Group names come from a second attribute, and
     * the members of each group found are added as returned. An unknown user, or blank attributes,
     * give an empty set.
     */
    @Override
    public Set<String> getReleaseOnBehalfUsernames(
            @Nullable String username) {
        Set<String> usernames = new HashSet<>();

        // A null or unknown username skips both attribute reads, leaving the set empty.
        User user = getUser(username);
        if (user != null) {
            String onBehalfOfUsers = user.getAttributes().getString("release.jobs-from-other-users").orElse("");
            if (isNotBlank(onBehalfOfUsers)) {
                // Example: "bob , carol,," splits to "bob", "carol" and empty tails, and the blank
                // check drops anything empty.
                for (String u : CSV_WHITE_SPACED.split(onBehalfOfUsers)) {
                    if (isNotBlank(u)) {
                        usernames.add(UserUtils.normaliseUsername(u));
                    }
                }
            }

            String onBehalfOfGroups = user.getAttributes().getString("release.jobs-from-other-groups").orElse("");
            if (isNotBlank(onBehalfOfGroups)) {
                for (String groupName : CSV_WHITE_SPACED.split(onBehalfOfGroups)) {
                    if (isNotBlank(groupName)) {
                        // Group names are converted to their internal form using the JVM default
                        // locale before lookup; names that match no group are skipped silently.
                        Group group = groupManager.getGroup(Group.getInternalName(groupName,  Locale.getDefault()));
                        if (group != null) {
                            List<String> groupMembers = groupManager.getGroupMemberUserNames(group);
                            usernames.addAll(groupMembers);
                        }
                    }
                }
            }
        }
        return usernames;
    }

    /**
     * Resolution order: a real user's id first, then -1 when the name matches the configured admin
     * name. The inner lambda yields null in any other case, which the outer ofNullable turns into
     * an empty Optional.
     */
    @Override
    public Optional<Long> getUserIdFromUserName(@Nullable String username) {
        // -1 is the id of the built-in admin user
        return Optional.ofNullable(Optional.ofNullable(getUser(username)).map(User::getId)
                .orElseGet(() -> isBuiltInAdminUser(username) ? -1L : null));
    }

    /**
     * Mirror of getUserIdFromUserName: a stored user's name wins, id -1 falls back to the
     * configured admin name, and anything else gives an empty Optional.
     */
    @Override
    public Optional<String> getUserNameFromUserId(long userId) {
        return Optional.ofNullable(Optional.ofNullable(getUserById(userId)).map(User::getUserName)
                .orElseGet(() -> userId == -1 ? serverConfig.getAdminUserName() : null));
    }

    /**
     * A blank name returns null rather than an empty list, so callers must null-check.
     */
    @Override
    @Nullable
    public List<User> getUsersWithFullName(String fullName) {
        return isBlank(fullName) ? null : userDAO.getUsersWithFullName(fullName);
    }

    /**
     * Tries the database first and uses the external lookup only on a miss when that feature is
     * enabled. The result can still be null.
     */
    @Override
    @Nullable
    public User getUserByCardNumber(String cardNumber) {
        User u = userDAO.getUserByCardNumber(cardNumber);

        // Lookup card number via external user directory if it cannot be found
        if (u == null && externalUserLookupManager.isExternalUserLookupEnabled()) {
            logger.debug("Cannot find user with card number '{}'. Try external lookup.", cardNumber);
            u = externalUserLookupManager.lookupUserByExternalCardNumber(cardNumber);
        }

        return u;
    }

    /**
     * Reduces the raw card input to its meaningful part with the optional regex before the normal
     * card lookup, including its external fallback.
     */
    @Override
    @Nullable
    public User getUserByCardNumberWithRegex(String cardNumber, @Nullable String regex) {
        return getUserByCardNumber(extractCardNumberUsingRegex(cardNumber, regex));
    }

    /**
     * Trims the supplied name and compares it to the configured admin name without regard to case.
     */
    private boolean isBuiltInAdminUser(@Nullable String userName) {
        String defaultAdminUser = serverConfig.getAdminUserName();
        return defaultAdminUser.equalsIgnoreCase(trimToEmpty(userName));
    }

    /**
     * Returns the input unchanged whenever the regex is blank, does not compile, does not match,
     * or captures only whitespace. The pattern is compiled on every call.
     */
    private String extractCardNumberUsingRegex(final String cardNo, @Nullable final String regex) {
        // The input is always returned in some form, so a regex failure degrades to a lookup by
        // the raw card number.
        if (isNotBlank(regex)) {
            try {
                Matcher matcher = Pattern.compile(regex).matcher(cardNo); // Pattern is thread-safe, matcher is not.
                // find() searches anywhere in the input, so the regex does not have to match the
                // whole string.
                if (!matcher.find()) {
                    logger.info("Card number regex: {} did not match: {}", regex, cardNo);
                    return cardNo;
                }
                String match = StringUtils.trimToNull(matcher.group(0));
                // When the pattern has capturing groups, group 1 is used instead of the whole
                // match. Example: regex "AB(\\d+)" on "AB12345" finds "AB12345" and returns
                // "12345". A group 1 that did not take part in the match yields null and falls
                // back to the input.
                if (matcher.groupCount() > 0) {
                    match = StringUtils.trimToNull(matcher.group(1));
                }
                if (match == null) {
                    return cardNo;
                }
                logger.debug("Regex extracted: {}, from card number: {}", match, cardNo);
                return match;
            } catch (PatternSyntaxException pse) {
                // A bad pattern is logged at info level and the raw number is used, so lookups
                // continue instead of throwing.
                logger.info("Invalid card number regex: {}. Error: {}", regex, pse.getMessage());
                return cardNo;
            }
        }
        return cardNo;
    }

    @Override
    @Nullable
    public User getUserBySecondaryUserName(@Nullable String secondaryUserName) {
        return userDAO.getUserBySecondaryUserName(secondaryUserName);
    }

    /**
     * getUserByExternalUserName and getUserBySecondaryExternalUserName differ only in the boolean
     * passed to the same DAO query.
     */
    @Override
    @Nullable
    public User getUserByExternalUserName(final String externalUserName) {
        return userDAO.getUserByExternalUserName(externalUserName, true);
    }

    @Override
    @Nullable
    public User getUserBySecondaryExternalUserName(final String externalUserName) {
        return userDAO.getUserByExternalUserName(externalUserName, false);
    }

    @Override
    public User getUserByEmail(String email) {
        return userDAO.getUserByEmail(email);
    }

    @Override
    public boolean isCardNumberUnique(String userName, String cardNumber) {
        return userDAO.isCardNumberUnique(userName, cardNumber);
    }

    @Override
    public boolean isUserNameUnique(String userName, String secondaryUserName) {
        return userDAO.isUserNameUnique(userName, secondaryUserName);
    }

    @Override
    public boolean isEmailUnique(@Nullable String userName, String email) {
        return userDAO.isEmailUnique(userName, email);
    }

    /**
     * Sets the primary address on the loaded user and posts EmailAssignedEvent only when the new
     * address is non-empty and differs from the old one. An unknown username throws
     * ServiceException from getExistingUser.
     */
    @Override
    public void setPrimaryEmail(String username, String emailAddress) throws IllegalArgumentException {
        User user = getExistingUser(username);
        // Both sides go through emptyToNull so "" and null count as equal, and clearing an
        // already-empty address posts nothing.
        String oldEmail = Strings.emptyToNull(user.getEmail());
        user.setEmail(emailAddress);
        String newEmail = Strings.emptyToNull(user.getEmail());
        // Clearing the address, where the new value is null, never posts an event.
        if (newEmail != null && !newEmail.equals(oldEmail)) {
            EventBusImpl.getInstance().post(new User.EmailAssignedEvent(user.getUserName(), newEmail));
        }
    }

    @Override
    public List<UserEmailAddress> getEmails(UserEmailFilter filter) {
        return userDAO.getEmails(filter);
    }

    /**
     * Adds an unverified secondary address for a known user. It returns INVALID_EMAIL for bad
     * input, EMAIL_TAKEN if another user holds the address, and SUCCESS with either this user's
     * existing verified record or the newly saved one.
     */
    @Override
    public AddEmailResponse addSecondaryEmail(String username, String email) {
        User user = getExistingUser(username);

        // normalizeEmail may throw or return null; both are mapped to INVALID_EMAIL rather than
        // letting the exception escape.
        String emailNormalized;
        try {
            emailNormalized = WebUtils.normalizeEmail(email);
        } catch (IllegalArgumentException iae) {
            return new AddEmailResponse(AddEmailResponse.Status.INVALID_EMAIL, null);
        }

        if (emailNormalized == null) {
            return new AddEmailResponse(AddEmailResponse.Status.INVALID_EMAIL, null);
        }
        // Validity is checked on the caller's original string, while the normalised form is what
        // gets stored and searched.
        if (!WebUtils.isValidEmailAddress(email)) {
            return new AddEmailResponse(AddEmailResponse.Status.INVALID_EMAIL, null);
        }

        // The lock is held from the lookup through the save, so two concurrent calls in this JVM
        // cannot both pass the uniqueness check for the same address.
        synchronized (ADD_EMAIL_LOCK) {
            // Fetches every record with the normalised address, verified or not and across users,
            // so the loop can look for this user's own verified copy.
            List<UserEmailAddress> emails = getEmails(UserEmailFilter.email(emailNormalized).build());

            // email exists in the system already, scan all instances for a verified
            // instance that is owned by this user
            for (UserEmailAddress uea : emails) {
                User ueaUser = uea.getUser();
                if (ueaUser != null) {
                    String ueaUsername = ueaUser.getUserName();
                    boolean userIsDeleted = uea.getUser().isDeleted();
                    // Only a VERIFIED record owned by this username, on a non-deleted user,
                    // short-circuits. Unverified or deleted-user records fall through to the
                    // uniqueness check.
                    if (ueaUsername.equals(username) && !userIsDeleted
                            && uea.getEmailStatus() == EmailVerificationStatus.VERIFIED) {
                        logger.debug("Not adding email {} to user \"{}\" as they have already validated this email", emailNormalized, username);
                        return new AddEmailResponse(AddEmailResponse.Status.SUCCESS, uea);
                    }
                }
            }

            // Runs only after the own-record scan, so a user re-adding an address they have
            // already verified gets SUCCESS, not EMAIL_TAKEN.
            if (!isEmailUnique(username, emailNormalized)) {
                logger.debug("Not adding email {} to user \"{}\" as this email belongs to another user", emailNormalized, username);
                return new AddEmailResponse(AddEmailResponse.Status.EMAIL_TAKEN, null);
            }

            // let the caller set the verification code on the instance
            logger.debug("Creating new unvalidated email {} for user \"{}\"", emailNormalized, username);
            // No verification status is set here, unlike the VERIFIED records created elsewhere in
            // this class.
            UserEmailAddress newEmail = new UserEmailAddress(emailNormalized);
            newEmail.setUser(user);
            userEmailAddressDAO.save(newEmail);
            return new AddEmailResponse(AddEmailResponse.Status.SUCCESS, newEmail);
        }
    }

    /**
     * Stores an address not yet tied to any user, carrying the supplied nonce as its verification
     * code and the current time as its sent time. Only normalisation gates validity on this path.
     */
    @Override
    public AddEmailResponse addSecondaryEmailForSelfAssociation(String email, String nonce)
            throws IllegalArgumentException {
        String emailNormalized = null;
        try {
            emailNormalized = WebUtils.normalizeEmail(email);
        } catch (IllegalArgumentException e) {
            // ignore the normalisation error - return the invalid email status
        }
        // A normalisation exception was swallowed above, leaving the value null, so both failure
        // kinds end here as INVALID_EMAIL.
        if (emailNormalized == null) {
            return new AddEmailResponse(AddEmailResponse.Status.INVALID_EMAIL, null);
        }

        // Shares the lock with addSecondaryEmail so that a self-association and a user-initiated
        // addition of the same address cannot both pass the uniqueness check.
        synchronized (ADD_EMAIL_LOCK) {
            // Only addresses not already linked to any user may be self-associated.
            if (!isEmailUnique("", emailNormalized)) {
                logger.debug("Not adding unauthenticated email {} as another user has this email.", emailNormalized);
                return new AddEmailResponse(AddEmailResponse.Status.EMAIL_TAKEN, null);
            }

            logger.debug("Creating new unvalidated, unauthenticated email {}", emailNormalized);
            UserEmailAddress newEmail = new UserEmailAddress(emailNormalized);
            // The record has no user yet. The nonce and timestamp are what a later verification
            // step can match against.
            newEmail.setVerificationCode(nonce);
            newEmail.setVerificationSentTime(new Date());
            userEmailAddressDAO.save(newEmail);
            return new AddEmailResponse(AddEmailResponse.Status.SUCCESS, newEmail);
        }
    }

    /**
     * Deletes each matching record one at a time through the DAO; an empty match does nothing.
     */
    @Override
    public void deleteSecondaryEmails(UserEmailFilter filter) {
        for (UserEmailAddress uea : getEmails(filter)) {
            logger.debug("Deleting user email: {}", uea);
            userEmailAddressDAO.delete(uea);
        }
    }

    /**
     * Decides whether an unknown user may be created on demand and, if so, creates them in a new
     * transaction. It returns EXISTS, CREATED, NOT_CREATED_ALLOW or NOT_CREATED_DENY. The caller
     * must hold the per-username creation lock, and a running bulk sync aborts creation with
     * ServiceException.
     */
    @Override
    public UserCreationEnum createUserIfRequired(final String username, boolean forceCreation) {
        // getEnum returns null for an unset or unknown value, which the next check handles.
        NewUserManagementSchemeEnum creationScheme
                = NewUserManagementSchemeEnum.getEnum(configManager.getString("user.creation.scheme"));
        if (creationScheme == null) {
            // Fall back to creating the user if the creation scheme is not set
            creationScheme = NewUserManagementSchemeEnum.CREATE;
        }

        // We need to do some sanity checking on the username to make sure it
        // looks like a standard (username only) username. We throw an exception if
        // it fails this check.
        if (configManager.getBoolean("system.normalize-network-username")) {
            // A backslash always fails when normalisation is on, before any lock or database work.
            if (username.contains("\\")) {
                throw new IllegalArgumentException("Username is supplied in " + "username\\domain format: "
                        + username);
            }
            // An @ is accepted only when either domain-qualified-username setting is on; otherwise
            // IllegalArgumentException.
            if (username.contains("@")) {
                if (configManager.getBoolean("user-source.ad.upn-as-username")
                        || configManager.getBoolean("user-source.gsuite.username-with-domain")) {
                    // Trying to use the Username@Domain as the primary username.
                } else {
                    throw new IllegalArgumentException("Username is supplied in "
                            + "username@domain format: " + username);
                }
            }
        }

        // Checked after the username format checks, so a malformed name fails with
        // IllegalArgumentException even when the lock is not held.
        if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.UserCreation, username)) {
            throw new IllegalStateException("The current thread does not hold the user creation lock for: " + username);
        }

        // We need to be extra careful not to create duplicate users if this
        // method is called during a user sync or if the SQL query takes a long
        // time. So let's check here if the user exists. If it does, return now.
        if (userDAO.userExists(username)) {
            // Returning EXISTS here avoids opening a transaction for the common case of a user who
            // already exists.
            return UserCreationEnum.EXISTS;
        }

        // forceCreation bypasses both the scheme and the site-server rule. Example: a scheme that
        // does not create users but allows usage, called with forceCreation false, returns
        // NOT_CREATED_ALLOW without touching the database.
        if (!forceCreation && (!creationScheme.isCreateUser()
                || ServerConfig.getInstance().getServerType().isSite())) {
            if (creationScheme.isAllowUsage()) {
                logger.debug("User '{}' does not exist, and will not be created. Usage is to be allowed.", username);
                return UserCreationEnum.NOT_CREATED_ALLOW;
            } else {
                logger.debug("User '{}' does not exist, and will not be created. Usage is to be denied.", username);
                return UserCreationEnum.NOT_CREATED_DENY;
            }
        }

        // Use the secondary datasource while creating the user on demand.
        try {
            // This per-thread flag is set for the whole transaction and removed in the finally
            // block, even if creation throws.
            ThreadDetails.setValue("USE_SECONDARY_DATASOURCE", true);

            // The returned status becomes the method's result; exceptions thrown inside propagate
            // after the flag is cleared.
            return transactionHelper.runInNewTransaction(() -> {
                logger.info("User '{}' does not exist. Creating user now", username);
                // The first sync check fails before any directory calls are made; a second check
                // comes after them.
                ensureUserSyncNotRunning(username);

                User user = new User(username);
                validateAndInitialiseUser(user);

                // Groups are gathered here but only joined after the user is saved, at the end of
                // the transaction.
                List<Group> groupsToAdd = new ArrayList<>();
                List<Group> groups = groupManager.getAllGroups();

                // Each group's test is wrapped separately, so a directory error on one group is
                // logged and that group is skipped while the others are still checked.
                for (Group group : groups) {
                    try {
                        // The all-users group is always joined. The internal-users group is never
                        // joined here, and other groups are checked in the directory only if they
                        // carry initial settings.
                        if (group.isAllUsersGroup()) {
                            groupsToAdd.add(group);
                        } else if (group.isInternalUsersGroup()) {
                            logger.debug("Group {} is internal. Not checking membership.", group.getGroupName());
                        } else if (group.isInitialSettingsEnabled()) {
                            logger.debug("Checking if user: {} is in group: {}", 
                                    user.getUserName(), group.getGroupName());
                            if (isUserInGroup(user, group)) {
                                groupsToAdd.add(group);
                            }
                        } else {
                            logger.debug("Group: {} does not have initial user settings, do not check user's group membership now.",
                                            group.getGroupName());
                        }
                    } catch (Exception e) {
                        // The failure is logged to both the server log and the application log,
                        // then the loop moves on to the next group.
                        logger.error("Error testing if user '{}' is in group '{}'",
                                user.getUserName(), group.getGroupName(), e);
                        applicationLogManager.logError(getClass(),
                                "UserManagerImpl.error-testing-user-group",
                                new String[] {user.getUserName(), group.getGroupName()});
                    }
                }

                // Auto populate the details
                if (configManager.getBoolean("user-source.update-user-details-during-on-demand-creation")) {
                    // Any failure while fetching or applying directory details is logged at debug
                    // level only, and creation continues with whatever fields were already set.
                    try {
                        logger.debug("Fetching user details for user: {}", username);
                        // A null result leaves the user with just the username and defaulted
                        // external name.
                        BasicUserDetails bd = userDirectoryFactory.getInstance().getUserDetails(username);
                        logger.debug("Retrieved user details: {}", bd);
                        if (bd != null) {
                            if (isNotBlank(bd.getFullName())) {
                                user.setFullName(bd.getFullName());
                            }

                            if (isNotBlank(bd.getEmail())) {
                                // The address is taken only if no other user has it; otherwise a
                                // warning goes to both logs and the email stays unset.
                                if (!isEmailUnique(bd.getUserName(), bd.getEmail())) {
                                    logger.warn("New user on-demand: {} does not have a unique email address ({}), so the email will not be updated.",
                                            bd.getUserName(), bd.getEmail());
                                    applicationLogManager.logWarn(this.getClass(),
                                            "UserManagerImpl.user-email-not-unique-app-log",
                                            new String[] {bd.getUserName(), bd.getEmail()});
                                } else {
                                    user.setEmail(bd.getEmail());
                                    if (!Strings.isNullOrEmpty(user.getEmail())) {
                                        EventBusImpl.getInstance().post(new User.EmailAssignedEvent(
                                                user.getUserName(), user.getEmail()));
                                    }
                                }
                            }

                            // Each card number goes through uniqueness and minimum-length checks
                            // in updateUserCardNumber and may be left unset.
                            if (isNotBlank(bd.getCardNumber())) {
                                updateUserCardNumber(user, bd, true);
                            }

                            if (isNotBlank(bd.getCardNumber2())) {
                                updateUserCardNumber(user, bd, false);
                            }
                            if (isNotBlank(bd.getSecondaryUserName())) {
                                // A secondary name already in use elsewhere is dropped with
                                // warnings rather than failing creation.
                                if (!isUserNameUnique(bd.getUserName(), bd.getSecondaryUserName())) {
                                    logger.warn("New user on-demand: {} does not have a secondary user name ({}), so the secondary user name will not be updated.", bd.getUserName(), bd.getSecondaryUserName());
                                    applicationLogManager.logWarn(this.getClass(), "UserManagerImpl.secondary-user-name-not-unique-app-log", new String[]{bd.getUserName(), bd.getSecondaryUserName()});
                                } else {
                                    user.setSecondaryUserName(bd.getSecondaryUserName());
                                }
                            }
                            if (isNotBlank(bd.getOffice())) {
                                user.setOffice(bd.getOffice());
                            }
                            if (isNotBlank(bd.getDepartment())) {
                                user.setDepartment(bd.getDepartment());
                            }
                            if (isNotBlank(bd.getHomeDirectory())) {
                                user.setHomeDirectory(bd.getHomeDirectory());
                            }
                            if (isNotBlank(bd.getUserPin())) {
                                user.setCardPin(bd.getUserPin());
                            }
                            // Unlike the fields above, the disabled-printing flag is copied even
                            // when the directory's value is false.
                            user.setDisabledPrinting(bd.isDisabledPrinting());
                        }
                    } catch (Exception e) {
                        // Exceptions here are logged at debug level with their message and stack
                        // trace.
                        logger.debug("Error retrieving user details: {}", e.getMessage(), e);
                    }
                }

                // Repeated because the directory calls above can take long enough for a bulk sync
                // to start.
                ensureUserSyncNotRunning(user.getUserName()); // Re-check if user sync is running

                // Check if user has been created while all that work was
                // happening. If a sync is run, this can happen. Let's make
                // sure that we don't create a duplicate just in case.
                if (userDAO.userExists(username)) {
                    // A sync may have created this user while the directory work ran, so the
                    // creation is abandoned without error.
                    logger.info("User '{}' now exists, do not create duplicate.", username);
                    return UserCreationEnum.EXISTS;
                } else {
                    // Saved before groups and accounts are linked so those links point to a
                    // persisted user.
                    saveUser(user);
                    logger.debug("New user '{}' is member of groups: {}", username, groupsToAdd);
                    // Groups are joined before applyInitialUserSettings because that method reads
                    // the user's groups through the group manager to merge their initial settings.
                    for (Group g : groupsToAdd) {
                        groupManager.addUserToGroup(g, user);
                    }
                    // Order: personal accounts, then field history, then initial settings, which
                    // sets the built-in account's balance and restrictions.
                    createPersonalAccountsForNewUser(user);
                    createInitialFieldHistory(user);
                    applyInitialUserSettings(user);
                    logger.info("Creation of user '{}' completed. User Id: {}", username, user.getId());
                    return UserCreationEnum.CREATED;
                }
            });
        } finally {
            // Always removes the per-thread flag so later work on a pooled thread does not pick it
            // up.
            ThreadDetails.removeValue("USE_SECONDARY_DATASOURCE");
        }
    }

    /**
     * Queries the directory with the user's external name, which validateAndInitialiseUser sets to
     * the username when it was blank.
     */
    private boolean isUserInGroup(User user, Group group) {
        return userDirectoryFactory.getInstance().isUserInGroup(
                user.getExternalUserName(), group.getGroupName());
    }

    /**
     * Copies the primary or secondary card number from directory details only if it is unique and
     * at least the configured minimum length. Otherwise it logs to both logs and leaves the user's
     * value alone.
     */
    private void updateUserCardNumber(User user, BasicUserDetails bd, boolean isPrimaryCardNumber) {
        String cardNumber = isPrimaryCardNumber ? bd.getCardNumber() : bd.getCardNumber2();
        String logMessage = isPrimaryCardNumber ? "primary" : "secondary";
        String notUniqueMessageKey = isPrimaryCardNumber
                ? "UserManagerImpl.user-primary-card-not-unique-app-log"
                : "UserManagerImpl.user-secondary-card-not-unique-app-log";
        String tooShortMessageKey = isPrimaryCardNumber
                ? "UserManagerImpl.user-primary-card-too-short-app-log"
                : "UserManagerImpl.user-secondary-card-too-short-app-log";

        // Uniqueness is checked against the directory record's username, so the number counts as
        // free if only that user holds it.
        if (!isCardNumberUnique(bd.getUserName(), cardNumber)) {
            logger.warn("New user on-demand: {} does not have a unique "
                            + "{} card/id number ({}), so the card number will not be updated.",
                    bd.getUserName(), logMessage, cardNumber);
            applicationLogManager.logWarn(this.getClass(),
                    notUniqueMessageKey,
                    new String[] {bd.getUserName(), cardNumber});
        } else if (cardNumber.length()
                < configManager.getInteger("user.card-id-min-length")) {
            // Example: with a minimum length of 4, "123" has length 3, so the warning is logged
            // and the card number is not set.
            logger.warn("New user on-demand: {}  has a short {} "
                            + "card number ({}), so the card number will not be updated. It "
                            + "should have at least {} characters.",
                    bd.getUserName(), logMessage, cardNumber,
                    configManager.getInteger("user.card-id-min-length"));
            applicationLogManager.logWarn(this.getClass(),
                    tooShortMessageKey,
                    new String[] {bd.getUserName(), cardNumber,
                            String.valueOf(configManager.getInteger("user.card-id-min-length"))});
        } else {
            // Reached only when both checks pass.
            if (isPrimaryCardNumber) {
                user.setCardNumber(cardNumber);
            } else {
                user.setCardNumber2(cardNumber);
            }
        }
    }

    /**
     * Interactive internal-user creation. It requires the creation lock and no running sync, then
     * uses the shared path in non-bulk mode, so an alias clash returns EXISTS.
     */
    @Override
    public UserCreationEnum createInternalUser(String username, @Nullable String password) {
        if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.UserCreation, username)) {
            throw new IllegalStateException("The current thread does not hold the user creation lock for: " + username);
        }
        // Throws ServiceException when a bulk sync is running, before any database lookup.
        ensureUserSyncNotRunning(username);

        return createInternalUserNoLockChecks(username, password, false);
    }

    /**
     * Opposite precondition to createInternalUser: only valid while a bulk creation is in
     * progress, and no lock is checked.
     */
    @Override
    public UserCreationEnum createInternalUserForBatchImport(String username, String password) {
        if (!userOperationState.isBulkUserCreationInProgress()) {
            throw new IllegalStateException("Cannot call createInternalUserForBatchImport unless within a user sync.");
        }
        // Bulk mode lets the import take a name away from another user's secondary name instead of
        // failing.
        return createInternalUserNoLockChecks(username, password, true);
    }

    @Override
    public String normaliseNetworkUsername(String networkUsername) {
        return UserUtils.normaliseNetworkUsername(networkUsername, configManager, applicationLogManager);
    }

    /**
     * Resolves a login alias to a primary username: first through secondary user names stored in
     * the database, if enabled, then through the alias file. It returns null for blank input or
     * when neither source knows the alias.
     */
    @Override
    @Nullable
    public String aliasToUsername(@Nullable final String aliasRaw) {
        // Blank input returns null before any cache, database or file access.
        if (isBlank(aliasRaw)) {
            return null;
        }

        // Lowercased once, so both the cache key and the file lookup are case-insensitive as far
        // as this method is concerned.
        String alias = aliasRaw.toLowerCase();
        // First check the secondary user names in the database.
        if (configManager.getBoolean("secondary-user-name.enabled")) {
            // On a cache miss the database lookup runs in its own transaction. A hit stores the
            // owner's username; a miss stores the alias itself. Example: "JSmith" becomes
            // "jsmith"; if user "john" has that secondary name the cache keeps jsmith to john and
            // "john" is returned.
            String userName = secondaryUsernameCache.computeIfAbsent(alias, k ->
                    transactionHelper.runInTransaction(() -> {
                        User u = getUserBySecondaryUserName(k);
                        if (u != null) {
                            return u.getUserName();
                        }
                        return k;
                    })
            );
            // A value equal to the alias means no database owner was found, so the file lookup
            // below is tried.
            if (!userName.equals(alias)) {
                return userName;
            }
        }

        // Then check the username alias file.
        String s = usernameNameAlias.get().lookupNameByAlias(alias);
        // The file lookup may also return null, which is passed back unchanged.
        if (s != null) {
            logger.debug("The name {} matched an username alias of : {}", alias, s);
        }
        return s;
    }

    @Override
    public List<BasicUserDetailsFromDB> getAllUsersBasicDetails() {
        return userDAO.getAllUsersBasicDetails();
    }

    /**
     * Renames a user in place. It checks for blank names, an unknown current user and a taken new
     * name, throwing ServiceException after logging each failure. It then sets both the username
     * and the external name to the new value.
     */
    @Override
    public void renameUser(String currentUserName, String newUserName) {
        if (isBlank(currentUserName)) {
            String msg = "Unable to rename user, the supplied current user name was blank.";
            logger.error(msg);
            throw new ServiceException(msg);
        }
        if (isBlank(newUserName)) {
            String msg = "Unable to rename user, the supplied new user name was blank.";
            logger.error(msg);
            throw new ServiceException(msg);
        }
        // Looked up before the uniqueness check so an unknown source name is reported first.
        User existingUser = getUser(currentUserName);

        if (existingUser == null) {
            String msg = "Unable to rename user, user '" + currentUserName + "' does not exist.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        if (userExists(newUserName)) {
            String msg = "Unable to rename user, a user with the new name '"
                    + newUserName + "' already exists.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        logger.debug("Renaming user '{}' to '{}'", currentUserName, newUserName);
        // Changes are made on the loaded entity; no save is called in this method.
        existingUser.setUserName(newUserName);

        // The external name is overwritten too, so directory lookups such as isUserInGroup then
        // use the new name.
        existingUser.setExternalUserName(newUserName);
        // Only the user's own personal accounts get the new parent name, read back from the user
        // after the rename.
        existingUser.getAccounts().stream()
                .filter(Account::isAnyUserPersonalAccount)
                .forEach(acct -> acct.setParentName(existingUser.getUserName()));

        // Note that any shared account links are not affected by the rename.
    }

    @Override
    public void deleteUser(String userName) {
        // Unknown names throw ServiceException with the name in the message.
        User user = userLookup.getUser(userName).orElseThrow(() -> new ServiceException(
                "Unable to remove user, user '" + userName + "' does not exist."));
        deleteUserInternal(user);
    }

    /**
     * Same deletion as by name, but an unknown id throws ServiceException without naming the user.
     */
    @Override
    public void deleteUser(long userId) {
        User user = userDAO.findById(userId);

        if (user == null) {
            String msg = "Unable to remove user, user does not exist.";
            logger.error(msg);
            throw new ServiceException(msg);
        }
        deleteUserInternal(user);
    }

    /**
     * Restores the most recently deleted record with this username, but only when no active user
     * already has that name. It returns false when there is a live clash, no deleted record, or
     * the record cannot be loaded.
     */
    @Override
    public boolean undeleteUser(final String userName) {
        // only undelete a deleted user if there is not a user with the given name
        if (userLookup.getUser(userName).isPresent()) {
            logger.debug("undeleteUser: User name '{}' already exists.", userName);
            return false;
        }
        // get the most recent instance of the given username with the deleted field set to true
        List<Object[]> users = userDAO.getDeletedUser(userName, 0, 1, null, true);
        // An empty result means the name was never deleted, or the DAO found no matching record.
        if (users.isEmpty()) {
            return false;
        }
        // load the user
        Long id = (Long) users.getFirst()[0];
        // The first column of the DAO row is the user id, which is reloaded as a full entity
        // before the deleted flag is changed.
        User user = userDAO.findById(id);
        if (user == null) {
            logger.debug("undeleteUser: Could not retrieve deleted record {} for user '{}'", id, userName);
            return false;
        }
        // undelete user
        user.setDeleted(false);
        // Saved through the DAO directly, not through saveUser.
        userDAO.save(user);
        return true;
    }

    /**
     * Persists the user and then points any cached entry for the user's secondary name at the
     * username. Code that calls userDAO.save directly skips this cache update.
     */
    @Override
    public void saveUser(User user) {
        userDAO.save(user);
        // Called after the save so the cache reflects what was just persisted.
        secondaryUsernameCache.updateExisting(user.getSecondaryUserName(), user.getUserName());
    }

    /**
     * Moves credit between two users' transfer-type accounts after a fixed order of checks. It
     * returns a status for each failure rather than throwing, except for null usernames.
     */
    @Override
    public TransferRequestResponse transfer(String fromUsername, String toUsername,
                                            double amount, String comment) {
        // Null usernames throw IllegalArgumentException; every later failure returns a response
        // code.
        Preconditions.checkArgument(fromUsername != null && toUsername != null,
                "username(s) can't be null");

        // Zero counts as invalid too: an amount of 0.0 returns INVALID_AMOUNT.
        if (amount <= 0) {
            return TransferRequestResponse.INVALID_AMOUNT;
        }

        // The recipient is checked before the sender, so if both are unknown the response is the
        // same UNKNOWN_USER.
        User toUser = getUser(toUsername);
        if (toUser == null) {
            logger.debug("toUser {} can't be found", toUsername);
            return TransferRequestResponse.UNKNOWN_USER;
        }

        User fromUser = getUser(fromUsername);
        if (fromUser == null) {
            logger.debug("fromUser {} can't be found", fromUsername);
            return TransferRequestResponse.UNKNOWN_USER;
        }

        // Compared by id, so two names that resolve to the same user cannot transfer to
        // themselves.
        if (fromUser.getId() == toUser.getId()) {
            logger.debug("cannot tranfer credit to yourself: {}", fromUsername);
            return TransferRequestResponse.TRANSFER_TO_SELF;
        }

        // A missing or empty comment is replaced by a message naming both users.
        if (StringUtils.isEmpty(comment)) {
            comment = Messages
                    .getString(getClass(), null, "UserManager.TRANSFER_COMMENT",
                            new String[]{fromUsername, toUsername});
        }

        // Both sides use the account type configured for transfers.
        Account fromAccount = accountManager.getUserAccount(fromUser, accountManager
                .getUserAccountTypeForTransfers());
        Account toAccount = accountManager.getUserAccount(toUser, accountManager
                .getUserAccountTypeForTransfers());

        // Passes the negated amount, asking whether debiting it from the source account is
        // allowed; a 5.0 transfer asks about -5.0.
        if (!accountManager.allowBalanceAdjustment(Collections.singletonList(fromAccount), -amount)) {
            logger.debug("transfer not allowed due to insufficient credit in user's account");
            return TransferRequestResponse.INSUFFICIENT_CREDIT;
        }

        // When the limit-group setting is on, only members of the configured group may send. The
        // recipient's membership is not checked.
        if (configManager.getBoolean("user.transfers.enable-limit-group")) {
            Group limitGroup = groupManager.getGroup(configManager.getString("user.transfers.limit-group"));
            // Checks the user's loaded group collection rather than querying the directory.
            if (!fromUser.getGroups().contains(limitGroup)) {
                return TransferRequestResponse.DISALLOWED_GROUP;
            }
        }

        Preconditions.checkState(fromAccount != null,
                "Source account for transfer not found: '%s'", fromAccount);
        Preconditions.checkState(toAccount != null,
                "Target account for transfer not found: '%s'", fromAccount);

        // The actual balance movement is handed to the credit source manager with the resolved
        // comment.
        creditSourceManager.transfer(fromAccount, toAccount, amount, comment);
        return TransferRequestResponse.SUCCESS;
    }

    /**
     * Writes print-account-selection attributes on the user for the chosen mode. It touches only
     * attributes, performs no save, and leaves attributes that belong to other modes in place.
     */
    @Override
    public void changePrintAccountSelectionSettings(User user, PrintAccountSelectionMode settings) {
        Attributes<UserAttribute> attr = user.getAttributes();
        PrintAccountSelectionModeEnum mode = settings.getMode();

        // Stored first and for every mode, so even modes with no extra settings are recorded.
        attr.setEnum("print-account-selection-mode", mode);

        // Only the two popup modes and auto-charge-to-shared carry a fallback charge action.
        if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {

            // Where to charge if none are chosen
            if (settings.getAccountChargeAction() == PersonalOrSharedEnum.PERSONAL) {
                // Any value other than PERSONAL, including null, is stored as SHARED.
                attr.setString("select-account-charge-action", "PERSONAL");
            } else {
                attr.setString("select-account-charge-action", "SHARED");
            }

            // The standard popup takes all four permission flags; the advanced popup takes only
            // the personal-account flag.
            if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {
                attr.setBoolean("can-charge-printing-to-personal-account", settings.isChargePersonal());
                attr.setBoolean("can-charge-printing-to-account-with-pin", settings.isSelectByPin());
                attr.setBoolean("can-charge-printing-to-account-from-list", settings.isSelectFromList());
                attr.setBoolean("can-charge-printing-to-other-users", settings.isPrintAsUser());

            } else if (mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

                attr.setBoolean("can-charge-printing-to-personal-account", settings.isChargePersonal());

            } else if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {

                // Auto-charge-to-shared records only the target shared account id.
                attr.setLong("auto-charge-shared-account-id", settings.getAutoSharedAccountId());
            }
        }

        // Example: a default shared account id of 0 or less removes the attribute, while 42 stores
        // it.
        if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

            if (settings.getDefaultSharedAccountId() > 0) {
                attr.setLong("default-shared-account-id", settings.getDefaultSharedAccountId());
            } else {
                attr.remove("default-shared-account-id");
            }
        }
    }

    /**
     * Each argument is nullable: null leaves that attribute unchanged and any other value
     * overwrites it. Nothing is saved here.
     */
    @Override
    public void changePrinterOverrideSettings(User user,
                                              @Nullable Boolean overrideEnabled,
                                              @Nullable Boolean dontHoldJobsInReleaseStation,
                                              @Nullable Boolean dontApplyPrinterFilters,
                                              @Nullable Boolean applyCostAdjustmentRate,
                                              @Nullable Double adjustmentRate,
                                              @Nullable Boolean dontArchive,
                                              @Nullable Boolean autoReleaseJobs,
                                              @Nullable Boolean dontCachePasswords,
                                              @Nullable Boolean dontArchiveScan) {
        // All settings go onto the user's own attribute map, one key per argument.
        Attributes<UserAttribute> attr = user.getAttributes();

        if (overrideEnabled != null) {
            attr.setBoolean("override-printer-level-settings", overrideEnabled);
        }

        if (dontHoldJobsInReleaseStation != null) {
            attr.setBoolean("dont-hold-jobs-in-release-station", dontHoldJobsInReleaseStation);
        }

        if (dontApplyPrinterFilters != null) {
            attr.setBoolean("dont-apply-printer-filter-rules", dontApplyPrinterFilters);
        }

        if (applyCostAdjustmentRate != null) {
            attr.setBoolean("apply-printer-cost-adjustment-rate", applyCostAdjustmentRate);
        }

        if (adjustmentRate != null) {
            attr.setDouble("printer-cost-adjustment-rate-percent", adjustmentRate);
        }

        if (dontArchive != null) {
            attr.setBoolean("dont-archive", dontArchive);
        }

        if (dontArchiveScan != null) {
            attr.setBoolean("dont-archive-scan", dontArchiveScan);
        }

        if (autoReleaseJobs != null) {
            attr.setBoolean("auto-release-jobs", autoReleaseJobs);
        }

        if (dontCachePasswords != null) {
            attr.setBoolean("dont-cache-passwords", dontCachePasswords);
        }
    }

    /**
     * Applies a partial update template to an existing user, where null template fields mean leave
     * unchanged. Account, selection, override, release, authentication, disable and reset blocks
     * each catch and log their own exceptions, so a failure in one does not stop the rest. The
     * later name, email, card and password updates are not guarded.
     */
    @Override
    public void updateSettingsTxn(String userName, String adjustingUser, UserUpdateTemplate userAdjustment) {
        // An unknown user throws IllegalArgumentException before any field is changed.
        User u = getUser(userName);
        if (u == null) {
            throw new IllegalArgumentException("User '" + userName + "' does not exist");
        }

        // The built-in USER account is loaded only when one of the three account fields is
        // present.
        if (userAdjustment.getRestriction() != null
                || userAdjustment.getUseGlobalOverdraft() != null
                || userAdjustment.getOverdraft() != null) {
            // Looked up by the username argument. A missing account fails with
            // IllegalStateException, which escapes because it is outside the per-field try blocks.
            Account userAcct = accountManager.getUserAccount(userName, AccountTypeEnum.USER);
            Preconditions.checkState(userAcct != null, "Built in user account '%s' not found", userName);

            if (userAdjustment.getRestriction() != null) {
                try {
                    userAcct.setRestricted(userAdjustment.getRestriction());
                } catch (Exception e) {
                    logger.error("Unable to set restriction on user: {}", u.getUserName(), e);
                }
            }

            if (userAdjustment.getUseGlobalOverdraft() != null) {
                try {
                    userAcct.setUseGlobalOverdraft(userAdjustment.getUseGlobalOverdraft());
                } catch (Exception e) {
                    logger.error("Unable to set use global overdraft on user: {}", u.getUserName(), e);
                }
            }

            if (userAdjustment.getOverdraft() != null) {
                try {
                    userAcct.setOverdraft(userAdjustment.getOverdraft());
                } catch (Exception e) {
                    logger.error("Unable to set individual overdraft on user: {}", u.getUserName(), e);
                }
            }
        }

        // The selection mode is applied through changePrintAccountSelectionSettings, so its
        // per-mode attribute rules apply here too.
        if (userAdjustment.getPrintAccountSelectionMode() != null) {
            try {
                changePrintAccountSelectionSettings(u, userAdjustment.getPrintAccountSelectionMode());
            } catch (Exception e) {
                logger.error("Unable to set account selection mode for user: {}", u.getUserName(), e);
            }
        }

        // The override block runs if any one of the nine override fields is present, and each null
        // field is then left unchanged.
        if (userAdjustment.getOverridePrinterSettings() != null
                || userAdjustment.getDontHoldJobsInReleaseStation() != null
                || userAdjustment.getDontApplyPrinterFilters() != null
                || userAdjustment.getApplyCostAdjustmentRate() != null
                || userAdjustment.getCostAdjustmentRate() != null
                || userAdjustment.getDontArchive() != null
                || userAdjustment.getAutoReleaseJobs() != null
                || userAdjustment.getDontCachePasswords() != null
                || userAdjustment.getDontArchiveScan() != null) {
            try {
                changePrinterOverrideSettings(u,
                        userAdjustment.getOverridePrinterSettings(),
                        userAdjustment.getDontHoldJobsInReleaseStation(),
                        userAdjustment.getDontApplyPrinterFilters(),
                        userAdjustment.getApplyCostAdjustmentRate(),
                        userAdjustment.getCostAdjustmentRate(),
                        userAdjustment.getDontArchive(),
                        userAdjustment.getAutoReleaseJobs(),
                        userAdjustment.getDontCachePasswords(),
                        userAdjustment.getDontArchiveScan());
                // Turning password caching off also erases any credentials already cached on the
                // user. Setting it to false keeps them.
                if (userAdjustment.getDontCachePasswords() != null && userAdjustment.getDontCachePasswords()) {
                    u.getAttributes().remove("cached-auth-username");
                    u.getAttributes().remove("cached-auth-token");
                    u.getAttributes().remove("cached-auth-token-iv");
                }
            } catch (Exception e) {
                logger.error("Unable to change printer override settings for user: {}", u.getUserName(), e);
            }
        }

        // Both release lists are written together, exactly as supplied, only when the change flag
        // is set.
        if (userAdjustment.getChangeReleaseForOthers()) {
            try {
                u.getAttributes().setString("release.jobs-from-other-users",
                        userAdjustment.getReleaseForOtherUserNames());
                u.getAttributes().setString("release.jobs-from-other-groups",
                        userAdjustment.getReleaseForOtherGroupNames());
            } catch (Exception e) {
                logger.error("Unable to change delegated print release settings for user: {}", u.getUserName(), e);
            }
        }

        // Stored as the user's unauthenticated attribute, the same flag that initial settings can
        // set.
        if (userAdjustment.getIsUnauthenticated() != null) {
            try {
                u.getAttributes().setBoolean("unauthenticated", userAdjustment.getIsUnauthenticated());
            } catch (Exception e) {
                logger.error("Unable to change authentication setting for user: {}", u.getUserName(), e);
            }
        }

        // NOT_DISABLED clears both the flag and the end date; any other period sets the flag and a
        // date computed from the period.
        if (userAdjustment.getDisablePrintingUntil() != null) {
            try {
                if (userAdjustment.getDisablePrintingUntil() == DisableUntilPeriodEnum.NOT_DISABLED) {
                    u.setDisabledPrinting(false);
                    u.setDisabledPrintingUntil(null);
                } else {
                    u.setDisabledPrinting(true);
                    u.setDisabledPrintingUntil(DisableUntilPeriodEnum.toDateValue(userAdjustment.getDisablePrintingUntil()));
                }
            } catch (Exception e) {
                logger.error("Unable to disable printing for user: {}", u.getUserName(), e);
            }
        }

        // The reset is attributed to the adjusting user.
        if (userAdjustment.isResetCounts()) {
            try {
                u.getPrintStatistics().resetAllCounts(adjustingUser);
            } catch (Exception e) {
                logger.error("Unable to reset counts for user: {}", u.getUserName(), e);
            }
        }

        if (userAdjustment.getFullName() != null) {
            u.setFullName(userAdjustment.getFullName());
        }

        // The event follows the setPrimaryEmail rule: it is posted only when the new address is
        // non-empty and differs from the old one.
        if (userAdjustment.getEmail() != null) {
            String oldEmail = u.getEmail();
            u.setEmail(userAdjustment.getEmail());
            if (!Strings.isNullOrEmpty(u.getEmail()) && !Objects.equal(oldEmail, u.getEmail())) {
                EventBusImpl.getInstance().post(new User.EmailAssignedEvent(u.getUserName(), u.getEmail()));
            }
        }

        // Replaces the secondary address list only when the template supplies one.
        updateOtherEmails(userAdjustment, u);

        if (userAdjustment.getOffice() != null) {
            String oldOffice = u.getOffice();
            u.setOffice(userAdjustment.getOffice());
            // Office and department changes are also written to field history with the new and old
            // values, so time-based records stay current.
            recordFieldValueChange(u, UserFieldType.OFFICE, u.getOffice(), oldOffice);
        }

        if (userAdjustment.getDepartment() != null) {
            String oldDepartment = u.getDepartment();
            u.setDepartment(userAdjustment.getDepartment());
            recordFieldValueChange(u, UserFieldType.DEPARTMENT, u.getDepartment(), oldDepartment);
        }

        if (userAdjustment.getNotes() != null) {
            u.setNotes(userAdjustment.getNotes());
        }

        // A positive generated length takes precedence over an explicit card number in the
        // template.
        if (userAdjustment.getGenerateCardNumberLength() > 0) {
            // The number is generated before the blank check below, so a generation failure throws
            // even when the existing card would have been kept.
            final String cardNumber = generateUniqueCardIDNumber(userAdjustment.getGenerateCardNumberLength());
            // With the only-if-blank option, a user who already has a primary card keeps it and no
            // email is sent.
            if (userAdjustment.isReplaceCardNumberOnlyIfBlank()) {
                if (isBlank(u.getCardNumber())) {
                    cardNumberAutoGenerated(u, cardNumber);
                }
            } else {
                cardNumberAutoGenerated(u, cardNumber);
            }
        } else if (userAdjustment.getCardNumber() != null) {
            // Reached only when no generation was requested.
            u.setCardNumber(userAdjustment.getCardNumber());
        }

        // Same precedence rules for the second card number. The notification goes to the user's
        // primary address directly, not through NotificationUtils.
        if (userAdjustment.getGenerateCardNumber2Length() > 0) {
            final String cardNumber = generateUniqueCardIDNumber(userAdjustment.getGenerateCardNumber2Length());

            if (userAdjustment.isReplaceCardNumber2OnlyIfBlank()) {
                if (isBlank(u.getCardNumber2())) {
                    logger.debug("Auto-generated Secondary ID number for user: {}", u.getUserName());
                    u.setCardNumber2(cardNumber);
                    sendCardIDUpdateEmailNotification(u.getEmail(), cardNumber);
                }
            } else {
                logger.debug("Auto-generated Secondary ID number for user: {}", u.getUserName());
                u.setCardNumber2(cardNumber);
                sendCardIDUpdateEmailNotification(u.getEmail(), cardNumber);
            }
        } else if (userAdjustment.getCardNumber2() != null) {
            u.setCardNumber2(userAdjustment.getCardNumber2());
        }

        if (userAdjustment.getSecondaryUserName() != null) {
            u.setSecondaryUserName(userAdjustment.getSecondaryUserName());
        }

        // A null PIN leaves the current one; any other value, including "", replaces it.
        if (userAdjustment.getCardPIN() != null) {
            u.setCardPin(userAdjustment.getCardPIN());
        }

        // A null password leaves it unchanged, a blank one stores "", and any other value is
        // stored encoded.
        if (userAdjustment.getPassword() != null) {
            if (isBlank(userAdjustment.getPassword())) {
                u.getAttributes().setString("internal-password", "");
            } else {
                // The encoder takes the user's id as its first argument, so the stored value is
                // bound to this user.
                String encodedPassword = passwordEncoder.encode(
                        String.valueOf(u.getId()), userAdjustment.getPassword());
                u.getAttributes().setString("internal-password", encodedPassword);
            }
        }

        if (userAdjustment.getInternal() != null) {
            u.setInternal(userAdjustment.getInternal());
        }

        if (userAdjustment.getHomeDirectory() != null) {
            u.setHomeDirectory(userAdjustment.getHomeDirectory());
        }

        if (userAdjustment.getCardPIN() != null) {
            u.setCardPin(userAdjustment.getCardPIN());
        }

        // The set flags let the template assign a source type explicitly, even null, as distinct
        // from leaving it unchanged.
        if (userAdjustment.isPrimaryUserSourceTypeSet()) {
            u.setPrimaryUserSourceType(userAdjustment.getPrimaryUserSourceType());
        }

        if (userAdjustment.isSecondaryUserSourceTypeSet()) {
            u.setSecondaryUserSourceType(userAdjustment.getSecondaryUserSourceType());
        }

        if (userAdjustment.getExternalUserName() != null) {
            u.setExternalUserName(userAdjustment.getExternalUserName());
        }

        // Uses the set flag, like the source types, rather than a null check.
        if (userAdjustment.isSecondaryExternalUserNameSet()) {
            u.setSecondaryExternalUserName(userAdjustment.getSecondaryExternalUserName());
        }
    }

    /**
     * Sets the generated primary card number and emails it to the address NotificationUtils
     * chooses for the user, if notification is enabled.
     */
    private void cardNumberAutoGenerated(final User u, final String cardNumber) {
        logger.debug("Auto-generated Primary ID number for user: {}", u.getUserName());
        u.setCardNumber(cardNumber);
        sendCardIDUpdateEmailNotification(NotificationUtils.getUserEmailAddress(configManager, u), cardNumber);
    }

    /**
     * Draws random digit strings of the given length and returns the first one that is unique and
     * does not begin with '0', trying at most ten times. Example: for length 6, "048213" is
     * rejected for its leading zero even if unused.
     */
    @Override
    public String generateUniqueCardIDNumber(int length) {
        // The loop has a fixed bound, so a crowded or very short number space ends in failure
        // rather than looping forever.
        for (int i = 0; i < 10; i++) {
            // allow max 10 tries
            String cardIDNum = NumberUtils.generateRandomNumberString(length);

            // check whether unique or not
            if (isCardNumberUnique("", cardIDNum) && !StringUtils.startsWith(cardIDNum, "0")) {
                // Reached only for a candidate that passed both tests.
                logger.debug("Generated unique card/id number: {}", cardIDNum);
                return cardIDNum;
            }
        }

        // After ten rejected candidates the failure goes to the application log and an
        // ApplicationException is thrown with the requested length.
        applicationLogManager.logWarn(getClass(), "UserManagerImpl.cannot-generate-unique-number", new String[0]);
        throw new ApplicationException("Cannot generate unique card number for this user. "
                + " Card number length: " + length + " Please contact support for assistance.");
    }

    /**
     * Queues a templated email that carries the new id number. Nothing happens when the feature is
     * disabled or the address is blank.
     */
    @Override
    public void sendCardIDUpdateEmailNotification(@Nullable String email, String idNumber) {
        // A blank or null address is treated the same as the feature being off.
        if (!configManager.getBoolean("notify.card-id-auto-generate.enable")
                || isBlank(email)) {
            // do nothing.
        } else {
            // Subject and body template both come from configuration; the body is formatted with
            // the id_number value.
            String template = configManager.getString("notify.card-id-auto-generate.msg");
            String subject = configManager.getString("notify.card-id-auto-generate.subject");
            Map<String, Object> notificationData = Maps.newHashMap();
            notificationData.put("id_number", idNumber);
            String message = NotificationUtils.formatMessage(configManager, creditUtilities, template, null,
                    notificationData);

            logger.debug("Queuing ID number update email notification to be sent to: {}", email);
            // The email is only queued here, so sending happens later elsewhere.
            notificationManager.queueEmailNotification(email, message, subject);
        }
    }

    @Override
    public List<String> getAllUserNames() {
        return userDAO.getAllUserNames();
    }

    @Override
    public List<String> getAllInternalUserNames() {
        return userDAO.getAllInternalUserNames();
    }

    @Override
    public List<String> getUserNames(int startIndex, int maxResults) {
        return userDAO.getUserNames(startIndex, maxResults);
    }

    @Override
    public List<User> getGroupMembers(Group group) {
        return groupManager.getGroupMembers(group);
    }

    /**
     * Compares exact, case-sensitive group names against the user's loaded groups; no directory
     * query is made.
     */
    @Override
    public boolean isUserMemberOfGroup(User user, String groupName) {
        for (Group group : user.getGroups()) {
            if (group.getGroupName().equals(groupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whatever the DAO returns for an unknown id, which callers in this class treat as
     * null.
     */
    @Override
    public User getUserById(long id) {
        return userDAO.findById(id);
    }

    @Override
    public List<User> getUsersByIds(Collection<Long> ids) {
        return userDAO.getUsersByIDs(ids);
    }

    /**
     * Returns the user's attribute collection already loaded, or null for an unknown username.
     */
    @Override
    public Attributes<UserAttribute> getUserAttributes(String username) {
        User user = getUser(username);
        if (user != null) {
            Attributes<UserAttribute> attributes = user.getAttributes();

            // Just force load whole attributes collection within open session.
            attributes.getString("").orElse("");

            return attributes;
        }
        return null;
    }

    @Override
    public boolean userExists(String userName) {
        return userDAO.userExists(userName);
    }

    /**
     * Counts with the same filter and enabled account types as getUsersWithAccountInfo, so it can
     * be used for that method's paging totals.
     */
    @Override
    public int countUsersWithAccount(@Nullable UserListFilter filter) {
        return userDAO.getUsersWithAccountInfoCount(filter, userAccountConfigManager.getEnabledAccountTypes());
    }

    @Override
    public int getTotalUsers() {
        return userDAO.getTotalUsers();
    }

    /**
     * Records a field change in the history DAO. A null user, value or type throws
     * NullPointerException; the old value may be null.
     */
    @Override
    public void recordFieldValueChange(User user, UserFieldType fieldType,
                                       String fieldValue, @Nullable String oldFieldValue) {
        Preconditions.checkNotNull(user, "User must not be null");
        Preconditions.checkNotNull(fieldValue, "Field value must not be null");
        Preconditions.checkNotNull(fieldType, "Field type must not be null");

        userFieldHistoryDAO.recordFieldValueChange(user, fieldType, fieldValue, oldFieldValue);
    }

    /**
     * Deletes a single history record by id for the given user and field type.
     */
    @Override
    public void deleteUserFieldHistoryRecord(User user, UserFieldType fieldType, long id) {
        Preconditions.checkNotNull(user, "User must not be null");
        userFieldHistoryDAO.deleteRecord(user, fieldType, id);
    }

    /**
     * Replaces a field's history with a caller-supplied timeline that must be non-empty and of one
     * field type. It must start at the beginning of time, end at the end of time, and have no gaps
     * or overlaps.
     */
    @Override
    public void saveUserFieldHistoryRecords(User user, UserFieldType fieldType, List<UserFieldHistory> records) {
        Preconditions.checkNotNull(user, "User must not be null");
        Preconditions.checkNotNull(records, "Records must not be null");
        // Each failed check throws IllegalArgumentException before anything is written.
        Preconditions.checkArgument(!records.isEmpty(), "Records must not be empty");
        Preconditions.checkArgument(records.getFirst().isBeginningOfTime(),
                "First field record must start at beginning of time");
        Preconditions.checkArgument(records.getLast().isEndOfTime(),
                "Last record must finish at end of time");

        // Check all records are for the specified field type.
        for (UserFieldHistory ufh : records) {
            Preconditions.checkArgument(fieldType == ufh.getFieldType(),
                    "History must be of specified type.");
        }

        // Check start and end dates line up.
        UserFieldHistory ufh0 = records.getFirst();
        // Example: records [start, t1), [t1, t2), [t2, end] pass because each start equals the
        // previous end exactly under compareTo. A start of t1 plus one second fails.
        for (UserFieldHistory ufh : records.subList(1, records.size())) {
            Preconditions.checkArgument(ufh.getStartDate().compareTo(ufh0.getEndDate()) == 0,
                    "Record start date does not match previous record's end date");
            ufh0 = ufh;
        }

        // Only a fully valid list reaches the DAO.
        userFieldHistoryDAO.saveRecords(records);
    }

    /**
     * Returns the stored history as is. An empty or null result is logged as an error but still
     * returned, so callers must handle it.
     */
    @Override
    public List<UserFieldHistory> getUserFieldHistoryRecords(User user, UserFieldType fieldType) {
        Preconditions.checkNotNull(user, "User must not be null");

        List<UserFieldHistory> records
                = userFieldHistoryDAO.getAllRecordsForUserIdAndFieldType(user.getId(), fieldType);

        if (CollectionUtils.isEmpty(records)) {
            logger.error("user={} has insufficient field history records. records={}", user, records);
        }

        return records;
    }

    /**
     * Pushes the chosen account onto the user's recent-accounts list and saves the user only if
     * the list changed.
     */
    @Override
    public void saveRecentAccount(User user, @Nullable Account selectedAccount) {
        // get user's current list of recently used accounts
        String recentAccounts = user.getAttributes().getLongString("popup-recently-used-accounts", "");

        // load the list into the Recently Accounts list object
        int numToRemember = configManager.getInteger("client.config.recent-accounts-to-remember", 20);
        // The list size comes from configuration, with 20 when unset.
        RecentAccountsList ral = new RecentAccountsList(numToRemember);
        // Starts from the stored string, so the new entry is added after what the user already
        // had.
        ral.loadFromString(recentAccounts);

        // add the "new" account to the end of the recent list
        if (selectedAccount != null && selectedAccount.isSharedAccount()) {
            // Only shared accounts are stored by id; a personal account or null is stored as -1.
            ral.add(selectedAccount.getId());
        } else {
            ral.add(-1L);
        }

        // if the list changed then store it back on the user's attributes
        if (ral.isChanged()) {
            // The stored value is rewritten and saved only when RecentAccountsList reports a
            // change, which avoids a save on every print.
            recentAccounts = ral.toString();
            user.getAttributes().setLongString("popup-recently-used-accounts", recentAccounts,
                    1000);

            saveUser(user);
        }
    }

    @Override
    public Map<String, Collection<String>> getUserToEmailsMap() {
        return userEmailAddressDAO.getUserToEmailsMap();
    }

    /**
     * Clears cached credentials for every user, committing one user at a time, and reports
     * progress to the task status every thousand users.
     */
    @Override
    public void clearCachedPasswords(TaskStatus status) {
        logger.debug("Startup password cache clearing");
        appendStatus(status, "password-caching-sync-starting");

        // Get list of all primary usernames, not in a transaction.
        List<String> userNames = userDAO.getUserNames(-1, -1);
        // Reports how many usernames were fetched before any transaction starts.
        logger.debug("Found {} to clear.", userNames.size());
        appendStatus(status, "password-caching-sync-found-users", String.valueOf(userNames.size()));

        // Only in a transaction for a single user. We must commit as we go!
        int completed = 0;
        for (String userName : userNames) {
            // Each user is handled in its own new transaction, so work already done stays
            // committed if a later user is reached after an interruption.
            transactionHelper.runInNewTransaction(() -> {
                User user = userLookup.getUser(userName).orElse(null);
                if (user == null) {
                    logger.warn("Cannot find user: {} for password cache clearing.", userName);
                    // A username that no longer resolves is logged and skipped; it is still
                    // counted toward progress below.
                    return false;
                }

                // Cleared on the entity and then saved through the DAO within the same
                // transaction.
                user.clearCachedCredentials();
                userDAO.save(user);
                return true;
            });
            ++completed;
            // Example: with 2,500 users, progress is reported at 1,000 as 40% and at 2,000 as 80%,
            // then the final message reports 2,500.
            if (completed % 1000 == 0) {
                // The fraction is passed to the formatter, so 1,000 of 2,500 becomes 0.4.
                double pct = (double) completed / (double) userNames.size();
                logger.debug("Completed {} of {}", completed, userNames.size());
                appendStatus(status, "password-caching-sync-progress", String.valueOf(completed), Formatter.formatPercentage(pct, 0, Locale.getDefault()));
            }
        }
        appendStatus(status, "password-caching-sync-completed", String.valueOf(completed));
    }

    /**
     * Null for an unknown user as well as for a user with no home directory.
     */
    @Override
    @Nullable
    public String getUserHomeDirectory(String username) {
        User user = getUser(username);
        return user != null ? user.getHomeDirectory() : null;
    }

    @Override
    public long countActiveUsers(Instant activeSince) {
        return userDAO.countActiveUsers(activeSince);
    }

    @Override
    public UserDAOGroupJoinFilter generateUserDAOGroupJoinFilter(String aliasName, Collection<String> groupNames) {
        return userDAO.generateUserDAOGroupJoinFilter(aliasName, groupNames);
    }

    /**
     * Sets a new user's starting state by merging initial settings from every group that has them.
     * It then sets the built-in account's credit, restriction and overdraft, saves the account and
     * user, and calls the post-create hook check. If no group contributes, the all-users group's
     * settings are used instead.
     */
    private void applyInitialUserSettings(User user) {
        Preconditions.checkArgument(user != null, "Cannot pass null user to applyInitialUserSettings");

        // These defaults hold when no group contributes: zero credit, restricted, global overdraft
        // and zero individual overdraft.
        double initialCredit = 0D;
        boolean restricted = true;
        boolean useGlobalOverdraft = true;
        double initialOverdraft = 0D;
        boolean settingsApplied = false;

        Attributes<UserAttribute> userAttr = user.getAttributes();
        // Reset to auto-charge personal before merging, so each group's mode competes against this
        // baseline through getMaxPriorityMode.
        userAttr.setEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        // Reads the user's current groups, which is why on-demand creation joins groups before
        // calling this method.
        List<Group> groups = groupManager.getUsersGroups(user);

        for (Group group : groups) {
            // The all-users group is excluded here and used only in the fallback below.
            if (group.isInitialSettingsEnabled() && !group.isAllUsersGroup()) {
                logger.debug("Applying initial settings from group: {}", group.getDisplayName());

                // Any one group that is not initially restricted makes the user unrestricted.
                if (restricted && (!group.getInitiallyRestricted())) {
                    restricted = false;
                }

                // Credit adds up across groups. Example: groups granting 5.0 and 10.0 give 15.0.
                initialCredit += group.getInitialCredit();

                // Any group that turns off global overdraft turns it off for the user, and the
                // largest individual overdraft among such groups wins. Example: overdrafts of 2.0
                // and 5.0 give 5.0.
                if (!group.getAttributes().getBoolean("initial-use-global-overdraft", true)) {
                    useGlobalOverdraft = false;
                    double overdraft = group.getAttributes().getDouble("initial-overdraft", 0.0);
                    if (overdraft > initialOverdraft) {
                        logger.debug("Applying initial individual overdraft of: {}", overdraft);
                        initialOverdraft = overdraft;
                    }
                }

                // Selection and override settings merge additively: each group can only switch
                // flags on.
                applyAccountSelectionSettingsFromGroup(user, group);
                applyPrinterOverrideSettingsFromGroup(user, group);

                // Once any group marks users unauthenticated, the flag stays set for the user.
                if (group.getAttributes().getBoolean("initial-unauthenticated", false)) {
                    user.getAttributes().setBoolean("unauthenticated", true);
                }

                settingsApplied = true;
            }
        }

        // Reached when the user has no group with initial settings other than all-users.
        if (!settingsApplied) {
            // Apply settings from the default "all users" initial settings
            logger.debug("Applying the default 'all users' group initial settings and credit.");
            // If the all-users group is missing, the baseline defaults above stand.
            Group allUsers = groupManager.getGroup("!!All Users!!");
            if (allUsers != null) {
                // Here the restriction is taken directly from all-users rather than combined
                // across groups.
                restricted = allUsers.getInitiallyRestricted();
                initialCredit += allUsers.getInitialCredit();

                applyAccountSelectionSettingsFromGroup(user, allUsers);
                applyPrinterOverrideSettingsFromGroup(user, allUsers);

                if (!allUsers.getAttributes().getBoolean("initial-use-global-overdraft", true)) {
                    useGlobalOverdraft = false;
                    // The overdraft is taken as is, with no maximum comparison, because only one
                    // group is involved.
                    initialOverdraft = allUsers.getAttributes().getDouble("initial-overdraft", 0.0);
                }

                if (allUsers.getAttributes().getBoolean("initial-unauthenticated", false)) {
                    user.getAttributes().setBoolean("unauthenticated", true);
                }
            }
        }

        // Change guest, nobody & mobile to unauthenticated
        if ("guest".equals(user.getUserName())
                || "nobody".equals(user.getUserName())
                || "mobile".equals(user.getUserName())) {
            // These three usernames are always unauthenticated, whatever the groups say.
            logger.debug("Setting guest/nobody/mobile user to unauthenticated");
            user.getAttributes().setBoolean("unauthenticated", true);
        }

        // Runs after all merging so the popup permission flags exist even when no group set them.
        normaliseAccountSelectionSettings(user);

        logger.debug("Assigning initial credit: {} to user: {}. Restricted: {}. Overdraft: {}",
                initialCredit, user, restricted, initialOverdraft);

        // Only the built-in user account receives the initial credit and restrictions; other
        // personal accounts keep the values set when they were created.
        Account userAccount = user.getBuiltInUserAccount();
        userAccount.setRestricted(restricted);
        userAccount.setUseGlobalOverdraft(useGlobalOverdraft);
        userAccount.setOverdraft(initialOverdraft);
        // Sets the balance as an INITIAL transaction with an empty comment rather than adjusting
        // the existing balance.
        creditSourceManager.setBalance(userAccount, initialCredit, AccountTransactionType.INITIAL, "");
        accountManager.saveAccount(userAccount);
        // Saved through the DAO directly, so the alias cache is not refreshed here.
        userDAO.save(user);

        // Passed the merged credit and restriction after everything is saved.
        callHookPostCreateNewUser(user.getUserName(), initialCredit, restricted);
    }

    /**
     * Only reports a configured post-create hook; it does not run it. The warning goes to both
     * logs the first time a non-blank hook is seen, and the static flag suppresses it afterwards.
     */
    private void callHookPostCreateNewUser(String username, double initialCredit, boolean restricted) {
        String postHookProg = configManager.getString("hook.create-new-user.post");
        // A whitespace-only setting is treated as no hook.
        postHookProg = StringUtils.trimToNull(postHookProg);
        if (postHookProg != null && !warnedDisableUserHook) {
            logger.warn("Post-creation hook program is not null, value: {},"
                    + " however it is now blocked from execution", postHookProg);
            applicationLogManager.logWarn(getClass(), "UserManagerImpl.new-user-creation-hook-deactivated",
                    new String[] {postHookProg});
            warnedDisableUserHook = true;
        }
    }

    /**
     * Acts only in the two popup modes and fills in each missing permission flag. Flags that
     * groups already set to true are kept.
     */
    private void normaliseAccountSelectionSettings(User user) {
        // Ensure the popup flag attributes exist, defaulting to false.
        Attributes<UserAttribute> userAttr = user.getAttributes();

        // A missing or unreadable mode gives null, which matches neither popup mode, so nothing is
        // written.
        PrintAccountSelectionModeEnum userSelectionMode = userAttr.getEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.class, null);

        if (userSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || userSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
            if (!userAttr.exists("can-charge-printing-to-personal-account")) {
                userAttr.setBoolean("can-charge-printing-to-personal-account", false);
            }
            if (!userAttr.exists("can-charge-printing-to-other-users")) {
                userAttr.setBoolean("can-charge-printing-to-other-users", false);
            }
            if (!userAttr.exists("can-charge-printing-to-account-with-pin")) {
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", false);
            }
            if (!userAttr.exists("can-charge-printing-to-account-from-list")) {
                userAttr.setBoolean("can-charge-printing-to-account-from-list", false);
            }
        }

    }

    /**
     * Merges one group's initial account-selection settings into the user. The mode becomes the
     * higher-priority of the user's and the group's. Permission flags are only switched on. The
     * group's own mode, not the merged one, decides which sub-settings are copied.
     */
    private void applyAccountSelectionSettingsFromGroup(User user, Group group) {
        Attributes<GroupAttribute> groupAttr = group.getAttributes();
        Attributes<UserAttribute> userAttr = user.getAttributes();

        // A group with no initial mode counts as auto-charge personal.
        PrintAccountSelectionModeEnum groupSelectionMode = groupAttr.getEnum("initial-print-account-selection-mode",
                PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        // Use the highest priority mode of the user's current mode and the group's mode
        PrintAccountSelectionModeEnum userSelectionMode = getAcctSelectionMode(user);
        // Taking the higher priority means a later group with a weaker mode cannot downgrade a
        // mode set by an earlier group.
        PrintAccountSelectionModeEnum mode = PrintAccountSelectionModeEnum.getMaxPriorityMode(
                groupSelectionMode, userSelectionMode);
        setAcctSelectionMode(user, mode);

        // Checks the group's mode, so a popup group still contributes its flags even if the merged
        // mode came from another group.
        if (groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

            // Only true values are copied, so the union of all groups' permissions accumulates on
            // the user.
            if (groupAttr.getBoolean("initial-can-charge-printing-to-personal-account", false)) {
                userAttr.setBoolean("can-charge-printing-to-personal-account", true);
            }

            if (groupAttr.getBoolean("initial-can-charge-printing-to-other-users", false)) {
                userAttr.setBoolean("can-charge-printing-to-other-users", true);
            }

            if (groupAttr.getBoolean("initial-can-charge-printing-to-account-with-pin", false)) {
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", true);
            }

            if (groupAttr.getBoolean("initial-can-charge-printing-to-account-from-list", false)) {
                userAttr.setBoolean("can-charge-printing-to-account-from-list", true);
            }

            // Example: an id of 0 or the -1 default removes any default shared account an earlier
            // group set, while a positive id replaces it. The last popup group processed therefore
            // decides.
            long defaultId = groupAttr.getLong("initial-default-shared-account-id", -1L);
            if (defaultId > 0) {
                userAttr.setLong("default-shared-account-id", defaultId);
            } else {
                userAttr.remove("default-shared-account-id");
            }

        } else if (groupSelectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            // Copied without a positive check, so a group with no configured account stores -1.
            userAttr.setLong("auto-charge-shared-account-id", groupAttr.getLong(
                    "initial-auto-charge-shared-account-id", -1L));
        }

        if (groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            // A group with no configured charge action yields SHARED.
            String action = groupAttr.getString("initial-select-account-charge-action").orElse("SHARED");
            userAttr.setString("select-account-charge-action", action);
        }
    }

    /**
     * Copies a group's initial printer-override settings only when that group enables overriding.
     * Each flag can only be switched on, so restrictions from several groups add up.
     */
    private void applyPrinterOverrideSettingsFromGroup(User user, Group group) {
        Attributes<GroupAttribute> groupAttr = group.getAttributes();
        Attributes<UserAttribute> userAttr = user.getAttributes();

        // A group without initial overriding contributes nothing, even if it has sub-settings
        // stored.
        if (groupAttr.getBoolean("initial-override-printer-level-settings", false)) {
            userAttr.setBoolean("override-printer-level-settings", true);
            // Printer override setting = ON is inherited from the group

            // Check each setting (defaulting to OFF if not found) to pass on group restrictions
            if (groupAttr.getBoolean("initial-dont-hold-jobs-in-release-station", false)) {
                userAttr.setBoolean("dont-hold-jobs-in-release-station", true);
            }

            if (groupAttr.getBoolean("initial-dont-apply-printer-filter-rules", false)) {
                userAttr.setBoolean("dont-apply-printer-filter-rules", true);
            }

            if (groupAttr.getBoolean("initial-apply-printer-cost-adjustment-rate", false)) {
                userAttr.setBoolean("apply-printer-cost-adjustment-rate", true);
                // The rate is copied as a string, "100.0" when the group has none, and only when
                // cost adjustment is enabled.
                String rate = groupAttr.getString("initial-printer-cost-adjustment-rate-percent").orElse("100.0");
                userAttr.setString("printer-cost-adjustment-rate-percent", rate);
            }

            if (groupAttr.getBoolean("initial-dont-archive", false)) {
                userAttr.setBoolean("dont-archive", true);
            }

            if (groupAttr.getBoolean("initial-dont-archive-scan", false)) {
                userAttr.setBoolean("dont-archive-scan", true);
            }

            if (groupAttr.getBoolean("initial-auto-release-jobs", false)) {
                userAttr.setBoolean("auto-release-jobs", true);
            }

            if (groupAttr.getBoolean("initial-dont-cache-passwords", false)) {
                userAttr.setBoolean("dont-cache-passwords", true);
            }
        }
    }


    /**
     * Shared first step of every creation path. It rejects a null or blank username, defaults the
     * external name, and resets statistics before the first save.
     */
    private void validateAndInitialiseUser(User user) {
        Preconditions.checkArgument(user != null, "User is null");

        String userName = user.getUserName();

        // Throws IllegalArgumentException, so callers fail before anything is persisted.
        if (isBlank(userName)) {
            throw new IllegalArgumentException("Blank or empty username");
        }

        // External username defaults to username if it has not been set.
        if (isBlank(user.getExternalUserName())) {
            // Directory membership checks use the external name, so a new user always has one.
            user.setExternalUserName(userName);
        }

        logger.debug("Creating new user: {}", user.getUserName());

        // Reset all user counts
        user.getPrintStatistics().resetAllCounts("[system]");
    }

    /**
     * Creates one personal account for each enabled account configuration, or a single USER
     * account when none is enabled. Each starts at zero balance, restricted, and linked to the
     * user. Example: two enabled configs give two accounts, both named after the username.
     */
    private void createPersonalAccountsForNewUser(User user) {
        List<UserAccountConfigManager.UserAccountConfig> enabledAccts = userAccountConfigManager.getEnabledAccounts();
        List<Account> userAccounts = new ArrayList<>();

        // The fallback guarantees that every user has at least the built-in USER account.
        if (enabledAccts.isEmpty()) {
            userAccounts.add(new Account(user.getUserName(), AccountTypeEnum.USER));
        } else {
            userAccounts.addAll(enabledAccts.stream()
                    .map(acctConfig -> new Account(user.getUserName(), acctConfig.getAccountType()))
                    .toList());
        }

        for (Account acct : userAccounts) {
            acct.setBalance(0D);
            // Starting restricted means a user gets credit only once applyInitialUserSettings
            // runs; the built-in account's restriction is reset there.
            acct.setRestricted(true);
            accountManager.linkAccountToUser(acct, user);
        }
    }

    /**
     * Creates an internal user without checking the creation lock; the public wrappers decide
     * which preconditions apply. It returns EXISTS, NOT_CREATED_ALLOW for site servers, or
     * CREATED.
     */
    private UserCreationEnum createInternalUserNoLockChecks(String username, @Nullable String password, boolean isBulkImport) {
        // Check if the user name exists already.
        if (userDAO.userExists(username)) {
            // An existing primary username is reported as EXISTS before any alias work.
            return UserCreationEnum.EXISTS;
        }

        // Check if user name exists as an alias already.
        if (isNotBlank(aliasToUsername(username))) {
            // secondary username (alias) is linked to an existing user.
            if (!isBulkImport) {
                // Interactive creation treats a name already used as an alias as taken.
                logger.debug("Username \"{}\" already taken as another user's alias, internal user not created.", username);
                return UserCreationEnum.EXISTS;
            } else {
                // In bulk mode the name is removed from the other user's secondary name. A name
                // that matched only the alias file has no such owner, so nothing is changed and
                // creation proceeds.
                User u = getUserBySecondaryUserName(username);
                if (u != null) {
                    // Remove the secondary username because the bulk import takes priority.
                    logger.debug("Username \"{}\" in use as another user's alias. Removing it to enforce uniqueness.", username);
                    u.setSecondaryUserName("");
                    saveUser(u);
                }
            }
        }

        // We don't allow creation of internal users on site servers.
        if (ServerConfig.getInstance().getServerType().isSite()) {
            // The site-server check comes after the bulk alias removal, so on a site server that
            // removal still happens even though no user is created.
            return UserCreationEnum.NOT_CREATED_ALLOW;
        }

        // The password is trimmed, and null or whitespace becomes "".
        password = isBlank(password) ? "" : trimToEmpty(password);

        // Create the new internal user in the database.

        User user = new User(username);
        // Validation runs before the group lookups, so a blank username fails without touching
        // groups.
        validateAndInitialiseUser(user);

        Group allUsersGroup = groupManager.getGroup("!!All Users!!");
        Group internalUsersGroup = groupManager.getGroup("!!Internal Users!!");

        // Marked internal before the first save so the saved row already carries the flag.
        user.setInternal(true);
        // This first save comes before encoding, which takes the user's id as its first argument.
        saveUser(user);

        // A blank password is stored as "" rather than encoded.
        if (isBlank(password)) {
            user.getAttributes().setString("internal-password", password);
        } else {
            String encodedPassword = passwordEncoder.encode(String.valueOf(user.getId()), password);
            user.getAttributes().setString("internal-password", encodedPassword);
        }
        // The second save persists the password attribute.
        saveUser(user);

        // Add to ALL USERS group (and Internal users group)
        groupManager.addUserToGroup(allUsersGroup, user);
        // The all-users group is always joined, while the internal-users group is joined only when
        // it exists.
        if (internalUsersGroup != null) {
            groupManager.addUserToGroup(internalUsersGroup, user);
        }

        // Same ending as on-demand creation: accounts, history, then initial settings, with group
        // membership already in place.
        createPersonalAccountsForNewUser(user);
        createInitialFieldHistory(user);
        applyInitialUserSettings(user);
        logger.info("Creation of internal user '{}' completed. User Id: {}", username, user.getId());

        return UserCreationEnum.CREATED;
    }

    /**
     * Stops creation when a bulk sync is running. It writes an application-log warning and throws
     * ServiceException with the same localised message, naming the user.
     */
    private void ensureUserSyncNotRunning(String newUserName) {
        if (userOperationState.isBulkUserCreationInProgress()) {
            applicationLogManager.logWarn(getClass(),
                    "UserManagerImpl.user-not-created-sync-in-progress", new String[] {newUserName});
            throw new ServiceException(Messages.getString(getClass(),
                    "UserManagerImpl.user-not-created-sync-in-progress",
                    new String[] {newUserName}));
        }
    }

    /**
     * A missing mode counts as auto-charge personal, the same baseline used by
     * applyInitialUserSettings.
     */
    private PrintAccountSelectionModeEnum getAcctSelectionMode(User user) {
        return user.getAttributes().getEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    }

    private void setAcctSelectionMode(User user, PrintAccountSelectionModeEnum mode) {
        user.getAttributes().setEnum("print-account-selection-mode", mode);
    }

    /**
     * Removes the user's non-shared accounts by id, unlinks shared accounts from the user's list,
     * clears scan action links and then deletes the user. Accounts are removed before the user
     * row.
     */
    private void deleteUserInternal(User user) {
        Preconditions.checkArgument(user != null, "user is null");
        logger.debug("Delete user: {}", user);

        // Delete all the user's personal accounts.
        user.getAccounts().stream()
                .filter(acct -> !acct.isSharedAccount())
                .forEach(acct -> accountManager.deleteAccount(acct.getId()));

        // Ensure the user's shared accounts in their personal list are removed.
        user.removeAllSharedAccountLinks(configManager);

        // Remove scan action links
        user.getScanActionLinks().clear();

        // delete user
        userDAO.delete(user);
    }

    /**
     * Replaces the user's secondary addresses with the template's list, all stored VERIFIED. A
     * null list leaves them alone, and an empty list removes them all.
     */
    private void updateOtherEmails(UserUpdateTemplate userAdjustment, User u) {
        List<String> emails = userAdjustment.getOtherEmails();
        if (emails != null) {
            List<String> oldEmails = new ArrayList<>();
            // The iterator removes each record from the user's collection and deletes it through
            // the DAO, so the collection and the database stay in step.
            Iterator<UserEmailAddress> iter = u.getEmailAddresses().iterator();
            while (iter.hasNext()) {
                UserEmailAddress email = iter.next();
                oldEmails.add(email.getEmailAddress());
                iter.remove();
                userEmailAddressDAO.delete(email);
            }

            List<String> newEmails = new ArrayList<>(emails);
            // Events go only to addresses that are new. Example: old a and b, new b and c; both
            // old records are deleted, an event is posted for c only, and b and c are saved fresh.
            newEmails.removeAll(oldEmails);
            for (String email : newEmails) {
                EventBusImpl.getInstance().post(new User.EmailAssignedEvent(u.getUserName(), email));
            }

            // Every address in the template is re-created, including ones that were already
            // present.
            for (String email : emails) {
                UserEmailAddress userEmailAddress = new UserEmailAddress(email);
                userEmailAddress.setUser(u);
                userEmailAddress.setEmailStatus(EmailVerificationStatus.VERIFIED);
                userEmailAddressDAO.save(userEmailAddress);
            }
        }
    }

    /**
     * Seeds one office record and one department record with null start and end dates and the
     * user's current values, so later changes have a starting entry.
     */
    private void createInitialFieldHistory(User user) {
        Preconditions.checkNotNull(user, "User must not be null");

        UserFieldHistory ufhOffice = new UserFieldHistory(user, null, null,
                UserFieldType.OFFICE, user.getOffice());
        UserFieldHistory ufhDepartment = new UserFieldHistory(user, null, null,
                UserFieldType.DEPARTMENT, user.getDepartment());

        userFieldHistoryDAO.save(ufhOffice);
        userFieldHistoryDAO.save(ufhDepartment);
    }

    /**
     * Looks up a localised message under a "UserManager."-prefixed key and appends it to the
     * task's status log.
     */
    private void appendStatus(TaskStatus status, String msgKey, String... args) {
        status.appendStatusMessage(Messages.getString(getClass(), "UserManager." + msgKey, args));
    }

    /**
     * Throws ServiceException naming the user when the lookup returns null.
     */
    private User getExistingUser(String username) throws ServiceException {
        User user = getUser(username);
        if (user == null) {
            throw new ServiceException("Unknown user: " + username);
        }
        return user;
    }

    /**
     * Exposes the shared operation-state collaborator so tests can drive bulk-creation state.
     */
    @Override
    @VisibleForTesting
    public UserOperationState getUserOperationState() {
        return userOperationState;
    }

    // Result status of a user creation request.
    public static class UserCreationEnum extends org.apache.commons.lang.enums.Enum {
        /**
         * Flags per constant, in constructor order userExists, userCreated, allowUsage: CREATED is
         * true, true, true; EXISTS is true, false, true; NOT_CREATED_DENY is all false;
         * NOT_CREATED_ALLOW allows usage only.
         */
        public static final UserCreationEnum CREATED = new UserCreationEnum("CREATED", true, true, true);
        public static final UserCreationEnum EXISTS = new UserCreationEnum("EXISTS", true, false, true);
        public static final UserCreationEnum NOT_CREATED_DENY = new UserCreationEnum("NOT_CREATED_DENY", false, false, false);
        public static final UserCreationEnum NOT_CREATED_ALLOW = new UserCreationEnum("NOT_CREATED_ALLOW", false, false, true);

        /**
         * These three flags are set only through the constructor's setter calls.
         */
        private boolean userExists;
        private boolean userCreated;
        private boolean allowUsage;
        private static final long serialVersionUID = 6827461995162450814L;

        /**
         * The name is handed to the commons-lang Enum superclass, which uses it as the constant's
         * name.
         */
        public UserCreationEnum(String name, boolean userExists, boolean userCreated, boolean allowUsage) {
            super(name);
            this.setUserExists(userExists);
            this.setUserCreated(userCreated);
            this.setAllowUsage(allowUsage);
        }

        public boolean isUserExists() {
            return userExists;
        }

        public void setUserExists(boolean userExists) {
            this.userExists = userExists;
        }

        public boolean isUserCreated() {
            return userCreated;
        }

        public void setUserCreated(boolean userCreated) {
            this.userCreated = userCreated;
        }

        public boolean isAllowUsage() {
            return allowUsage;
        }

        public void setAllowUsage(boolean allowUsage) {
            this.allowUsage = allowUsage;
        }
    }
}
