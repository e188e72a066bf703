/*
 * Backs a Tapestry admin page that shows and edits one user. pageBeginRender loads the user by the
 * displayed id, or refreshes it when the request is not rewinding a form submit. On render it also
 * checks the admin's group limits and copies user attributes (print account selection mode, email,
 * release-for-others lists) into abstract page properties that the framework implements. On
 * submit, the rewind phase writes form values into those properties and the user object, and
 * saveUser then validates them, copies them back into attributes and accounts, and saves. The
 * other listeners act on a user id passed as a service parameter, and the inner
 * HistoryChartProvider draws a balance chart over HISTORY_DAYS days.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.scan.RevokeUserCloudScanningTokensResponse;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ErrorCollector;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UserDetails extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(UserDetails.class);

  /**
   * Service references set through the setters at the bottom of the class. No method null-checks
   * them, so each one assumes injection has already happened.
   */
  private UserManager userManager;
  private AuthenticationManager authenticationManager;
  private GroupManager groupManager;
  private AccountManager accountManager;
  private LicenseManager licenseManager;
  private ApplicationLogManager applicationLogManager;
  private CreditSourceManager creditSourceManager;

  //dummy value for card pin set and loaded from user
  private static final String PIN_DUMMY_VALUE = "******";

  /**
   * Only admins holding CanAccessUsersSection may open the page. Editing actions also check
   * CanEditUsers through canEdit().
   */
  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessUsersSection);
  }

  /**
   * Text typed in the quick find box. doQuickFind resets it to the localized find-user prompt
   * after a non-blank search.
   */
  public abstract String getQuickFindUserName();

  public abstract void setQuickFindUserName(String quickFindUserName);

  /**
   * The user being edited, kept between render and rewind. Setting it to null makes the next
   * pageBeginRender reload it by getDisplayedUserId().
   */
  public abstract User getUser();

  public abstract void setUser(@Nullable User user);

  /**
   * Id of the user the form was rendered for. saveUser compares it with getUser().getId() and
   * refuses to save on a mismatch.
   */
  public abstract long getDisplayedUserId();

  public abstract void setDisplayedUserId(long userId);

  /**
   * Name of the pressed submit button. saveUser leaves without saving on CANCEL and returns to the
   * list after saving on OK; any other value saves and stays on this page.
   */
  public abstract String getSelectedButton();

  /**
   * Holds either the PIN typed on the form or PIN_DUMMY_VALUE. loadCardPin puts in the dummy when
   * the user already has a PIN, so this class never copies the stored PIN into the form.
   */
  public abstract void setCardPin(String cardPin);

  public abstract String getCardPin();

  /**
   * Null means the selection-mode fields have not been copied from the user yet. pageBeginRender
   * fills them only while this is null, and saveUser sets it back to null after a successful save
   * so the next edit reloads them.
   */
  @Nullable
  public abstract PrintAccountSelectionModeEnum getPrintAccountSelectionMode();

  public abstract void setPrintAccountSelectionMode(@Nullable PrintAccountSelectionModeEnum mode);

  /**
   * Email shown and edited on the form. pageBeginRender fills it from
   * NotificationUtils.getUserEmailAddress rather than from the user's own email field.
   */
  public abstract void setEmail(@Nullable String email);

  @Nullable
  public abstract String getEmail();

  /**
   * When true, saveUser stores an empty email on the user instead of the typed one.
   */
  public abstract void setUseEmailSuffix(boolean b);

  public abstract boolean isUseEmailSuffix();

  /**
   * Period chosen on the form. Any value other than NOT_DISABLED turns printing off on save, with
   * an until date from DisableUntilPeriodEnum.toDateValue.
   */
  public abstract DisableUntilPeriodEnum getDisablePrintingUntil();

  /**
   * Shared account name typed on the form. setupPrintAccountSelectionMode resolves it to an id
   * through AccountSelectionMode and replaces it with the name the lookup returns.
   */
  public abstract void setAutoSharedAccountName(String accountName);

  public abstract String getAutoSharedAccountName();

  public abstract void setDefaultSharedAccountName(String accountName);

  public abstract String getDefaultSharedAccountName();

  /**
   * Every account of the user, loaded in reloadUser. Balance, restriction and overdraft edits bind
   * to these objects, and saveUser copies changes from them onto fresh database copies.
   */
  public abstract List<Account> getUserAccounts();

  public abstract void setUserAccounts(List<Account> accountList);

  /**
   * Balances as loaded, keyed by account type and kept as strings. saveUser parses them to tell
   * whether the admin changed a balance on the form since the page was shown.
   */
  public abstract Map<AccountTypeEnum, String> getUserAccountBalanceChecks();

  public abstract void setUserAccountBalanceChecks(Map<AccountTypeEnum, String> balances);

  /**
   * True when the user may release jobs of other users or groups. pageBeginRender derives it from
   * whether either list attribute is non-blank.
   */
  public abstract boolean isCanReleaseForOthers();

  public abstract void setCanReleaseForOthers(boolean canReleaseForOthers);

  /**
   * Comma-separated user names as edited on the form. saveUser validates each name, drops
   * duplicates and stores the list joined with ", ".
   */
  public abstract String getReleaseForOtherUserNames();

  public abstract void setReleaseForOtherUserNames(String releaseForOtherUserNames);

  public abstract String getReleaseForOtherGroupNames();

  public abstract void setReleaseForOtherGroupNames(String releaseForOtherGroupNames);

  /**
   * Services supplied by the framework. The transaction helper wraps the scan-to-cloud token
   * revocation.
   */
  public abstract ScanCloudService getScanCloudService();

  public abstract TransactionHelper getTransactionHelper();

  /**
   * Load the user record if user not loaded or if page not rewinding
   *
   * @param event the page event
   */
  @Override
  public void pageBeginRender(PageEvent event) {
    logger.debug("pageBeginRender: UserDetails");

    //if account sync fails we store the error message here so we can render it in the pageBeginRender()
    final ErrorCollector extAcctSyncErrors = new ErrorCollector();
    // A null user means a first visit, or a page reset by editUser or deleteUser. It is loaded
    // from the displayed id even during rewind, because the submitted form needs a user object to
    // bind to.
    if (getUser() == null) {
      //we have no user so load it in from the db
      final long id = getDisplayedUserId();
      reloadUser(id, extAcctSyncErrors);

    } else if (!event.getRequestCycle().isRewinding()) {

      //only reload user if page isn't rewinding
      reloadUser(getUser().getId(), extAcctSyncErrors);
    }

    // The access check and form defaults run only on render. During rewind, the values just
    // submitted must not be overwritten.
    if (!event.getRequestCycle().isRewinding()) {
      boolean canAccess = true;
      // A null or empty set means the admin is not restricted. Otherwise the user must belong to
      // one of the listed groups; for example, with limits {Staff, Lab}, a user only in Lab passes
      // on the second iteration and the loop stops there.
      final Set<String> limitGroups = getPaperCutVisit().getAdminLimitUserAccessToGroups();
      if (limitGroups != null && !limitGroups.isEmpty() && getUser() != null) {
        canAccess = false;

        for (final String limitGroup : limitGroups) {
          if (userManager.isUserMemberOfGroup(getUser(), limitGroup)) {
            canAccess = true;
            logger.debug("found match on limit group '{}' so allow viewing", limitGroup);
            break;
          }
        }
      }

      //redirect to access denied if the admin isn't allowed to view this user
      if (!canAccess) {

        logger.debug("Access to user display page denied as admin is restricted to a subgroup of users");

        // Admins restricted to groups the user is not in are sent to the ErrorAccessDenied page.
        final IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");
        WebUtils.redirectToPage(accessDeniedPage);
      }

      // A missing mode attribute defaults to AUTO_CHARGE_TO_PERSONAL_ACCOUNT. Missing account id
      // attributes are passed to loadSharedAccountName as -1.
      if (this.getPrintAccountSelectionMode() == null) {
        PrintAccountSelectionModeEnum mode = getUser().getAttributes().getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        this.setPrintAccountSelectionMode(mode);
        this.setAutoSharedAccountName(AccountSelectionMode.loadSharedAccountName(accountManager, getUser().getAttributes().getLong("auto-charge-shared-account-id", -1L)));
        this.setDefaultSharedAccountName(AccountSelectionMode.loadSharedAccountName(accountManager, getUser().getAttributes().getLong("default-shared-account-id", -1L)));
      }

      //Determine whether the email field is editable:
      this.setUseEmailSuffix(this.isAlwaysUseEmailSuffix()
          ||                                                              //always override or...
          (StringUtils.isNotBlank(this.getEmailSuffix()) &&                               //(valid suffix and...
              StringUtils.isBlank(getUser().getEmail())));                                 //no email for user)


      // The form email is whatever NotificationUtils.getUserEmailAddress returns for the user, not
      // the raw stored field.
      this.setEmail(NotificationUtils.getUserEmailAddress(getConfigManager(), getUser()));
      // Missing attributes become empty strings, so the blank checks below need no null handling.
      // The checkbox is ticked when either list is non-blank.
      final String releaseForOtherUserNames = getUser().getAttributes().getString("release.jobs-from-other-users").orElse("");
      final String releaseForOtherGroups = getUser().getAttributes().getString("release.jobs-from-other-groups").orElse("");

      this.setCanReleaseForOthers(StringUtils.isNotBlank(releaseForOtherUserNames) || StringUtils.isNotBlank(releaseForOtherGroups));
      this.setReleaseForOtherUserNames(releaseForOtherUserNames);
      this.setReleaseForOtherGroupNames(releaseForOtherGroups);

      //tell the user that syncing the account balance with the external source had issues
      if (extAcctSyncErrors.getErrorCount() > 0) {
        // Only the first sync error is shown, and only as a warning; the page still renders with
        // the loaded data.
        addWarningMessage(extAcctSyncErrors.getErrors().getFirst()
            .getMessage());
      }
    }

    // Records the id actually rendered, so that saveUser can check a later submit against it.
    if (!event.getRequestCycle().isRewinding()) {
      //flush out any references to the previously edited user
      setDisplayedUserId(getUser().getId());
    }

    // On rewind the balance snapshot is replaced with an empty map, even if reloadUser filled it
    // above. If nothing refills it before saveUser, each lookup there returns null, parsing fails,
    // and the previous balance becomes negative infinity.
    if (event.getRequestCycle().isRewinding()) {
      this.setUserAccountBalanceChecks(new HashMap<>());
    }

    // Runs on every request, rewind included, so the dummy PIN is present whenever the loaded user
    // has a stored PIN.
    this.loadCardPin();
  }

  /**
   * Leaves the PIN property untouched when the user has no stored PIN.
   */
  private void loadCardPin() {
    if (getUser().isCardPin()) {
      this.setCardPin(PIN_DUMMY_VALUE);
    }
  }

  /**
   * Controls which of the tabs are displayed.
   *
   * @return the user details tab panel controls
   */
  public List<Boolean> getTabVisibleStatus() {
    // One flag per tab, in tab order. The first three tabs always show; the fourth shows only when
    // the print module is present.
    List<Boolean> l = new ArrayList<>();
    l.add(Boolean.TRUE);
    l.add(Boolean.TRUE);
    l.add(Boolean.TRUE);

    if (getPaperCutGlobal().hasPrintModule()) {
      l.add(Boolean.TRUE);
    } else {
      l.add(Boolean.FALSE);
    }
    return (l);
  }

  /**
   * This is because this can't be rendered this way: <input jwcid="@BeanEditField" model="ognl:beans.messages.find-user" displayName="Find User:" label="Find User:" initialValue="ognl:quickFindUserName" propertyName="quickFindUserName" width="24ex" />
   *
   * @return "Find User:"
   */
  public String getInitialUserName() {
    return getMessages().getMessage("find-user");
  }

  /**
   * Find the user and if found open the user editor.
   *
   * @param cycle the request cycle
   */
  public void doQuickFind(IRequestCycle cycle) {
    // Lookup order is exact user name, then card number, then secondary user name when that
    // feature is enabled. The first hit opens the editor; blank input does nothing but log.
    final String userName = getQuickFindUserName();

    if (StringUtils.isNotBlank(userName)) {
      User u = userManager.getUser(userName);
      if (u == null) {

        //try for card number
        u = userManager.getUserByCardNumber(userName);
        //try for alias user name
        if (u == null && getConfigManager().getBoolean("secondary-user-name.enabled")) {
          u = userManager.getUserBySecondaryUserName(userName);
        }
      }

      if (u != null) {

        // Takes the UserDetails page instance from the cycle rather than using this. Its editUser
        // then resets state and activates it for the found id.
        final UserDetails userDetails = (UserDetails) cycle.getPage("UserDetails");
        userDetails.editUser(u.getId());
        setQuickFindUserName(getInitialUserName());
        return;

      } else {

        //we do a wildcard search for partial matches on quick find users to list
        setQuickFindUserName(getInitialUserName());
        // No exact match: the text is handed to UserList as a filter, after this page's box has
        // been reset to the prompt.
        cycle.activate("UserList");
        final UserList uList = (UserList) cycle.getPage("UserList");
        uList.setQuickFindUserName(userName);
      }
    }
    // Reached only for blank input or the list fallback. In the fallback it logs the prompt text,
    // because the field was already reset above.
    logger.debug("Performing quick filter for: {}", getQuickFindUserName());
  }

  public boolean isDeletedUser() {
    return getUser().isDeleted();
  }

  public boolean isCardNumberHidden() {
    return !getConfigManager().getBoolean("user.card-id-is-visible");
  }

  public boolean isSecondaryUserNameFieldEnabled() {
    return getConfigManager().getBoolean("secondary-user-name.enabled");
  }

  /**
   * Modes in which a shared account can be chosen or charged. In every other mode, saveUser
   * removes the select-account-charge-action attribute.
   */
  private boolean isShowSharedAccountAction() {
    PrintAccountSelectionModeEnum mode = this.getPrintAccountSelectionMode();
    return mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP || mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT;
  }

  /**
   * Triggered from a link url: page userDetails listener selectTab
   *
   * @param cycle the request cycle
   */
  public void directLinkSelectTab(IRequestCycle cycle) {
    // The first service parameter is cast to Integer, so the link must pass a tab index in the
    // order given by getTabVisibleStatus.
    final Object[] parameters = cycle.getServiceParameters();
    this.showTab((Integer) parameters[0]);
  }

  public void actionShowAuditLogForUser(final IRequestCycle cycle) {
    final AuditLog page = (AuditLog) cycle.getPage("AuditLog");
    page.showAuditLogForUser(getUser());
  }

  public boolean isShowAuditLogForUserAction() {
    // The audit log link appears only when audit logging is enabled and the admin may open the
    // AuditLog page.
    return getConfigManager().getBoolean("logging.audit-logging-enabled") && doesUserHaveAccessRightsForPage("AuditLog");
  }

  private boolean canEdit() {
    // Edit actions check this right first and show a general access denied warning when it is
    // missing.
    return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditUsers);
  }

  public void revokeScanToCloudToken(IRequestCycle cycle) {
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    // The target user comes from the link's service parameter, not from getUser(), so it is
    // fetched again. A missing user is only logged.
    Long userId = (Long) cycle.getServiceParameters()[0];
    User u = userManager.getUserById(userId);

    if (u == null) {
      logger.error("No user found with id while attempting to revoke scan to cloud tokens. {}",
          userId);
      return;
    }

    // A blank admin name falls back to a localized label, so the logs and banners below still name
    // an actor.
    String adminName = getPaperCutVisit().getUserName();
    if (StringUtils.isBlank(adminName)) {
      adminName = getMessage("admin-string");
    }

    String ipAddr = cycle.getRequestContext().getRequest().getRemoteAddr();
    logger.info("Request received from admin user \"{}\" at IP ({}) to revoke all scan to cloud tokens for user: \"{}\"",
        adminName, ipAddr, u.getUserName());

    // Copied to an effectively final local so the lambda can capture it, because adminName may be
    // reassigned above.
    String actor = adminName;
    // Revocation and the attribute update run inside one transaction. Every exception is caught
    // inside the lambda, so the outcome reaches the admin as a status or error banner rather than
    // propagating.
    getTransactionHelper().runInTransaction((Runnable) (() -> {
      try {

        this.revokeTokenAndUpdateUserAttrib(actor, u);

        revokeS2CTokenSucceeded(cycle, actor, u.getUserName(), ipAddr);
      } catch (ScanCloudException e) {
        revokeS2CTokenFailed(cycle, actor, u.getUserName(), e.getMessage(), ipAddr);
      } catch (Exception e) {
        logger.error("Unexpected error while revoking scan to cloud tokens: {}",
            e.getMessage());
        revokeS2CTokenFailed(cycle, actor, u.getUserName(), e.getMessage(), ipAddr);
      }
    }));
    //reactivate the page
    cycle.activate(this);
  }

  @VisibleForTesting
  protected void revokeS2CTokenSucceeded(final IRequestCycle cycle, final String initiator,
      final String userName, final String ip) {
    // Sends the same initiator, IP and user name to the debug log, the application log and a
    // status banner.
    logger.debug("User \"{}\" (IP: {}) has revoked all cloud scanning tokens for user: \"{}\"",
        initiator, ip, userName);
    applicationLogManager.logInfo(UserDetails.class, "UserDetails.revoke-s2c-tokens-success-log",
        initiator, ip, userName);

    addStatusMessage(getMessages()
        .format("revoke-s2c-tokens-success-banner", initiator, ip, userName));
  }

  @VisibleForTesting
  protected void revokeS2CTokenFailed(final IRequestCycle cycle, final String initiator,
      final String username, final String errors, final String ip) {
    // The debug line names the logged-in admin, while the application log and the error banner use
    // the initiator passed in, which may be the fallback label.
    logger.debug("User \"{}\" (IP: {}) failed to revoke cloud scanning tokens for user: \"{}\". Reason: {}",
        getPaperCutVisit().getUserName(), ip, username, errors);
    applicationLogManager.logError(UserDetails.class, "UserDetails.revoke-s2c-tokens-error-log",
        initiator, ip, username, errors);

    addErrorMessage(getMessages()
        .format("revoke-s2c-tokens-error-banner", new Object[]{initiator, ip, username, errors}));
  }

  public String getRevokeTokenConfirmationMessage() {
    return getMessages().format("confirm-revoke-tokens", this.getUserDisplayName());
  }

  @VisibleForTesting
  protected void revokeTokenAndUpdateUserAttrib(String initiator, User user)
      throws ScanCloudException {
    // Sends a revoke request for this single user name. The response is then read for overall
    // success and for any per-request errors.
    RevokeUserCloudScanningTokensResponse resp =
        getScanCloudService()
            .revokeStorageAuths(Collections.singletonList(user.getUserName()));

    // Trace of the outcomes: failure with no itemised errors throws as an unreachable service, and
    // any itemised error throws too. The user's revocation details are therefore updated only when
    // the response reports success and the error list is empty.
    if (!resp.isSuccess() && resp.getErrors().isEmpty()) {
      throw new ScanCloudException(
          "Scan to cloud service is currently likely unreachable. " + resp.getSummary());
    }

    if (!resp.getErrors().isEmpty()) {
      logger.debug(
          "Some requests to revoke the cloud storage auth tokens failed for user: \"{}\", summary: {}.",
          user.getUserName(), resp.getSummary());
      throw new ScanCloudException(
          "Some requests to revoke the cloud storage auth tokens failed. " + resp.getSummary());
    } else {
      // Records the revocation on the user through UserUtils. Only reached after a fully
      // successful revoke.
      UserUtils.updateUserS2CTokenRevocationDetails(initiator, user, userManager);
    }
  }

  public void deleteUser(IRequestCycle cycle) {

    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    final Long userId = (Long) cycle.getServiceParameters()[0];
    final User u = userManager.getUserById(userId);

    // Missing or already deleted users are skipped without a message. In every case the page drops
    // its user and switches to UserList.
    if (u != null && !u.isDeleted()) {
      ServiceUtils.deleteUser(userManager, authenticationManager, u);
      applicationLogManager.logInfo(getClass(),
          "UserDetails.deleted-user", u.getUserName(), this.getPaperCutVisit().getUserName());
    }
    // Clearing the user makes the next render of this page reload it from the displayed id.
    setUser(null);

    cycle.activate("UserList");
  }

  /**
   * With several accounts, the heading is the built-in account's type name followed by the
   * built-in marker in brackets. With a single account it is the plain account-details message.
   */
  public String getAccountDetailsSectionDesc() {
    if (this.getUserAccounts().size() > 1) {
      return getAccountDisplayName(getUserBuiltInAccount()) + " " + getBuiltInAccountDesc();
    } else {
      return getMessage("account-details");
    }
  }

  /**
   * A null account yields 0, so templates can call this without checking for an account.
   */
  public double getAccountOverdraft(@Nullable final Account a) {
    if (a == null) {
      return 0D;
    } else {
      return accountManager.getAccountOverdraft(a);
    }
  }

  /**
   * For example, full name "A B" and user name "ab" give "A B (ab)". A blank full name gives just
   * "ab".
   */
  public String getUserDisplayName() {
    User u = this.getUser();
    if (StringUtils.isNotBlank(u.getFullName())) {
      return u.getFullName() + " (" + u.getUserName() + ")";
    } else {
      return u.getUserName();
    }
  }

  public void enablePrinting(IRequestCycle cycle) {
    logger.debug("Re-enabling user printing");
    final Long userId = (Long) cycle.getServiceParameters()[0];
    // Reloads before the right check, so the page shows the requested user either way. No error
    // collector is passed, so sync errors are not shown here.
    reloadUser(userId, null);

    if (canEdit()) {
      final User u = getUser();
      // Both the flag and the until date are cleared before saving.
      u.setDisabledPrinting(false);
      u.setDisabledPrintingUntil(null);
      userManager.saveUser(u);
    } else {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
    }
  }


  public void changePassword(IRequestCycle cycle) {
    //Activate the UserPasswordChange page
    final UserPasswordChange userPasswordChange = (UserPasswordChange) cycle.getPage("UserPasswordChange");
    // Passes the current user's id to the UserPasswordChange page.
    userPasswordChange.activate(this.getUser().getId());
  }

  public void directLinkResetCounts(IRequestCycle cycle) {
    logger.debug("Resetting counts");

    // The right is checked first. The user is then reloaded so the counts are reset on the stored
    // record, with the acting admin's name passed to resetAllCounts.
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }

    final Long userId = (Long) cycle.getServiceParameters()[0];
    reloadUser(userId, null);

    final String userName = getPaperCutVisit().getUserName();
    getUser().getPrintStatistics().resetAllCounts(userName);
    userManager.saveUser(getUser());

    applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "UserDetails.RESET_USER", getUser().getUserName(), ((Visit) getVisit()).getUserName());

    addStatusMessage(getMessages().getMessage("reset-counts-success"));
  }

  public void applyInitialUserSettings(IRequestCycle cycle) {
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      return;
    }

    logger.debug("Applying initial user settings");
    final Long userId = (Long) cycle.getServiceParameters()[0];
    // The settings are applied by the manager using only the id. The user is reloaded afterwards
    // so the page and the log entry reflect the result.
    userManager.applyInitialUserSettingsTxn(userId);
    reloadUser(userId, null);

    applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "UserDetails.initial-user-settings",
        getUser().getUserName(), ((Visit) getVisit()).getUserName());
    addStatusMessage(getMessages().getMessage("initial-user-settings-applied"));
  }

  /**
   * Reloads the user from the database and syncs it with the external account source
   *
   * @param id                the user id
   * @param extAcctSyncErrors holds onto the error if sync fails
   */
  public void reloadUser(final long id, @Nullable ErrorCollector extAcctSyncErrors) {
    logger.debug("Load user from DB: {}", id);
    final User u = userManager.getUserById(id);
    // For an unknown id: an error banner, then a redirect to UserList. The previously loaded user
    // and accounts stay as they were.
    if (u == null) {
      addErrorMessage(getMessages().format("user-not-exists", String.valueOf(id)));
      //not a valid user
      WebUtils.redirectToPage(getRequestCycle(), "UserList");
      return;
    }
    setUser(u);

    // The accounts and the balance snapshot are refreshed together, so the snapshot matches the
    // list just loaded.
    setUserAccounts(accountManager.getUserAccounts(u));

    // For example, a built-in account with balance 12.5 stores "12.5" under its type. Two accounts
    // of the same type would keep only the later one.
    Map<AccountTypeEnum, String> checks = Maps.newHashMap();
    for (Account acct : this.getUserAccounts()) {
      //keep the loaded balances as strings so balance edits can be detected on save
      checks.put(acct.getAccountType(), String.valueOf(acct.getBalance()));
    }
    this.setUserAccountBalanceChecks(checks);
    // Both sync calls receive the same collector, which callers may pass as null.
    this.creditSourceManager.syncExternalUserAccountBalance(u, extAcctSyncErrors);
    this.creditSourceManager.syncUserWithExtAccount(userManager, u.getUserName(), extAcctSyncErrors);
  }

  public void showTab(final int tabIndex) {
    // The template must contain a TabPanel with id userTabs. The index follows the order of
    // getTabVisibleStatus.
    final TabPanel tabPanel = (TabPanel) getComponent("userTabs");
    tabPanel.setSelectedTabIndex(tabIndex);
  }

  public String escapeJS(final String key) {
    // Escapes a localized message so it can sit inside an inline JavaScript string.
    return StringEscapeUtils.escapeJavaScript(getMessage(key));
  }

  /**
   * Edit user is triggered from a link on UserList to edit a user.
   *
   * @param id the user id
   */
  public void editUser(final long id) {
    //reset the user so pageBeginRender() reloads it
    setUser(null);

    // pageBeginRender loads the user from this id because the user was just cleared.
    setDisplayedUserId(id);

    //Restore/clear valid settings
    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    // Drops validation errors left from a previous submit, so they don't show against the newly
    // chosen user.
    delegate.clear();

    // Let's make sure we have the first tab selected
    showTab(0);
    getRequestCycle().activate(this);
  }

  public boolean isInternalUser() {
    return getUser().isInternal();
  }

  public void saveUser(final IRequestCycle cycle) {
    // Cancel discards the submitted values by leaving for UserList without saving anything.
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      cycle.activate("UserList");
    } else {

      final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

      if (!canEdit()) {
        addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        return;
      }

      // The displayed id is set on every non-rewind render. A mismatch means this page's user no
      // longer matches the form that was submitted, so nothing is saved and the admin is sent to
      // the list.
      if (getDisplayedUserId() != getUser().getId()) {
        //report and don't save as concurrent edits were detected
        User u = userManager.getUserById(getDisplayedUserId());
        final String displayedName = u == null ? "(unknown)" : u.getUserName();

        logger.warn("Unable to save user '{}' (Id: {}) when also editing '{}' (Id: {}).",
            displayedName, getDisplayedUserId(), getUser().getUserName(), getUser().getId());
        addErrorMessage(this.getConcurrentEditWarning(displayedName));
        cycle.activate("UserList");
        return;
      }

      final User u = getUser();
      Attributes<UserAttribute> attribs = getUser().getAttributes();

      // Card numbers are trimmed, and blank ones skip the length check. For example, with a
      // minimum of 4, "  123 " trims to "123" and aborts the save, while "1234" is stored trimmed.
      final String cardNumber = StringUtils.trimToEmpty(u.getCardNumber());
      // Only a non-blank email is checked for format and uniqueness. Both failures are recorded
      // against inputEmail, and processing continues.
      if (StringUtils.isNotBlank(getEmail())) {
        if (!WebUtils.isValidEmailAddress(getEmail())) {
          delegate.setFormComponent((IFormComponent) getComponent("inputEmail"));
          delegate.record(getMessages().getMessage("email-address-not-valid"), ValidationConstraint.EMAIL_FORMAT);
        }
        if (!userManager.isEmailUnique(getUser().getUserName(), getEmail())) {
          delegate.setFormComponent((IFormComponent) getComponent("inputEmail"));
          delegate.record(getMessages().getMessage("email-address-is-not-unique"), ValidationConstraint.EMAIL_FORMAT);
        }
      }

      // The alias must not clash with another user's name. When unique it is stored trimmed; a
      // clash is recorded as a field error.
      if (isSecondaryUserNameFieldEnabled() && StringUtils.isNotBlank(u.getSecondaryUserName())) {
        if (!userManager.isUserNameUnique(u.getUserName(), u.getSecondaryUserName())) {
          logger.error("Unable to save the user: {}. Another user has the same username as this user's alias. ", u.getUserName());
          delegate.setFormComponent((IFormComponent) getComponent("inputSecondaryUserName"));
          delegate.record(getMessages().getMessage("secondary-username-not-unique"), ValidationConstraint.CONSISTENCY);
        } else {
          u.setSecondaryUserName(StringUtils.trimToEmpty(u.getSecondaryUserName()));
        }
      }

      // A card number that is too short aborts at once with a banner. Delegate errors, by
      // contrast, are gathered and reported together further down.
      if (StringUtils.isNotBlank(cardNumber)) {
        if (cardNumber.length() < getConfigManager().getInteger("user.card-id-min-length")) {
          logger.error("Unable to save user: {}. You must enter at least {} characters for Card/ID number.",
              u.getUserName(), getConfigManager().getInteger("user.card-id-min-length"));
          addErrorMessage(format("card-number-too-short", getConfigManager().getInteger("user.card-id-min-length")));
          return;
        } else {
          u.setCardNumber(cardNumber);
        }
      }
      final String cardNumber2 = StringUtils.trimToEmpty(u.getCardNumber2());

      if (StringUtils.isNotBlank(cardNumber2)) {
        if (cardNumber2.length() < getConfigManager().getInteger("user.card-id-min-length")) {
          logger.error("Unable to save user: {}. You must enter at least {} characters for Card/ID number.",
              u.getUserName(), getConfigManager().getInteger("user.card-id-min-length"));
          addErrorMessage(format("card-number-too-short", getConfigManager().getInteger("user.card-id-min-length")));
          return;
        } else {
          u.setCardNumber2(cardNumber2);
        }
      }

      // Drops the charge-action attribute when the chosen mode has no shared account step.
      if (!isShowSharedAccountAction()) {
        attribs.remove("select-account-charge-action");
      }

      u.setDepartment(StringUtils.trimToEmpty(u.getDepartment()));
      u.setOffice(StringUtils.trimToEmpty(u.getOffice()));

      u.setFullName(StringUtils.trimToEmpty(u.getFullName()));
      u.setNotes(StringUtils.trimToEmpty(u.getNotes()));

      //For email address check if the email suffix will be used
      final String emailSuffix = getEmailSuffix();
      String oldEmail = getUser().getEmail();
      final String email = StringUtils.trimToEmpty(getEmail());
      // The typed email is stored only when the suffix is not in use and the input is not the user
      // name plus the suffix. For example, user "ab" with suffix S and input "AB"+S matches
      // ignoring case, so an empty email is stored.
      if (!isUseEmailSuffix() && !isAlwaysUseEmailSuffix() &&
          (!StringUtils.isNotBlank(emailSuffix) ||
              !StringUtils.equalsIgnoreCase(email, getUser().getUserName() + emailSuffix))) {
        getUser().setEmail(email);
        // An EmailAssignedEvent is posted only when the new email is non-empty and differs from
        // the previous one.
        if (!Strings.isNullOrEmpty(getUser().getEmail()) && !Objects.equal(oldEmail, getUser().getEmail())) {
          EventBusImpl.getInstance().post(new User.EmailAssignedEvent(getUser().getUserName(), getUser().getEmail()));
        }

      } else {
        getUser().setEmail("");
      }

      String releaseForOtherUserNames = "";
      String releaseForOtherGroupNames = "";
      if (this.isCanReleaseForOthers()) {

        //lets figure out if these are actual users...
        ArrayList<String> users = Lists.newArrayList();
        // Splits on commas together with their surrounding whitespace and skips blank entries.
        // Names are normalised, the first unknown name aborts the save, and repeats are dropped;
        // for example, "a, ,b,a" becomes "a, b" when both users exist.
        for (String un : this.getReleaseForOtherUserNames().split("\\s*,\\s*")) {

          if (StringUtils.isBlank(un)) {
            //ignore
          } else {

            un = UserUtils.normaliseUsername(un);
            if (!userManager.userExists(un)) {
              addErrorMessage(format("release-for-other-username-doesnt-exist", un));
              return;
            }

            if (!users.contains(un)) {
              users.add(un);
            }
          }
        }
        releaseForOtherUserNames = Joiner.on(", ").join(users);

        //sift through the groups pulling out groups that reference actual groups
        ArrayList<String> groups = Lists.newArrayList();
        for (String gn : this.getReleaseForOtherGroupNames().split("\\s*,\\s*")) {
          if (StringUtils.isBlank(gn)) {
            //ignore
          } else {

            // Groups are looked up by internal name but kept by display name, without duplicates.
            // The first unknown group aborts the save.
            gn = Group.getInternalName(gn, Locale.getDefault());
            final Group g = groupManager.getGroup(gn);
            if (g == null) {
              addErrorMessage(format("release-for-other-group-doesnt-exist", gn));
              return;
            }

            if (!groups.contains(g.getDisplayName())) {
              groups.add(g.getDisplayName());
            }
          }
        }
        releaseForOtherGroupNames = Joiner.on(", ").join(groups);
      }

      // A blank PIN clears the stored one, and the dummy value leaves it unchanged. Any other PIN
      // is checked and set; an invalid one only records a field error, which stops the save
      // further down.
      if (StringUtils.isNotBlank(this.getCardPin())) {

        String cardPin = getCardPin().trim();

        /* Only save the PIN if it isn't the dummy placeholder value. */
        if (!StringUtils.equals(cardPin, PIN_DUMMY_VALUE)) {

          CardPinValidity validity = ExtDeviceUtils.checkPinValidity(cardPin);
          if (!validity.isValid()) {
            delegate.setFormComponent((IFormComponent) getComponent("inputCardPIN"));
            delegate.record(validity.getLocalizedName(getLocale()), ValidationConstraint.CONSISTENCY);
          }
          /* Set the PIN */
          getUser().setCardPin(cardPin);
        }

      } else {
        /* PIN removed - clear it. */
        getUser().setCardPin(null);
      }

      // Card uniqueness is queried only when no earlier field error was recorded. Both card
      // numbers are checked.
      if (!delegate.getHasErrors()) {
        if (!userManager.isCardNumberUnique(u.getUserName(), u.getCardNumber())) {
          delegate.setFormComponent((IFormComponent) getComponent("inputCardNumber"));
          delegate.record(getMessages().getMessage("card-number-is-not-unique"), ValidationConstraint.CONSISTENCY);
        }

        //validate second card number
        if (!userManager.isCardNumberUnique(u.getUserName(), u.getCardNumber2())) {
          delegate.setFormComponent((IFormComponent) getComponent("inputCardNumber2"));
          delegate.record(getMessages().getMessage("card-number2-is-not-unique"), ValidationConstraint.CONSISTENCY);
        }
      }

      // The home directory must be at most 255 characters and pass
      // UserUtils.isValidUserHomeDirectory. Either failure aborts immediately with a banner.
      String homeDirectory = getUser().getHomeDirectory();
      if (homeDirectory != null && homeDirectory.length() > 255) {
        addErrorMessage(format("home-directory.too-long", String.valueOf(255)));
        return;
      }

      if (!UserUtils.isValidUserHomeDirectory(homeDirectory)) {
        addErrorMessage(format("home-directory.not-valid", homeDirectory));
        return;
      }
      getUser().setHomeDirectory(homeDirectory);

      // Field errors from email, alias, PIN and card uniqueness end up here. Only the first one is
      // shown, and nothing is saved.
      if (delegate.getHasErrors()) {
        addErrorMessage(delegate.getFirstError().toString());
        //we had a problem report error and don't save
        return;
      }

      logger.debug("Save user");

      // Print settings apply only with the print module. An unresolved auto-charge account aborts
      // before any account or user is saved.
      if (getPaperCutGlobal().hasPrintModule()) {
        if (this.getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
          AccountSelectionMode.SharedAccountLookupResponse r =
              AccountSelectionMode.getAutoSharedAccount(accountManager, getAutoSharedAccountName());
          if (r.sharedAccountId < 0) {
            addErrorMessage(r.errorMessage);
            return;
          }
        }
        // This step can only turn printing off. NOT_DISABLED leaves the current flag alone;
        // re-enabling goes through enablePrinting.
        if (!DisableUntilPeriodEnum.NOT_DISABLED.equals(this.getDisablePrintingUntil())) {
          logger.debug("Disabling printing for user {} until: {}", getUser().getUserName(), this.getDisablePrintingUntil());
          getUser().setDisabledPrinting(true);
          getUser().setDisabledPrintingUntil(DisableUntilPeriodEnum.toDateValue(this.getDisablePrintingUntil()));
        }

        // Lookup errors inside this call add banners and return from it, but the save carries on.
        setupPrintAccountSelectionMode();

        attribs.setString("release.jobs-from-other-users", releaseForOtherUserNames);
        attribs.setString("release.jobs-from-other-groups", releaseForOtherGroupNames);
      }

      // Users with the dont-cache-passwords attribute set have their cached credentials cleared on
      // every save.
      if (getUser().getAttributes().getBoolean("dont-cache-passwords", false)) {
        getUser().clearCachedCredentials();
      }

      // Passes the current department and office to the manager's field-change recording, which
      // the FieldHistoryList page shows for each field.
      userManager.recordFieldValueChange(getUser(), UserFieldType.DEPARTMENT, getUser().getDepartment(), null);
      userManager.recordFieldValueChange(getUser(), UserFieldType.OFFICE, getUser().getOffice(), null);

      // Each page account is compared with a fresh database copy. Only the database copy is
      // changed and saved; accounts no longer stored are skipped.
      for (Account pageAccount : this.getUserAccounts()) {
        Account dbAcc = accountManager.getAccountById(pageAccount.getId());
        if (dbAcc == null) {
          //account no longer in the database
          logger.warn("Skipping");
          continue;
        }

        boolean accountUpdated = false;

        // A missing or unparsable snapshot falls back to negative infinity instead of failing the
        // save.
        double prevBalance;
        try {
          prevBalance = Double.parseDouble(this.getUserAccountBalanceChecks().get(pageAccount.getAccountType()));
        } catch (Exception e) {
          prevBalance = Double.NEGATIVE_INFINITY;
        }

        // A balance is written only when the form value differs from the loaded value at display
        // precision and also from the stored balance. For example, loaded 10.00, typed 12.00 and
        // stored 10.00 gives an ADJUST transaction to 12.00 with an empty comment.
        if (!this.getCreditUtilities().creditsEqualForDisplay(prevBalance, pageAccount.getBalance(), getLocale())
                && !getCreditUtilities().creditsEqual(dbAcc.getBalance(), pageAccount.getBalance())) {
          creditSourceManager.setBalance(dbAcc, pageAccount.getBalance(), AccountTransactionType.ADJUST, "");

          accountUpdated = true;
        }

        // Restriction, global overdraft use and the overdraft amount are copied only for the
        // built-in account.
        if (pageAccount.isBuiltInUserAccount()) {

          if (dbAcc.isRestricted() != pageAccount.isRestricted()) {
            dbAcc.setRestricted(pageAccount.isRestricted());

            accountUpdated = true;
          }

          if (dbAcc.isUseGlobalOverdraft() != pageAccount.isUseGlobalOverdraft()) {
            dbAcc.setUseGlobalOverdraft(pageAccount.isUseGlobalOverdraft());

            accountUpdated = true;
          }

          // Overdraft values are compared as exact doubles.
          if (dbAcc.getOverdraft() != pageAccount.getOverdraft()) {
            dbAcc.setOverdraft(pageAccount.getOverdraft());

            accountUpdated = true;
          }
        }

        if (accountUpdated) {
          accountManager.saveAccount(dbAcc);
        }

        // The external record receives the saved account when something changed, and null
        // otherwise.
        if (pageAccount.isBuiltInUserAccount()) {
          creditSourceManager.updateExtUserAccount(getUser(), accountUpdated ? dbAcc : null);
        }
      }
      // The user is saved after its accounts, with all the attribute and field changes made above.
      userManager.saveUser(getUser());

      // In advanced popup mode, on the ChargeBack edition or a Professional organisation, the
      // setup message is switched off once more than one user has the advanced client enabled.
      if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP &&
          (getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack ||
              this.getConfigManager().getOrgType() == LicenseManager.License.OrganizationType.Professional) &&
          this.getConfigManager().getBoolean("setup.account-selection.show-setup-msg", false)) {

        if (userManager.getUsersWithAdvancedClientEnabled().size() > 1) {
          //if there's more than one user with advanced client enabled then we hide the account selection setup message
          this.getConfigManager().setBoolean("setup.account-selection.show-setup-msg", false);
        }
      }

      //All saved now ... reset the print mode variable for next edit
      setPrintAccountSelectionMode(null);

      applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "UserDetails.CHANGE_USER", getUser().getUserName(), ((Visit) getVisit()).getUserName());
      addStatusMessage(getMessages().getMessage("save-success"));
      // OK returns to the list. Any other non-cancel button stays on this page with the success
      // banner.
      if ("OK".equals(getSelectedButton())) {
        cycle.activate("UserList");
      }
    }
  }

  /**
   * Writes the mode first, then resolves names to ids: the auto-charge account, the optional
   * default account for the popup modes, and the license limit for advanced mode. Because the mode
   * is stored before the lookups, a failed lookup leaves the new mode with the old account id.
   */
  private void setupPrintAccountSelectionMode() {
    Attributes<UserAttribute> attribs = getUser().getAttributes();
    attribs.setEnum("print-account-selection-mode", this.getPrintAccountSelectionMode());

    if (this.getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {

      AccountSelectionMode.SharedAccountLookupResponse r =
          AccountSelectionMode.getAutoSharedAccount(accountManager, getAutoSharedAccountName());
      if (r.sharedAccountId < 0) {
        addErrorMessage(r.errorMessage);
        return;
      } else {
        attribs.setLong("auto-charge-shared-account-id", r.sharedAccountId);
        // The form then shows the account name returned by the lookup rather than the text typed.
        this.setAutoSharedAccountName(r.sharedAccountName);
      }
    }

    if (this.getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
        this.getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

      if (StringUtils.isNotBlank(this.getDefaultSharedAccountName())) {
        AccountSelectionMode.SharedAccountLookupResponse r =
            AccountSelectionMode.getAutoSharedAccount(accountManager, getDefaultSharedAccountName());
        if (r.sharedAccountId < 0) {
          addErrorMessage(r.errorMessage);
          return;
        } else {

          //Check if this user has access to this shared account if not then add a warning.
          if (accountManager.getSharedAccountsForUser(getUser()).stream().noneMatch(account -> account.getId() == r.sharedAccountId)) {
            addWarningMessage(getMessage("default-shared-account-no-access-warning"));
          }

          attribs.setLong("default-shared-account-id", r.sharedAccountId);
          this.setDefaultSharedAccountName(r.sharedAccountName);
        }
      } else {
        // A blank default name removes any stored default account.
        attribs.remove("default-shared-account-id");
      }
    }

    if (this.getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {

      // If SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP has been selected, make sure the total
      // number of Advanced Mode Shared Accounts License has not been exceeded

      LicenseManager.License lic = licenseManager.getLicenceWithoutChecks();

      // The limit check is skipped on the ChargeBack edition, for Professional licenses, or when
      // the licensed count is negative.
      if (this.getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack ||
              lic.getOrganizationType() == LicenseManager.License.OrganizationType.Professional ||
              lic.getLicensedAdvancedClients() < 0) {
        return;
      }

      List<User> advancedUsers = userManager.getUsersWithAdvancedClientEnabled();

      // For example, with 5 licensed and 6 users holding the advanced client, an error banner
      // appears and the stored mode falls back to SHOW_ACCOUNT_SELECTION_POPUP. The page property
      // keeps the advanced value.
      if (advancedUsers.size() > lic.getLicensedAdvancedClients()) {

        addErrorMessage(
                this.getMessages().format("advanced-client-license-error",
                        lic.getLicensedAdvancedClients()));

        // Change mode to SHOW_ACCOUNT_SELECTION_POPUP by default
        attribs.setEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
      }
    }
  }

  /**
   * Throws ServiceException when no built-in account is in the list. getAccountDetailsSectionDesc
   * calls this whenever there is more than one account.
   */
  public Account getUserBuiltInAccount() {
    for (Account acct : this.getUserAccounts()) {
      if (acct.isBuiltInUserAccount()) {
        return acct;
      }
    }
    throw new ServiceException("Unable to find user built-in account in accounts: " + this.getUserAccounts());
  }

  public String getAccountDisplayName(@Nullable final Account acct) {
    //short-cut for the case where there is no account
    if (acct == null) {
      return "";
    }

    AccountTypeEnum type = acct.getAccountType();
    // With a single account, the built-in account is labelled with the plain balance message.
    // Otherwise the manager's name for the account type is used.
    if (type.isBuiltInUserAccount() && this.getUserAccounts().size() <= 1) {
      return getMessage("balance");
    } else {
      return accountManager.getUserAccountName(acct.getAccountType());
    }
  }

  public String getBuiltInAccountDesc() {
    if (this.getUserAccounts().size() > 1) {
      return "(" + getMessage("built-in") + ")";
    } else {
      return "";
    }
  }

  public String getEmailSuffix() {
    return NotificationUtils.getGlobalEmailAddressSuffix(getConfigManager());
  }

  /**
   * The override applies only when it is configured and a non-blank suffix exists.
   */
  public boolean isAlwaysUseEmailSuffix() {
    return getConfigManager().getBoolean("notify.mail.addr-suffix.override-user") &&
        StringUtils.isNotBlank(this.getEmailSuffix());
  }

  public String getGroupsAsString() {
    // Returns empty during rewind, so the user's groups are not read then.
    if (this.getRequestCycle().isRewinding()) {
      return "";
    } else if (this.getUser() != null) {
      final List<String> groupNames = Lists.newArrayList();
      for (final Group group : this.getUser().getGroups()) {
        groupNames.add(group.getDisplayName(this.getPage().getLocale()));
      }
      // Sorted ignoring case, then joined with ", ".
      groupNames.sort(String.CASE_INSENSITIVE_ORDER);
      return StringUtils.join(groupNames, ", ");
    } else {
      return "";
    }
  }

  public String getAccountOverdraftText() {
    // Text appears only for restricted accounts with a positive overdraft. It names either the
    // global or the account's own overdraft.
    final Account account = getUser().getBuiltInUserAccount();
    if (account.isRestricted()) {
      final double overdraft = accountManager.getAccountOverdraft(account);
      if (overdraft > 0) {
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

  public IChartProvider getChartProvider() {
    // A new provider on each call. It reads the page's current user when the chart is drawn.
    return new HistoryChartProvider();
  }

  public String getChartTitle() {
    return format("BALANCE_HISTORY", getUser().getUserName());
  }

  /**
   * An inner class, so it can reach the page's user, managers and messages.
   */
  public class HistoryChartProvider implements IChartProvider {

    private static final int HISTORY_DAYS = 30;

    protected HistoryChartProvider() {
    }

    @Override
    public JFreeChart getChart() {
      if (getUser() == null) {
        // The chart service draws on a request of its own, where pageBeginRender has not loaded the user.
        setUser(userManager.getUserById(getDisplayedUserId()));
      }
      long start = System.currentTimeMillis();
      Double[] history = accountManager.getClosingBalanceHistory(getUser(), HISTORY_DAYS);
      logger.debug("Finished chart data retrieval in {} ms | data size {}", System.currentTimeMillis() - start, history.length);

      final TimeSeries series = new TimeSeries("history", "day", "balance");

      //Setup the dates
      Calendar cal = Calendar.getInstance();
      // Starts at midnight today so each point falls on a whole day. For example, 30 values span
      // today back to 29 days ago.
      cal.setTime(DateTimeUtils.truncateTime(new Date()));

      //the history starts with today and goes back one day per value
      for (Double aHistory : history) {
        series.add(new Day(cal.getTime()), aHistory);
        cal.add(Calendar.DATE, -1);
      }

      //make the chart
      JFreeChart chart = ChartFactory.createTimeSeriesChart(getChartTitle(), getMessage("DAY"), getMessage("BALANCE"), new TimeSeriesCollection(series), false, false, false);
      Font font = new Font("SansSerif", Font.PLAIN, 13);
      chart.getTitle().setFont(font);

      XYPlot plot = chart.getXYPlot();

      ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(getCreditUtilities().getBalanceNumberFormat(ChartUtils.getChartCurrencyLocale(getConfigManager())));

      // axis label font
      plot.getDomainAxis().setLabelFont(font);
      plot.getRangeAxis().setLabelFont(font);

      // Series 0 is the only series in the collection.
      plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);

      //if the zero axis is not visible it's confusing!
      ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);

      //axis ticker fonts
      plot.getRangeAxis().setTickLabelFont(font);
      plot.getDomainAxis().setTickLabelFont(font);
      ChartUtils.setDateValueAxisLocaleToUSLocale(plot.getDomainAxis());

      //because our last value is always today we want to show just the date not also the time.
      if (history.length > 2) {
        ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(ChartUtils.DATE_FORMAT);
      }

      ChartUtils.formatCommonChartElements(chart);
      return chart;
    }
  }

  public IPropertySelectionModel getDisableUntilSelectionModel() {
    // Built fresh for the page locale on each call.
    return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
  }

  public void loadDepartmentFieldHistoryList(IRequestCycle cycle) {
    final FieldHistoryList fieldHistoryList = (FieldHistoryList) cycle.getPage("FieldHistoryList");
    // Opens the field history page for the current user's department changes.
    fieldHistoryList.selectUserIdAndFieldTypeThenActivate(getUser().getId(), UserFieldType.DEPARTMENT);
  }

  public void loadOfficeFieldHistoryList(IRequestCycle cycle) {
    final FieldHistoryList fieldHistoryList = (FieldHistoryList) cycle.getPage("FieldHistoryList");
    fieldHistoryList.selectUserIdAndFieldTypeThenActivate(getUser().getId(), UserFieldType.OFFICE);
  }

  public boolean showDeleteUserScanCloudAuth() {
    // A configuration flag that shows the delete action; it defaults to false.
    return this.getConfigManager().getBooleanWithDefault("system.scan.cloud." +
            "verify-registered-email.experimental", false);
  }

  /**
   * Deletes the scan cloud authorisation for the user given as a service parameter. Failures and
   * unknown ids are only logged.
   */
  public void deleteUserScanCloudAuth(IRequestCycle cycle) {
    Long userId = (Long) cycle.getServiceParameters()[0];
    User u = userManager.getUserById(userId);
    if (u == null) {
      logger.error("cannot find user {}", userId);
      return;
    }

    try {
      getScanCloudService().deleteAuth(Collections.singletonList(u.getUserName()));
    } catch (ScanCloudException e) {
      logger.error("error deleting user scan cloud auth", e);
    }
  }

  /**
   * Called by Spring when the page is wired, before any listener runs.
   */
  @Autowired
  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  @Autowired
  public void setAuthenticationManager(AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Autowired
  public void setGroupManager(GroupManager groupManager) {
    this.groupManager = groupManager;
  }

  @Autowired
  public void setAccountManager(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  @Autowired
  public void setLicenseManager(LicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Autowired
  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
    this.creditSourceManager = creditSourceManager;
  }
}
