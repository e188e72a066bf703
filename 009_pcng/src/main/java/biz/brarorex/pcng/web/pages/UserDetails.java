/*
 * Provides the administration page for viewing and editing one user: it loads the user and their
 * accounts, enforces who may see and change them, and writes form edits back. Each render calls
 * pageBeginRender, which loads the user with reloadUser, checks the admin's group limit, and fills
 * page-only fields (print-account mode, shared account names, email, release-for-others) from the
 * user's attributes. A form submit runs saveUser, which validates those fields, writes them back
 * into the user's attributes, saves the user, then saves only account changes the admin actually
 * made. The displayed user id and the balance snapshot taken at load tie the render and the submit
 * together; direct-link actions such as delete, enable, reset and initial settings each check edit
 * rights and the group limit themselves.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ErrorCollector;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The abstract accessors below are page properties that Tapestry implements for this abstract page
 * class.
 */
public abstract class UserDetails extends BasePaperCutPage implements PageRenderListener {

  private static final Log logger = LogFactory.getLog(UserDetails.class);

  /**
   * Only admins holding the users-section access right may open the page.
   */
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessUsersSection);
  }

  public abstract String getQuickFindUserName();
  public abstract void setQuickFindUserName(String userName);

  public abstract User getUser();
  public abstract void setUser(User user);

  /**
   * Id of the user the form was rendered for; saveUser compares it with the user held by the page
   * to refuse a save when the two differ.
   */
  public abstract long getDisplayedUserId();
  public abstract void setDisplayedUserId(long displayedUserId);

  /**
   * Holds the name of the button that submitted the form; saveUser treats "CANCEL" and "OK"
   * specially and any other value as save-and-stay.
   */
  public abstract String getSelectedButton();

  public abstract UserManager getUserManager();
  public abstract GroupManager getGroupManager();
  public abstract AccountManager getAccountManager();
  public abstract LicenseManager getLicenseManager();
  public abstract ApplicationLogManager getApplicationLogManager();
  /**
   * Null means the print-account fields have not yet been loaded from the user's attributes;
   * pageBeginRender fills them only while this is null, and saveUser resets it to null afterwards.
   */
  public abstract PrintAccountSelectionModeEnum getPrintAccountSelectionMode();
  public abstract void setPrintAccountSelectionMode(PrintAccountSelectionModeEnum mode);
  public abstract NotificationManager getNotificationManager();
  public abstract NetControlManager getNetControlManager();
  public abstract void setEmail(String email);
  public abstract String getEmail();
  public abstract void setUseEmailSuffix(boolean useSuffix);
  public abstract boolean isUseEmailSuffix();
  public abstract DisableUntilPeriodEnum getDisablePrintingUntil();
  public abstract DisableUntilPeriodEnum getDisableNetUntil();
  public abstract void setAutoSharedAccountName(String accountName);
  public abstract String getAutoSharedAccountName();
  public abstract void setDefaultSharedAccountName(String accountName);
  public abstract String getDefaultSharedAccountName();
  public abstract List<Account> getUserAccounts();
  public abstract void setUserAccounts(List<Account> accounts);
  /**
   * Snapshot of each account's balance as text, keyed by account type, taken when the user was
   * loaded; saveUser uses it to tell whether the admin edited a balance.
   */
  public abstract Map<AccountTypeEnum, String> getUserAccountBalanceChecks();
  public abstract void setUserAccountBalanceChecks(Map<AccountTypeEnum, String> checks);
  public abstract boolean isCanReleaseForOthers();
  public abstract void setCanReleaseForOthers(boolean canReleaseForOthers);
  public abstract String getReleaseForOtherUserNames();
  public abstract void setReleaseForOtherUserNames(String userNames);
  public abstract String getReleaseForOtherGroupNames();
  public abstract void setReleaseForOtherGroupNames(String groupNames);

  @Override
  public void pageBeginRender(PageEvent event) {
    if (logger.isDebugEnabled()) { logger.debug("pageBeginRender: UserDetails"); }
    final ErrorCollector extAcctSyncErrors = new ErrorCollector();

    if (getUser() == null) {
      long id = getDisplayedUserId();
      reloadUser(id, extAcctSyncErrors);
    } else {
      if (!event.getRequestCycle().isRewinding()) {
        reloadUser(getUser().getId(), extAcctSyncErrors);
      }
    }

    if (!event.getRequestCycle().isRewinding()) {
      // check user can be displayed
      boolean canAccess = true;
      // When the admin is limited to a group, access stays false unless one of the user's groups
      // matches by name ignoring case; with no limit or no user, access stays true.
      final String limitGroup = getPaperCutVisit().getAdminLimitUserAccessToGroup();
      if (StringUtils.isNotEmpty(limitGroup) && getUser() != null) {
        outer: {
          canAccess = false;
          for (Group g : getUser().getGroups()) {
            if (StringUtils.equalsIgnoreCase(g.getGroupName(), limitGroup)) {
              if (logger.isDebugEnabled()) { logger.debug("found match on limit group so allow viewing"); }
              canAccess = true;
              break outer;
            }
          }
        }
      }

      if (!canAccess) {
        if (logger.isDebugEnabled()) { logger.debug("Access to user display page denied as admin is restricted to a subgroup of users"); }
        IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");
        WebUtils.redirectToPage(accessDeniedPage);
      }

      // Only when the mode is still null are the mode and the two shared account names read from
      // attributes, so values entered but not yet saved survive a re-render; mode defaults to
      // charging the personal account and missing account ids default to -1.
      if (getPrintAccountSelectionMode() == null) {
        PrintAccountSelectionModeEnum mode = (PrintAccountSelectionModeEnum) getUser().getAttributes().getEnum(
            "print-account-selection-mode", PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        setPrintAccountSelectionMode(mode);
        setAutoSharedAccountName(AccountSelectionMode.loadSharedAccountName(getAccountManager(),
            getUser().getAttributes().getLong("auto-charge-shared-account-id", -1L)));
        setDefaultSharedAccountName(AccountSelectionMode.loadSharedAccountName(getAccountManager(),
            getUser().getAttributes().getLong("default-shared-account-id", -1L)));
      }

      // The suffix checkbox is on when the suffix is forced by config, or when a suffix exists and
      // the user has no email of their own.
      setUseEmailSuffix(isAlwaysUseEmailSuffix() ||
          (StringUtils.isNotBlank(getEmailSuffix()) && StringUtils.isBlank(getUser().getEmail())));

      setEmail(getNotificationManager().getUserEmailAddress(getUser()));

      // Over-ride on release jobs from other users/groups
      final String releaseForOtherUserNames = getUser().getAttributes().getString("release.jobs-from-other-users", "");
      final String releaseForOtherGroups = getUser().getAttributes().getString("release.jobs-from-other-groups", "");
      // Releasing for others counts as enabled when either the user list or the group list
      // attribute is non-blank.
      setCanReleaseForOthers(StringUtils.isNotBlank(releaseForOtherUserNames) || StringUtils.isNotBlank(releaseForOtherGroups));
      setReleaseForOtherUserNames(releaseForOtherUserNames);
      setReleaseForOtherGroupNames(releaseForOtherGroups);

      // Only the first external-account sync error is shown, as a warning.
      if (extAcctSyncErrors.getErrorCount() > 0) {
        addWarningMessage(extAcctSyncErrors.getErrors().get(0).getMessage());
      }
    }

    if (!event.getRequestCycle().isRewinding()) {
      setDisplayedUserId(getUser().getId());
    }

    // During a rewind the balance-check map starts empty; an account type with no entry later
    // makes saveUser fall back to negative infinity for the previous balance.
    if (event.getRequestCycle().isRewinding()) {
      setUserAccountBalanceChecks(new HashMap<AccountTypeEnum, String>());
    }
  }

  /**
   * Returns one flag per tab in order: the first three always shown, then print and net depending
   * on the licensed modules. For example, without the print module but with the net module the
   * list is true, true, true, false, true.
   */
  public List<Boolean> getTabVisibleStatus() {
    List<Boolean> l = new ArrayList<Boolean>(5);
    // first three always visible
    final Boolean True = Boolean.TRUE;
    l.add(True);
    l.add(True);
    l.add(True);

    // print stats/options visible only if print module present.
    final Boolean False = Boolean.FALSE;
    if (getPaperCutGlobal().hasPrintModule()) {
      l.add(True);
    } else {
      l.add(False);
    }

    // net stats/options visible only if net module present.
    if (getPaperCutGlobal().hasNetModule()) {
      l.add(True);
    } else {
      l.add(False);
    }

    return l;
  }

  public String getInitialUserName() {
    return getMessages().getMessage("find-user");
  }

  /**
   * Looks the text up as a user name first and then as a card number; a match opens that user, no
   * match opens the user list filtered by the text, and blank input does nothing but log.
   */
  public void doQuickFind(IRequestCycle cycle) {
    // Attempt to find a user.
    String userName = getQuickFindUserName();
    if (StringUtils.isNotBlank(userName)) {
      User u = getUserManager().getUser(userName);

      // fall back to a card number lookup
      if (u == null) {
        u = getUserManager().getUserByCardNumber(userName);
      }

      if (u != null) {
        UserDetails userDetails = (UserDetails) cycle.getPage("UserDetails");
        userDetails.editUser(u.getId());
        // Puts the box back to its prompt text after the search.
        setQuickFindUserName(getInitialUserName());
        return;
      } else {
        // Couldn't find the user, assume they want the users list
        setQuickFindUserName(getInitialUserName());
        cycle.activate("UserList");
        UserList uList = (UserList)cycle.getPage("UserList");
        uList.setQuickFindUserName(userName);
      }
    }

    if (logger.isDebugEnabled()) { logger.debug("Performing quick filter for: " + getQuickFindUserName()); }
  }

  public boolean isDeletedUser() {
    return this.getUser().isDeleted();
  }

  public boolean isNetCurrentlyDisabled() {
    return getNetControlManager().isNetCurrentlyDisabledForUser(getUser());
  }

  public boolean isCardNumberHidden() {
    return !getConfigManager().getBoolean("user.card-id-is-visible");
  }

  /**
   * Reads the tab index from the first direct-link service parameter, which must be an Integer.
   */
  public void directLinkSelectTab(IRequestCycle cycle) {
    Object[] parameters = cycle.getServiceParameters();
    showTab((Integer)parameters[0]);
  }

  private boolean canEdit() {
    return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditUsers);
  }

  /**
   * Returns true when no group limit is set or no user is given; otherwise the user must belong to
   * the limit group, compared by name ignoring case.
   */
  private boolean canAccessUser(User u) {
    final String limitGroup = getPaperCutVisit().getAdminLimitUserAccessToGroup();
    if (StringUtils.isEmpty(limitGroup) || u == null) {
      return true;
    }
    for (Group g : u.getGroups()) {
      if (StringUtils.equalsIgnoreCase(g.getGroupName(), limitGroup)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Edit rights are checked before the user is loaded; a missing user is not deleted but still
   * ends on the user list, and an already deleted user is not deleted or logged again.
   */
  public void deleteUser(IRequestCycle cycle) {
    // Ensure correct access rights before deleting a user.
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    Object[] parameters = cycle.getServiceParameters();
    Long userId = (Long)parameters[0];
    User u = getUserManager().getUserById(userId);
    if (u != null && !canAccessUser(u)) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }
    if (u != null && !u.isDeleted()) {
      getUserManager().deleteUser(u);
      getApplicationLogManager().logInfo(getClass(), "UserDetails.deleted-user",
                                         new String[] { u.getUserName(), getPaperCutVisit().getUserName()});
    }
    // Clearing the user makes the next render of this page reload from the displayed id.
    setUser(null);
    cycle.activate("UserList");
  }

  /**
   * For example, with two accounts this yields the built-in account's type name followed by
   * "(built-in)"; with one account it is the generic title.
   */
  public String getAccountDetailsSectionDesc() {
    // With several accounts the section is named after the built-in account,
    // otherwise the generic account details title is used.
    if (getUserAccounts().size() > 1) {
      return getAccountDisplayName(getUserBuiltInAccount()) + " " + getBuiltInAccountDesc();
    } else {
      return getMessage("account-details");
    }
  }

  /**
   * A null account has no overdraft and yields 0.0 without calling the account manager.
   */
  public double getAccountOverdraft(Account account) {
    if (account == null) { return 0.0; }
    return getAccountManager().getAccountOverdraft(account);
  }

  /**
   * Shows "Full Name (username)" when a full name is set, otherwise just the user name.
   */
  public String getUserDisplayName() {
    User u = getUser();
    if (StringUtils.isNotBlank(u.getFullName())) {
      return u.getFullName() + " (" + u.getUserName() + ")";
    } else {
      return u.getUserName();
    }
  }

  /**
   * The user is reloaded from the link's id before the rights check, so the check and the change
   * apply to that user rather than whichever user the page held; re-enabling clears both the
   * disabled flag and its end date.
   */
  public void enablePrinting(IRequestCycle cycle) {
    if (logger.isDebugEnabled()) { logger.debug("Re-enabling user printing"); }
    Object[] parameters = cycle.getServiceParameters();
    Long userId = (Long)parameters[0];
    reloadUser(userId, null);
    if (canEdit() && canAccessUser(getUser())) {
      User u = getUser();
      u.setDisabledPrinting(false);
      u.setDisabledPrintingUntil(null);
      getUserManager().saveUser(u);
    } else {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
    }
  }

  public void enableNet(IRequestCycle cycle) {
    if (logger.isDebugEnabled()) { logger.debug("Re-enabling user net use"); }
    Object[] parameters = cycle.getServiceParameters();
    Long userId = (Long)parameters[0];
    // Passing null as the error collector means sync errors from this reload are not reported on
    // the page.
    reloadUser(userId, null);
    if (canEdit() && canAccessUser(getUser())) {
      User u = getUser();
      getNetControlManager().enableNetForUser(u);
      getUserManager().saveUser(u);
    } else {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
    }
  }

  public void changePassword(IRequestCycle cycle) {
    UserPasswordChange p = (UserPasswordChange) cycle.getPage("UserPasswordChange");
    p.activate(getUser().getId());
  }


  /**
   * Edit rights are checked first, then the group limit against the freshly reloaded user; print
   * and net counters are both reset, recorded under the admin's user name.
   */
  public void directLinkResetCounts(IRequestCycle cycle) {
    if (logger.isDebugEnabled()) { logger.debug("Resetting counts"); }

    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }

    Object[] parameters = cycle.getServiceParameters();
    Long userId = (Long)parameters[0];
    reloadUser(userId, null);
    if (!canAccessUser(getUser())) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }
    String userName = getPaperCutVisit().getUserName();
    getUser().getPrintStatistics().resetAllCounts(userName);
    getUser().getNetStatistics().resetAllCounts(userName);
    getUserManager().saveUser(getUser());
    getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                                   "UserDetails.RESET_USER", new String[] { getUser().getUserName(), ((Visit)getVisit()).getUserName() });
    addStatusMessage(getMessages().getMessage("reset-counts-success"));
  }

  /**
   * The target is loaded only to check the group limit; the settings are applied by id through the
   * user manager, and a missing user skips the limit check.
   */
  public void applyInitialUserSettings(IRequestCycle cycle) {
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }

    if (logger.isDebugEnabled()) { logger.debug("Applying initial user settings"); }
    Object[] parameters = cycle.getServiceParameters();
    Long userId = (Long)parameters[0];
    User target = getUserManager().getUserById(userId);
    if (target != null && !canAccessUser(target)) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }
    getUserManager().applyInitialUserSettingsTxn(userId);
    getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
        "UserDetails.initial-user-settings", new String[] { getUser().getUserName(), ((Visit)getVisit()).getUserName() });
    addStatusMessage(getMessages().getMessage("initial-user-settings-applied"));
  }

  /**
   * A missing id adds an error and redirects to the user list, leaving the held user unchanged;
   * otherwise it sets the user, their accounts and a fresh balance snapshot, then syncs with the
   * external account.
   */
  public void reloadUser(long id, ErrorCollector extAcctSyncErrors) {
    if (logger.isDebugEnabled()) {
      logger.debug("Load user from DB: " + id);
    }
    User u = getUserManager().getUserById(id);

    if (u == null) {
      addErrorMessage(getMessages().format("user-not-exists", String.valueOf(id)));
      WebUtils.redirectToPage(getRequestCycle(), "UserList");
      return;
    }

    setUser(u);

    setUserAccounts(getAccountManager().getUserAccounts(u));
    Map<AccountTypeEnum, String> checks = Maps.newHashMap();
    // The snapshot is keyed by account type, so two accounts of one type share a key and the later
    // one wins.
    for (Account acct : getUserAccounts()) {
      checks.put(acct.getAccountType(), String.valueOf(acct.getBalance()));
    }
    setUserAccountBalanceChecks(checks);

    // Errors from both sync calls are gathered in the collector given by the caller, which may be
    // null.
    getAccountManager().syncExternalUserAccountBalance(u, extAcctSyncErrors);
    getUserManager().syncUserWithExtAccount(u.getUserName(), extAcctSyncErrors);
  }

  /**
   * Selects a tab on the "userTabs" panel by zero-based index.
   */
  public void showTab(final int tabIndex) {
    TabPanel tabPanel = (TabPanel) getComponent("userTabs");
    tabPanel.setSelectedTabIndex(tabIndex);
  }

  /**
   * Prepares the page to show a user: the held user is cleared so the next render loads by id, old
   * validation errors are dropped, the first tab is chosen, then the page is activated.
   */
  public void editUser(long id) {
    setUser(null);
    setDisplayedUserId(id);
    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    delegate.clear();
    showTab(0);
    getRequestCycle().activate(this);
  }

  public boolean isInternalUser() {
    return getUser().isInternal();
  }

  /**
   * Saving runs in this order: access and concurrency checks, trimming and email,
   * release-for-others validation, PIN and card checks, net and print settings, the user save,
   * then account changes. Each failed check adds a message and returns before the user is saved.
   */
  public void saveUser(IRequestCycle cycle) {
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      cycle.activate("UserList");
    } else {
      ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

      if (!canEdit()) {
        addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        return;
      }

      // For example, if the form was rendered for user 42 but the page now holds user 17, nothing
      // is saved and the admin is sent back to the list.
      if (getDisplayedUserId() != getUser().getId()) {
        final User u = getUserManager().getUserById(getDisplayedUserId());
        final String displayedName = (u == null ? "(unknown)" : u.getUserName());
        logger.warn("Unable to save user '" + displayedName + "' (Id: " + getDisplayedUserId() +
                ") when also editing '" + getUser().getUserName() + "' (Id: " + getUser().getId() + ").");
        addErrorMessage(getConcurrentEditWarning(displayedName));
        cycle.activate("UserList");
        return;
      }

      final User u = getUser();
      final Attributes attribs = getUser().getAttributes();
      // trimToEmpty also turns null text fields into empty strings before saving.
      u.setCardNumber(StringUtils.trimToEmpty(u.getCardNumber()));
      u.setCardNumber2(StringUtils.trimToEmpty(u.getCardNumber2()));
      u.setDepartment(StringUtils.trimToEmpty(u.getDepartment()));
      u.setOffice(StringUtils.trimToEmpty(u.getOffice()));
      u.setFullName(StringUtils.trimToEmpty(u.getFullName()));
      u.setNotes(StringUtils.trimToEmpty(u.getNotes()));

      final String emailSuffix = getEmailSuffix();
      final String email = StringUtils.trimToEmpty(getEmail());

      // The stored email is cleared whenever the suffix applies, including when the typed address
      // equals the user name plus the suffix ignoring case, so the address is then derived rather
      // than stored.
      if (isUseEmailSuffix() || isAlwaysUseEmailSuffix() ||
          (StringUtils.isNotBlank(emailSuffix) && StringUtils.equalsIgnoreCase(email, getUser().getUserName() + emailSuffix))) {
        getUser().setEmail("");
      } else {
        getUser().setEmail(email);
      }

      // Validate and set attribs for release on behalf of other groups/users
      String releaseForOtherUserNames = "";
      String releaseForOtherGroupNames = "";
      if (isCanReleaseForOthers()) {
        final ArrayList<String> users = Lists.newArrayList();
        // Names are split on commas with any surrounding spaces; for example "a, b,,a" gives "a",
        // "b", "" and "a", the blank is skipped and the repeat dropped, leaving "a, b". Any
        // unknown name stops the save.
        for (String un : getReleaseForOtherUserNames().split("\\s*,\\s*")) {
          if (StringUtils.isBlank(un)) {
            continue;
          }
          un = UserUtils.normaliseUsername(un);
          if (!getUserManager().userExists(un)) {
            addErrorMessage(format("release-for-other-username-doesnt-exist", un));
            return;
          }
          if (!users.contains(un)) {
            users.add(un);
          }
        }
        releaseForOtherUserNames = Joiner.on(", ").join(users);

        final ArrayList<String> groups = Lists.newArrayList();
        for (String gn : getReleaseForOtherGroupNames().split("\\s*,\\s*")) {
          if (StringUtils.isBlank(gn)) {
            continue;
          }
          // The localized display name of the internal users group is mapped to its internal name
          // before lookup; groups are stored and de-duplicated by display name.
          if (gn.equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.getDefault()))) {
            gn = "!!Internal Users!!";
          }
          final Group g = getGroupManager().getGroup(gn);
          if (g == null) {
            addErrorMessage(format("release-for-other-group-doesnt-exist", gn));
            return;
          }
          if (!groups.contains(g.getDisplayName())) {
            groups.add(g.getDisplayName());
          }
        }
        releaseForOtherGroupNames = Joiner.on(", ").join(groups);
      }

      // The PIN attribute is trimmed in place and validated only when non-empty; an invalid PIN is
      // recorded against the PIN field.
      attribs.trimStringValue("card-pin");
      String cardPin = attribs.getString("card-pin", "");
      if (cardPin.length() > 0) {
        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(cardPin);
        if (!validity.isValid()) {
          delegate.setFormComponent((IFormComponent)getComponent("inputCardPIN"));
          delegate.record(validity.getLocalizedName(getLocale()), ValidationConstraint.CONSISTENCY);
        }
      }

      // Card uniqueness is checked only when there are no earlier errors; both card numbers are
      // checked, so two errors can be recorded, but only the first is shown.
      if (!delegate.getHasErrors()) {
        // re-check if the card number is still unique.
        if (!getUserManager().isCardNumberUnique(u.getUserName(), u.getCardNumber())) {
          // don't save the user.
          delegate.setFormComponent((IFormComponent)getComponent("inputCardNumber"));
          delegate.record(getMessages().getMessage("card-number-is-not-unique"), ValidationConstraint.CONSISTENCY);
        }
        if (!getUserManager().isCardNumberUnique(u.getUserName(), u.getCardNumber2())) {
          // don't save the user.
          delegate.setFormComponent((IFormComponent)getComponent("inputCardNumber2"));
          delegate.record(getMessages().getMessage("card-number2-is-not-unique"), ValidationConstraint.CONSISTENCY);
        }
      }

      if (delegate.getHasErrors()) {
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }


      logger.debug("Save user");

      // Disable net use if requested
      if (getPaperCutGlobal().hasNetModule() && !getDisableNetUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
        if (logger.isDebugEnabled()) { logger.debug("Disabling net use for user " + getUser().getUserName() + " until: " + getDisableNetUntil()); }
        getNetControlManager().disableNetForUser(getUser(), DisableUntilPeriodEnum.toDateValue(getDisableNetUntil()));
      }

      // Save print settings
      if (getPaperCutGlobal().hasPrintModule()) {

        // Handle settings till date field
        if (!getDisablePrintingUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
          if (logger.isDebugEnabled()) { logger.debug("Disabling printing for user " + getUser().getUserName() + " until: " + getDisablePrintingUntil()); }
          getUser().setDisabledPrinting(true);
          getUser().setDisabledPrintingUntil(DisableUntilPeriodEnum.toDateValue(getDisablePrintingUntil()));
        }

        //run checks, copy vals to user
        attribs.setEnum("print-account-selection-mode", getPrintAccountSelectionMode());


        //Shared account lookup for automatic shared printing
        if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
          AccountSelectionMode.SharedAccountLookupResponse lookup = AccountSelectionMode.getAutoSharedAccount(getAccountManager(), getAutoSharedAccountName());
          // A negative shared account id from the lookup marks failure; the lookup's message is
          // shown and the user is not saved.
          if (lookup.sharedAccountId < 0) {
            addErrorMessage(lookup.errorMessage);
            return; // -- EARLY RETURN ---//
          }
          attribs.setLong("auto-charge-shared-account-id", lookup.sharedAccountId);
          setAutoSharedAccountName(lookup.sharedAccountName);
        }

        //Shared account lookup for setting default shared account in popups
        if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
            getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

          // With a blank default account name the attribute is removed, so the popup has no
          // default shared account.
          if (StringUtils.isNotBlank(getDefaultSharedAccountName())) {
            AccountSelectionMode.SharedAccountLookupResponse lookup = AccountSelectionMode.getAutoSharedAccount(getAccountManager(), getDefaultSharedAccountName());
            if (lookup.sharedAccountId < 0) {
              addErrorMessage(lookup.errorMessage);
              return; // -- EARLY RETURN ---//
            }
            attribs.setLong("default-shared-account-id", lookup.sharedAccountId);
            setDefaultSharedAccountName(lookup.sharedAccountName);
          } else {
            attribs.remove("default-shared-account-id");
          }

        }

        // If we're tying to turn advanced mode on then then check for the advanced client license
        // restrictions
        if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

          // Check the license restrictions are ok to turn advanced mode on
          LicenseManager.License lic = getLicenseManager().getLicence();
          // The licence limit applies only outside the ChargeBack edition and for non-Professional
          // organizations; a negative licensed count skips the check. For example, with 5 licences
          // and 6 users already enabled, the error is shown, the mode attribute falls back to the
          // plain popup and the save stops.
          if (getApplicationInfo().getApplicationEdition() != ApplicationEdition.ChargeBack &&
              lic.getOrganizationType() != LicenseManager.License.OrganizationType.Professional) {

            if (lic.getLicensedAdvancedClients() >= 0) {
              final List<User> advancedUsers = getUserManager().getUsersWithAdvancedClientEnabled();
              if (advancedUsers.size() > lic.getLicensedAdvancedClients()) {
                addErrorMessage(getMessages().format("advanced-client-license-error", Integer.valueOf(lic.getLicensedAdvancedClients())));
                attribs.setEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
                return;
              }
            }
          }

        }

        // Save the user's setting for releasing jobs from other users and groups
        attribs.setString("release.jobs-from-other-users", releaseForOtherUserNames);
        attribs.setString("release.jobs-from-other-groups", releaseForOtherGroupNames);
      }

      // Update attribs and send to userManager for saving to database
      getUserManager().saveUser(getUser());
      // Department and office are recorded after the save, passing the values as saved.
      getUserManager().recordFieldValueChange(getUser(), UserFieldType.DEPARTMENT, getUser().getDepartment(), null);
      getUserManager().recordFieldValueChange(getUser(), UserFieldType.OFFICE, getUser().getOffice(), null);

      // If we've saved using advanced popup selection mode then updated setup configuration
      if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP &&
          (getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack ||
           getConfigManager().getOrgType() == LicenseManager.License.OrganizationType.Professional)) {
        // The setup message flag is turned off only once more than one user has the advanced
        // client enabled.
        if (getConfigManager().getBoolean("setup.account-selection.show-setup-msg", false)) {
          // Update show message config value if more than one user managed
          if (getUserManager().getUsersWithAdvancedClientEnabled().size() > 1) {
            // don't show the setup message again
            getConfigManager().setBoolean("setup.account-selection.show-setup-msg", false);
          }
        }
      }

      // Now save account values
      for (Account pageAccount : getUserAccounts()) {
        Account dbAcc = getAccountManager().getAccountById(pageAccount.getId());

        boolean accountUpdated = false;

        // We only bother to validate and apply the balance if it has
        // actually changed. This is to handle the case where the admin
        // is editing some details but not the balance and someone else
        // changes the balance in the background.
        double prevBalance;
        // A missing or unparsable snapshot entry makes parseDouble throw, and the previous balance
        // becomes negative infinity.
        try {
          prevBalance = Double.parseDouble(getUserAccountBalanceChecks().get(pageAccount.getAccountType()));
        } catch (Exception e) {
          prevBalance = Double.NEGATIVE_INFINITY;
        }
        // For example, loaded at 10.00 and still 10.00 on the page: no change, even if the
        // database now holds 12.00. Changed to 15.00 with the database at 12.00: the database
        // balance is set to 15.00 as an adjustment. If the database already equals 15.00, nothing
        // is written.
        if (!getCreditUtilities().creditsEqual(prevBalance, pageAccount.getBalance())) {
          // Also need to check if the account differs from the database, this can
          // occur if another process has updated the user accounts balance in the background.
          if (!getCreditUtilities().creditsEqual(dbAcc.getBalance(), pageAccount.getBalance())) {
            getAccountManager().setBalance(dbAcc, pageAccount.getBalance(), AccountTransactionType.ADJUST, "");
            accountUpdated = true;
          }
        }

        // Restriction and overdraft settings are saved only for the built-in account, and only
        // fields that differ from the database copy mark the account as updated.
        if (pageAccount.isBuiltInUserAccount()) {
          // Save restricted flag
          if (dbAcc.isRestricted() != pageAccount.isRestricted()) {
            dbAcc.setRestricted(pageAccount.isRestricted());
            accountUpdated = true;
          }

          // Save over-ride of global overdraft
          if (dbAcc.isUseGlobalOverdraft() != pageAccount.isUseGlobalOverdraft()) {
            dbAcc.setUseGlobalOverdraft(pageAccount.isUseGlobalOverdraft());
            accountUpdated = true;
          }

          if (dbAcc.getOverdraft() != pageAccount.getOverdraft()) {
            dbAcc.setOverdraft(pageAccount.getOverdraft());
            accountUpdated = true;
          }
        }

        // The account is saved only when a balance or a setting changed.
        if (accountUpdated) {
          getAccountManager().saveAccount(dbAcc);
        }

        // Update the external user account
        if (pageAccount.isBuiltInUserAccount()) {
          // The external account is updated with the saved account when it changed and with null
          // when it did not.
          getUserManager().updateExtUserAccount(getUser(), accountUpdated ? dbAcc : null);
        }
      }

      // Resetting the mode to null makes the next render reload the print-account fields from the
      // saved attributes.
      setPrintAccountSelectionMode(null);
      getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                                     "UserDetails.CHANGE_USER", new String[] { getUser().getUserName(), ((Visit)getVisit()).getUserName() });
      addStatusMessage(getMessages().getMessage("save-success"));

      // OK returns to the user list; any other save button keeps this page open.
      if ("OK".equals(getSelectedButton())) {
        cycle.activate("UserList");
      }
    }
  }

  /**
   * Throws a ServiceException when none of the loaded accounts is the built-in one.
   */
  public Account getUserBuiltInAccount() {
    for (Account acct : getUserAccounts()) {
      if (acct.isBuiltInUserAccount()) { return acct; }
    }
    throw new ServiceException("Unable to find user built-in account in accounts: " + getUserAccounts());
  }

  /**
   * A null account gives an empty string; the built-in account alone is labelled with the
   * "balance" message, otherwise the account type's name is used.
   */
  public String getAccountDisplayName(Account acct) {
    if (acct == null) { return ""; }
    AccountTypeEnum type = acct.getAccountType();

    // If it's the built-in account and it's the user's only account, use the
    // name "Balance". Otherwise lookup the account type's display name.
    if (type.isBuiltInUserAccount() && getUserAccounts().size() <= 1) {
      return getMessage("balance");
    } else {
      return getAccountManager().getUserAccountName(acct.getAccountType());
    }
  }

  public String getBuiltInAccountDesc() {
    if (getUserAccounts().size() > 1) {
      return "(" + getMessage("built-in") + ")";
    } else {
      return "";
    }
  }
  public String getEmailSuffix() {
    return getNotificationManager().getGlobalEmailAddressSuffix();
  }

  /**
   * The suffix is forced only when the override setting is on and a suffix is actually configured.
   */
  public boolean isAlwaysUseEmailSuffix() {
    return getConfigManager().getBoolean("notify.mail.addr-suffix.override-user")
        && StringUtils.isNotBlank(getEmailSuffix());
  }

  /**
   * Returns an empty string during a rewind or with no user; otherwise names are sorted ignoring
   * case, so "staff" and "Admin" give "Admin, staff".
   */
  public String getGroupsAsString() {
    if (getRequestCycle().isRewinding()) { return ""; }
    if (getUser() != null) {
      List<String> groupNames = Lists.newArrayList();
      for (Group group : getUser().getGroups()) {
        groupNames.add(group.getDisplayName(getPage().getLocale()));
      }
      Collections.sort(groupNames, String.CASE_INSENSITIVE_ORDER);
      return StringUtils.join(groupNames, ", ");
    } else {
      return "";
    }
  }

  //
  // Formatting helpers
  //
  public String getAccountOverdraftText() {
    // Text appears only for a restricted built-in account with a positive overdraft, worded as
    // global or account-specific depending on which overdraft is in use.
    Account account = getUser().getBuiltInUserAccount();
    if (account.isRestricted()) {
      double overdraft = getAccountManager().getAccountOverdraft(account);
      if (overdraft > 0.0) {
        if (account.isUseGlobalOverdraft()) {
          return format("global-overdraft", formatBalance(overdraft));
        } else {
          return format("account-overdraft", formatBalance(overdraft));
        }
      }
    }
    return "";
  }

  public String getDeletedUserWarningText() {
    return format("deleted-user-warning", formatDate(getUser().getDeletedDate()));
  }

  private static final int HISTORY_DAYS = 30;

  /**
   * Inner class so the chart can use the page's user, managers and locale; it is created through
   * getChartProvider.
   */
  public class HistoryChartProvider implements IChartProvider {

    @Override
    public JFreeChart getChart() {
      // Index 0 of the history is plotted as today and each later entry one day earlier; with 30
      // entries, index 29 falls 29 days back.
      final Double[] history = getAccountManager().getClosingBalanceHistory(getUser(), HISTORY_DAYS);
      final TimeSeries series = new TimeSeries("history", "day", "balance", Day.class);
      Calendar cal = Calendar.getInstance();
      cal.setTime(DateTimeUtils.truncateTime(new Date()));

      for (int i=0; i<history.length; i++) {
        series.add(new Day(cal.getTime()), history[i]);
        cal.add(Calendar.DATE, -1);
      }

      final JFreeChart chart = ChartFactory.createTimeSeriesChart(getChartTitle(), getMessage("DAY"), getMessage("BALANCE"),
          new TimeSeriesCollection(series), false, false, false);

      final Font font = new Font("SansSerif", Font.PLAIN, 13);
      chart.getTitle().setFont(font);

      final XYPlot plot = chart.getXYPlot();
      ((NumberAxis)plot.getRangeAxis()).setNumberFormatOverride(getCreditUtilities().getBalanceNumberFormat(getLocale()));
      plot.getDomainAxis().setLabelFont(font);
      plot.getRangeAxis().setLabelFont(font);
      plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);
      ((NumberAxis)plot.getRangeAxis()).setAutoRangeIncludesZero(true);
      plot.getRangeAxis().setTickLabelFont(font);
      ((DateAxis)plot.getDomainAxis()).setTickLabelFont(font);
      // The short date format is applied to the date axis only when there are more than two
      // points.
      if (history.length > 2) {
        ((DateAxis)plot.getDomainAxis()).setDateFormatOverride(DateTimeUtils.getShortDateFormat(getLocale()));
      }

      ChartUtils.formatCommonChartElements(chart);

      return chart;
    }

    protected HistoryChartProvider() {
    }
  }

  public String getChartTitle() {
    return format("BALANCE_HISTORY", getUser().getUserName());
  }

  public IChartProvider getChartProvider() {
    return new HistoryChartProvider();
  }

  public IPropertySelectionModel getDisableUntilSelectionModel() {
    return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
  }

  /**
   * Both history links open the field history page for the held user, one for department and one
   * for office.
   */
  public void loadDepartmentFieldHistoryList(IRequestCycle cycle) {
    FieldHistoryList fieldHistoryList = (FieldHistoryList)cycle.getPage("FieldHistoryList");
    fieldHistoryList.selectUserIdAndFieldTypeThenActivate(getUser().getId(), UserFieldType.DEPARTMENT);
  }

  public void loadOfficeFieldHistoryList(IRequestCycle cycle) {
    FieldHistoryList fieldHistoryList = (FieldHistoryList)cycle.getPage("FieldHistoryList");
    fieldHistoryList.selectUserIdAndFieldTypeThenActivate(getUser().getId(), UserFieldType.OFFICE);
  }
}
