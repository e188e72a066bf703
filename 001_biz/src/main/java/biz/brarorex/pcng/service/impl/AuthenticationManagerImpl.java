/*
 * Decides who may use the server and what they may do. It checks passwords, cards with optional
 * PINs, OAuth2 logins from Google and Microsoft, a shared secret file, and the caller's network
 * address against per-endpoint allow lists. Password logins first go through resolveUser, which
 * maps aliases and email forms to a username. They then try the built-in admin, a subscription
 * check, the internal authenticator and finally the user directory. Admin users and groups are
 * stored as comma-separated names in configuration, each with a serialized rights list in its
 * "admin-access-rights" attribute; getUserRights and the limit-access methods combine both.
 */
package biz.brarorex.pcng.service.impl;

import static biz.brarorex.pcng.domain.access.AccessRight.CanAccessRemoteSupportSection;
import static biz.brarorex.pcng.domain.access.AccessRight.CanAccessSharedAccountSection;
import static biz.brarorex.pcng.service.NotificationUtils.getGlobalEmailAddressSuffix;
import static com.google.common.base.Strings.nullToEmpty;
import static java.util.Collections.emptySet;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;
import static org.apache.commons.lang.StringUtils.trimToNull;

import biz.brarorex.pcng.common.SharedSecret;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserDetailsAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.authentication.InternalPasswordAuthenticator;
import biz.brarorex.pcng.service.oauth2.OAuth2AuthenticationResponse;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.service.userSync.azureAD.MicrosoftLoginAuth;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginAuth;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.IPAddressChecker;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.web.LoginType;

import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that holds no per-user state. The only mutable members are the
 * allowed-address parse cache and the configuration lists that the synchronized admin methods
 * rewrite.
 */
@Service("authenticationManager")
public class AuthenticationManagerImpl implements AuthenticationManager {

  private static final Logger logger = LoggerFactory
      .getLogger(AuthenticationManagerImpl.class);
  /**
   * File name looked up inside the server data path each time a shared secret is checked. A
   * missing file means no secret can match.
   */
  private static final String SHARED_SECRET_FILE = "pc-shared-secret.dat";

  private final ApplicationLogManager applicationLogManager;
  private final ConfigManager configManager;
  private final GroupManager groupManager;
  private final UserManager userManager;
  private final PrinterManager printerManager;
  private final UserCoordinator userCoordinator;
  private final ServerConfig serverConfig;
  private final UserDirectoryFactory userDirectoryFactory;
  private final GoogleLoginAuth googleLoginAuth;
  private final MicrosoftLoginAuth microsoftLoginAuth;
  private final InternalPasswordAuthenticator internalAuthenticator;
  private final SubscriptionsStateManager subscriptionsStateManager;

  /**
   * Caches the parsed form of each allowed-address CSV, keyed by the raw config string. A changed
   * setting therefore becomes a new key rather than a stale hit. Entries expire one day after
   * their last access.
   */
  private final LoadingCache<String, List<String>> parsedAllowedAddresses = CacheBuilder.newBuilder()
      .expireAfterAccess(1, TimeUnit.DAYS)
      .build(
          new CacheLoader<String, List<String>>() {
            @Override
            public List<String> load(String addressesCsv) {
              logger.debug("Parsing allowed address list: {}", addressesCsv);
              // A blank list or a lone "*" parses to an empty list. authenticateNetworkAddress
              // treats an empty list as "allow every address".
              if (isBlank(addressesCsv) || addressesCsv.equals("*")) {
                return Collections.emptyList();
              }

              return Splitter.on(',')
                  .trimResults()
                  .omitEmptyStrings()
                  .splitToList(addressesCsv);
            }
          }
      );

  /**
   * Single shared success response, returned for every passing shared-secret and address check.
   */
  private static final AuthenticationResponse ALLOWED = new AuthenticationResponse(true, "");

  /**
   * Spring injects all collaborators. The constructor only stores them and does no lookups, so the
   * bean can be built before configuration is loaded.
   */
  @Autowired
  public AuthenticationManagerImpl(
      final ConfigManager configManager, final GroupManager groupManager,
      final UserManager userManager, final PrinterManager printerManager,
      final UserCoordinator userCoordinator, final ServerConfig serverConfig,
      final ApplicationLogManager applicationLogManager, final GoogleLoginAuth googleLoginAuth,
      final MicrosoftLoginAuth microsoftLoginAuth,
      final InternalPasswordAuthenticator internalAuthenticator,
      final UserDirectoryFactory userDirectoryFactory,
      final SubscriptionsStateManager subscriptionsStateManager
  ) {
    this.applicationLogManager = applicationLogManager;
    this.configManager = configManager;
    this.groupManager = groupManager;
    this.userManager = userManager;
    this.printerManager = printerManager;
    this.userCoordinator = userCoordinator;
    this.serverConfig = serverConfig;
    this.googleLoginAuth = googleLoginAuth;
    this.microsoftLoginAuth = microsoftLoginAuth;
    this.internalAuthenticator = internalAuthenticator;
    this.userDirectoryFactory = userDirectoryFactory;
    this.subscriptionsStateManager = subscriptionsStateManager;
  }

  @Override
  public AuthenticationResponse authenticateSharedSecret(String sharedSecret) {
    // Only the secret's length is logged, never its value, and defaultString keeps a null input
    // from throwing here.
    if (logger.isDebugEnabled()) {
      logger.debug("Authenticating Shared Secret. Length: {}",
          defaultString(sharedSecret).length());
    }

    // Rejects blank input before the file is read. Without this, a blank input could compare equal
    // to an empty server secret.
    if (isBlank(sharedSecret)) {
      return new AuthenticationResponse(false, "Invalid secret");
    }

    // Stays null if the file is missing or unreadable. Any non-blank input then fails the
    // comparison below, because StringUtils.equals is false against null.
    String serversSecret = null;
    try {
      // The file is re-read on every call, so changes to the secret take effect without a restart.
      File f = new File(serverConfig.getDataPath(), SHARED_SECRET_FILE);
      if (f.exists()) {
        SharedSecret secret = new SharedSecret(f);
        serversSecret = secret.getSecret();
      } else {
        logger.debug("Could not find server's shared secret.");
      }
    } catch (Exception e) {
      logger.error("Unable to load server's shared secret file", e);
    }

    // Only logs; the comparison below still decides the result.
    if (isBlank(serversSecret)) {
      logger.error("Invalid server secret");
    }
    return StringUtils.equals(sharedSecret, serversSecret) ? ALLOWED
        : new AuthenticationResponse(false, "Invalid shared secret");
  }

  /**
   * <pre>
   * Resolve a username that may be in any of these formats to a real username.
   * 1) aliased username
   * 2) email of a user
   * 3) {username}@{email-suffix}
   * </pre>
   */
  @Override
  public String resolveUser(String username) {
    // An alias is applied first, so the email and suffix checks below test the aliased name, not
    // the raw input.
    String aliasedName = userManager.aliasToUsername(username);
    if (aliasedName != null) {
      username = aliasedName;
    }

    if (username.contains("@")) { // Looks like an email or UPN.
      User u;

      // With UPN-as-username enabled, a name containing "@" that is itself a stored username wins
      // over any email match.
      if (configManager.getBoolean("user-source.ad.upn-as-username")) {
        u = userManager.getUser(username);
        if (u != null) {
          logger.debug("Logging in using UPN: {}", username);
          return username;
        }
      }

      u = userManager.getUserByEmail(username);
      if (u != null) {
        logger.debug("Logging in using email address: {}, username: {}",
            username, u.getUserName());
        return u.getUserName();
      }

      String emailSuffix = trimToNull(getGlobalEmailAddressSuffix(configManager));
      String emailAddressParts[] = username.split("@");
      String emailSuffixParts[] = isNotBlank(emailSuffix) ? emailSuffix.split("@") : new String[0];
      if (emailSuffixParts.length > 1 && emailAddressParts.length > 1 && emailAddressParts[1]
          .equalsIgnoreCase(emailSuffixParts[1])) {
        u = userManager.getUser(emailAddressParts[0]);
        if (u != null) {
          logger.debug(
              "Logging in using <username>@<emailsuffix> format: {}, username: {}",
              username, u.getUserName());
          return u.getUserName();
        }
      }
    }

    // Falls back to the (possibly aliased) input unchanged when nothing matched. Callers can
    // therefore receive a name that does not exist.
    return username;
  }

  @Override
  public UserAuthenticationResponse authenticateUser(@Nullable String networkUserName,
      @Nullable String password) {
    return authenticateUser(networkUserName, password, false);
  }

  @Override
  public UserAuthenticationResponse authenticateUser(@Nullable String networkUserName,
      @Nullable String password, boolean expiredSubscriptionUserLogin) {
    logger.debug("Authenticating user: {}", networkUserName);

    // Nulls become empty strings so resolveUser and the authenticators never see null.
    networkUserName = resolveUser(nullToEmpty(networkUserName));
    password = nullToEmpty(password);

    // The built-in admin is checked before the subscription test, so that account can still sign
    // in when subscriptions have lapsed.
    UserAuthenticationResponse response =
        authenticateBuiltInAdmin(networkUserName, password)
            ? UserAuthenticationResponse.success(networkUserName)
            : UserAuthenticationResponse.fail("");

    if (response.isValid()) {
      logger.debug("User authenticated with admin username and password");
      return response;
    }

    // Everyone else is refused while subscriptions are expired, unless the caller set
    // expiredSubscriptionUserLogin.
    if (!expiredSubscriptionUserLogin && hasExpiredSubscriptions()) {
      return UserAuthenticationResponse.fail(
          Messages.getString(getClass(), Locale.getDefault(),
              "AuthenticationManagerImpl.subscriptions-expired"));
    }

    // Continue with local/external auth
    UserAuthenticationResponse localAuthentication =
        this.internalAuthenticator.authenticate(networkUserName, password);
    // A null result from the internal authenticator means it does not handle this user. Any
    // non-null result, valid or not, is final and the directory is not consulted.
    if (localAuthentication != null) {
      logger.debug("Completed local authentication: {}", localAuthentication);
      return localAuthentication;
    }

    logger.debug("Continue authentication against user directory...");
    return userCoordinator.authenticateDirectoryUser(networkUserName, password);
  }

  /**
   * True only in subscription licensing mode with no active subscription. Other licence modes
   * never count as expired.
   */
  private boolean hasExpiredSubscriptions() {
    return LicenseUtils.isSubscriptionMode(configManager)
        && !subscriptionsStateManager.hasActiveSubscriptions();
  }

  @Override
  public UserAuthenticationResponse authenticateUserUsingPasswordOrPin(
      @Nullable String networkUserName, @Nullable String password) {

    // Both values are required here, unlike authenticateUser, which accepts nulls and blanks.
    if (isBlank(networkUserName) || isBlank(password)) {
      logger.debug("Both username and password field required");
      return UserAuthenticationResponse.fail("Both username and password field required");
    }

    UserAuthenticationResponse authenticationResponse =
        authenticateUser(networkUserName, password);
    // On any failed password result, whatever its cause, the same secret is retried as a PIN. The
    // username is resolved again because authenticateUser's resolved name is not returned on
    // failure.
    if (!authenticationResponse.isValid()) {
      return internalAuthenticator
          .authenticationUserUsingPin(resolveUser(networkUserName), password);
    }
    return authenticationResponse;
  }

  @Override
  public UserDetailsAuthenticationResponse authenticateUserWithDetails(
      @Nullable final String networkUserName, @Nullable final String password) {

    UserAuthenticationResponse authenticationResponse =
        authenticateUser(networkUserName, password);
    if (authenticationResponse.isValid()) {
      // The real username comes from the response, which may differ from the input after alias or
      // email resolution.
      String realUserName = authenticationResponse.getRealUserName();

      logger.debug("Getting authenticated user details: {}", realUserName);
      User user = userManager.getUser(realUserName);
      // An authenticated user with no local record, for example one known only to the directory,
      // may be created or allowed on demand.
      if (user == null) {
        return createAuthenticatedUserIfRequired(realUserName);
      }
      return UserDetailsAuthenticationResponse.success(user.toUserDetails());
    }

    return UserDetailsAuthenticationResponse.fail(authenticationResponse.getError());
  }


  @Override
  public CardAuthenticationResponse authenticateUserWithCard(@Nullable String cardNo,
      @Nullable String pin, boolean pinRequired, String cardRegex) {

    // The subscription check comes first, so no card or PIN work is done while subscriptions are
    // expired.
    if (hasExpiredSubscriptions()) {
      return CardAuthenticationResponse.fail(
          Messages.getString(getClass(), Locale.getDefault(),
              "AuthenticationManagerImpl.subscriptions-expired"));
    }

    // Card numbers and PINs are trimmed, and blank values become null.
    cardNo = trimToNull(cardNo);
    if (cardNo == null) {
      logger.debug("Card/ID required");
      return CardAuthenticationResponse.fail();
    }

    pin = trimToNull(pin);
    // When a PIN is not required, pin may stay null; it is only compared in the pinRequired branch
    // below.
    if (pinRequired && pin == null) {
      logger.debug("Pin required");
      return CardAuthenticationResponse.fail();
    }

    // The first capture group of cardRegex replaces the card number. For example, "(\d{6})"
    // applied to "ID123456X" yields "123456". find() searches anywhere in the string, so the
    // pattern needs its own anchors to match the whole value.
    if (isNotBlank(cardRegex)) {
      try {
        Pattern re = Pattern.compile(cardRegex);
        Matcher m = re.matcher(cardNo);
        // groupCount counts groups in the pattern itself, whether or not it matches. A pattern
        // without a group is logged and the card number is used as typed.
        if (m.groupCount() < 1) {
          applicationLogManager
              .logRaw("", ApplicationLogLevelEnum.WARNING,
                  "Card number regex: "
                      + cardRegex
                      + " does not contain a capture group.");
        } else if (m.find()) {
          // A group that matched only whitespace is ignored, and the original card number is kept.
          String match = trimToNull(m.group(1));
          if (match != null) {
            logger.debug("Regex extracted: {} from card number: {}", match, cardNo);
            cardNo = match;
          }
        } else {
          logger.debug("Card number regex: {} did not match: {}", cardRegex, cardNo);
        }
      } catch (PatternSyntaxException pse) {
        // An invalid pattern is logged to the application log and the card number is used as
        // typed, so a bad setting does not block card logins.
        applicationLogManager
            .logRaw("", ApplicationLogLevelEnum.WARNING,
                "Invalid card number regex: "
                    + cardRegex
                    + ". Error: "
                    + pse.getMessage());
      }
    }

    User u = userManager.getUserByCardNumber(cardNo);

    // Retry with the track start/end markers stripped.
    if (u == null && cardNo.length() > 2 && cardNo.startsWith(";")
        && cardNo.endsWith("?")) {
      cardNo = cardNo.substring(1, (cardNo.length()) - 1);
      u = userManager.getUserByCardNumber(cardNo);
      if (u != null) {
        logger.debug("Using card without track markers");
      }
    }

    // Allow authentication using card strings that have had a checksum removed.
    if (u == null && cardNo.contains("=")) {
      // The last "=" is used. For example, ";123=9?" becomes "123=9" after the marker step, then
      // "123" here. "1=2=3" retries as "1=2".
      int eqIndex = cardNo.lastIndexOf('=');
      if (eqIndex >= 0) {
        final String cardWithoutChecksum = cardNo.substring(0, eqIndex);
        // Skips a lookup for inputs such as "=99", which would otherwise search for an empty card
        // number.
        if (isNotBlank(cardWithoutChecksum)) {
          u = userManager.getUserByCardNumber(cardWithoutChecksum);
          if (u != null) {
            logger.debug("Using card with checksum removed");
          }
        }
      }
    }

    if (u == null) {
      return CardAuthenticationResponse.fail();
    }

    // The PIN is checked only after a user is found, and a user without a PIN always fails when
    // one is required.
    if (pinRequired) {
      if (!u.isCardPin()) {
        logger.debug("User does not have pin defined");
        return CardAuthenticationResponse.fail();
      }

      if (!u.isCardPinMatch(pin)) {
        logger.debug("Pin mismatch");
        return CardAuthenticationResponse.fail();
      }
    }

    return CardAuthenticationResponse.success(u.getUserName());
  }

  @Override
  public AccessRightList getUserRights(final String networkUsername) {
    // Rights accumulate into one list. The release station and registered-user checks below run
    // for the built-in admin too.
    AccessRightList rights = new AccessRightList();

    // The name is normalised before every check, so the config lists and user lookups see the same
    // form.
    String userName = userManager.normaliseNetworkUsername(networkUsername);

    if (isBuiltInAdminUser(userName)) {
      rights.add(AccessRight.Administrator);
      rights.add(AccessRight.getAllAdminPermissions());
    } else {
      User u = userManager.getUser(userName);

      // An unknown non-admin user returns an empty list at once and skips the release-station
      // checks, even if the name is listed in those config lists.
      if (u == null) {
        logger.debug("Unknown user: {} no rights.", userName);
        return rights;
      }

      // Combines the user's own admin rights with those of every configured admin group the user
      // belongs to.
      rights.add(getDirectUserRights(u));

      List<Group> userAdminGroups = getAdminGroups(u);
      if (!userAdminGroups.isEmpty()) {
        for (Group g : userAdminGroups) {
          rights.add(getDirectGroupRights(g));
        }
      }
    }

    if (isReleaseStationManager(userName)) {
      rights.add(AccessRight.ReleaseStationManager);
    }

    // Being a release station manager implies the close-full-screen right, even when the user is
    // not in that separate list.
    if (rights.hasAccessRight(AccessRight.ReleaseStationManager)
        || canCloseFullScreenReleaseStation(userName)) {
      rights.add(AccessRight.ReleaseStationCloseFullScreen);
    }

    // The built-in admin gains RegisteredUser only if a user record with that name exists.
    if (isRegisteredUser(userName)) {
      rights.add(AccessRight.RegisteredUser);
    }

    logger.debug("User: {} has rights: {}", userName, rights);
    return rights;
  }

  @Override
  public Set<String> getLimitAccessToGroups(@Nullable User user) {
    // An empty result means "no restriction", not "no access". userHasWriteAccessToUser relies on
    // that reading.
    if (user == null) {
      return emptySet();
    }

    List<Group> adminGroups = getAdminGroups(user);
    Group.sortGroups(adminGroups);

    Set<String> limitGroups = Sets.newHashSet();

    // Only admin groups that grant the users section count. A single such group with no configured
    // limit makes the user unrestricted, whatever the other groups say.
    for (Group g : getAdminGroups(user)) {
      AccessRightList rights = getDirectGroupRights(g);
      if (rights.hasAccessRight(AccessRight.CanAccessUsersSection)) {
        String groupLimitGroups =
            g.getAttributes().getLongString("admin-limit-user-access-to-group");
        if (isNotBlank(groupLimitGroups)) {
          // Limits from several groups are unioned. For example, group A limited to "Staff" and
          // group B limited to "Students" give {"Staff", "Students"}.
          limitGroups.addAll(StringDataUtils.stringToListOfStrings(groupLimitGroups));
        } else {
          logger.debug(
              "Admin user: {} belongs to a admin group that has access to 'All users' group'",
              user.getUserName());
          return emptySet();
        }
      }
    }

    // The user's own limit adds to the group limits. A blank user limit with users-section rights
    // removes all restriction.
    if (isAdminUser(user.getUserName())) {
      AccessRightList rights = getDirectUserRights(user);
      if (rights.hasAccessRight(AccessRight.CanAccessUsersSection)) {
        String groups = user.getAttributes().getLongString("admin-limit-user-access-to-group");
        if (!isNotBlank(groups)) {
          logger.debug("Admin user: {} has access to 'All users' group'",
              user.getUserName());
          return emptySet();
        } else {
          limitGroups.addAll(StringDataUtils.stringToListOfStrings(groups));
        }
      }
    }

    if (!limitGroups.isEmpty()) {
      logger.debug("Limit access to user groups: {}", limitGroups);
    }
    return limitGroups;
  }

  @Nullable
  @Override
  public Set<String> getLimitAccessToPrintersOrDevices(@Nullable User user, String userAttribute,
      String groupAttribute) {
    // Here null means unrestricted, whereas getLimitAccessToGroups uses an empty set for the same
    // meaning.
    if (user == null) {
      return null;
    }

    Set<String> limitPrinters = Sets.newHashSet();

    // Every admin group of the user is consulted, with no access-right test. A blank attribute on
    // any of them returns null at once.
    for (Group group : getAdminGroups(user)) {
      String groupLimitPrinters = group.getAttributes().getLongString(groupAttribute, "");
      if (updatePrinterLimits(limitPrinters, groupLimitPrinters)) {
        return null;
      }
    }

    // A user who is neither an admin nor in an admin group gets an empty set, not null.
    if (isAdminUser(user.getUserName())) {
      String userLimitPrinters = user.getAttributes().getLongString(userAttribute, "");
      if (updatePrinterLimits(limitPrinters, userLimitPrinters)) {
        return null;
      }
    }

    return limitPrinters;
  }

  @Override
  public Optional<Set<Long>> getLimitAccessToSharedAccounts(@Nullable User user) {
    // Optional.empty() means unrestricted, while Optional.of(set) lists the allowed shared account
    // ids.
    if (user == null) {
      return Optional.empty();
    }

    Set<Long> sharedAccounts = Sets.newHashSet();

    // The user's own setting is checked before groups. An empty id set on either, combined with
    // the shared-account right, grants access to all accounts.
    if (isAdminUser(user.getUserName())) {
      AccessRightList rights = getDirectUserRights(user);
      if (rights.hasAccessRight(CanAccessSharedAccountSection)) {
        Set<Long> userSharedAccounts = user.getAdminLimitAccessToSharedAccountIds();
        if (userSharedAccounts.isEmpty()) {
          logger.debug("Admin user: {} has access to 'All shared accounts' group'",
              user.getUserName());
          return Optional.empty();
        } else {
          sharedAccounts.addAll(userSharedAccounts);
        }
      }
    }

    for (Group g : getAdminGroups(user)) {
      AccessRightList rights = getDirectGroupRights(g);
      if (rights.hasAccessRight(CanAccessSharedAccountSection)) {
        Set<Long> groupSharedAccounts = g.getAdminLimitAccessToSharedAccountIds();
        if (!groupSharedAccounts.isEmpty()) {
          sharedAccounts.addAll(groupSharedAccounts);
        } else {
          logger.debug(
              "Admin user: {} belongs to a admin group that has access to 'All shared accounts' group'",
              user.getUserName());
          return Optional.empty();
        }
      }
    }

    if (!sharedAccounts.isEmpty()) {
      logger.debug("Limit access to shared accounts: {}", sharedAccounts);
    }

    // The collected ids are returned as an immutable copy, so callers cannot change the working
    // set.
    return Optional.of(ImmutableSet.copyOf(sharedAccounts));
  }

  @Override
  public List<Group> getAdminGroups() {
    // Group names are split on commas with any surrounding whitespace. Blank entries are skipped
    // and names with no matching group are silently dropped, so the result can be shorter than the
    // config list.
    final String adminGroupsCSV = configManager.getLongString("auth.admin-groups", "");

    return Stream.of(adminGroupsCSV.split("\\s*,\\s*"))
        .filter(StringUtils::isNotBlank)
        .map(groupManager::getGroup)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public Set<String> getUserGroups(String userName) {
    logger.debug("finding groups for user : {} ", userName);

    User user = userManager.getUser(userName);
    if (user == null) {
      logger.error("Can not find user : {}", userName);
      return emptySet();
    }

    // Null or empty membership both give an empty set.
    final List<Group> groups = groupManager.getUsersGroups(user);
    if (groups == null || groups.isEmpty()) {
      return emptySet();
    }

    return groups.stream().map(Group::getGroupName).collect(Collectors.toSet());
  }

  @Override
  public List<User> getAdminUsers() {
    // Same parsing as getAdminGroups. Names without a user record are dropped, unlike
    // getAdminUserNames, which keeps every name.
    final String adminUsersCSV = configManager.getLongString("auth.admin-users", "");

    return Stream.of(adminUsersCSV.split("\\s*,\\s*"))
        .filter(StringUtils::isNotBlank)
        .map(userManager::getUser)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public synchronized void renameAdminInList(@Nullable User u, String oldUserName) {
    if (u == null || isBlank(u.getUserName())) {
      logger.warn(
          "Could not rename the admin {} in the auth.admin-users list",
          oldUserName);
      return;
    }

    List<String> adminUserNames = getAdminUserNames();
    // Renames only when the new name is absent and the old one present, so the list never gains a
    // duplicate. The new name goes to the end of the list.
    if (!adminUserNames.contains(u.getUserName()) && adminUserNames.contains(oldUserName)) {
      adminUserNames.add(u.getUserName());
      adminUserNames.remove(oldUserName);

      configManager.setLongString("auth.admin-users", StringUtils.join(adminUserNames, ","));
    }
  }

  @Override
  public synchronized void addAdminUser(User u) {
    List<User> adminUsers = getAdminUsers();
    // The duplicate test relies on User.equals. Names without a user record are not carried into
    // the rewritten list, because getAdminUsers drops them.
    if (!adminUsers.contains(u)) {
      adminUsers.add(u);


      final String names = adminUsers.stream()
          .map(User::getUserName).collect(Collectors.joining(","));

      configManager.setLongString("auth.admin-users", names);

      // By default admins have all rights except access to the remote support
      final AccessRightList accessRightList = new AccessRightList();
      accessRightList.add(AccessRight.Administrator);
      accessRightList.add(AccessRight.getAllAdminPermissions());
      accessRightList.remove(CanAccessRemoteSupportSection);
      u.getAttributes()
          .setLongString("admin-access-rights",
              accessRightList.toSerializedString(), 1000);
      userManager.saveUser(u);
    }
  }

  @Override
  public synchronized void removeAdminUser(long userId) {
    User u = userManager.getUserById(userId);
    if (u == null) {
      logger.warn("Could not remove an admin from the auth.admin-users list");
      return;
    }

    List<String> adminUserNames = getAdminUserNames();
    if (adminUserNames.contains(u.getUserName())) {
      // Only the user whose name is listed is removed. Their rights attribute is then blanked so
      // stale rights are not kept on the record.
      adminUserNames.remove(u.getUserName());

      configManager.setLongString("auth.admin-users", StringUtils.join(adminUserNames, ","));

      u.getAttributes().setLongString("admin-access-rights", "", 1000);
      userManager.saveUser(u);
    }
  }

  @Override
  public synchronized void addAdminGroup(Group g) {
    List<Group> adminGroups = getAdminGroups();
    // The duplicate test relies on Group.equals. Group names that no longer resolve are not
    // written back.
    if (!adminGroups.contains(g)) {
      adminGroups.add(g);

      List<String> groupNames = Lists.newArrayList();
      groupNames.addAll(adminGroups.stream().map(Group::getGroupName).toList());

      configManager.setLongString("auth.admin-groups", StringUtils.join(groupNames, ","));

      // Admin Groups have all rights to manage by default
      AccessRightList accessRightList = new AccessRightList();
      accessRightList.add(AccessRight.getAllAdminPermissions());

      g.getAttributes()
          .setLongString("admin-access-rights",
              accessRightList.toSerializedString(),
              255);

      groupManager.saveGroup(g);
    }
  }

  @Override
  public synchronized void removeAdminGroup(Group g) {
    List<Group> adminGroups = getAdminGroups();
    if (adminGroups.contains(g)) {
      adminGroups.remove(g);

      List<String> groupNames = Lists.newArrayList();
      groupNames.addAll(adminGroups.stream().map(Group::getGroupName).toList());

      configManager.setLongString("auth.admin-groups", StringUtils.join(groupNames, ","));

      // Blanking the attribute on removal means a later re-add starts from the defaults above.
      g.getAttributes()
          .setLongString("admin-access-rights", "",
              255);

      groupManager.saveGroup(g);
    }
  }

  @Override
  public boolean isBuiltInAdminUser(@Nullable String userName) {
    String defaultAdminUser = serverConfig.getAdminUserName();

    // The comparison is case-insensitive and trimmed, so " ADMIN " matches "admin". A null name
    // compares as an empty string.
    return defaultAdminUser.equalsIgnoreCase(trimToEmpty(userName));
  }

  @Override
  public List<String> getAdminUserNames() {
    // Returns the raw configured names, whether or not a user record exists. The rename and remove
    // methods edit this list and write it back.
    final String adminUsersCSV = configManager.getLongString("auth.admin-users", "");

    return Stream.of(adminUsersCSV.split("\\s*,\\s*"))
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.toList());
  }

  @Override
  public AuthenticationResponse authenticateProviderAddress(final String address) {
    return authenticateNetworkAddress(address,
        "auth.providers.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateAdminAddress(final String address) {
    return authenticateNetworkAddress(address,
        "auth.admin.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateWebServicesApiAddress(final String address) {
    return authenticateNetworkAddress(address,
        "auth.webservices.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateAccountApiAddress(final String address) {
    // The enable flag is tested before the address, so a disabled account API is refused even from
    // allowed or loopback addresses.
    boolean enabled = configManager.getBoolean("auth.account-api.enabled");
    if (!enabled) {
      return new AuthenticationResponse(false, "Account server not enabled");
    }

    return authenticateNetworkAddress(address,
        "auth.account-api.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateReleaseStationAddress(final String address) {
    return authenticateNetworkAddress(address,
        "auth.release-station.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateClientAddress(final String address) {
    return authenticateNetworkAddress(address, "auth.clients.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateDeviceAddress(final String address) {
    return authenticateNetworkAddress(address, "auth.devices.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateSiteServerAddress(final String address) {
    return authenticateNetworkAddress(address, "auth.site.allowed-addresses");
  }

  @Override
  public AuthenticationResponse authenticateNetProviderAddress(final String address) {
    return authenticateNetworkAddress(address, "auth.net-provider.allowed-addresses");
  }

  @Override
  public void addAccessRightToAdminUser(String userName, AccessRight accessRight) {
    // Does nothing for non-admins, for admins who already hold the right (including through a
    // group), and for names without a user record, such as the built-in admin.
    if (!isAdminUser(userName)) {
      return;
    }
    if (getUserRights(userName).hasAccessRight(accessRight)) {
      return;
    }

    User user = userManager.getUser(userName);
    if (user == null) {
      return;
    }

    String userRights = user.getAttributes().getLongString("admin-access-rights", "");
    // A blank attribute stands for the default full admin rights. Writing the defaults explicitly
    // with the new right keeps them, whereas storing the new right alone would shrink the user to
    // that one right.
    if (isBlank(userRights)) {
      final AccessRightList accessRightList = new AccessRightList();
      accessRightList.add(AccessRight.Administrator);
      accessRightList.add(AccessRight.getAllAdminPermissions());
      accessRightList.add(accessRight);
      user.getAttributes().setLongString("admin-access-rights",
          accessRightList.toSerializedString(), 1000);
    } else {
      // Appends ",<right>" using the right's string form to the existing serialized list.
      user.getAttributes().setLongString("admin-access-rights",
          userRights + "," + accessRight, 1000);
    }
    userManager.saveUser(user);
  }

  @Override
  public boolean userHasReadAccessToUser(final LoginType loginType, final String actorUsername,
      final String targetUsername) {
    // Self-access is checked first, so even a User login can read its own record.
    if (actorUsername.equals(targetUsername)) {
      return true;
    }

    if (isBuiltInAdminUser(actorUsername)) {
      return true;
    }

    // After the self and built-in admin checks, the login type alone decides read access; a User
    // login is refused for anyone else. Any type not listed here is logged and refused.
    switch (loginType) {
      case Admin:
      case ReleaseStation:
      case WebCashier:
      case CentralReports:
        return true;
      case User:
        return false;
      default:
        logger.error("FIXME: unexpected login type {} trying to read user record", loginType);
        return false;
    }
  }

  @Override
  public boolean userHasReadAccessToUser(final LoginType loginType, final User actor,
      final User target) {
    return userHasReadAccessToUser(loginType, actor.getUserName(), target.getUserName());
  }

  @Override
  public boolean userHasWriteAccessToUser(final String actorUsername,
      final String targetUsername) {
    // The self and built-in admin shortcuts run before the lookups, so the built-in admin needs no
    // user record.
    if (actorUsername.equals(targetUsername)) {
      return true;
    }

    if (isBuiltInAdminUser(actorUsername)) {
      return true;
    }

    // Unknown actor or target names throw ServiceException instead of returning false.
    final User actor = userManager.getUser(actorUsername);
    if (actor == null) {
      throw new ServiceException("User not found: " + actorUsername);
    }

    final User target = userManager.getUser(targetUsername);
    if (target == null) {
      throw new ServiceException("User not found: " + targetUsername);
    }

    return userHasWriteAccessToUser(actor, target);
  }

  @Override
  public boolean userHasWriteAccessToUser(User actor, User target) {
    if (actor.equals(target)) {
      return true;
    }

    // The CanEditUsers right is required even before group limits are considered.
    if (!getUserRights(actor.getUserName()).hasAccessRight(AccessRight.CanEditUsers)) {
      logger.debug("Denying user \"{}\" write access to user \"{}\".",
          actor.getUserName(), target.getUserName());
      return false;
    }

    // Process group restrictions.
    final Set<String> limitGroups = getLimitAccessToGroups(actor);
    // An empty set means unrestricted, as produced by getLimitAccessToGroups.
    if (limitGroups.isEmpty()) {
      return true; // No group restrictions exist.
    }

    // Membership in any one limit group is enough. For example, with limits {"Staff", "Students"},
    // a target in "Students" is writable.
    for (String limitGroup : limitGroups) {
      if (userManager.isUserMemberOfGroup(target, limitGroup)) {
        return true;
      }
    }

    logger.debug("Denying user \"{}\" write access to user \"{}\". "
            + "\"{}\" can only edit users in groups \"{}\".",
        actor.getUserName(), target.getUserName(), actor.getUserName(), limitGroups);
    return false;
  }

  @Override
  public boolean authenticateBuiltInAdmin(final String username, final String password) {
    return authenticateBuiltInAdmin(username, password, false);
  }

  @Override
  public boolean authenticateBuiltInAdmin(final String username, final String password,
      final boolean allowExactMatch) {
    // allowExactMatch is passed through unchanged, and the two-argument form always passes false.
    return userCoordinator.authenticateBuiltInAdmin(username, password, allowExactMatch);
  }

  private UserDetailsAuthenticationResponse createAuthenticatedUserIfRequired(
      final String realUserName) {
    // The built-in admin succeeds without a user record being created.
    if (isBuiltInAdminUser(realUserName)) {
      return UserDetailsAuthenticationResponse.success(realUserName, true);
    }

    UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(realUserName);
    // When no record exists afterwards, the user coordinator's setting decides between success by
    // name only and failure.
    if (!userCreation.isUserExists()) {
      if (userCreation.isAllowUsage()) {
        logger.debug("Allow usage for non existing user : {}", realUserName);
        return UserDetailsAuthenticationResponse.success(realUserName);
      } else {
        logger.debug("Deny usage for non existing user : {}", realUserName);
        return UserDetailsAuthenticationResponse
            .fail("Failed to find user: " + realUserName);
      }
    }

    logger.debug("Created authenticated user : {}", realUserName);
    // The record is re-read after creation to build full details. A missing record is still
    // treated as failure.
    User user = userManager.getUser(realUserName);
    if (user == null) {
      logger.debug("Deny usage for non existing user : {}", realUserName);
      return UserDetailsAuthenticationResponse.fail("Failed to find user: " + realUserName);
    }

    return UserDetailsAuthenticationResponse.success(user.toUserDetails());
  }

  private AccessRightList getDirectUserRights(final User u) {
    AccessRightList rights = new AccessRightList();

    // Non-admins get an empty list. Admins always get Administrator, plus either all admin
    // permissions when the attribute is blank or the parsed stored list.
    if (isAdminUser(u.getUserName())) {
      rights.add(AccessRight.Administrator);
      String userRights =
          u.getAttributes().getLongString("admin-access-rights", "");
      if (isBlank(userRights)) {
        logger.debug("Assigning default admin rights to admin user: {}", u.getUserName());
        rights.add(AccessRight.getAllAdminPermissions());
      } else {
        try {
          rights.parseAndAdd(userRights);
        } catch (IllegalArgumentException iae) {
          // A bad rights string is logged instead of thrown, so rights lookup and login still
          // complete, with at least Administrator.
          logger.error("Invalid admin rights list: {}", userRights);
        }
      }
    }
    return rights;
  }

  private AccessRightList getDirectGroupRights(final Group g) {
    AccessRightList rights = new AccessRightList();
    // Every admin group implies Administrator, whatever its stored rights.
    rights.add(AccessRight.Administrator);

    String groupRights =
        g.getAttributes().getLongString("admin-access-rights", "");
    try {
      rights.parseAndAdd(groupRights);
    } catch (IllegalArgumentException e) {
      logger.error("Invalid group admin rights: {}", groupRights);
    }

    return rights;
  }

  private boolean updatePrinterLimits(final Set<String> limitPrinters,
      @Nullable final String groupLimitPrinters) {
    // Returning true means "no limit, stop and report unrestricted". Callers then return null.
    if (isBlank(groupLimitPrinters)) {
      // No limit configured, so all can be shown
      return true;
    }

    // "group:Floor1" expands to the ids, as strings, of all printers and devices in that printer
    // group. Any other value is treated as a comma-separated id list, for example "12, 15" gives
    // {"12", "15"}.
    if (StringUtils.startsWith(groupLimitPrinters, "group:")) {
      String printerGroupName = StringUtils.remove(groupLimitPrinters, "group:");
      limitPrinters.addAll(
          getPrintersInPrinterGroup(printerGroupName).stream()
              .map(p -> Long.toString(p.getId()))
              .toList());
    } else {
      Collections.addAll(limitPrinters, groupLimitPrinters.split("\\s*,\\s*"));
    }

    return false;
  }

  private List<Printer> getPrintersInPrinterGroup(final String printerGroupName) {
    final PrinterFilter filter = new PrinterFilter();
    filter.setPrinterGroup(printerGroupName);
    // Both printers and devices in the group are collected, so a single limit covers both kinds.
    return Lists.newArrayList(
        Iterables.concat(printerManager.findPrinters(filter, null, true, -1, -1),
            printerManager.findDevices(filter, null, true, -1, -1))
    );
  }

  private List<Group> getAdminGroups(@Nullable User user) {
    if (user == null) {
      return Lists.newArrayList();
    }

    // Keeps only the configured admin groups the user belongs to, in configuration order, matched
    // by Group.equals.
    List<Group> userGroups = user.getGroups();
    return getAdminGroups().stream()
        .filter(userGroups::contains)
        .collect(Collectors.toList());
  }

  private boolean isAdminUser(String userName) {
    // Membership in the config list is case-insensitive; the built-in admin counts as an admin
    // even when it is not listed.
    String validUsers = configManager.getLongString("auth.admin-users", "");
    if (isUserNameInCSVList(userName, validUsers)) {
      logger.debug("{} is a nominated admin user.", userName);
      return true;
    }

    if (isBuiltInAdminUser(userName)) {
      logger.debug("{} is the built-in admin user.", userName);
      return true;
    }

    return false;
  }

  private boolean isUserNameInCSVList(@Nullable String testUserName, final String userList) {
    // Both sides are trimmed and lower-cased. For example, " ALICE " is found in "Alice, bob".
    final String userListNormalized = trimToEmpty(userList).toLowerCase();

    testUserName = trimToEmpty(testUserName);
    final String testUserNameNormalized = testUserName.toLowerCase();

    return Arrays.asList(userListNormalized.split("\\s*,\\s*"))
        .contains(testUserNameNormalized);
  }

  private boolean isRegisteredUser(String userName) {
    User u = userManager.getUser(userName);
    return u != null;
  }

  private boolean canCloseFullScreenReleaseStation(String userName) {
    String managers = configManager.getString("release-station.can-close-full-screen");
    return isUserNameInCSVList(userName, managers);
  }

  private boolean isReleaseStationManager(String userName) {
    // A user in this list gains the ReleaseStationManager right in getUserRights.
    String managers = configManager.getString("release-station.managers");
    return isUserNameInCSVList(userName, managers);
  }

  private AuthenticationResponse authenticateNetworkAddress(String address,
      String addressesConfigKey) {
    final String addresses = configManager.getLongString(addressesConfigKey, "");

    // The raw config string is the cache key, so each distinct setting is parsed once and then
    // reused.
    final List<String> allowedAddresses = parsedAllowedAddresses.getUnchecked(addresses);
    if (allowedAddresses.isEmpty()) {
      return ALLOWED; // no addresses configured
    }

    try {
      // Loopback callers are always allowed once a list is configured. InetAddress.getByName may
      // do a DNS lookup if given a host name.
      if (InetAddress.getByName(address).isLoopbackAddress()) {
        return ALLOWED;
      }
    } catch (UnknownHostException e) {
      // A lookup failure is only logged. The address is then checked against the list as given.
      logger.warn("Unexpected error when verifying if provided IP address in loop-back address.",
          e);
    }

    if (IPAddressChecker.isAddressMatchInSet(address, allowedAddresses)) {
      return ALLOWED;
    }

    logger.debug("Disallowed network request. Address: {} is not in allowed range: {}",
        address, addresses);
    return new AuthenticationResponse(false, "Address not in allowed range");
  }

  private OAuth2AuthenticationResponse resolveOAuth2User(final String email) {
    logger.debug("Resolving OAuth2 user: {}", email);

    // Even a valid SSO identity is refused while subscriptions are expired, using the message key
    // rather than resolved text.
    if (hasExpiredSubscriptions()) {
      logger.debug("No SSO if there are no active Subscriptions");
      return OAuth2AuthenticationResponse.unauthorized(
          "AuthenticationManagerImpl.subscriptions-expired", email);
    }

    // Resolve via the external user name, then via alias or email address.
    final String resolvedUsername = resolveOAuth2Username(email);
    if (resolvedUsername != null) {
      logger.debug("OAuth2 user '{}' resolved to: {}", email, resolvedUsername);
      return OAuth2AuthenticationResponse.success(resolvedUsername);
    }

    // Fall back to looking up the email in the user directory
    final BasicUserDetailsFromDir userDetails = userDirectoryFactory.getInstance()
        .getUserDetailsByEmail(email);
    logger.debug("Obtained user details from user source directory: {}", userDetails);

    if (userDetails != null) {
      logger.debug("OAuth2 user '{}' resolved to: {}", email, userDetails);
      // The directory username goes through resolveUser so any alias still applies.
      return OAuth2AuthenticationResponse.success(resolveUser(userDetails.getUserName()));
    }

    logger.warn("Login denied - unregistered user: {}", email);
    // Unauthorized means the identity was proven but matched no user. Unauthenticated, used by the
    // callers below, means the identity itself was not proven.
    return OAuth2AuthenticationResponse.unauthorized("Unknown user", email);
  }

  @Override
  public OAuth2AuthenticationResponse authenticateOAuth2UserIDToken(String idToken, String nonce,
      OAuth2Flow authFlow) {
    logger.debug("Authenticating OAuth2 user via ID token.");

    // ID tokens are accepted only for the two Microsoft flows, and other flows are refused before
    // any token work.
    if (authFlow != OAuth2Flow.MICROSOFT_LOGIN && authFlow != OAuth2Flow.MICROSOFT_USERNAME_LOGIN) {
      logger.debug("Authenticating via ID token is not supported for this OAuth flow");
      return OAuth2AuthenticationResponse.unauthenticated("Invalid auth flow");
    }

    String email = microsoftLoginAuth.authorizeLogin(authFlow, idToken, nonce);

    // A null email means the token was rejected. A non-null email still has to resolve to a local
    // user.
    if (email != null) {
      OAuth2AuthenticationResponse auth2Response = resolveOAuth2User(email);
      // Only resolution failures are written to the application log, with the email and product
      // edition.
      if (!auth2Response.isAuthorized()) {
        applicationLogManager.logWarn(getClass(), "AuthenticationManagerImpl.microsoft-login-fail-unknown-user",
            email, ApplicationInfo.getInstance().getApplicationEdition().toString());
      }
      return auth2Response;
    } else {
      logger.warn("Microsoft login denied - invalid/incomplete ID token");
      return OAuth2AuthenticationResponse.unauthenticated("Could not authenticate with Microsoft");
    }
  }

  @Override
  public OAuth2AuthenticationResponse authenticateOAuth2UserAuthCode(String requestUrl,
      String authCode, OAuth2Flow authFlow) {
    logger.debug("Authenticating OAuth2 user via auth code.");

    // Auth codes are accepted only for the two Google flows.
    if (authFlow != OAuth2Flow.GOOGLE_LOGIN && authFlow != OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE) {
      logger.debug("Authenticating via auth code is not supported for this OAuth flow");
      return OAuth2AuthenticationResponse.unauthenticated("Invalid auth flow");
    }

    // Exchanges the code for the account email, with null meaning the code was rejected.
    String email = googleLoginAuth.authorizeLogin(authCode, requestUrl);

    if (email != null) {
      OAuth2AuthenticationResponse auth2Response = resolveOAuth2User(email);
      if (!auth2Response.isAuthorized()) {
        applicationLogManager.logWarn(getClass(), "AuthenticationManagerImpl.google-login-fail-unknown-user",
            email, ApplicationInfo.getInstance().getApplicationEdition().toString());
      }
      return auth2Response;
    } else {
      logger.warn("Google login denied - invalid auth code");
      return OAuth2AuthenticationResponse.unauthenticated("Could not authenticate with Google");
    }
  }

  /**
   * Resolves an OAuth2 user.
   *
   * @param externalUserName the external name to resolve.
   * @return the resolved username, or null if none was found
   */
  @Nullable
  private String resolveOAuth2Username(final String externalUserName) {
    // An external-name match wins. The alias/email lookup runs only when it fails, and null is
    // returned when both fail.
    return resolveExternalUser(externalUserName)
        .map(BasicUserDetails::getUserName)
        .orElseGet(() -> resolveUserWithAliasOrEmail(externalUserName).orElse(null));
  }

  @Override
  public Optional<BasicUserDetails> resolveExternalUser(final String externalUserName) {
    logger.debug("Checking if user exists with external name: {}", externalUserName);

    // The primary external name is tried first and the secondary only when no user has that
    // primary name.
    final User user = Optional.ofNullable(userManager.getUserByExternalUserName(externalUserName))
        .orElseGet(() -> userManager.getUserBySecondaryExternalUserName(externalUserName));

    return Optional.ofNullable(user)
        .map(User::toUserDetails);
  }

  @Override
  public Optional<String> resolveUserWithAliasOrEmail(final String email) {
    logger.debug("Checking if user exists with alias/email: {}", email);

    final String resolvedUser = resolveUser(email);
    // An equal result, other than a UPN username match, means resolveUser found no alias or email
    // match.
    final boolean upnMatch = resolvedUser.equals(email)
        && configManager.getBoolean("user-source.ad.upn-as-username")
        && userManager.getUser(resolvedUser) != null;
    return resolvedUser.equals(email) && !upnMatch ? Optional.empty() : Optional.of(resolvedUser);
  }

  @Override
  public Optional<String> resolveUserUsingUserDirectory(String email) {
    // Unlike resolveOAuth2User, the directory name is returned without alias resolution.
    BasicUserDetailsFromDir userDetails = userDirectoryFactory.getInstance()
        .getUserDetailsByEmail(email);
    logger.debug("Obtained user details from user source directory: {}", userDetails);

    return Optional.ofNullable(userDetails).map(BasicUserDetails::getUserName);
  }

}
