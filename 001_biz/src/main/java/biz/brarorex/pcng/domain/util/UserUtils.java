package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.NetworkUtils;

import java.io.File;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserUtils {
  private static final Logger logger = LoggerFactory.getLogger(UserUtils.class);

  /**
   * The whole string must contain a dotted four-number address in round brackets, with spaces
   * allowed inside. The numbers are not range-checked.
   */
  private static final Pattern LPD_USERNAME_WITH_IP = Pattern.compile(
      ".*\\(\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*\\).*");
  /**
   * Matches user@domain where the domain has at least one dot and the last label is 2 to 7
   * letters.
   */
  private static final Pattern UPN_USERNAME =
      Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+" +
          "[a-zA-Z]{2,7}$");

  /**
   * Needs exactly eight hex groups of up to four digits, so exactly seven colons. Short forms such
   * as "fe80::1" do not match.
   */
  private static final Pattern LPD_USERNAME_WITH_IPV6 = Pattern.compile(
      ".*\\(\\s*([\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p" +
        "{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4})\\s*\\).*");

  /**
   * Home directory values are cut to this many characters after trimming.
   */
  public static final short USER_HOME_FOLDER_MAX_LENGTH = 255;

  private static final Pattern PRINT_DEPLOY_USERNAME = Pattern.compile("^(.*):user-token://(.*)$");
  // "robot:user-token://purl"

  private UserUtils() {
    // prevent instantiation.
  }

  public static boolean isUserInCollection(String userName, Collection<User> users) {
    User u = getUserFromCollection(userName, users);
    return u != null;
  }


  @Nullable
  public static User getUserFromCollection(String userName, Collection<User> users) {
    userName = normaliseUsername(userName);
    for (User user : users) {
      if (user.getUserName().equalsIgnoreCase(userName)) {
        return user;
      }
    }
    return null;
  }

  /**
   * @param userName user name to normalise
   * @return trimmed and lower cased, or null if it was only whitespace
   */

  @Nullable
  public static String normaliseUsername(@Nullable String userName) {
    return StringUtils.lowerCase(StringUtils.trimToNull(userName));
  }

  /**
   * @param cardNumber card number to normalise
   * @return trimmed and lower cased. If null then the same as empty string, and truncate to 100 chars if too long.
   * Do not return null.
   */

  public static String normaliseUserCardNumber(@Nullable String cardNumber) {
    return StringUtils.left(StringUtils.lowerCase(StringUtils.trimToEmpty(cardNumber)), 100);
  }

  /**
   * Normalise the network user name: applies the configured username regex, strips the domain
   * if that option is on, and converts full-width latin characters.
   *
   * @param networkUsername input network username
   * @return the normalised version but not lower cased
   */
  public static String normaliseNetworkUsername(String networkUsername,
                                                ConfigManager configManager,
                                                ApplicationLogManager appLogManager) {
    // Order matters: the regex extraction runs first, then domain stripping, then full-width
    // conversion. A null input returns null.
    String normalizedName = networkUsername;

    if (normalizedName == null) {
      return null;
    }

    Matcher m = getNormalizeNetworkUserNameMatcher(normalizedName, configManager, appLogManager);
    if (m != null && m.find()) {
      String normalizedNameBeforeRegex = normalizedName;
      // Group 1 holds the extracted username. If it trims to nothing, the original input is kept.
      normalizedName = StringUtils.trimToNull(m.group(1));
      logger.debug("Username filter regex, got username: {} from input: {}", normalizedName,
          normalizedNameBeforeRegex);
      if (normalizedName == null) {
        normalizedName = normalizedNameBeforeRegex;
      }
    }
    // The domain is kept when UPN or domain-qualified usernames are configured, because those
    // settings keep it as part of the username.
    if (configManager.getBoolean("system.normalize-network-username")
        && !(configManager.getBoolean("user-source.ad.upn-as-username"))
        && !(configManager.getBoolean("user-source.gsuite.username-with-domain"))) {
      normalizedName = NetworkUtils.stripDomainOffUsername(normalizedName);
    }

    normalizedName = normalizeFullWidthLatin(normalizedName);

    return normalizedName;
  }


  private static final Object REGEX_CACHE_LOCK = new Object();
  private static volatile Pattern _cachedNormalizedNetworkUserNameRegex;

  private static volatile String _cachedNormalizedNetworkUserNamePattern;

  /**
   * NB - Not checking if the feature is enabled here.
   *
   * @param networkUserName the username to match on
   * @return a matcher for the configured regex, or null if none is configured or it cannot be used
   */
  @Nullable
  private static Matcher getNormalizeNetworkUserNameMatcher(String networkUserName,
                                                            ConfigManager configManager,
                                                            ApplicationLogManager appLogManager) {
    // The compiled pattern is cached and only recompiled when the configured string changes.
    String userNameRegex =
        configManager.getString("system.normalize-network-username-regex");

    userNameRegex = StringUtils.trimToNull(userNameRegex);
    if (userNameRegex == null) {
      return null;
    }

    // The lock keeps the cached string and the compiled pattern updated together.
    synchronized (REGEX_CACHE_LOCK) {
      if (!userNameRegex.equals(_cachedNormalizedNetworkUserNamePattern)) {
        logger.debug("Compiling username filter regex: {}", userNameRegex);
        // The string is stored before compiling, so an invalid regex is warned about once per
        // configured value instead of on every call.
        _cachedNormalizedNetworkUserNamePattern = userNameRegex;

        try {
          _cachedNormalizedNetworkUserNameRegex = Pattern.compile(userNameRegex);
        } catch (PatternSyntaxException pse) {
          _cachedNormalizedNetworkUserNameRegex = null;
          appLogManager.logWarn(UserManager.class, "UserManagerImpl.invalid-network-username-regex",
              userNameRegex, pse.getMessage());
          logger.warn("Unable to compile username regex: {}. {}", userNameRegex, pse.getMessage()
              , pse);
        }
      }
    }

    Pattern cachedRegex = _cachedNormalizedNetworkUserNameRegex;
    if (cachedRegex == null) {
      return null;
    }

    Matcher m = cachedRegex.matcher(networkUserName);

    // A regex without a capturing group cannot supply group(1). The pattern is cleared but the
    // string stays cached, so later calls return null until the setting changes.
    if (m.groupCount() < 1) {
      appLogManager.logWarn(UserManager.class, "UserManagerImpl.no-group-in-network-username-regex"
          , userNameRegex);
      logger.warn("Network username regex does not contain a group:{}", userNameRegex);

      _cachedNormalizedNetworkUserNameRegex = null;
      return null;
    }
    return m;
  }


  /**
   * Retrieve the username to use as a user lookup from the print job source's user name on the
   * device. Surrounding round or square brackets are removed, and a trailing bracketed IP address
   * is cut off, e.g. "user (10.34.2.100)" gives "user".
   *
   * @param printUserName the user name as sent in print job from the device, but without any
   *        normalisation
   * @return for print deploy regular robot tasks: "username" for  "pc-robot-name:user-token://username". else
   * if no "()", then the entire thing.
   */
  @Nullable
  public static String extractUserNameFromPrintUserName(@Nullable String printUserName) {

    String name = StringUtils.trimToNull(printUserName);
    if (name == null) {
      return null;
    }

    // Print deploy names are resolved before any bracket handling.
    Matcher printDeployMatcher = PRINT_DEPLOY_USERNAME.matcher(printUserName);
    if (printDeployMatcher.matches()) {
      return printDeployMatcher.group(1);
    }

    // Names of two characters or fewer skip bracket and address stripping.
    if (name.length() > 2) {
      if (name.charAt(0) == '(' && name.charAt(name.length() - 1) == ')') {
        // string starts and ends with brackets
        name = name.substring(1, name.length() - 1);
      } else if (name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']') {
        // same for square brackets
        name = name.substring(1, name.length() - 1);
      }

      Matcher matcher = LPD_USERNAME_WITH_IP.matcher(name);
      if (matcher.matches()) {
        // if found an IP in brackets, the first "(" is a reliable guide
        int firstBracket = name.indexOf('(');
        if (firstBracket > 0) {
          name = name.substring(0, firstBracket);
        }
      }

      matcher = LPD_USERNAME_WITH_IPV6.matcher(name);
      if (matcher.matches()) {
        int firstBracket = name.indexOf('(');
        if (firstBracket > 0) {
          name = name.substring(0, firstBracket);
        }
      }
    }

    // Removes the space left by cutting at the bracket. An all-space result becomes null.
    name = StringUtils.trimToNull(name);
    return name;
  }

  /**
   * Extract the user token URI that is sometimes encoded in the username if it is a print deploy print job.
   *
   * @param printUserName the user name as sent in the print job.
   * @return the print deploy user token, if present.
   */
  @Nonnull
  public static Optional<String> extractUserTokenFromPrintUsername(@Nullable String printUserName) {
    String name = StringUtils.trimToNull(printUserName);
    if (name == null) {
      return Optional.empty();
    }

    Matcher matcher = PRINT_DEPLOY_USERNAME.matcher(printUserName);
    if (matcher.matches()) {
      return Optional.of(matcher.group(2));
    }
    return Optional.empty();
  }

  /**
   * Normalised and compare user names
   *
   * @param name1
   * @param name2
   */
  public static boolean userNamesAreEqual(@Nullable String name1, @Nullable String name2) {
    String normName1 = normaliseUsername(name1);
    String normName2 = normaliseUsername(name2);
    return StringUtils.equals(normName1, normName2);
  }

  /**
   * Try to recover an IP address given in brackets in the print user name, e.g. "user (203.0.113.4)"
   * gives 203.0.113.4.
   *
   */
  @Nullable
  public static String extractIPFromPrintUserName(@Nullable String printUserName) {
    String name = StringUtils.trimToNull(printUserName);
    if (name == null) {
      return null;
    }

    // IPv4 is checked before IPv6.
    Matcher matcher = LPD_USERNAME_WITH_IP.matcher(name);
    if (matcher.matches()) {
      return StringUtils.trimToNull(matcher.group(1));
    }

    matcher = LPD_USERNAME_WITH_IPV6.matcher(name);
    if (matcher.matches()) {
      return StringUtils.trimToNull(matcher.group(1));
    }

    return null; // no IP pattern found
  }


  /**
   * Some card readers send full width latin unicode characters. These are converted to their
   * ASCII equivalents.
   *
   * @param in the string to convert if necessary
   * @return the string unchanged if it has no full width latin characters, else the string with
   *         them converted to the single ASCII equivalent.
   */
  static String normalizeFullWidthLatin(String in) {
    // This first pass avoids building a new string in the usual case, where there are no
    // full-width characters.
    boolean needsConversion = false;
    for (int i = 0; i < in.length(); i++) {
      char chIn = in.charAt(i);
      if (chIn != normalizeFullWidthLatin(chIn)) {
        needsConversion = true;
        break;
      }
    }
    if (!needsConversion) {
      return in;
    }

    StringBuilder sb = new StringBuilder(in.length());
    for (int i = 0; i < in.length(); i++) {
      sb.append(normalizeFullWidthLatin(in.charAt(i)));
    }
    String result = sb.toString();
    logger.debug("Converted full-width latin from: {} to {}", in, result);
    return result;
  }

  static char normalizeFullWidthLatin(char ch) {
    // 65281 to 65374 (U+FF01 to U+FF5E) are the full-width forms of ASCII '!' to '~'. Subtracting
    // 65248 maps them back, e.g. 65313 (full-width 'A') gives 65, 'A'.
    if (ch >= 65281 && ch <= 65374) {
      final char OFFSET = 65248;
      return (char) (ch - OFFSET);
    }
    return ch;
  }

  public static Comparator<User> buildUserNameComparator() {
    // nullsFirst orders null User objects first, and then null user names first.
    return Comparator.nullsFirst(Comparator.comparing(User::getUserName,
        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
  }

  public static Comparator<BasicUserDetails> buildBasicDetailsUserNameComparator() {
    return Comparator.nullsFirst(Comparator.comparing(BasicUserDetails::getUserName, String.CASE_INSENSITIVE_ORDER));
  }

  public static boolean isValidUserHomeDirectory(@Nullable String val) {
    // Null or empty counts as valid. Whitespace-only does not, because normalising it gives null.
    return StringUtils.isEmpty(val) || normaliseUserHomeDirectory(val) != null;
  }

  @Nullable
  public static String normaliseUserHomeDirectory(@Nullable String val) {
    if (val == null) {
      return null;
    }
    // Trims, cuts to 255 characters, then trims again. Whitespace-only input gives null.
    return StringUtils.trimToNull(StringUtils.left(StringUtils.trimToEmpty(val), UserUtils
        .USER_HOME_FOLDER_MAX_LENGTH));
  }

  @Nullable
  public static String constructUserHomeDirectory(@Nullable String configRoot,
                                                  @Nullable String username) {
    // Returns null if either the root or the username is blank.
    if (StringUtils.isBlank(username) || StringUtils.isBlank(configRoot)) {
      return null;
    }

    String parent = configRoot;

    if (!new File(configRoot).isAbsolute()) {
      // relative roots are resolved against the data path
      parent = FilenameUtils.concat(ServerConfig.getInstance().getDataPath(), configRoot);
    }

    File parentFile = new File(parent);
    // A failed mkdirs is only logged; the path is still returned.
    if (!parentFile.exists()) {
      if (!parentFile.mkdirs()) {
        logger.error("Unable to create parent directory: {}, from config home directory root setting" +
            ": {}", parent, configRoot);
      }
    }
    return FilenameUtils.concat(parent, username);
  }

  public static boolean isUserInUpnFormat(String userName) {
    Matcher matcher = UPN_USERNAME.matcher(userName);
    return matcher.matches();
  }

  /**
   * The system groups that can be chosen in user group filters, by internal name (see
   * {@link Group#getDisplayName}).
   */
  public static List<String> getSupportedFilterSystemGroups() {
    return List.of(Group.ALL_USERS_GROUP_NAME, Group.INTERNAL_USERS_GROUP_NAME);
  }

  /**
   * Records on the user who revoked the user's scan to cloud storage tokens and when, e.g.
   * "admin,2024-05-01T10:15:30Z", and saves the user.
   */
  public static void updateUserS2CTokenRevocationDetails(String initiator, User user, UserManager userManager) {
    user.getAttributes().setString(User.ATTRIB_LAST_TOKEN_REVOCATION_DETAILS, initiator + "," + Instant.now());
    userManager.saveUser(user);
  }
}
