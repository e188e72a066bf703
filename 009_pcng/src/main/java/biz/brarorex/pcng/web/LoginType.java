/*
 * Lists the web login kinds. Each has the page shown after login, the URL suffix that selects it,
 * the access rights it demands, a priority, a licence flag, and the config key and default minutes
 * for its inactivity timeout. Suffix lookups match case-insensitively against the constants in
 * declaration order. A second lookup can fall back to the user login for unknown non-blank
 * suffixes. getLoginTypesInPreferredOrder returns the constants sorted by ascending priority.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.web.pages.CentralReportsStatus;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;

public enum LoginType {

  /**
   * The arguments are, in order: start page, URL suffix, required rights, priority (lower is
   * preferred), licence needed, timeout config key, and default timeout in minutes.
   */
  Admin("Dashboard", "admin", new AccessRight[] { AccessRight.Administrator }, 1, true, "web-login.admin.session-timeout-mins", 1440),
  CentralReports(CentralReportsStatus.PAGE_NAME, "central-reports", new AccessRight[] { AccessRight.CanAccessCentralReports }, 2, true, "web-login.central-reports.session-timeout-mins", 1440),
  ReleaseStation("ReleaseStationJobList", "release", new AccessRight[] { AccessRight.ReleaseStationManager }, 2, true, "web-login.release.session-timeout-mins", 1440),
  WebCashier("WebCashierPurchase", "webcashier", new AccessRight[] { AccessRight.WebCashierManager }, 3, true, "web-login.web-cashier.session-timeout-mins", 1440),
  User("UserSummary", "user", new AccessRight[] { AccessRight.RegisteredUser }, 4, false, "web-login.user.session-timeout-mins", 60),
  /**
   * Login of a user to the environmental dashboard (/environment): after login the browser goes
   * back to the dashboard URL kept in the redirect cookie. Never preferred over a user login.
   */
  EnvironmentalDashboard("UserSummary", "environment", new AccessRight[] { AccessRight.RegisteredUser }, 5, false, "web-login.environment.session-timeout-mins", 60);

  private final String _loginURLSuffix;

  private final Set<AccessRight> _requiredRights;

  private final String _startPageName;

  /**
   * Read only by getLoginTypesInPreferredOrder for ordering; equal values, such as the two 2s,
   * keep declaration order there.
   */
  private final int _loginPriority;

  private final boolean _requiresValidLicense;

  private final String _timeOutConfigKey;

  private final int _defaultInactivityTimeOutMins;

  LoginType(String firstPageName, String loginURLSuffix, AccessRight[] requiredRights, int loginPriority,
      boolean requiresValidLicense, String timeOutConfigKey, int defaultInactivityTimeOut) {
    _startPageName = firstPageName;
    _loginURLSuffix = loginURLSuffix;
    // Copied into an immutable set, so callers of getRequiredRights cannot change a constant's
    // rights.
    _requiredRights = ImmutableSet.copyOf(requiredRights);
    _loginPriority = loginPriority;
    _requiresValidLicense = requiresValidLicense;
    _timeOutConfigKey = timeOutConfigKey;
    _defaultInactivityTimeOutMins = defaultInactivityTimeOut;
  }


  public String getLoginURLSuffix() {
    return _loginURLSuffix;
  }

  public Set<AccessRight> getRequiredRights() {
    return _requiredRights;
  }

  public String getStartPageName() {
    return _startPageName;
  }

  @CheckForNull
  public static LoginType getLoginTypeFromLoginURLSuffix(String urlSuffix) {

    // Null becomes "" and padding is trimmed; no constant has an empty suffix, so blank input
    // returns null.
    urlSuffix = StringUtils.trimToEmpty(urlSuffix);
    final LoginType[] types = values();
    for (int i = 0; i < types.length; i++) {
      if (types[i].getLoginURLSuffix().equalsIgnoreCase(urlSuffix)) {
        return types[i];
      }
    }
    return null;
  }

  /**
   * Like {@link #getLoginTypeFromLoginURLSuffix(String)}, but a non-blank suffix that names no
   * login type gives the user login when {@code defaultToUser} is set (the user is then verified
   * by the user login's rules).
   */
  @CheckForNull
  public static LoginType getLoginTypeFromLoginURLSuffix(String urlSuffix, boolean defaultToUser) {
    final LoginType type = getLoginTypeFromLoginURLSuffix(urlSuffix);
    // For example, "reports" with defaultToUser gives User, while "" or null still gives null.
    if (type == null && defaultToUser && StringUtils.isNotBlank(urlSuffix)) {
      return User;
    }
    return type;
  }

  public static LoginType[] getLoginTypesInPreferredOrder() {
    // values() returns a new array on each call, so sorting it leaves the enum untouched.
    // Arrays.sort on objects is stable, so the result is Admin, CentralReports, ReleaseStation,
    // WebCashier, User, EnvironmentalDashboard.
    final LoginType[] sorted = values();
    Arrays.sort(sorted, new Comparator<LoginType>() {
      public int compare(LoginType o1, LoginType o2) {
        // Subtraction cannot overflow here because every priority is a small positive int.
        return o1._loginPriority - o2._loginPriority;
      }
    });
    return sorted;
  }


  public boolean requiresValidLicense() {
    return _requiresValidLicense;
  }

  public String getTimeOutConfigKey() {
    return _timeOutConfigKey;
  }

  public int getDefaultInactivityTimeOutMins() {
    return _defaultInactivityTimeOutMins;
  }

}
