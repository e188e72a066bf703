/*
 * Static helpers for comparing, looking up and cleaning user names. Lookup and equality both go
 * through one normalisation: trim to null, then lower-case. Print user names of the form
 * name(address) are matched by two regexes, one for dotted IPv4 and one for eight colon-separated
 * hex groups. One method keeps the user part and another keeps the address. Two comparators order
 * users by name, ignoring case.
 */
package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.User;

import java.util.Collection;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class UserUtils {

  private static final Pattern LPD_USERNAME_WITH_IP =
      Pattern.compile(".*\\(\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*\\).*");

  /**
   * Needs exactly eight colon-separated groups of 0 to 4 hex digits, so a compressed form such as
   * ::1 with fewer groups does not match.
   */
  private static final Pattern LPD_USERNAME_WITH_IPV6 =
      Pattern.compile(".*\\(\\s*([\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4}:[\\p{XDigit}]{0,4})\\s*\\).*");

  private UserUtils() {}

  public static boolean isUserInCollection(String userName, final Collection<User> users) {
    User u = getUserFromCollection(userName, users);
    return (u != null);
  }

  /**
   * Returns the first user whose name equals the normalised input ignoring case, or null. A null
   * or blank name never matches, and a null collection throws when iterated.
   */
  public static User getUserFromCollection(String userName, final Collection<User> users) {
    userName = normaliseUsername(userName);
    for (User user : users) {
      if (userName != null && userName.equalsIgnoreCase(user.getUserName())) {
        return user;
      }
    }
    return null;
  }

  /**
   * Trims, turns blank into null and lower-cases: ' Bob ' becomes 'bob' and '   ' becomes null.
   */
  public static String normaliseUsername(String userName) {
    return StringUtils.lowerCase(StringUtils.trimToNull(userName));
  }

  public static String extractUserNameFromPrintUserName(final String printUserName) {

    String name = StringUtils.trimToNull(printUserName);
    if (name == null) {
      return name;
    }

    if (name.length() > 2) {

      // Some print modules (UNIX) report an LPD user name of the form:
      // <username>(<ipaddress>)
      // where ipaddress is an IPv4 or IPv6 address.
      //
      // This code will attempt to extract the user name from this.

      if ((name.charAt(0) == '(') && (name.charAt(name.length() - 1) == ')')) {
        name = name.substring(1, name.length() - 1);
      } else if ((name.charAt(0) == '[') && (name.charAt(name.length() - 1) == ']')) {
        name = name.substring(1, name.length() - 1);
      }

      Matcher matcher = LPD_USERNAME_WITH_IP.matcher(name);
      if (matcher.matches()) {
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

    name = StringUtils.trimToNull(name);

    return name;

  }

  
  /**
   * Both names normalise first, so two null or blank names count as equal, and 'Bob' equals ' bob
   * '.
   */
  public static boolean userNamesAreEqual(final String name1, final String name2) {
    String normName1 = UserUtils.normaliseUsername(name1);
    String normName2 = UserUtils.normaliseUsername(name2);
    return StringUtils.equals(normName1, normName2);
  }
  
  public static String extractIPFromPrintUserName(final String printUserName) {

    String name = StringUtils.trimToNull(printUserName);
    if (name == null) {
      return name;
    }

    Matcher matcher = LPD_USERNAME_WITH_IP.matcher(name);
    if (matcher.matches()) {
      String ipAddress = StringUtils.trimToNull(matcher.group(1));
      return ipAddress;
    }

    matcher = LPD_USERNAME_WITH_IPV6.matcher(name);
    if (matcher.matches()) {
      String ipAddress = StringUtils.trimToNull(matcher.group(1));
      return ipAddress;
    }

    return null;

  }

  public static Comparator<User> buildUserNameComparator() {

    return new Comparator<User>() {

      public int compare(final User u1, final User u2) {
        // If either user is null the result is -1, whichever side it is on. A null name on the
        // first user gives -1 and on the second gives 1. Otherwise names compare ignoring case, so
        // 'alice' sorts before 'Bob'.
        if ((u1 == null) || (u2 == null)) {
          return -1;
        }
        String userName1 = u1.getUserName();
        if (userName1 == null) {
          return -1;
        } else if (u2.getUserName() == null) {
          return 1;
        } else {
          return userName1.compareToIgnoreCase(u2.getUserName());
        }
      }
    };

  }

  public static Comparator<BasicUserDetails> buildBasicDetailsUserNameComparator() {

    return new Comparator<BasicUserDetails>() {

      public int compare(final BasicUserDetails u1, final BasicUserDetails u2) {
        if ((u1 == null) || (u2 == null)) {
          return -1;
        }
        String userName1 = u1.getUserName();
        // Null users and a null first name give -1; otherwise the names compare ignoring case.
        if (userName1 == null) {
          return -1;
        } else {
          return userName1.compareToIgnoreCase(u2.getUserName());
        }
      }
    };

  }

}
