/*
 * Holds the per-session state of one web visitor: who is logged in, how, with which access rights
 * and admin restrictions, and which page to open first. It also holds status, warning and error
 * message lists and a free-form data map. login checks its arguments and wipes prior state through
 * logout. It then stores the new identity and limits and picks the start page from server type,
 * login type, rights and configuration. Printer and device restriction sets use null to mean
 * unrestricted, and canAccessPrinter and canAccessDevice read them. Most fields are volatile, and
 * the lock map and session ID are guarded by synchronization, since several requests can share one
 * visit.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.web.pages.OptionsGeneral;
import biz.brarorex.pcng.web.pages.OptionsMobile;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Visit implements Serializable, com.papercut.server.tapestry.Visit
{
    private static final Logger logger = LoggerFactory.getLogger(Visit.class);

    private static final long serialVersionUID = -7529310792595296466L;

    /**
     * Creation time of this visit, used only by toString.
     */
    private final Date _created = new Date();

    @Nullable
    private volatile String _userName;

    @Nullable
    private volatile LoginType _loginType;

    @Nullable
    private volatile String _startPageName;

    private volatile boolean _loggedInUsingSSO;

    @Nullable
    private volatile String _candidateSsoUserName;
    
    /**
     * Per-visit values keyed by name; logout empties it, so nothing stored here survives a
     * re-login.
     */
    private final Map<String, Object> _data = Maps.newHashMap();

    private final List<String> _statusMessages = Lists.newArrayList();

    private final List<String> _warningMessages = Lists.newArrayList();

    private final List<String> _errorMessages = Lists.newArrayList();

    /**
     * Named locks handed out by getVisitLevelLock; every access synchronizes on this map itself.
     */
    private final Map<String,Lock> _visitLevelLocks = Maps.newHashMap();

    /**
     * Replaced wholesale on login and logout rather than mutated; a new visit starts with a
     * freshly constructed list.
     */
    private volatile AccessRightList _accessRights = new AccessRightList();

    @Nullable
    private volatile Set<String> _adminLimitUserAccessToGroups = Collections.emptySet();

    /**
     * Printer IDs an admin may use. Null means no restriction, while a non-null set, even an empty
     * one, allows only its members, as canAccessPrinter shows.
     */
    @Nullable
    private volatile Set<Long> _adminLimitAccessToPrinters = Collections.emptySet();
    
    @Nullable
    private volatile Set<Long> _adminLimitAccessToDevices = Collections.emptySet();

    /**
     * Shared account IDs an admin is limited to; null when login passes an empty Optional, which
     * adminLimitAccessToAccounts turns back into Optional.empty().
     */
    @Nullable
    private volatile Set<Long> adminLimitAccessToAccounts;

    /**
     * Generated lazily by getSessionUniqueID while holding this object's monitor.
     */
    @Nullable
    @GuardedBy("this")
    private String _sessionUniqueID;

    @Nullable
    private volatile String _jobListViewPreference;

    /**
     * Set by login from print-deploy admin rights and a config flag, or directly through
     * setDisplayTips.
     */
    private volatile boolean displayTips;

    private volatile boolean showUserPagesRefreshTips;

    /**
     * Returns the visit to a logged-out state by clearing or replacing identity, messages, data,
     * locks, rights, and the group, printer and device limits. The lock map is cleared under its
     * own monitor, so a concurrent getVisitLevelLock never sees it mid-change; a later request for
     * the same lock name gets a new lock.
     */
    public void logout()
    {
        _userName = null;
        _candidateSsoUserName = null;
        _loginType = null;
        _startPageName = null;
        _loggedInUsingSSO = false;
        _data.clear();
        _statusMessages.clear();
        _warningMessages.clear();
        _errorMessages.clear();
        synchronized (_visitLevelLocks)
        {
            _visitLevelLocks.clear();
        }
        _accessRights = new AccessRightList();
        _adminLimitUserAccessToGroups = Collections.emptySet();
        _adminLimitAccessToPrinters = Collections.emptySet();
        _adminLimitAccessToDevices = Collections.emptySet();
        _jobListViewPreference = null;
    }

    /**
     * Logged in means a non-empty user name. Because setUserName trims to empty, a blank name
     * counts as logged out, and so does the null name left by logout.
     */
    public boolean isLoggedIn()
    {
        return StringUtils.isNotEmpty(getUserName());
    }

    /**
     * Arguments are validated before logout runs, so a rejected call throws
     * IllegalArgumentException and leaves the current session untouched. Only then is prior state
     * wiped, the new identity, rights and limits stored, the SSO candidate name cleared and the
     * start page chosen.
     */
    public void login(String userName,
                      AccessRightList rights,
                      LoginType loginType,
                      String userAgent,
                      ConfigManager configManager,
                      Global g,
                      boolean sso,
                      @Nullable Set<String> limitedAccessToGroups,
                      @Nullable Set<String> limitedAccessToPrinters,
                      @Nullable Set<String> limitedAccessToDevices,
                      Optional<Set<Long>> limitedAccessToSharedAccounts,
                      @Nullable String jobListViewPreference)
    {
        validateLogin(userName, rights, loginType, configManager);

        logout();

        setUserName(userName);
        setLoginType(loginType);
        setAccessRights(rights);
        setLoggedInUsingSSO(sso);
        setCandidateSsoUserName(null);
        setAdminLimitUserAccessToGroups(limitedAccessToGroups);

        setAdminLimitAccessToPrinters(limitedAccessToPrinters);
        setAdminLimitAccessToDevices(limitedAccessToDevices);
        setAdminLimitAccessToAccounts(limitedAccessToSharedAccounts);

        setJobListViewPreference(jobListViewPreference);

        // The default start page comes from the login type; the branches below may replace it.
        String startPage = loginType.getStartPageName();

        // Site servers ignore login type and rights and always open the site status page.
        if (ServerConfig.getInstance().getServerType().isSite())
        {
            startPage = "SiteServerStatus";
            logger.debug("Forcing {} page for site server", startPage);
        }
        else
        {
            logger.debug("Determine start page for login type: {}. Default: {}", loginType, startPage);

            switch (loginType)
            {
                case Admin:

                    // Admins with dashboard access keep the default page; others get the first
                    // section their rights allow, in getAdminStartPage's ranked order.
                    if (!rights.hasAccessRight(AccessRight.CanAccessDashboardSection))
                    {
                        startPage = getAdminStartPage(rights, configManager, g);
                    }

                    break;

                case User:

                    String startPageOverride = configManager.getString("auth.web-login.start-page-override.user");

                    // An override equal to the built-in user page counts as no override, so the
                    // mobile check still runs. For example, a blank setting with mobile summary
                    // enabled and a phone User-Agent yields UserSummaryMobile.
                    if (StringUtils.isNotBlank(startPageOverride) && !startPageOverride.equals(LoginType.User.getStartPageName()))
                    {
                        logger.debug("Override default user start page: {}", startPageOverride);
                        startPage = startPageOverride;
                    }
                    else
                    {
                        if (configManager.getBoolean("user.web.mobile-summary.enabled") && WebUtils.isMobileBrowser(userAgent))
                        {
                            logger.debug("Detected mobile browser based on User-Agent=\"{}\".  Using mobile user web interface.", userAgent);
                            startPage = "UserSummaryMobile";
                        }
                    }
                    break;

                case WebCashier:
                    // Cashiers with purchase access keep the default page; otherwise they get
                    // deposit if allowed, else transactions.
                    if (!rights.hasAccessRight(AccessRight.CanAccessWebCashierPurchaseSection)) {
                        if (rights.hasAccessRight(AccessRight.CanAccessWebCashierDepositSection)) {
                            startPage = "WebCashierDeposit";
                        } else {
                            startPage = "WebCashierTransactions";
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        setStartPageName(startPage);

        // Recomputed on every login, replacing any value set earlier through setDisplayTips.
        displayTips = rights.hasPrintDeployAdminRights() && configManager.getBoolean("ui-tour.print-deploy-hint.enabled");

        logger.debug("Completed login for: {}", this);
    }

    /**
     * Checks all four required arguments in one precondition, so the message does not say which
     * one was null.
     */
    private static void validateLogin(@Nullable final String userName, @Nullable final AccessRightList rights, @Nullable final LoginType loginType, @Nullable final ConfigManager configManager)
    {
        Preconditions.checkArgument(userName != null && rights != null && loginType != null && configManager != null, "Login requires non-null arguments");
    }

    /**
     * Determine the start page for an admin user
     * according to the rank ordering of access.
     */
    private String getAdminStartPage(AccessRightList rights, ConfigManager cManager, Global g)
    {
        // Checks run top to bottom and the first match wins. For example, rights for reports and
        // options but not users, groups, accounts, printers, devices or print deploy yield
        // ReportsUser. Printers also need the print module, and devices, cards and Universal Print
        // need their config flags.
        if (rights.hasAccessRight(AccessRight.CanAccessUsersSection))
        {
            return "UserList";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessGroupsSection))
        {
            return "GroupList";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessSharedAccountSection))
        {
            return "AccountList";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessPrintersSection) && g.hasPrintModule())
        {
            return "PrinterList";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessDevicesSection) && cManager.getBoolean("ext-device.integration-enabled"))
        {
            return "DeviceList";
        }

        if (rights.hasPrintDeployAdminRights())
        {
            return "PrintDeploy";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessReportsSection))
        {
            return "ReportsUser";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessCardsSection) && cManager.getBoolean("topup-cards.enable"))
        {
            return "TopUpCardList";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessOptionsSection))
        {
            return OptionsGeneral.PAGE_NAME;
        }

        if (rights.hasAccessRight(AccessRight.CanAccessGlobalJobLogs))
        {
            return "PrinterLog";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessApplicationLogSection))
        {
            return "ApplicationLog";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessAuditLogSection))
        {
            return "AuditLog";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessRemoteSupportSection))
        {
            return "RemoteSupport";
        }

        if (rights.hasMobilityPrintAdminRights())
        {
            return OptionsMobile.PAGE_NAME;
        }

        if (rights.hasAccessRight(AccessRight.CanAccessUniversalPrintSection)
                && cManager.getBoolean("universal-print.enabled"))
        {
            return "UniversalPrint";
        }

        if (rights.hasAccessRight(AccessRight.CanAccessRegistrationPage))
        {
            return "Registration";
        }

        // Fallback when no ranked right matches, so an admin always gets some page.
        return "About";
    }

    @Nullable
    public String getUserName()
    {
        return _userName;
    }

    private void setUserName(@Nullable String userName)
    {
        // Trimming turns null into an empty string and "  bob " into "bob", keeping isLoggedIn's
        // emptiness test meaningful.
        _userName = StringUtils.trimToEmpty(userName);
    }

    /**
     * Stores the value under key, replacing any earlier value for that key.
     */
    public void setData(String key, Object value)
    {
        _data.put(key, value);
    }

    @Nullable
    public Object getData(String key)
    {
        return _data.get(key);
    }
    
    public boolean isLoggedInUsingSSO()
    {
        return _loggedInUsingSSO;
    }

    private void setLoggedInUsingSSO(boolean loggedInUsingSSO)
    {
        _loggedInUsingSSO = loggedInUsingSSO;
    }

    @Nullable
    public String getCandidateSsoUserName()
    {
        return _candidateSsoUserName;
    }

    public void setCandidateSsoUserName(@Nullable String userName)
    {
        _candidateSsoUserName = userName;
    }

    /**
     * A null key is ignored instead of being passed to the map.
     */
    public void clearData(@Nullable String key)
    {
        if (key != null)
        {
            _data.remove(key);
        }
    }

    /**
     * Returns the live list, so callers that modify it change the visit's messages directly; the
     * status and warning getters behave the same.
     */
    public List<String> getErrorMessages()
    {
        return _errorMessages;
    }

    /**
     * Blank or null messages are dropped here; the status and warning adders apply the same test.
     */
    public void addErrorMessage(@Nullable String errorMessage)
    {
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

    /**
     * Get access to a visit specific lock. This is based on using a named
     * string lock or mutex.
     *
     * @param lockName the name of the lock
     * @return a visit specific named lock.
     */
    public Lock getVisitLevelLock(String lockName)
    {
        Lock lock;

        synchronized (_visitLevelLocks)
        {
            // Avoid any race conditions getting and initializing the lock
            // when several requests share the same visit.
            lock = _visitLevelLocks.computeIfAbsent(lockName, k -> new ReentrantLock());
        }

        // Locking happens in the caller after the map monitor is released, so waiting on one named
        // lock does not block lookups of others.
        return lock;
    }

    public AccessRightList getAccessRights()
    {
        return _accessRights;
    }

    private void setAccessRights(AccessRightList accessRights)
    {
        _accessRights = accessRights;
    }

    @Nullable
    public LoginType getLoginType()
    {
        return _loginType;
    }

    private void setLoginType(@Nullable LoginType loginType)
    {
        _loginType = loginType;
    }

    @Nullable
    public String getStartPageName()
    {
        return _startPageName;
    }

    private void setStartPageName(@Nullable String startPageName)
    {
        _startPageName = startPageName;
    }

    @Nullable
    public Set<String> getAdminLimitUserAccessToGroups()
    {
        return _adminLimitUserAccessToGroups;
    }

    private void setAdminLimitUserAccessToGroups(@Nullable Set<String> adminLimitUserAccessToGroups)
    {
        _adminLimitUserAccessToGroups = adminLimitUserAccessToGroups;
    }

    @Nullable
    public Set<Long> getAdminLimitAccessToPrintersAsSet()
    {
        return _adminLimitAccessToPrinters;
    }

    @Nullable
    public Set<Long> getAdminLimitAccessToDevicesAsSet()
    {
        return _adminLimitAccessToDevices;
    }

    /**
     * True whenever a printer restriction exists, even an empty one; the field starts as an empty
     * set, so this is true before any login.
     */
    public boolean isAdminLimitAccessToPrinters()
    {
        return _adminLimitAccessToPrinters != null;
    }

    public boolean isAdminLimitAccessToDevices()
    {
        return _adminLimitAccessToDevices != null;
    }

    /**
     * Takes string IDs as given at login; null leaves printers unrestricted, otherwise unparseable
     * entries are dropped by toLongs.
     */
    void setAdminLimitAccessToPrinters(@Nullable Set<String> adminLimitAccessToPrinters)
    {
        if (adminLimitAccessToPrinters == null)
        {
            _adminLimitAccessToPrinters = null;
        }
        else
        {
            _adminLimitAccessToPrinters = toLongs(adminLimitAccessToPrinters);
        }
    }

    private void setAdminLimitAccessToDevices(@Nullable Set<String> adminLimitAccessToDevices)
    {
        if (adminLimitAccessToDevices == null)
        {
            _adminLimitAccessToDevices = null;
        }
        else
        {
            _adminLimitAccessToDevices = toLongs(adminLimitAccessToDevices);
        }
    }

    public Optional<Set<Long>> adminLimitAccessToAccounts()
    {
        return Optional.ofNullable(adminLimitAccessToAccounts);
    }

    /**
     * An empty Optional stores null, meaning no account restriction.
     */
    public void setAdminLimitAccessToAccounts(Optional<Set<Long>> accountIds)
    {
        adminLimitAccessToAccounts = accountIds.orElse(null);
    }

    /**
     * Uses Guava's Longs.tryParse, which gives null for text that is not a decimal long, and drops
     * those entries. For example, {"12", "abc"} becomes {12}, and a set with only invalid entries
     * becomes empty, which restricts to nothing.
     */
    private static Set<Long> toLongs(final Set<String> longValues)
    {
        return longValues.stream()
                .map(Longs::tryParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Generates a 20-character alphanumeric ID on the first call and returns the same value
     * afterwards. It is synchronized so two concurrent first calls cannot produce different IDs.
     */
    public synchronized String getSessionUniqueID()
    {
        if (_sessionUniqueID != null)
        {
            return _sessionUniqueID;
        }

        _sessionUniqueID = PCRandomStringUtil.randomAlphanumeric(20);

        return _sessionUniqueID;
    }

    @Nullable
    public String getJobListViewPreference()
    {
        return _jobListViewPreference;
    }

    public void setJobListViewPreference(@Nullable String jobListViewPreference)
    {
        _jobListViewPreference = jobListViewPreference;
    }

    public boolean canAccessPrinter(long id) {
        return canAccessPrinter(false, id);
    }
    
    public boolean canAccessDevice(long id) {
        return canAccessPrinter(true, id);
    }
    
    
    /**
     * One routine serves both kinds: isExternalDevice picks the device set, otherwise the printer
     * set. Access is allowed when no restriction exists (null set) or the ID is in the set; for
     * example, a printer set {3, 5} allows 5 and refuses 4.
     */
    private boolean canAccessPrinter(boolean isExternalDevice, long id)
    {
        if (isExternalDevice) {
            return !isAdminLimitAccessToDevices() || getAdminLimitAccessToDevicesAsSet().contains(id);
        } else {
            return !isAdminLimitAccessToPrinters() || getAdminLimitAccessToPrintersAsSet().contains(id);
        }
    }
    
    @Override
    public String toString()
    {
        // Logged-out visits print only the creation time.
        if (!isLoggedIn())
        {
            return ObjectUtils.createToStringBuilder(this)
                    .append("created", Formatter.formatISODateAndTime(_created))
                    .append("Not logged in!")
                    .toString();
        }

        return ObjectUtils.createToStringBuilder(this)
                .append("created", Formatter.formatISODateAndTime(_created))
                .append("userName", _userName)
                .append("loginType", _loginType)
                .append("startPage", _startPageName)
                .toString();
    }

    public boolean isDisplayTips()
    {
        return displayTips;
    }

    public boolean isShowUserPagesRefreshTips() { return showUserPagesRefreshTips; }

    public void setDisplayTips(boolean displayTips)
    {
        this.displayTips = displayTips;
    }
}
