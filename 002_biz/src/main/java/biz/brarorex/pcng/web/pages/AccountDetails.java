/*
 * Backs the shared-account detail page, where an account is shown, created, edited, re-enabled and
 * deleted. pageValidate stops restricted administrators from reaching accounts outside their list.
 * pageBeginRender reloads the account from the database on every non-rewind render and copies its
 * names, PIN and attributes into the page properties. saveAccount handles the submitted button,
 * validates the form values, writes them onto the page account and then copies them onto a freshly
 * loaded database copy, or persists a new account. The account property and displayedAccountId are
 * shared by all of these; editAccount clears the account so that the next render reloads it by id.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ErrorCollector;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Displays the detailed information for an account. This handles
 * adding/editing/deleting of accounts.
 */
public abstract class AccountDetails extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(AccountDetails.class);

  private AccountManager accountManager;
  private ApplicationLogManager applicationLogManager;
  private CreditSourceManager creditSourceManager;

  /**
   * Id of the account last rendered. It is set at the end of pageBeginRender and by editAccount,
   * and saveAccount refuses to save when it differs from the page account's id.
   */
  public abstract long getDisplayedAccountId();

  public abstract void setDisplayedAccountId(long accountId);

  /**
   * A null account makes the next render reload by displayedAccountId. An account held without a
   * positive id is treated as new and unsaved.
   */
  @Nullable
  public abstract Account getAccount();

  public abstract void setAccount(@Nullable Account account);

  /**
   * Set to true by the CHANGE_PARENT button when the account has no children. editAccount and
   * every full save reset it to false.
   */
  public abstract boolean getSelectSubAccount();

  public abstract void setSelectSubAccount(boolean selectSubAccount);

  public abstract String getAccountName();

  public abstract void setAccountName(String accountName);

  public abstract String getPin();

  public abstract void setPin(String pin);

  public abstract boolean isApplyCostAdjustmentRate();

  public abstract void setApplyCostAdjustmentRate(boolean useCostAdjustmentRate);

  /**
   * Percentage rate, loaded from the attribute with a default of 100. It is stored on save only
   * when the apply flag is on.
   */
  public abstract int getCostAdjustmentRate();

  public abstract void setCostAdjustmentRate(int costAdjustmentRate);

  public abstract boolean isApplyRateSubAccounts();

  public abstract void setApplyRateSubAccounts(boolean applyRateSubAccounts);

  public abstract String getParentAccountName();

  /**
   * Compared against "CHANGE_PARENT", "CANCEL" and "OK". Any other value runs the full save and
   * stays on this page.
   */
  public abstract String getSelectedButton();

  public abstract void setShowPin(boolean showPin);

  public abstract boolean isShowPin();

  /**
   * Records an explicit reveal from showPin, so the reveal survives the pin-visibility decision
   * made on each render.
   */
  public abstract boolean isShowPinClicked();

  public abstract void setShowPinClicked(boolean shown);

  /**
   * Set when an account without a positive id is rendered. It disables every tab except the first.
   */
  public abstract void setNewUnsavedAccount(boolean newUnsavedAccount);

  public abstract boolean isNewUnsavedAccount();

  /**
   * NOT_DISABLED leaves the account's disabled flags untouched during save. Any other value
   * disables the account until the date derived from it.
   */
  public abstract DisableUntilPeriodEnum getDisableUntil();

  public abstract boolean getUseMaxAccumulationBalance();

  public abstract void setUseMaxAccumulationBalance(boolean useMaxAccumulationBalance);

  @Nullable
  public abstract SchedulePeriodEnum getSchedulePeriod();

  public abstract void setSchedulePeriod(SchedulePeriodEnum schedulePeriod);

  public abstract String getCustomSchedulePeriod();

  public abstract void setCustomSchedulePeriod(String customSchedulePeriod);

  public abstract double getScheduleAmount();

  public abstract void setScheduleAmount(double quotaScheduleCredit);

  /**
   * A stored value of 0 means no maximum. The flag from getUseMaxAccumulationBalance decides
   * whether this value is stored at all.
   */
  public abstract double getMaxAccumulationBalance();

  public abstract void setMaxAccumulationBalance(double maxAccumulationBalance);

  @Autowired
  public void setAccountManager(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  @Autowired
  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Autowired
  public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
    this.creditSourceManager = creditSourceManager;
  }

  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessSharedAccountSection);
  }

  @Override
  public void pageValidate(PageEvent event) {
    super.pageValidate(event);

    // Restrict editing if user does not have access to this account
    long id = getAccountId();
    Optional<Set<Long>> adminLimitAccessToAccounts = getPaperCutVisit().adminLimitAccessToAccounts();
    if (adminLimitAccessToAccounts.isPresent()) {
      if (id <= 0) {
        redirectOnAccessDenied();
        return;
      } else {
        if (adminLimitAccessToAccounts.get().contains(id)) {
          return;
        }
        // User may have access to the parent account which makes them indirectly allowed here
        Account account = accountManager.getAccountById(id);
        // Account not found, nothing to restrict
        if (account == null) {
          return;
        }
        Account parentAccount = account.getParent();
        if (parentAccount == null) {
          redirectOnAccessDenied();
          return;
        }
        if (!adminLimitAccessToAccounts.get().contains(parentAccount.getId())) {
          redirectOnAccessDenied();
        }
      }
    }

  }

  /**
   * Prefers the held account's id over displayedAccountId. For example, right after
   * editAccount(42) clears the account, this returns 42.
   */
  private long getAccountId() {
    long id;
    if (getAccount() != null) {
      id = getAccount().getId();
    } else {
      id = getDisplayedAccountId();
    }
    return id;
  }

  /**
   * A rewinding cycle is a form submission. The data is loaded only outside rewind so that
   * submitted values are not overwritten before the listener reads them.
   */
  public void pageBeginRender(PageEvent pageEvent) {
    // Ensure the PIN field is visible always if configured to.
    if (isPinAlwaysVisible()) {
      setShowPin(true);
    }

    if (!pageEvent.getRequestCycle().isRewinding()) {
      // Always load data from the DB before rendering
      // when not responding to a form event.
      long id = getAccountId();
      // An account held with no positive id was built by createAndShowNewAccount and is not in the
      // database, so it is shown as new with its PIN visible.
      if (id <= 0 && getAccount() != null) {
        setNewUnsavedAccount(true);
        setShowPin(true);
      } else {
        // An existing account is always fetched again here, even when one is held, so each render
        // reflects the current database state.
        Account acc = accountManager.getAccountById(id);

        if (acc == null) {
          // Account has been deleted already.
          addErrorMessage(getMessages().format("account-not-exists", String.valueOf(id)));
          WebUtils.redirectToPage(pageEvent.getRequestCycle(), "AccountList");
        } else {
          // The external balance is synced before the account is stored on the page. Only the
          // first sync error is surfaced, and as a warning rather than an error.
          ErrorCollector extAcctSyncErrors = new ErrorCollector();
          creditSourceManager.syncExternalAccountBalance(acc, extAcctSyncErrors);

          setAccount(acc);

          // A parent account keeps its name and PIN in the parent fields, while a sub-account
          // keeps them in the sub fields. The form edits whichever pair applies.
          if (acc.isParentAccount()) {
            setAccountName(acc.getParentName());
            setPin(acc.getParentPin());
          } else {
            setAccountName(acc.getSubName());
            setPin(acc.getSubPin());
          }

          // The PIN is revealed when the user clicked show, when configuration forces it, or when
          // it is blank so one can be entered. Otherwise it stays masked.
          if (isShowPinClicked() || isPinAlwaysVisible()) {
            setShowPin(true);
          } else {
            if (StringUtils.isBlank(getPin())) {
              setShowPin(true);
            } else {
              setShowPin(false);
            }
          }

          if (extAcctSyncErrors.getErrorCount() > 0) {
            addWarningMessage(extAcctSyncErrors.getErrors().get(0).getMessage());
          }
        }
      }

      // These are filled from the attributes only when the property is empty, so a value the page
      // property already holds is kept. The period defaults to NONE.
      if (getSchedulePeriod() == null) {
        SchedulePeriodEnum period = getAccount().getAttributes().getEnum("quota-schedule-period", SchedulePeriodEnum.class, SchedulePeriodEnum.NONE);
        setSchedulePeriod(period);
      }

      if (StringUtils.isBlank(getCustomSchedulePeriod())) {
        setCustomSchedulePeriod(getAccount().getAttributes().getString("quota-custom-periods").orElse(""));
      }

      // A CUSTOM period whose dates are all in the past still renders, but with a warning.
      if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
        try {
          if (!DateTimeUtils.hasDateInFuture(getCustomSchedulePeriods())) {
            addWarningMessage(getMessage("custom-schedule-period-past"));
          }
        } catch (Exception e) {
          // This is just a warning, so in here we just ignore validation errors.
        }
      }

      // Attribute defaults: no adjustment, a rate of 100 percent, and schedule and maximum amounts
      // of 0.
      setApplyCostAdjustmentRate(getAccount().getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false));
      setCostAdjustmentRate(getAccount().getAttributes().getInteger("printer-cost-adjustment-rate-percent", 100));
      // The option to carry the rate down to sub-accounts exists only for parent accounts.
      if (getAccount().isParentAccount()) {
        setApplyRateSubAccounts(getAccount().getAttributes().getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));
      }
      setScheduleAmount(getAccount().getAttributes().getDouble("quota-schedule-amount", 0));
      setMaxAccumulationBalance(getAccount().getAttributes().getDouble("quota-max-accumulation-balance", 0));
      setUseMaxAccumulationBalance(getAccount().hasMaxAccumulationBalance());
    }

    // Remember which account is being displayed
    if (!pageEvent.getRequestCycle().isRewinding()) {
      // Recorded after loading, so saveAccount can detect that the form belongs to a different
      // account.
      setDisplayedAccountId(getAccount().getId());
    }
  }

  private boolean canEdit() {
    AccessRightList accessRights = getPaperCutVisit().getAccessRights();
    return accessRights.hasAccessRight(AccessRight.CanEditSharedAccounts);
  }

  /**
   * Returns five flags in the same order as getTabLabels: details, adjustments, security,
   * transaction history and job log. A new account enables only details, and a template account
   * enables details and security.
   */
  public List<Boolean> getTabEnabledStatus() {
    List<Boolean> l = new ArrayList<>();

    if (isNewUnsavedAccount()) {
      l.add(Boolean.TRUE);
      l.add(Boolean.FALSE);
      l.add(Boolean.FALSE);
      l.add(Boolean.FALSE);
      l.add(Boolean.FALSE);
    } else {
      l.add(Boolean.TRUE);
      l.add(!isTemplateAccount());
      l.add(Boolean.TRUE);
      l.add(!isTemplateAccount());
      l.add(!isTemplateAccount());
    }

    return l;
  }

  public List<String> getTabLabels() {
    List<String> l = new ArrayList<>(5);

    l.add(getMessages().getMessage("account-details"));
    l.add(getMessages().getMessage("adjustments-and-charges"));
    l.add(getMessages().getMessage("security"));
    l.add(getMessages().getMessage("transaction-history"));
    l.add(getMessages().getMessage("job-log"));

    return l;
  }

  /**
   * Clears the held account so pageBeginRender reloads it by id. It also clears stale validation
   * errors, selects the first tab and hides the parent selector before activating the page.
   */
  public void editAccount(long accountID) {
    logger.debug("Load account from DB: {}", accountID);
    setDisplayedAccountId(accountID);

    // Force automatic reload of account on next render.
    setAccount(null);

    IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
    delegate.clear();
    showTab(0); // ensure we show the first tab
    setSelectSubAccount(false);

    getRequestCycle().activate(this);
  }

  /**
   * When no account is held, the account is taken from service parameter 0 of the link. It clears
   * both the disabled flag and the disabled-until date, then bumps the shared-account modification
   * time.
   */
  public void enableAccount(IRequestCycle cycle) {
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    logger.debug("Re-enabling shared account");
    Account account = getAccount();
    if (account == null) {
      // restore account from href
      Long accountId = (Long) cycle.getServiceParameters()[0];
      account = accountManager.getAccountById(accountId);
      setAccount(account);
    }
    account.setDisabled(false);
    account.setDisabledUntil(null);
    accountManager.saveAccount(account);
    accountManager.updateSharedAccountLastModifiedTime();
  }

  /**
   * Parses the comma-separated dates into a sorted set. When the form has validation errors, the
   * saved attribute is used instead of the form value. A blank or unparsable value yields null.
   */
  @Nullable
  public SortedSet<Date> getCustomSchedulePeriods() {
    String csvDates = getCustomSchedulePeriod();

    if (((ValidationDelegate) getBeans().getBean("delegate")).getHasErrors()) {
      // If there are validation errors the page value may be invalid,
      // so use the saved value instead.
      csvDates = getAccount().getAttributes().getString("quota-custom-periods").orElse("");
    }
    if (StringUtils.isNotBlank(csvDates)) {
      try {
        return DateTimeUtils.csvToSet(csvDates);
      } catch (Exception e) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Keeps the dates at or after the current instant and joins them with "; ". For example, with
   * dates yesterday, tomorrow and next week, the result is the formatted dates for tomorrow and
   * next week. It returns "" when there are no dates.
   */
  public String getFutureCustomSchedulePeriods() {
    List<String> s = new ArrayList<>();
    SortedSet<Date> dates = getCustomSchedulePeriods();
    long now = new Date().getTime();
    if (dates == null) {
      return "";
    }
    for (Date d : dates) {
      if (d.getTime() >= now) {
        s.add(formatDate(d));
      }
    }
    return StringUtils.join(s.iterator(), "; ");
  }

  /**
   * The account is reloaded from the database so the current parent is used. Nothing happens when
   * there is no parent.
   */
  public void selectParentAccount(IRequestCycle cycle) {
    AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
    Account a = reloadPageAccount();
    if (a != null && a.getParent() != null) {
      page.editAccount(a.getParent().getId());
    }
  }

  /**
   * Looks up the held account's id in the database. saveAccount treats a null result as a new
   * account that still has to be created.
   */
  @Nullable
  private Account reloadPageAccount() {
    return accountManager.getAccountById(getAccount().getId());
  }

  /**
   * The blank account is not persisted here. The next render sees it as new and unsaved, and the
   * first save creates it.
   */
  public void createAndShowNewAccount() {
    logger.debug("Creating a new blank account");
    Account newAcc = accountManager.constructSharedAccountWithoutSecurity("");
    setAccount(newAcc);

    IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
    delegate.clear();
    showTab(0); // ensure we show the first tab

    getRequestCycle().activate(this);
  }

  /**
   * The steps run in this order: access check (CANCEL is allowed without edit rights), the
   * CHANGE_PARENT and CANCEL buttons, the concurrent-edit check, parent reassignment, name and PIN
   * validation, then attribute updates. After that the values are copied onto the database copy,
   * or a new account is created. Each early return leaves the database untouched.
   */
  public void saveAccount(IRequestCycle cycle) {
    // If user does not have privilege to edit the account details then disallow
    if (!canEdit() && !"CANCEL".equals(getSelectedButton())) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    // Only an account with no child accounts may be given a parent. Otherwise a warning is shown
    // and the selector stays hidden.
    if ("CHANGE_PARENT".equals(getSelectedButton())) {
      Account dbAcc = reloadPageAccount();
      if ((dbAcc != null) && !accountManager.getChildAccounts(dbAcc).isEmpty()) {
        addWarningMessage(getMessages().getMessage("has-sub-accounts"));
      } else {
        setSelectSubAccount(true);
      }
      return;
    }

    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      AccountList page = (AccountList) cycle.getPage("AccountList");
      cycle.activate(page);
      return;
    }

    // A mismatch means the page account is no longer the account this form was displayed for.
    // Saving would write these values into the wrong account, so the save is refused and the user
    // is sent to the list.
    Account pageAccount = getAccount();
    // If the displayed account differs from the account being edited
    // then disallow saving
    if (getDisplayedAccountId() != pageAccount.getId()) {
      // Get displayed account name (if it exists)
      Account a = accountManager.getAccountById(getDisplayedAccountId());
      String displayedName = a == null ? "(unknown)" : a.getDisplayName(getLocale());

      logger
          .warn("Unable to save account '" + displayedName + "' (Id: " + getDisplayedAccountId()
              + ") when also editing '" + pageAccount.getDisplayName(getLocale()) + "' (Id: " + pageAccount.getId()
              + ").");
      addErrorMessage(getConcurrentEditWarning(displayedName));
      cycle.activate("AccountList");
      return;
    }

    // update the subaccount stuff.
    if ("".equals(getParentAccountName())) {
      if (pageAccount.getParent() != null) {
        // do we have a parent already?
        // If so use the sub account pin as our main pin
        // as we lose the sub account.
        pageAccount.setParentPin(pageAccount.getSubPin());
      }
      pageAccount.setParent(null);
    } else if (getParentAccountName() != null) {
      // A parent name that matches no account clears the parent instead of failing the save.
      Account parent = accountManager.getSharedAccountByName(getParentAccountName(), "");

      if (parent == null) {
        logger.debug("Unable to locate the requested parent account");
        // TODO: Show error message
        pageAccount.setParent(null);
      } else {
        // When a parent account becomes a sub-account, its parent PIN moves into the sub PIN so it
        // is not lost.
        if (pageAccount.isParentAccount()) {
          // If this is currently a parent account,
          // use the main pin as the sub account pin
          // as we are going to lose the main pin.
          pageAccount.setSubPin(pageAccount.getParentPin());
        }

        logger.debug("Setting parent account to: {}", parent.getDisplayName());
        pageAccount.associateWithParent(parent);
      }
    }

    setSelectSubAccount(false);

    logger.debug("Save account");

    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

    // Template accounts skip the name and PIN handling and its validation entirely.
    if (!isTemplateAccount()) {
      // account name
      String accountName = StringUtils.trimToEmpty(getAccountName());
      String pin = StringUtils.trimToEmpty(getPin());

      // ensure the subaccount stuff is updated
      // based on value of main account check box.
      if (pageAccount.isParentAccount()) {
        pageAccount.setParentName(accountName);
        pageAccount.setSubName("");

        pageAccount.setSubPin(""); // don't ever want this set on a parent

        if (isShowPin()) {
          pageAccount.setParentPin(pin);
        }
      } else {
        pageAccount.setSubName(accountName);
        if (isShowPin()) {
          pageAccount.setSubPin(pin);
        }
      }

      // check names are unique
      if (!accountManager.checkSharedAccountNameForUniqueness(getAccount())) {
        delegate.setFormComponent((IFormComponent) getComponent("inputAccountName"));
        delegate.record(getMessages().getMessage("name-is-not-unique"), ValidationConstraint.CONSISTENCY);
      }

      // check pins are unique
      if (!accountManager.checkPinForUniqueness(getAccount())) {
        delegate.setFormComponent((IFormComponent) getComponent("inputAccountPin"));
        if (pageAccount.isParentAccount()) {
          delegate.record(getMessages().getMessage("pin-is-not-unique"), ValidationConstraint.CONSISTENCY);
        } else {
          delegate.record(getMessages().getMessage("subpin-is-not-unique"), ValidationConstraint.CONSISTENCY);
        }
      }

      // Check for invalid characters
      if (accountName.contains("\\")) {
        delegate.setFormComponent((IFormComponent) getComponent("inputAccountName"));
        delegate.record(getMessages().format("name-has-invalid-character", "\\"), ValidationConstraint.CONSISTENCY);
      }

      if (delegate.getHasErrors()) {
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }
    }

    // Disabling sets both the flag and the date computed from the chosen period. Re-enabling is
    // done through enableAccount.
    if (!getDisableUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Disabling account {} until: {}", getAccount().getDisplayName(), getDisableUntil());
      }
      pageAccount.setDisabled(true);
      pageAccount.setDisabledUntil(DisableUntilPeriodEnum.toDateValue(getDisableUntil()));
    }

    // Printer print cost adjustment rate
    pageAccount.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", isApplyCostAdjustmentRate());
    if (isApplyCostAdjustmentRate()) {
      pageAccount.getAttributes().setInteger("printer-cost-adjustment-rate-percent", getCostAdjustmentRate());
    }
    if (pageAccount.isParentAccount()) {
      pageAccount.getAttributes().setBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", isApplyRateSubAccounts());
    }

    // Schedule Periods
    pageAccount.getAttributes().setEnum("quota-schedule-period", getSchedulePeriod());

    // Schedule Credit Amount
    pageAccount.getAttributes().setDouble("quota-schedule-amount", getScheduleAmount());

    // Handle Max Accumulation Amount
    if (getUseMaxAccumulationBalance()) {
      if (getMaxAccumulationBalance() <= 0) {
        // Use the value of Schedule Credit Amount if no value was set.
        logger.debug("Setting MaxAccumulationBalance to value of scheduled amount");

        pageAccount.getAttributes().setDouble("quota-max-accumulation-balance",
            pageAccount.getAttributes().getDouble("quota-schedule-amount", 0));
      } else {
        pageAccount.getAttributes().setDouble("quota-max-accumulation-balance", getMaxAccumulationBalance());
      }
    } else {
      pageAccount.getAttributes().setDouble("quota-max-accumulation-balance", 0.0);
    }
    // Time Periods
    if (SchedulePeriodEnum.CUSTOM.equals(getSchedulePeriod())) {
      if (StringUtils.isBlank(getCustomSchedulePeriod())) {
        delegate.setFormComponent((IFormComponent) getComponent("customSchedulePeriod"));
        delegate
            .record(getMessage("custom-schedule-period-required"), ValidationConstraint.CONSISTENCY);
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }

      SortedSet<Date> dates = getCustomSchedulePeriods();
      if (dates == null || dates.isEmpty()) {
        delegate.setFormComponent((IFormComponent) getComponent("customSchedulePeriod"));
        delegate.record(getMessage("custom-schedule-period-bad"), ValidationConstraint.CONSISTENCY);
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }
      pageAccount.getAttributes().setString("quota-custom-periods", getCustomSchedulePeriod());
    }

    // The form values are copied onto a freshly loaded database copy rather than saving the page
    // object directly. Only the listed fields and attributes change.
    Account dbAcc = reloadPageAccount();
    if (dbAcc != null) {

      // handle balance changes here
      if (dbAcc.getBalance() != pageAccount.getBalance()) {
        creditSourceManager.setBalance(dbAcc, pageAccount.getBalance(), AccountTransactionType.ADJUST, "");
        // Replace the page account balance so anything we do updates from the
        // database value we just changed
        setAccount(dbAcc);
      }

      dbAcc.setNotes(StringUtils.trimToEmpty(pageAccount.getNotes()));
      dbAcc.setRestricted(pageAccount.isRestricted());
      dbAcc.setInvoicing(pageAccount.getInvoicing());
      dbAcc.setComments(pageAccount.getComments());

      dbAcc.setDisabled(pageAccount.isDisabled());
      dbAcc.setDisabledUntil(pageAccount.getDisabledUntil());

      dbAcc.setOverdraft(pageAccount.getOverdraft());
      dbAcc.setUseGlobalOverdraft(pageAccount.isUseGlobalOverdraft());

      // Attributes are read back from the page account using the same defaults as pageBeginRender.
      // The rate percent is copied only when the adjustment applies.
      dbAcc.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false));
      if (pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false)) {
        dbAcc.getAttributes().setInteger("printer-cost-adjustment-rate-percent", pageAccount.getAttributes().getInteger("printer-cost-adjustment-rate-percent", 100));
      }
      if (dbAcc.isParentAccount()) {
        dbAcc.getAttributes().setBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));
      }

      dbAcc.getAttributes().setEnum("quota-schedule-period", pageAccount.getAttributes().getEnum("quota-schedule-period", SchedulePeriodEnum.class, SchedulePeriodEnum.NONE));
      dbAcc.getAttributes().setDouble("quota-schedule-amount", pageAccount.getAttributes().getDouble("quota-schedule-amount", 0.0));
      dbAcc.getAttributes().setDouble("quota-max-accumulation-balance",
          pageAccount.getAttributes().getDouble("quota-max-accumulation-balance", 0.0));
      dbAcc.getAttributes().setString("quota-custom-periods",
          pageAccount.getAttributes().getString("quota-custom-periods").orElse(""));

      // Names, PINs and the parent are copied only for non-template accounts, matching the
      // validation skipped above.
      if (!isTemplateAccount()) {
        dbAcc.setParentPin(StringUtils.trimToEmpty(pageAccount.getParentPin()));
        dbAcc.setSubPin(StringUtils.trimToEmpty(pageAccount.getSubPin()));
        dbAcc.setParent(pageAccount.getParent());

        dbAcc.setParentName(StringUtils.trimToEmpty(pageAccount.getParentName()));
        dbAcc.setSubName(StringUtils.trimToEmpty(pageAccount.getSubName()));
      }

      accountManager.saveAndSyncParentChildAccounts(dbAcc);
    } else {
      // We have to add a new account!
      accountManager.copySharedAccountSecurity(accountManager.getTemplateAccount(), pageAccount);
      accountManager.saveAndSyncParentChildAccounts(pageAccount);

      applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "AccountDetails.created-shared-account", new String[] { getPaperCutVisit().getUserName(), pageAccount.getDisplayName() });
    }

    // The template account's save does not bump the shared-account modification time.
    if (!isTemplateAccount()) {
      accountManager.updateSharedAccountLastModifiedTime();
    }

    if (dbAcc == null) {
      // user is saving a new account, show default success message
      addStatusMessage(getMessage("save-new-success"));
    } else {
      // existing account. info message
      addStatusMessage(getMessage("save-success"));
    }

    applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "AccountDetails.CHANGE_ACCOUNT", new String[] { pageAccount.getAccountDetailedDisplayName(), getPaperCutVisit().getUserName() });

    // OK returns to the account list. Any other save button keeps the user on this page.
    if ("OK".equals(getSelectedButton())) {
      AccountList page = (AccountList) cycle.getPage("AccountList");
      cycle.activate(page);
    }
  }

  public void showTab(int tabIndex) {
    TabPanel tabPanel = (TabPanel) getComponent("accountTabs");
    tabPanel.setSelectedTabIndex(tabIndex);
  }

  /**
   * Also records that the PIN was explicitly revealed, so the next render keeps it visible.
   */
  public void showPin(IRequestCycle cycle) {
    setShowPin(true);
    setShowPinClicked(true);
  }

  /**
   * Reads the rate from the account's parent, defaulting to 100. The account must have a parent.
   */
  public String getSubAccountCostAdjustmentRate(Account subAccount) {
    int rate = subAccount.getParent().getAttributes().getInteger("printer-cost-adjustment-rate-percent", 100);
    return Integer.toString(rate);
  }

  public String getParentAccountAdjustmentRate(Account subAccount) {
    return getMessages().format("charge-rate-sub-account", getSubAccountCostAdjustmentRate(subAccount));
  }

  /**
   * Returns true only for a sub-account whose parent applies a rate and extends it to
   * sub-accounts, and which has no rate of its own.
   */
  public boolean displayParentAccountRate(Account a) {
    if (a.isSubAccount() && a.getParent().getAttributes().getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false) && a.getParent().getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false)) {
      // only display the parent account rate if the sub-account does not have it's own rate
      return !a.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false);
    }

    return false;
  }

  public void hidePin(IRequestCycle cycle) {
    setShowPin(false);
  }

  public boolean isTemplateAccount() {
    return getAccount().isTemplateAccount();
  }

  public boolean pinIsEmpty() {
    return StringUtils.isBlank(getPin());
  }

  /**
   * Service parameter 0 must be an Integer tab index.
   */
  public void directLinkSelectTab(IRequestCycle cycle) {
    Object[] parameters = cycle.getServiceParameters();
    showTab((Integer) parameters[0]);
  }

  /**
   * Deletes an account
   */
  public void actionDeleteAccount(IRequestCycle cycle) {
    // If user does not have privilege to edit the account details then disallow
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    // get the parameter
    Long accountId = (Long) cycle.getServiceParameters()[0];

    Account account = accountManager.getAccountById(accountId);
    if (account == null || account.isDeleted()) {
      return;
    }

    // Restrict deleting if user does not have access to this account or its parent
    Optional<Set<Long>> adminLimitAccessToAccounts = getPaperCutVisit().adminLimitAccessToAccounts();
    if (adminLimitAccessToAccounts.isPresent() && !adminLimitAccessToAccounts.get().contains(account.getId())
        && (account.getParent() == null || !adminLimitAccessToAccounts.get().contains(account.getParent().getId()))) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    accountManager.deleteAccount(account.getId());
    accountManager.updateSharedAccountLastModifiedTime();

    // Log event in event log
    applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "AccountDetails.deleted-shared-account", new String[] { getPaperCutVisit().getUserName(), account.getDisplayName() });
    // Go back to list of accounts
    cycle.activate("AccountList");
  }

  /**
   * Creates a new account
   */
  public void actionCreateNewAccount(IRequestCycle cycle) {
    createAndShowNewAccount();
  }

  /**
   * Shows the parent's parent name, or a localized placeholder when there is no account or no
   * parent.
   */
  public String getParentAccountLabel() {
    Account a = getAccount();

    if (a != null) {
      if (a.getParent() != null) {
        return a.getParent().getParentName();
      }
    }
    return getMessages().getMessage("no-parent-account");
  }

  /**
   * The leading empty entry is the "no parent" choice, which saveAccount reads as detaching the
   * account. The current account is excluded so it cannot be chosen as its own parent.
   */
  public IPropertySelectionModel getTopLevelAccountModel() {
    List<Account> tlAccounts = getAccessibleSharedAccounts();
    List<String> filteredTlAccounts = new ArrayList<>(Collections.singletonList(""));
    filteredTlAccounts.addAll(tlAccounts.stream().filter(a -> a.getId() != getAccount().getId()).map(Account::getParentName).collect(Collectors.toList()));
    String[] arr = filteredTlAccounts.toArray(new String[0]);
    return new StringPropertySelectionModel(arr);
  }

  /**
   * Lists only top-level accounts and excludes the template account. For restricted
   * administrators, the list is limited to the ids they may access.
   */
  private List<Account> getAccessibleSharedAccounts() {
    SharedAccountFilter filter = new SharedAccountFilter();
    filter.setIncludeTemplateAccount(false);
    filter.setIncludeParentAccounts(true);
    filter.setIncludeSubAccounts(false);
    Optional<Set<Long>> adminLimitAccessToAccounts = getPaperCutVisit().adminLimitAccessToAccounts();
    adminLimitAccessToAccounts.ifPresent(accountIds -> filter.setAccountIdList(new ArrayList<>(accountIds)));
    return accountManager.findSharedAccounts(filter, "accountName", false, 0, 0);
  }

  public IPropertySelectionModel getInvoiceOptionsModel() {
    return new LocalizedEnumPropertySelectionModel(AccountInvoiceOption.getEnumList(), getLocale());
  }

  public IPropertySelectionModel getCommentOptionsModel() {
    return new LocalizedEnumPropertySelectionModel(AccountCommentOption.getEnumList(), getLocale());
  }

  public IPropertySelectionModel getDisableUntilSelectionModel() {
    return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
  }

  public IPropertySelectionModel getPeriodModel() {
    return new LocalizedEnumPropertySelectionModel(SchedulePeriodEnum.getEnumList(), getLocale());
  }

  /**
   * Configuration switch that forces the PIN field to stay visible on every render.
   */
  public boolean isPinAlwaysVisible() {
    return getConfigManager().getBoolean("account.pin-is-visible");
  }

  /**
   * Covers the last 30 days: from midnight 30 days ago to the last second of today. The data is
   * filtered to this account's parent name.
   */
  public DataParams getInvoiceReportDataParams() {
    Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
    Date to = DateTimeUtils.getLastSecondOfDay(new Date());
    DataParams params = new DataParams(from, to);

    params.setParam("parent-account-name", getAccount().getParentName());
    return params;
  }

  /**
   * Inserts an HTML link to the advanced client knowledge-base page into the localized comment.
   */
  public String getClientOptionsComment() {
    return getMessages().format("client-options-comment", buildAdvancedClientKbLinkHtmlElement());
  }

  private String buildAdvancedClientKbLinkHtmlElement() {
    return ManualLink.buildHtmlElement(ManualLink.buildKnowledgeBaseLink("AdvancedClient"), getMessages()
        .getMessage("client-options-comment-advanced-client"));
  }
}
