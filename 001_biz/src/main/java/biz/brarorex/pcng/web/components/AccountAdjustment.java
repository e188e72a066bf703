/*
 * Tapestry component that shows one account's balance and applies a manual credit adjustment to
 * it. On each render that is not a rewind, it stores the session's unique ID as a CSRF token and
 * chooses the account to display. For a user, that is the first of their accounts matching the
 * selected type, which defaults to USER; otherwise it is the account passed in. It records that
 * account's ID, type and current balance, which formSubmit later relies on. formSubmit checks the
 * token, the validation delegate, the account type and the caller's access right, then posts an
 * ADJUST transaction, logs it and clears the entry fields.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccountAdjustment extends BaseComponent implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountAdjustment.class);

    public abstract void setTransactionComment(String comment);

    public abstract String getTransactionComment();

    public abstract void setAdjustment(double amount);

    public abstract double getAdjustment();

    public abstract AccountManager getAccountManager();

    public abstract CreditSourceManager getCreditSourceManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract Account getForAccount();

    public abstract User getForUser();

    public abstract double getBalance();

    public abstract void setBalance(double balance);

    public abstract long getDisplayedAccountId();

    public abstract void setDisplayedAccountId(long accountId);

    public abstract AccountTypeEnum getSelectedAccountType();

    public abstract void setSelectedAccountType(AccountTypeEnum accountTypeEnum);

    public abstract String getSelectedButton();

    public abstract AccountTypeEnum getDisplayedAccountType();

    public abstract void setDisplayedAccountType(AccountTypeEnum accountTypeEnum);

    @Override
    public abstract String getCsrfToken();

    public abstract void setCsrfToken(String token);

    /**
     * All work is skipped while the request cycle is rewinding (processing a submitted form), so
     * only an actual render resets the token and the displayed account fields.
     */
    public void pageBeginRender(PageEvent event) {
        if (!event.getRequestCycle().isRewinding()) {
            // The token written into the form is the session's unique ID; isValidCsrfToken later
            // compares the posted value with the same ID.
            setCsrfToken(getSessionUniqueID());

            Account acct = null;

            try {
                if (getForUser() != null) {
                    // With no type chosen yet, USER is used and stored back, so the selection list
                    // and the later mismatch check in formSubmit both see USER.
                    AccountTypeEnum type = getSelectedAccountType();
                    if (getSelectedAccountType() == null) {
                        type = AccountTypeEnum.USER;
                        setSelectedAccountType(type);
                    }

                    // Takes the first of the user's accounts whose type equals the chosen type; if
                    // none match, acct stays null and the displayed ID, balance and type are not
                    // updated.
                    for (Account a : getAccountManager().getUserAccounts(getForUser())) {
                        if (a.getAccountType() == type) {
                            acct = a;
                            break;
                        }
                    }
                }
                else if (getForAccount() != null) {
                    acct = getForAccount();
                }
            }
            catch (Exception e) {
                // Lookup failures are only logged, so the page still renders, with acct left at
                // whatever value it had when the exception was thrown.
                logger.error("Error setting up account adjustment page: {}", e.getMessage(), e);
            }

            // Only a persisted account (ID above zero) is shown; it is re-fetched by ID and the
            // balance and type are read from that fetched copy.
            if (acct != null && acct.getId() > 0) {
                setDisplayedAccountId(acct.getId());
                acct = getAccountManager().getAccountById(acct.getId());
                setBalance(acct.getBalance());
                setDisplayedAccountType(acct.getAccountType());
            }
        }
    }

    /**
     * The account-type selector appears only when adjusting a user's accounts and the
     * multi-personal-accounts.enable setting is true.
     */
    public boolean isDisplayAccountList() {
        return getForUser() != null
                && getConfigManager().getBoolean("multi-personal-accounts.enable");
    }

    public IPropertySelectionModel getAccountTypeModel() {
        return getAccountManager().getAccountTypeSelectionModel(false, getLocale());
    }

    /**
     * Checks run in order: CSRF token, then only for the APPLY button validation errors, type
     * consistency, account existence and access rights; the first failure adds a message and
     * stops.
     */
    public void formSubmit(IRequestCycle cycle) {
        if (!isValidCsrfToken()) {
            this.getPaperCutPage()
                .addErrorMessage(this.getMessages()
                    .getMessage("invalid-session"));
        }
        else if ("APPLY".equals(getSelectedButton())) {
            ValidationDelegate vd = (ValidationDelegate) getBeans().getBean("delegate");
            if (vd.getHasErrors()) {
                this.getPaperCutPage()
                    .addErrorMessage(vd.getFirstError()
                        .toString());
            }
            else if (getSelectedAccountType() != null && getDisplayedAccountType() != getSelectedAccountType()) {
                this.getPaperCutPage()
                    .addErrorMessage(
                            "Error performing adjustment. Selected account type doesn't match the displayed account.");
            }
            else {
                logger.debug("Save account adjustment: {}", getSelectedAccountType());
                double adjustment = getAdjustment();
                // An amount equal to zero under creditsEqual posts no transaction, but the fields
                // are still cleared below.
                if (!getCreditUtilities().creditsEqual(adjustment, 0.0)) {
                    long accountID = getDisplayedAccountId();
                    // The account is re-fetched by the ID saved at render time; if it no longer
                    // exists the user gets an error and is sent to the UserList page.
                    Account account = getAccountManager().getAccountById(accountID);
                    if (account == null) {
                        this.getPaperCutPage()
                            .addErrorMessage(this.getMessages()
                                .format("account-not-exists", String.valueOf(accountID)));
                        WebUtils.redirectToPage(cycle, "UserList");
                        return;
                    }

                    // Personal accounts need CanAdjustUserBalance and shared accounts need
                    // CanEditSharedAccounts; a denial returns early, leaving the entered amount
                    // and comment in place.
                    AccessRightList usersRights = getPaperCutPage().getPaperCutVisit().getAccessRights();
                    if (account.isAnyUserPersonalAccount()) {
                        if (!usersRights.hasAccessRight(AccessRight.CanAdjustUserBalance)) {
                            this.getPaperCutPage()
                                .addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                            return;
                        }
                    }
                    else if (account.isSharedAccount()) {
                        if (!usersRights.hasAccessRight(AccessRight.CanEditSharedAccounts)) {
                            this.getPaperCutPage()
                                .addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                            return;
                        }
                    }
                    // Posts the entered amount as an ADJUST transaction carrying the entered
                    // comment.
                    getCreditSourceManager().adjustBalance(account,
                        adjustment,
                        AccountTransactionType.ADJUST,
                        getTransactionComment());
                    // The application log entry records the account's display name and the name of
                    // the logged-in user who made the change.
                    getApplicationLogManager().logInfo(getClass(),
                        "AccountAdjustment.CHANGE_ACCOUNT",
                        new String[]{ account.getDisplayName(),
                                ((Visit) this.getPage().getVisit()).getUserName() });
                    this.getPaperCutPage()
                        .addStatusMessage(this.getMessages()
                            .getMessage("transaction-successfully-applied"));
                }
                // Clearing happens after both an applied and a zero adjustment, so the next render
                // shows an empty form.
                setAdjustment(0.0);
                setTransactionComment(null);
            }
        }
    }

    /**
     * StringUtils.equals gives true when both values are null and false when only one is null.
     */
    private boolean isValidCsrfToken() {
        return StringUtils.equals(getSessionUniqueID(), getCsrfToken());
    }

    private String getSessionUniqueID() {
        return ((Visit) this.getPage().getVisit()).getSessionUniqueID();
    }
}
