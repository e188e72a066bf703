package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-visit state: login identity, rights, admin limits, messages and named locks. It implements
 * Serializable, so any field added must be serializable too.
 */
public class Visit implements Serializable
{

  private static final Log           logger              = LogFactory.getLog(Visit.class);

  private static final SecureRandom  SECURE_RANDOM       = new SecureRandom();

  private String                     _userName;

  private LoginType                  _loginType;

  /** The name of the page the user should be re-directed to after login. */
  private String                     _startPageName;

  /** Indicates the user was logged in using SSO (e.g. IWA authentication). */
  private boolean                    _loggedInUsingSSO;

  private final Map<String, Object>  _data               = new HashMap<String, Object>();

  private final List<String>         _statusMessages     = new ArrayList<String>();

  private final List<String>         _warningMessages    = new ArrayList<String>();

  private final List<String>         _errorMessages      = new ArrayList<String>();

  private final Map<String, Lock>    _visitLevelLocks    = new HashMap<String, Lock>();

  private AccessRightList            _accessRights       = new AccessRightList();

  /**
   * These fields are used if the admin user only has access to a subset of
   * users/printers/devices. These fields all be null/empty for user logins
   * and unsecured admin logins. These fields should be used instead of
   * {@link #_accessRights} when determining if the visit owner has access to a
   * given printer/device/etc. Importantly {@link #_accessRights} is NOT modified
   * in any way by these fields.
   */
  private String                     _adminLimitUserAccessToGroup;
  /**
   * These start as the immutable empty set. The setters replace the set rather than adding to it.
   */
  private Set<Long>                  _adminLimitAccessToPrinters = Collections.emptySet();
  private Set<Long>                  _adminLimitAccessToDevices  = Collections.emptySet();
  private boolean                    _adminLimitPrintersApplied;
  private boolean                    _adminLimitDevicesApplied;

  /**
   * Not-null remembers the generated session identifier. Use
   * {@link #getSessionUniqueID()} if you want a possibly-generated unique ID.
   */
  @Nullable
  private String                     _sessionUniqueID;

  /**
   * The user's job list view preference. When<br>
   * null: show all jobs<br>
   * non-null: show filtered jobs<br>
   * The value is the string name of the job filter. e.g. {@link BureauJobList}.
   */
  private String                     _jobListViewPreference;

  public boolean isLoggedIn()
  {
    return StringUtils.isNotEmpty(getUserName());
  }

  // TODO Should we ensure that this method can only be called once? Could use an
  // internal field to track that?
  public void login(String userName, AccessRightList rights, LoginType loginType, String userAgent, ConfigManager configManager, Global global,
      boolean sso)
  {

    // userAgent, global and sso are not checked. global is only used when choosing an admin start
    // page.
    if (userName == null || rights == null || loginType == null || configManager == null)
    {
      throw new IllegalArgumentException("Login requires non-null arguments");
    }

    setUserName(userName);
    setLoginType(loginType);
    setAccessRights(rights);
    setLoggedInUsingSSO(sso);

    String startPage = loginType.getStartPageName();

    switch (loginType)
    {
      case Admin:

        // If admin has the CanAccessDashboardSection right, the default
        // landing page is kept as the dashboard.

        if (!rights.hasAccessRight(AccessRight.CanAccessDashboardSection))
        {
          startPage = getAdminStartPage(rights, configManager, global);
        }

        break;
      case User:
        String startPageOverride = configManager.getString("auth.web-login.start-page-override.user");

        // An override equal to the default user page counts as no override. A real override breaks
        // out early, so mobile detection is skipped.
        if (StringUtils.isNotBlank(startPageOverride) && !startPageOverride.equals(LoginType.User.getStartPageName()))
        {
          logger.debug("Override default user start page: " + startPageOverride);
          startPage = startPageOverride;
          break;
        }

        // Check for mobile login.
        if (WebUtils.isMobileBrowser(userAgent))
        {

          if (logger.isDebugEnabled())
          {
            logger.debug("Detected mobile browser based on " + "User-Agent=\"" + userAgent + "\".  " + "Using mobile user web " + "interface.");
          }

          startPage = "UserSummaryMobile";
        }
        break;
      // With the purchase right, the login type's own start page is kept. Without a break this
      // falls into the empty default, which does nothing.
      case WebCashier:

        // If coming in via WebCashier and the cashier has access rights to
        // the purchase screen then go there. Otherwise...
        // If coming in via WebCashier and the cashier has access rights to the
        // deposit screen then go there. Otherwise...
        // Go to the WebCashierTransactions screen.
        // TODO replace all these IFs with a preference parameter

        if (!rights.hasAccessRight(AccessRight.CanAccessWebCashierPurchaseSection))
        {
          if (rights.hasAccessRight(AccessRight.CanAccessWebCashierDepositSection))
          {
            startPage = "WebCashierDeposit";
          }
          else
          {
            startPage = "WebCashierTransactions";
          }
        }
      default:
    }

    setStartPageName(startPage);
  }

  private String getAdminStartPage(AccessRightList rights, ConfigManager cManager, Global global)
  {
    // Checks run in priority order and the first section the admin may open wins. Printers,
    // devices, internet and cards also need their module or config flag, otherwise the next check
    // is tried. With none of them, About is used.
    if (rights.hasAccessRight(AccessRight.CanAccessUsersSection))
    {
      return "UserList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessGroupsSection))
    {
      return "GroupList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessSharedAccountSection))
    {
      return "AccountList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessPrintersSection) && global.hasPrintModule())
    {
      return "PrinterList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessDevicesSection) && cManager.getBoolean("ext-device.integration-enabled"))
    {
      return "DeviceList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessInternetSection) && global.hasNetModule())
    {
      return "NetSettings";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessReportsSection))
    {
      return "ReportsUser";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessCardsSection) && cManager.getBoolean("topup-cards.enable"))
    {
      return "TopUpCardList";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessOptionsSection))
    {
      return "OptionsGeneral";
    }
    else if (rights.hasAccessRight(AccessRight.CanAccessApplicationLogSection))
    {
      return "ApplicationLog";
    }
    else
    {
      return "About";
    }
  }

  public void logout()
  {
    // Only the user name is cleared. Rights, login type, data, messages and locks remain, but
    // isLoggedIn turns false.
    setUserName(null);
  }

  public String getUserName()
  {
    return _userName;
  }

  private void setUserName(String userName)
  {
    // Names are trimmed, and null or blank becomes "", so isLoggedIn is false for them.
    _userName = StringUtils.trimToEmpty(userName);
  }

  public void setData(String key, Object value)
  {
    _data.put(key, value);
  }

  public Object getData(String key)
  {
    return _data.get(key);
  }

  public boolean isLoggedInUsingSSO()
  {
    return _loggedInUsingSSO;
  }

  public void setLoggedInUsingSSO(boolean loggedInUsingSSO)
  {
    _loggedInUsingSSO = loggedInUsingSSO;
  }

  public void clearData(String key)
  {
    if (key != null)
    {
      _data.remove(key);
    }
  }

  public List<String> getErrorMessages()
  {
    // Returns the live list, so callers see later additions and their own changes alter the visit.
    // The status and warning getters behave the same way.
    return _errorMessages;
  }

  public void addErrorMessage(String errorMessage)
  {
    // Blank messages are dropped.
    if (StringUtils.isNotBlank(errorMessage))
    {
      _errorMessages.add(errorMessage);
    }
  }

  public void clearErrorMessages()
  {
    _errorMessages.clear();
  }

  public List<String> getStatusMessages()
  {
    return _statusMessages;
  }

  public void addStatusMessage(String statusMessage)
  {
    if (StringUtils.isNotBlank(statusMessage))
    {
      _statusMessages.add(statusMessage);
    }
  }

  public void clearStatusMessages()
  {
    _statusMessages.clear();
  }

  public List<String> getWarningMessages()
  {
    return _warningMessages;
  }

  public void addWarningMessage(String warningMessage)
  {
    if (StringUtils.isNotBlank(warningMessage))
    {
      _warningMessages.add(warningMessage);
    }
  }

  public void clearWarningMessages()
  {
    _warningMessages.clear();
  }

  public Lock getVisitLevelLock(String lockName)
  {
    synchronized (_visitLevelLocks)
    {
      // Locks are created lazily under the map's monitor, so concurrent callers asking for one
      // name always get the same instance. A lock lives as long as the visit.
      Lock l = _visitLevelLocks.get(lockName);

      if (l == null)
      {
        l = new ReentrantLock();
        _visitLevelLocks.put(lockName, l);
      }

      return l;
    }

  }

  public AccessRightList getAccessRights()
  {
    return _accessRights;
  }

  private void setAccessRights(AccessRightList accessRights)
  {
    _accessRights = accessRights;
  }

  public LoginType getLoginType()
  {
    return _loginType;
  }

  private void setLoginType(LoginType loginType)
  {
    _loginType = loginType;
  }

  /**
   * Page to navigate to after a user has been authorised.
   *
   * @return Name of the start page
   */
  public String getStartPageName()
  {
    return _startPageName;
  }

  public void setStartPageName(String startPageName)
  {
    _startPageName = startPageName;
  }

  /**
   * @return A fully-qualified group name or null if this admin does not limit
   *         access to a group. e.g. "\\Domain\\NetworkName\\group1". This is
   *         the fully qualified group name.
   */
  public String getAdminLimitUserAccessToGroup()
  {
    return _adminLimitUserAccessToGroup;
  }

  /**
   * @param adminLimitUserAccessToGroup
   *          e.g. "\\Domain\\NetworkName\\group1". This should always be the
   *          fully qualified group name.
   */
  public void setAdminLimitUserAccessToGroup(String adminLimitUserAccessToGroup)
  {
    _adminLimitUserAccessToGroup = adminLimitUserAccessToGroup;
  }

  /**
   * Use in favour of {@link #_accessRights} as needed.
   *
   * @return A empty set if no access restrictions are in place.
   */
  public Set<Long> getAdminLimitAccessToPrintersAsSet()
  {
    return _adminLimitAccessToPrinters;
  }

  /**
   * Use in favour of {@link #_accessRights} as needed.
   *
   * @return A empty set if no access restrictions are in place.
   */
  public Set<Long> getAdminLimitAccessToDevicesAsSet()
  {
    return _adminLimitAccessToDevices;
  }

  /**
   * @return true if admin limiting has been applied.
   */
  public boolean isAdminLimitAccessToPrinters()
  {
    // A non-blank list applies the limit even when no entry in it parses.
    return _adminLimitPrintersApplied;
  }

  /**
   * @return true if admin limiting has been applied.
   */
  public boolean isAdminLimitAccessToDevices()
  {
    return _adminLimitDevicesApplied;
  }

  /**
   * Ensure global access right is true, by default everything is false and you
   * need to restrict it even if the user has the requisite rights.
   *
   * @param adminLimitAccessToPrinters
   *          CSV list of printer IDs which the user is allowed access to.
   *          If <code>null</code> or blank, then no limiting is performed.
   */
  public void setAdminLimitAccessToPrinters(String adminLimitAccessToPrinters)
  {
    if (StringUtils.isBlank(adminLimitAccessToPrinters))
    {
      _adminLimitAccessToPrinters = Collections.emptySet();
      _adminLimitPrintersApplied = false;
    }
    else
    {
      _adminLimitPrintersApplied = true;

      // Whitespace around each entry is dropped. "3, 7 ,x,7" gives
      // {3, 7}: "x" is skipped and the repeat collapses. If no entry parses, the set stays empty
      // but isAdminLimitAccessToPrinters still reports true, so no printer is accessible.
      String idStrs[] = adminLimitAccessToPrinters.split("\\s*,\\s*");
      _adminLimitAccessToPrinters = new HashSet<Long>(idStrs.length);

      for (String idStr : idStrs)
      {
        try
        {
          long id = Long.parseLong(idStr.trim());
          _adminLimitAccessToPrinters.add(id);
        }
        catch (NumberFormatException e)
        {
          // Ignore issue and move to the next one - although shouldn't we emit a
          // warning in the log?
        }
      }
    }
  }

  /**
   * Ensure global access right is true, by default everything is false and you
   * need to restrict it even if the user has the requisite rights.
   *
   * @param adminLimitAccessToDevices
   *          CSV list of device IDs which the user is allowed access to.
   *          If <code>null</code> or blank, then no limiting is performed.
   */
  public void setAdminLimitAccessToDevices(String adminLimitAccessToDevices)
  {
    if (StringUtils.isBlank(adminLimitAccessToDevices))
    {
      _adminLimitAccessToDevices = Collections.emptySet();
      _adminLimitDevicesApplied = false;
    }
    else
    {
      _adminLimitDevicesApplied = true;
      // Same parsing as the printer list. Input with no parsable ID leaves the set empty, but the
      // limit still applies, so no device is accessible.
      String idStrs[] = adminLimitAccessToDevices.split("\\s*,\\s*");
      _adminLimitAccessToDevices = new HashSet<Long>(idStrs.length);

      for (String idStr : idStrs)
      {
        try
        {
          long id = Long.parseLong(idStr.trim());
          _adminLimitAccessToDevices.add(id);
        }
        catch (NumberFormatException e)
        {
          // Ignore issue and move to the next one
        }
      }
    }
  }

  public synchronized String getSessionUniqueID()
  {
    // Synchronized so two concurrent first calls cannot produce different IDs. Once set, the ID
    // never changes for this visit.
    if (_sessionUniqueID != null)
    {
      return _sessionUniqueID;
    }

    // 20 alphanumeric characters from a cryptographically strong source
    _sessionUniqueID = RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);
    return _sessionUniqueID;
  }

  /**
   * The user's job list view preference. When<br>
   * null: show all jobs<br>
   * non-null: show filtered jobs<br>
   * The value is the string name of the job filter. e.g. {@link BureauJobList}.
   */
  @CheckForNull
  public String getJobListViewPreference()
  {
    return _jobListViewPreference;
  }

  public void setJobListViewPreference(String jobListViewPreference)
  {
    _jobListViewPreference = jobListViewPreference;
  }

  @Override
  public String toString()
  {
    // Used in request logging and exposes only the user name and login type.
    if (!isLoggedIn())
    {
      return "Not logged in";
    }

    return ObjectUtils.createToStringBuilder(this).append("userName", _userName).append("loginType", _loginType).toString();
  }
}
