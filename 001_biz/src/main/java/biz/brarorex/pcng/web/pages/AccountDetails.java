/*
 * Tapestry page for viewing, creating and editing one shared account, either a parent or a
 * sub-account, along with its quota schedule, cost adjustment, low-balance and disable settings.
 * pageValidate checks the account against the visit's optional set of allowed account ids. Outside
 * a rewind, pageBeginRender loads the account, copies its name, PIN and attribute values into the
 * abstract properties the form binds to, and then stores the id in displayedAccountId. On submit,
 * saveAccount writes those properties back onto the page account and validates the name, PIN and
 * custom dates. It then copies the listed fields onto a freshly reloaded stored account or, when
 * there is none, saves the page account as a new one with the template's security. The other
 * listeners enable, delete or create accounts, jump to the parent, switch tabs and reveal the PIN,
 * and the getters supply labels and selection models to the page template.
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

public abstract class AccountDetails extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(AccountDetails.class);

    /**
     * Provides access to the core accounting services.
     */
    private AccountManager accountManager;
    /**
     * Records the information log entries written when an account is created, changed or deleted.
     */
    private ApplicationLogManager applicationLogManager;
    /**
     * Refreshes a balance from an external credit source before display, and on save posts a
     * changed balance as an ADJUST transaction instead of writing it directly.
     */
    private CreditSourceManager creditSourceManager;

    /**
     * Id of the account the page last rendered. pageBeginRender sets it after loading, and
     * saveAccount compares it with the form's account to catch a different account having been
     * loaded since the form was built.
     */
    public abstract long getDisplayedAccountId();

    public abstract void setDisplayedAccountId(long accountId);

    /**
     * Null right after editAccount, until the next render loads the account by displayedAccountId.
     * After createAndShowNewAccount it holds an unsaved object whose id is not positive.
     */
    @Nullable
    public abstract Account getAccount();

    public abstract void setAccount(@Nullable Account account);

    /**
     * True while the form is in parent-selection mode. The CHANGE_PARENT button enters this mode,
     * and any other saving submit or editAccount leaves it.
     */
    public abstract boolean getSelectSubAccount();

    public abstract void setSelectSubAccount(boolean selectSubAccount);

    /**
     * Holds the parent name for a parent account and the sub name for a sub-account.
     * pageBeginRender and saveAccount make the same choice between the two.
     */
    public abstract String getAccountName();

    public abstract void setAccountName(String name);

    public abstract String getPin();

    public abstract void setPin(String pin);

    public abstract boolean isApplyCostAdjustmentRate();

    public abstract void setApplyCostAdjustmentRate(boolean applyCostAdjustmentRate);

    /**
     * Percent value, read with a default of 100 and written to the attributes only while the apply
     * flag is on.
     */
    public abstract int getCostAdjustmentRate();

    public abstract void setCostAdjustmentRate(int costAdjustmentRate);

    public abstract boolean isApplyRateSubAccounts();

    public abstract void setApplyRateSubAccounts(boolean applyRateSubAccounts);

    /**
     * Null leaves the parent unchanged on save. An empty string detaches the account from its
     * parent, and any other text is looked up as the name of a shared account to use as the
     * parent.
     */
    @Nullable
    public abstract String getParentAccountName();

    /**
     * Name of the pressed submit button. CHANGE_PARENT, CANCEL and OK each change the path through
     * saveAccount, and any other value saves and stays on the page.
     */
    public abstract String getSelectedButton();

    public abstract void setShowPin(boolean showPin);

    public abstract boolean isShowPin();

    /**
     * Set by the showPin listener so that pageBeginRender keeps the PIN visible on later renders.
     */
    public abstract boolean isShowPinClicked();

    public abstract void setShowPinClicked(boolean showPinClicked);

    /**
     * Set by pageBeginRender for an account that has no positive id. getTabEnabledStatus then
     * leaves only the general tab enabled.
     */
    public abstract void setNewUnsavedAccount(boolean newUnsavedAccount);

    public abstract boolean isNewUnsavedAccount();

    /**
     * NOT_DISABLED leaves the disable state as the form has it. Any other value disables the
     * account until the date that DisableUntilPeriodEnum.toDateValue computes from it.
     */
    public abstract DisableUntilPeriodEnum getDisableUntil();

    public abstract boolean getUseMaxAccumulationBalance();

    public abstract void setUseMaxAccumulationBalance(boolean value);

    /**
     * Null means not yet loaded. pageBeginRender reads the stored attribute only in that case, so
     * a period picked in the form is not replaced when the page re-renders.
     */
    @Nullable
    public abstract SchedulePeriodEnum getSchedulePeriod();

    public abstract void setSchedulePeriod(SchedulePeriodEnum period);

    /**
     * Comma-separated date text parsed by DateTimeUtils.csvToSet in getCustomSchedulePeriods. It
     * is required and must parse when the period is CUSTOM.
     */
    public abstract String getCustomSchedulePeriod();

    public abstract void setCustomSchedulePeriod(String periods);

    public abstract double getScheduleAmount();

    public abstract void setScheduleAmount(double amount);

    /**
     * With useMaxAccumulationBalance on, a value of zero or less makes saveAccount store the
     * scheduled amount instead.
     */
    public abstract double getMaxAccumulationBalance();

    public abstract void setMaxAccumulationBalance(double amount);

    public abstract double getLowBalanceThreshold();

    public abstract void setLowBalanceThreshold(double threshold);

    public abstract String getLowBalanceRecipients();

    public abstract void setLowBalanceRecipients(String recipients);

    @Autowired
    public void setAccountManager(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Autowired
    public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    @Autowired
    public void setCreditSourceManager(final CreditSourceManager creditSourceManager) {
        this.creditSourceManager = creditSourceManager;
    }

    /**
     * Return the set of access rights that this page represents.
     *
     * @return the set of access rights
     */
    @Override
    public AccessRightList getPageAccessRights() {
        // Only the section access right is needed to open the page. Edit, enable and delete
        // actions check CanEditSharedAccounts separately through canEdit.
        return new AccessRightList(AccessRight.CanAccessSharedAccountSection);
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        // Uses the loaded account's id when one is present and otherwise the persisted displayed
        // id.
        final long id = getAccountId();

        // An empty Optional means this admin has no account restriction, so the checks below are
        // skipped.
        final Optional<Set<Long>> adminLimitAccessToAccounts =
                getPaperCutVisit().adminLimitAccessToAccounts();
        if (adminLimitAccessToAccounts.isPresent()) {
            // An id that is not positive belongs to a new unsaved account, and a restricted admin
            // is redirected away from it.
            if (id <= 0) {
                redirectOnAccessDenied();
                return;
            }

            // An account missing from the allowed set still passes when its parent is in it. For
            // example, an allowed set of {10} admits sub-account 25 whose parent is 10, but not a
            // stand-alone account 25.
            if (!adminLimitAccessToAccounts.get().contains(id)) {
                final Account account = accountManager.getAccountById(id);
                // An unknown id is not redirected here. pageBeginRender reports it and sends the
                // user to the account list.
                if (account == null) {
                    return;
                }

                final Account parentAccount = account.getParent();
                if (parentAccount == null
                        || !adminLimitAccessToAccounts.get().contains(parentAccount.getId())) {
                    redirectOnAccessDenied();
                }
            }
        }
    }

    /**
     * Gives the page account's id when an account is loaded, so the form's object takes precedence
     * over the persisted id.
     */
    private long getAccountId() {
        long id;
        if (this.getAccount() != null) {
            id = this.getAccount().getId();
        } else {
            id = this.getDisplayedAccountId();
        }
        return id;
    }

    /**
     * Runs before every render. The block guarded by isRewinding loads the stored values only when
     * a page is drawn, never while a submitted form is being replayed.
     */
    public void pageBeginRender(PageEvent pageEvent) {
        // show pin immediately if the system default is to make it always visible, if not then default to hidden
        if (isPinAlwaysVisible()) setShowPin(true);

        // Skipped during a rewind so that submitted form values are not overwritten with stored
        // ones before the listener reads them.
        if (!pageEvent.getRequestCycle().isRewinding()) {
            // Load the account based on ID.
            final long id = getAccountId();
            // An account object without a positive id was built by createAndShowNewAccount. It is
            // shown as it is, with the PIN field visible for entry.
            if (id <= 0 && this.getAccount() != null) {
                setNewUnsavedAccount(true);
                setShowPin(true);
            } else {
                final Account acc = accountManager.getAccountById(id);

                if (acc == null) {
                    // The redirect sends the user to the account list with an error that names the
                    // missing id.
                    addErrorMessage(getMessages().format("account-not-exists", String.valueOf(id)));
                    WebUtils.redirectToPage(pageEvent.getRequestCycle(), "AccountList");
                } else {
                    ErrorCollector extAcctSyncErrors = new ErrorCollector();
                    // Sync failures are collected instead of thrown, so the page still renders
                    // with the stored balance and a warning.
                    creditSourceManager.syncExternalAccountBalance(acc, extAcctSyncErrors);

                    setAccount(acc);

                    // A parent account keeps its name and PIN in the parent fields, and a
                    // sub-account keeps them in the sub fields.
                    if (acc.isParentAccount()) {
                        setAccountName(acc.getParentName());
                        setPin(acc.getParentPin());
                    } else {
                        setAccountName(acc.getSubName());
                        setPin(acc.getSubPin());
                    }

                    // if PIN is already visible, then set to reflect that, otherwise set visibility to reflect
                    // the fact that if this shared account already has a PIN, then set to hidden
                    if (isShowPinClicked() || isPinAlwaysVisible()) {
                        setShowPin(true);
                    } else {
                        // Otherwise the PIN is shown only when it is blank. A missing PIN can then
                        // be typed straight in, while an existing one stays masked until revealed.
                        setShowPin(StringUtils.isBlank(getPin()));
                    }

                    // if more than one, we'll only see the first...
                    if (extAcctSyncErrors.getErrorCount() > 0) {
                        // Only the first collected error is shown, even when the sync reported
                        // several.
                        addWarningMessage(extAcctSyncErrors.getErrors().getFirst().getMessage());
                    }
                }
            }

            // The stored period defaults to NONE when the attribute is absent.
            if (getSchedulePeriod() == null) {
                SchedulePeriodEnum period =
                        getAccount()
                                .getAttributes()
                                .getEnum(
                                        "quota-schedule-period",
                                        SchedulePeriodEnum.class,
                                        SchedulePeriodEnum.NONE);
                setSchedulePeriod(period);
            }

            // Filled only when blank, for the same reason as the schedule period above.
            if (StringUtils.isBlank(getCustomSchedulePeriod())) {
                setCustomSchedulePeriod(
                        getAccount().getAttributes().getString("quota-custom-periods").orElse(""));
            }

            // Warns when none of the custom dates lies in the future. Any exception from parsing
            // or checking is swallowed, and then no warning is shown.
            if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
                try {
                    if (!DateTimeUtils.hasDateInFuture(getCustomSchedulePeriods())) {
                        addWarningMessage(getMessage("custom-schedule-period-past"));
                    }
                } catch (Exception ignored) {
                }
            }

            // load the rate adjustment settings
            setApplyCostAdjustmentRate(
                    getAccount().getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false));
            // Defaults are off and 100 when these attributes are absent from the account.
            setCostAdjustmentRate(
                    getAccount()
                            .getAttributes()
                            .getInteger("printer-cost-adjustment-rate-percent", 100));
            // Only parent accounts carry the flag that extends their rate to their sub-accounts.
            if (getAccount().isParentAccount()) {
                setApplyRateSubAccounts(
                        getAccount()
                                .getAttributes()
                                .getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));
            }
            setScheduleAmount(getAccount().getAttributes().getDouble("quota-schedule-amount", 0.0));
            setMaxAccumulationBalance(
                    getAccount().getAttributes().getDouble("quota-max-accumulation-balance", 0.0));

            // Taken from the account's own hasMaxAccumulationBalance, not from whether the stored
            // amount is non-zero.
            setUseMaxAccumulationBalance(
                    getAccount().hasMaxAccumulationBalance());
            setLowBalanceThreshold(getAccount().getAttributes().getDouble("low-balance-threshold", 0.0));
            setLowBalanceRecipients(
                    getAccount().getAttributes().getString("low-balance-recipients").orElse(""));
        }

        // Also runs after a new account is shown, so the persisted id then holds that account's
        // non-positive id.
        if (!pageEvent.getRequestCycle().isRewinding()) {
            // When we're done, ensure that the current settings are stored in the persistent page property.
            // This ensures that whenever the page is revisited the same account is loaded.
            setDisplayedAccountId(getAccount().getId());
        }
    }

    /**
     * Edit right of the current visit, checked by the enable, save and delete listeners.
     */
    private boolean canEdit() {
        return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditSharedAccounts);
    }

    /**
     * Returns a list of boolean values that indicate the enabled status of each of the tabs. For 'new' (unsaved) account, disable tabs
     * which are not required.
     *
     * @return the list of boolean values to indicate the enabled status of each of the tabs
     */
    public List<Boolean> getTabEnabledStatus() {
        // Order must match getTabLabels: general, adjustments, security, transactions, job log. A
        // saved template account keeps only the general and security tabs enabled.
        final List<Boolean> l = new ArrayList<>();
        if (this.isNewUnsavedAccount()) {
            l.add(Boolean.TRUE); // general
            l.add(Boolean.FALSE); // adjustments
            l.add(Boolean.FALSE); // security
            l.add(Boolean.FALSE); // transactions
            l.add(Boolean.FALSE); // job log
        } else {
            l.add(Boolean.TRUE); // general
            l.add(!this.isTemplateAccount()); // adjustments
            l.add(Boolean.TRUE); // security
            l.add(!this.isTemplateAccount()); // transactions
            l.add(!this.isTemplateAccount()); // job log
        }
        return l;
    }

    /**
     * Each index in this list is the one used by showTab and directLinkSelectTab.
     */
    public List<String> getTabLabels() {
        final List<String> l = new ArrayList<>(5);
        l.add(getMessages().getMessage("account-details"));
        l.add(getMessages().getMessage("adjustments-and-charges"));
        l.add(getMessages().getMessage("security"));
        l.add(getMessages().getMessage("transaction-history"));
        l.add(getMessages().getMessage("job-log"));
        return l;
    }

    //--- ACTION METHODS -------------------------------------------------------------------------------------------------------------------

    /**
     * Edit the account specified by the id.
     *
     * @param accountID the id of the account to edit
     */
    public void editAccount(long accountID) {
        logger.debug("Load account from DB: {}", accountID);
        // Clearing the account makes the next render load the account by this id instead of
        // keeping the old object.
        setDisplayedAccountId(accountID);
        setAccount(null);
        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        // Drops validation errors left from a previous form so they do not show against the newly
        // opened account.
        delegate.clear();

        /*
         * Show the account tab done to ensure that if other tabs have been visited the page is displayed as "fresh" as possible.
         */
        showTab(0);

        // Leaves any parent-selection mode started for the previous account.
        setSelectSubAccount(false);

        // Activating the page makes it render with the new id, which triggers the load in
        // pageBeginRender.
        this.getRequestCycle().activate(this);
    }

    public void enableAccount(IRequestCycle cycle) {
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        logger.debug("Re-enabling shared account");
        Account account = this.getAccount();
        if (account == null) {
            // When no account is loaded on the page, the account id comes from the first service
            // parameter of the link.
            Long accountId = (Long) cycle.getServiceParameters()[0];
            account = accountManager.getAccountById(accountId);
            setAccount(account);
        }
        // remove disabled flag on account
        account.setDisabled(false);
        // Clearing both the flag and the until date re-enables the account fully instead of just
        // ending the current period.
        account.setDisabledUntil(null);
        accountManager.saveAccount(account);
        accountManager.updateSharedAccountLastModifiedTime();
    }

    /**
     * Returns the parsed custom dates, or null when there are none or the text can't be parsed.
     * Null is what callers treat as no dates.
     */
    public @Nullable SortedSet<Date> getCustomSchedulePeriods() {
        String csvDates = getCustomSchedulePeriod();

        final ValidationDelegate delegate =
                (ValidationDelegate) getBeans().getBean("delegate");
        // After a failed validation the form text may be the faulty value, so the stored attribute
        // is parsed instead.
        if (delegate.getHasErrors())
            csvDates =
                    getAccount().getAttributes().getString("quota-custom-periods").orElse("");

        if (StringUtils.isNotBlank(csvDates)) {
            try {
                return DateTimeUtils.csvToSet(csvDates);
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Builds display text for the custom dates that are still to come, formatted and separated by
     * semicolons, or an empty string when no dates parse.
     */
    public String getFutureCustomSchedulePeriods() {
        List<String> s = new ArrayList<>();
        SortedSet<Date> dates = getCustomSchedulePeriods();
        // Dates at or after this instant are kept. With dates of yesterday and next week, only
        // next week's date is listed.
        long now = new Date().getTime();

        if (dates == null) return "";

        for (Date d : dates) {
            if (d.getTime() >= now) s.add(formatDate(d));
        }

        return StringUtils.join(s.iterator(), "; ");
    }

    /**
     * Select the parent account
     *
     * @param cycle the request cycle
     */
    public void selectParentAccount(IRequestCycle cycle) {
        // The page is fetched from the cycle and editAccount is called on it, which activates the
        // account view for the parent.
        final AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");

        // Use the DB version of the account
        final Account a = reloadPageAccount();
        // Does nothing for an account without a stored copy or without a parent.
        if (a != null && a.getParent() != null) {
            page.editAccount(a.getParent().getId());
        }
    }

    /**
     * Looks up the stored copy by the page account's id. It returns null when the account has
     * never been saved.
     */
    private @Nullable Account reloadPageAccount() {
        return accountManager.getAccountById(this.getAccount().getId());
    }

    /**
     * Create a new account.
     */
    public void createAndShowNewAccount() {
        logger.debug("Creating a new blank account");

        // The empty name is filled from the form on save. Security is copied from the template
        // account only when saveAccount first stores it.
        final Account newAcc = accountManager.constructSharedAccountWithoutSecurity("");
        setAccount(newAcc);
        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        delegate.clear();

        // Show the settings tab done to ensure that if other tabs
        // have been visited the page is displayed as "fresh" as possible.
        this.showTab(0);

        this.getRequestCycle().activate(this);
    }

    public void saveAccount(IRequestCycle cycle) {
        // Cancel is allowed without edit rights so that any user can leave the page.
        if (!canEdit() && !"CANCEL".equals(getSelectedButton())) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // A stored account that already has children gets a warning instead of entering
        // parent-selection mode.
        if ("CHANGE_PARENT".equals(getSelectedButton())) {
            Account dbAcc = this.reloadPageAccount();

            if (dbAcc != null && !accountManager.getChildAccounts(dbAcc).isEmpty()) {
                this.addWarningMessage(getMessages().getMessage("has-sub-accounts"));
            } else {
                setSelectSubAccount(true);
            }
        } else if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("Cancel save");
            final AccountList page = (AccountList) cycle.getPage("AccountList");
            cycle.activate(page);
        } else {
            Account pageAccount = this.getAccount();

            // The ids differ when another account was loaded into the page after this form was
            // built. Saving would then write one account's form data into the other, so the save
            // is refused and the user is sent to the list.
            if (this.getDisplayedAccountId() != pageAccount.getId()) {
                Account a = accountManager.getAccountById(getDisplayedAccountId());
                String displayedName = a == null ? "(unknown)" : a.getDisplayName(getLocale());

                logger.warn(
                        "Unable to save account '{}' (Id: {}) when also editing '{}' (Id: {}).",
                        displayedName,
                        getDisplayedAccountId(),
                        pageAccount.getDisplayName(getLocale()),
                        pageAccount.getId());

                addErrorMessage(getConcurrentEditWarning(displayedName));
                cycle.activate("AccountList");

                // We must exit to throw away all pending changes to the page.
                return;
            }

            // If set, search for parent account.
            final String parentAccountName = getParentAccountName();
            if (parentAccountName != null) {
                if (parentAccountName.isEmpty()) {
                    // Detaching a sub-account moves its sub PIN into the parent PIN, the field
                    // that a parent account's PIN is read from.
                    if (pageAccount.getParent() != null) {
                        pageAccount.setParentPin(pageAccount.getSubPin());
                    }
                    pageAccount.setParent(null);
                } else {

                    // The account exists. We only search for parent accounts.
                    final Account parent =
                            accountManager.getSharedAccountByName(parentAccountName, StringUtils.EMPTY);
                    // An unknown name clears the parent instead of reporting an error.
                    if (parent == null) {
                        logger.debug("Unable to locate the requested parent account");

                        pageAccount.setParent(null);
                    } else {
                        // Add account to parent account and set name on page display
                        if (pageAccount.isParentAccount()) {
                            // An account that was a parent carries its parent PIN into the sub PIN
                            // as it joins the new parent.
                            pageAccount.setSubPin(pageAccount.getParentPin());
                        }

                        logger.debug("Setting parent account to: {}", parent.getDisplayName());
                        pageAccount.associateWithParent(parent);
                    }
                }
            }

            // Leave sub-account selection mode
            this.setSelectSubAccount(false);

            // Save the account.
            logger.debug("Save account");

            final ValidationDelegate delegate = (ValidationDelegate) this.getBeans().getBean("delegate");
            // Template accounts have no editable name or PIN, so this block and its checks are
            // skipped for them.
            if (!this.isTemplateAccount()) {
                String account = StringUtils.trimToEmpty(this.getAccountName());
                String pin = StringUtils.trimToEmpty(this.getPin());

                // if parent account, the account name is the parent account
                if (pageAccount.isParentAccount()) {
                    // A parent account stores its name in the parent fields and blanks the sub
                    // name and sub PIN.
                    pageAccount.setParentName(account);
                    pageAccount.setSubName(StringUtils.EMPTY);
                    pageAccount.setSubPin(StringUtils.EMPTY);

                    // if the PIN is currently hidden, we don't want to overwrite it
                    if (this.isShowPin()) {
                        pageAccount.setParentPin(pin);
                    }
                } else {
                    // account name is the sub account name
                    pageAccount.setSubName(account);
                    if (this.isShowPin()) {
                        pageAccount.setSubPin(pin);
                    }
                }

                // Check that nothing else already has this name. An empty name keeps the name
                // field's "required" error, which a uniqueness error on the same field would replace.
                if (!account.isEmpty() && !accountManager.checkSharedAccountNameForUniqueness(this.getAccount())) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("inputAccountName"));
                    delegate.record(getMessages().getMessage("name-is-not-unique"), ValidationConstraint.CONSISTENCY);
                }

                // Check that nothing else already has this PIN.
                if (!accountManager.checkPinForUniqueness(this.getAccount())) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("inputAccountPin"));

                    // note that if this is a parent or normal account (i.e. stand alone) then it is the Parent PIN
                    if (pageAccount.isParentAccount()) {
                        delegate.record(getMessages().getMessage("pin-is-not-unique"), ValidationConstraint.CONSISTENCY);
                    } else {
                        delegate.record(getMessages().getMessage("subpin-is-not-unique"), ValidationConstraint.CONSISTENCY);
                    }
                }

                // A backslash in the name is rejected after trimming, whatever else the name
                // contains.
                if (account.contains("\\")) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("inputAccountName"));
                    delegate.record(getMessages().format("name-has-invalid-character", "\\"), ValidationConstraint.CONSISTENCY);
                }

                // Any recorded error stops the save before the attributes or storage are touched.
                // Only the first message becomes a page error.
                if (delegate.getHasErrors()) {
                    // show first error
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

            }

            // Only a chosen period disables the account here. NOT_DISABLED does not re-enable it,
            // which is left to enableAccount.
            if (!getDisableUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
                if (logger.isDebugEnabled())
                    logger.debug(
                            "Disabling account {} until: {}", this.getAccount().getDisplayName(), getDisableUntil());
                pageAccount.setDisabled(true);
                pageAccount.setDisabledUntil(DisableUntilPeriodEnum.toDateValue(getDisableUntil()));
            }

            // Form values go into the page account's attributes first. For a stored account they
            // are copied again onto the reloaded copy further down.
            pageAccount.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", isApplyCostAdjustmentRate());
            // The percent is written only while the flag is on, so the previous value is kept
            // while the adjustment is off.
            if (isApplyCostAdjustmentRate())
                pageAccount
                        .getAttributes()
                        .setInteger("printer-cost-adjustment-rate-percent", getCostAdjustmentRate());

            if (pageAccount.isParentAccount())
                pageAccount
                        .getAttributes()
                        .setBoolean(
                                "apply-printer-cost-adjustment-rate-to-sub-accounts", isApplyRateSubAccounts());

            pageAccount.getAttributes().setEnum("quota-schedule-period", getSchedulePeriod());
            pageAccount.getAttributes().setDouble("quota-schedule-amount", getScheduleAmount());

            // For example, with the flag on, a max of 0 and a scheduled amount of 5.0, the stored
            // max is 5.0. With the flag off, it is always stored as 0.0.
            if (getUseMaxAccumulationBalance()) {
                if (getMaxAccumulationBalance() <= 0) {
                    logger.debug("Setting MaxAccumulationBalance to value of scheduled amount");
                    pageAccount
                            .getAttributes()
                            .setDouble(
                                    "quota-max-accumulation-balance",
                                    pageAccount.getAttributes().getDouble("quota-schedule-amount", 0.0));
                } else {
                    pageAccount
                            .getAttributes()
                            .setDouble("quota-max-accumulation-balance", getMaxAccumulationBalance());
                }
            } else {
                pageAccount.getAttributes().setDouble("quota-max-accumulation-balance", 0.0);
            }

            pageAccount.getAttributes().setDouble("low-balance-threshold", getLowBalanceThreshold());
            pageAccount.getAttributes().setString("low-balance-recipients", getLowBalanceRecipients());

            // Checked after the attributes are set but before anything is saved, so a return here
            // leaves storage unchanged.
            if (SchedulePeriodEnum.CUSTOM.equals(getSchedulePeriod())) {
                if (StringUtils.isBlank(getCustomSchedulePeriod())) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("customSchedulePeriod"));
                    delegate.record(
                            getMessage("custom-schedule-period-required"), ValidationConstraint.CONSISTENCY);
                    // show first error
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                SortedSet<Date> dates = getCustomSchedulePeriods();
                // Text that fails to parse gives null. For example, a non-date entry is rejected
                // with the custom-schedule-period-bad message.
                if (dates == null || dates.isEmpty()) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("customSchedulePeriod"));
                    delegate.record(getMessage("custom-schedule-period-bad"), ValidationConstraint.CONSISTENCY);
                    // show first error
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                pageAccount
                        .getAttributes()
                        .setString("quota-custom-periods", getCustomSchedulePeriod());
            }

            // Are we to modify an existing account or create a new one.
            final Account dbAcc = this.reloadPageAccount();
            if (dbAcc != null) {
                // A changed balance goes through the credit source as an ADJUST transaction, not
                // as a plain field copy.
                if (dbAcc.getBalance() != pageAccount.getBalance()) {
                    creditSourceManager.setBalance(
                            dbAcc, pageAccount.getBalance(), AccountTransactionType.ADJUST, "");

                    // reload account to get updated details
                    this.setAccount(dbAcc);
                }

                // Only the fields copied here reach the stored account. Any new form field must
                // also be added to this list or it will not be saved for existing accounts.
                dbAcc.setNotes(StringUtils.trimToEmpty(pageAccount.getNotes()));
                dbAcc.setRestricted(pageAccount.isRestricted());
                dbAcc.setInvoicing(pageAccount.getInvoicing());
                dbAcc.setComments(pageAccount.getComments());

                dbAcc.setDisabled(pageAccount.isDisabled());
                dbAcc.setDisabledUntil(pageAccount.getDisabledUntil());

                dbAcc.setOverdraft(pageAccount.getOverdraft());
                dbAcc.setUseGlobalOverdraft(pageAccount.isUseGlobalOverdraft());

                dbAcc.getAttributes()
                        .setBoolean(
                                "apply-printer-cost-adjustment-rate",
                                pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false));
                // As on the page account, the percent is copied only while the adjustment is on.
                if (pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false))
                    dbAcc.getAttributes()
                            .setInteger(
                                    "printer-cost-adjustment-rate-percent",
                                    pageAccount.getAttributes().getInteger("printer-cost-adjustment-rate-percent", 100));
                if (dbAcc.isParentAccount())
                    dbAcc.getAttributes()
                            .setBoolean(
                                    "apply-printer-cost-adjustment-rate-to-sub-accounts",
                                    pageAccount.getAttributes().getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));

                dbAcc.getAttributes()
                        .setEnum(
                                "quota-schedule-period",
                                pageAccount
                                        .getAttributes()
                                        .getEnum(
                                                "quota-schedule-period",
                                                SchedulePeriodEnum.class,
                                                SchedulePeriodEnum.NONE));
                dbAcc.getAttributes()
                        .setDouble(
                                "quota-schedule-amount",
                                pageAccount.getAttributes().getDouble("quota-schedule-amount", 0.0));
                dbAcc.getAttributes()
                        .setDouble(
                                "quota-max-accumulation-balance",
                                pageAccount.getAttributes().getDouble("quota-max-accumulation-balance", 0.0));
                dbAcc.getAttributes()
                        .setString(
                                "quota-custom-periods",
                                pageAccount.getAttributes().getString("quota-custom-periods").orElse(""));

                dbAcc.getAttributes()
                        .setDouble(
                                "low-balance-threshold",
                                pageAccount.getAttributes().getDouble("low-balance-threshold", 0.0));
                dbAcc.getAttributes()
                        .setString(
                                "low-balance-recipients",
                                pageAccount.getAttributes().getString("low-balance-recipients").orElse(""));

                // Names, PINs and parent only apply to non-template accounts.
                if (!this.isTemplateAccount()) {
                    dbAcc.setParentPin(StringUtils.trimToEmpty(pageAccount.getParentPin()));
                    dbAcc.setSubPin(StringUtils.trimToEmpty(pageAccount.getSubPin()));
                    dbAcc.setParent(pageAccount.getParent());
                    dbAcc.setParentName(StringUtils.trimToEmpty(pageAccount.getParentName()));
                    dbAcc.setSubName(StringUtils.trimToEmpty(pageAccount.getSubName()));
                }
                accountManager.saveAndSyncParentChildAccounts(dbAcc);
            } else {
                // New accounts take their security settings from the template account before they
                // are first stored.
                accountManager.copySharedAccountSecurity(accountManager.getTemplateAccount(), pageAccount);
                accountManager.saveAndSyncParentChildAccounts(pageAccount);

                applicationLogManager.log(
                        this.getClass(),
                        ApplicationLogLevelEnum.INFORMATION,
                        "AccountDetails.created-shared-account",
                        new String[]{getPaperCutVisit().getUserName(), pageAccount.getDisplayName()});
            }

            // Saving the template does not move the shared-account last-modified time.
            if (!this.isTemplateAccount()) {
                accountManager.updateSharedAccountLastModifiedTime();
            }

            // A null stored copy earlier on means a new account was created, which picks the
            // message.
            if (dbAcc == null) {
                this.addStatusMessage(getMessage("save-new-success"));
            } else {
                this.addStatusMessage(getMessage("save-success"));
            }

            // Logged for both new and existing accounts, after the creation entry above in the new
            // case.
            applicationLogManager.log(
                    this.getClass(),
                    ApplicationLogLevelEnum.INFORMATION,
                    "AccountDetails.CHANGE_ACCOUNT",
                    new String[]{pageAccount.getAccountDetailedDisplayName(), getPaperCutVisit().getUserName()});

            // OK returns to the account list. Other saving buttons stay on this page with the
            // status message.
            if ("OK".equals(getSelectedButton())) {
                // Go back to account list.
                final AccountList page = (AccountList) cycle.getPage("AccountList");
                cycle.activate(page);
            }
        }
    }

    /**
     * Index follows the order of getTabLabels, with 0 being the general account tab.
     */
    public void showTab(int tabIndex) {
        final TabPanel tabPanel = (TabPanel) getComponent("accountTabs");
        tabPanel.setSelectedTabIndex(tabIndex);
    }

    /**
     * The flag set here keeps the PIN visible when pageBeginRender runs again.
     */
    public void showPin(IRequestCycle cycle) {
        this.setShowPin(true);
        // note: this is a one way trip, the user has decided to reveal the PIN
        setShowPinClicked(true);
    }

    /** Return the cost adjustment rate for the given sub-account */
    public String getSubAccountCostAdjustmentRate(Account subAccount) {
        int rate =
                subAccount
                        .getParent()
                        .getAttributes()
                        .getInteger("printer-cost-adjustment-rate-percent", 100);

        return Integer.toString(rate);
    }

    /**
     * Wraps the parent's rate in the localized charge-rate-sub-account message.
     */
    public String getParentAccountAdjustmentRate(Account subAccount) {
        return getMessages()
                .format("charge-rate-sub-account", getSubAccountCostAdjustmentRate(subAccount));
    }

    /**
     * True only for a sub-account whose parent has both its rate and the extend-to-sub-accounts
     * flag on, while the sub-account has no rate of its own. If the sub-account sets its own rate,
     * the result is false.
     */
    public boolean displayParentAccountRate(Account a) {
        if (a.isSubAccount()
                && a.getParent()
                .getAttributes()
                .getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false)
                && a.getParent().getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false))
            return !a.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false);

        return false;
    }

    public void hidePin(IRequestCycle cycle) {
        this.setShowPin(false);
    }

    public boolean isTemplateAccount() {
        return this.getAccount().isTemplateAccount();
    }

    /**
     * Blank also covers whitespace-only PIN text.
     */
    public boolean pinIsEmpty() {
        return StringUtils.isBlank(getPin());
    }

    public void directLinkSelectTab(IRequestCycle cycle) {
        final Object[] parameters = cycle.getServiceParameters();
        // The first service parameter of the link must be an Integer tab index.
        showTab(((Integer) parameters[0]));
    }

    public void actionDeleteAccount(IRequestCycle cycle) {
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        Long accountId = (Long) cycle.getServiceParameters()[0];
        final Account account = accountManager.getAccountById(accountId);
        // A missing or already deleted account ends quietly, without a message.
        if (account == null || account.isDeleted()) return;

        // Restrict deleting if user does not have access to this account or its parent
        final Optional<Set<Long>> adminLimitAccessToAccounts =
                getPaperCutVisit().adminLimitAccessToAccounts();
        // Same rule as pageValidate: allowed when the account or its parent is in the admin's
        // allowed set.
        if (adminLimitAccessToAccounts.isPresent() && !adminLimitAccessToAccounts.get().contains(account.getId())
                && (account.getParent() == null
                        || !adminLimitAccessToAccounts.get().contains(account.getParent().getId()))) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        accountManager.deleteAccount(account.getId());
        accountManager.updateSharedAccountLastModifiedTime();
        applicationLogManager.log(
                this.getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                "AccountDetails.deleted-shared-account",
                new String[]{getPaperCutVisit().getUserName(), account.getDisplayName()});
        // Returns to the list after the log entry, because the deleted account can no longer be
        // shown.
        cycle.activate("AccountList");
    }

    public void actionCreateNewAccount(IRequestCycle cycle) {
        this.createAndShowNewAccount();
    }

    /**
     * Shows the parent's parent name, or a localized placeholder when there is no parent.
     */
    public String getParentAccountLabel() {
        Account a = this.getAccount();
        if (a != null && a.getParent() != null) {
            return a.getParent().getParentName();
        }

        return getMessages().getMessage("no-parent-account");
    }

    public IPropertySelectionModel getTopLevelAccountModel() {
        final List<Account> tlAccounts = getAccessibleSharedAccounts();
        // The empty first option lets the user pick no parent, which saveAccount reads as detach.
        final List<String> filteredTlAccounts =
                new ArrayList<>(Collections.singletonList(StringUtils.EMPTY));
        // The current account is excluded so that it can't be chosen as its own parent.
        filteredTlAccounts.addAll(
                tlAccounts.stream()
                        .filter(a -> a.getId() != this.getAccount().getId())
                        .map(Account::getParentName)
                        .toList());

        final String[] arr = filteredTlAccounts.toArray(new String[0]);
        return new StringPropertySelectionModel(arr);
    }

    private List<Account> getAccessibleSharedAccounts() {
        // Lists parent accounts only, without sub-accounts or the template. For a restricted admin
        // the list is further limited to the allowed ids.
        final SharedAccountFilter filter = new SharedAccountFilter();
        filter.setIncludeTemplateAccount(false);
        filter.setIncludeParentAccounts(true);
        filter.setIncludeSubAccounts(false);

        final Optional<Set<Long>> adminLimitAccessToAccounts =
                getPaperCutVisit().adminLimitAccessToAccounts();
        adminLimitAccessToAccounts.ifPresent(
                accountIds -> filter.setAccountIdList(new ArrayList<>(accountIds)));

        // Ordered by the accountName field.
        return accountManager.findSharedAccounts(filter, "accountName", false, 0, 0);
    }

    /**
     * This and the three models below show the listed enum values with labels localized for the
     * page locale.
     */
    public IPropertySelectionModel getInvoiceOptionsModel() {
        return new LocalizedEnumPropertySelectionModel(
                AccountInvoiceOption.getEnumList(), this.getLocale());
    }

    public IPropertySelectionModel getCommentOptionsModel() {
        return new LocalizedEnumPropertySelectionModel(
                AccountCommentOption.getEnumList(), this.getLocale());
    }

    public IPropertySelectionModel getDisableUntilSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(
                DisableUntilPeriodEnum.getEnumList(), this.getLocale());
    }

    public IPropertySelectionModel getPeriodModel() {
        return new LocalizedEnumPropertySelectionModel(
                SchedulePeriodEnum.getEnumList(), this.getLocale());
    }

    public boolean isPinAlwaysVisible() {
        // Read from configuration on each call. When true, the PIN is shown on every render
        // regardless of the reveal state.
        return getConfigManager().getBoolean("account.pin-is-visible");
    }

    public DataParams getInvoiceReportDataParams() {
        // Covers the last 30 days, from midnight 30 days ago to the last second of today.
        Date from =
                DateTimeUtils.truncateTime(
                        DateTimeUtils.addDays(new Date(), -30)); // today-30, starting at zero time
        Date to = DateTimeUtils.getLastSecondOfDay(new Date()); // today, ending at last second of day

        DataParams params = new DataParams(from, to);
        params.setParam("parent-account-name", getAccount().getParentName()); // used by template
        return params;
    }

    /**
     * The knowledge-base link is inserted into the localized message and the result is passed
     * through HTML sanitizing before display.
     */
    public String getClientOptionsComment() {

        return WebUtils.sanitizeHtmlContent(
                getMessages()
                        .format("client-options-comment", buildAdvancedClientKbLinkHtmlElement()));
    }

    private String buildAdvancedClientKbLinkHtmlElement() {

        String link =
                ManualLink.buildHtmlElement(
                        ManualLink.buildKnowledgeBaseLink("AdvancedClient"),
                        getMessages().getMessage("client-options-comment-advanced-client"));

        // Adds the extra-contrast class by matching the single-quoted class attribute that
        // ManualLink builds. If that markup differs, the replace leaves the link unchanged.
        return link.replace("class='help'", "class='help extra-contrast'");
    }
}
