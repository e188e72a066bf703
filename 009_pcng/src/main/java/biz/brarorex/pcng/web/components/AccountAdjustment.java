/*
 * Shows one account's balance and applies a manual credit or debit to it from a form. On a normal
 * render, pageBeginRender finds the account: for a user, the personal account of the selected type
 * (USER by default); otherwise the account given directly. It stores that account's id, balance
 * and type. On submit with APPLY, formSubmit checks form validation and that the selected type
 * still matches the displayed account. It then reloads the account by the stored id, checks the
 * right that fits the account's kind and adjusts the balance. A zero amount skips the adjustment
 * but still clears the entry fields.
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
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class AccountAdjustment extends BaseComponent
		implements PageRenderListener {
	private static final Log logger = LogFactory
			.getLog(AccountAdjustment.class);

	//~ Instance Property Methods

	public abstract void setTransactionComment(String purchaseOrder);

	public abstract String getTransactionComment();

	public abstract void setAdjustment(double amount);

	public abstract double getAdjustment();

	public abstract AccountManager getAccountManager();

	public abstract ApplicationLogManager getApplicationLogManager();
	
	public abstract Account getForAccount();

	public abstract User getForUser();

	public abstract double getBalance();

	public abstract void setBalance(double balance);

	public abstract long getDisplayedAccountId();

	public abstract void setDisplayedAccountId(long accountId);

	public abstract AccountTypeEnum getSelectedAccountType();

	public abstract void setSelectedAccountType(AccountTypeEnum acctType);

	public abstract String getSelectedButton();

	public abstract AccountTypeEnum getDisplayedAccountType();

	public abstract void setDisplayedAccountType(AccountTypeEnum type);

	//~ Methods

	public void pageBeginRender(PageEvent event) {
		// Setup is skipped while a submitted form is being rewound, so the stored id, balance and
		// type only change on a real render.
		if (!event.getRequestCycle().isRewinding()) {
			Account acct = null;

			try {
				if (getForUser() != null) {
					AccountTypeEnum type = getSelectedAccountType();

					// Storing the default as well as using it makes the type selector show USER on
					// first display.
					if (getSelectedAccountType() == null) {
						type = AccountTypeEnum.USER;
						setSelectedAccountType(type);
					}

					// get users personal accounts
					List<Account> accounts = getAccountManager()
							.getUserAccounts(getForUser());

					// Takes the first personal account whose type matches; if none matches, acct
					// stays null and no id, balance or type is stored.
					for (Account account : accounts) {
						if (account.getAccountType() == type) {
							acct = account;

							break;
						}
					}
				} else if (getForAccount() != null) {
					acct = getForAccount();
				}
			} catch (Exception ex) {
				logger.error("Error setting up account adjustment page: "
						+ ex.getMessage(), ex);
			}

			// An id of zero or less is skipped. The account is fetched again by id so the balance
			// shown is the stored one, not the copy from the list.
			if ((acct != null) && (acct.getId() > 0)) {
				setDisplayedAccountId(acct.getId());
				// get account specifics to get balance
				acct = getAccountManager().getAccountById(acct.getId());
				setBalance(acct.getBalance());
				setDisplayedAccountType(acct.getAccountType());
			}
		}
	}

	/**
	 * The account selector appears only when adjusting a user and the multi-personal-accounts
	 * setting is on.
	 */
	public boolean isDisplayAccountList() {
		return ((getForUser() != null)
				&& getConfigManager().getBoolean("multi-personal-accounts.enable"));
	}

	public IPropertySelectionModel getAccountTypeModel() {
		return getAccountManager().getAccountTypeSelectionModel(false,
				getLocale());
	}

	public void formSubmit(IRequestCycle cycle) {
		if (!"APPLY".equals(getSelectedButton())) {
			return;
		}

		ValidationDelegate delegate = (ValidationDelegate) getBeans()
				.getBean("delegate");

		if (delegate.getHasErrors()) {
			getPaperCutPage().addErrorMessage(
					delegate.getFirstError().toString());

			return;
		}

		// The stored id belongs to the account shown at render time. If the user has since picked
		// another type (say, displayed USER, selected another), applying would adjust the wrong
		// account, so it is refused.
		if ((getSelectedAccountType() != null)
				&& (getDisplayedAccountType() != getSelectedAccountType())) {
			getPaperCutPage()
					.addErrorMessage(
							"Error performing adjustment. Selected account type doesn't match the displayed account.");

			return;
		}

		logger.debug("Save account adjustment: " + getSelectedAccountType());

		double adjustment = getAdjustment();

		// ignore 0 adjustment
		if (!getCreditUtilities().creditsEqual(adjustment, 0.0)) {
			long accountID = getDisplayedAccountId();
			// Uses the id captured at render, not the current selection; a vanished account
			// reports the id and leaves for UserList.
			Account account = getAccountManager().getAccountById(accountID);

			if (account == null) {
				getPaperCutPage().addErrorMessage(
						getMessages().format("account-not-exists",
								String.valueOf(accountID)));
				WebUtils.redirectToPage(cycle, "UserList");

				return;
			}

			AccessRightList usersRights = getPaperCutPage()
					.getPaperCutVisit().getAccessRights();

			// Personal accounts need CanAdjustUserBalance and shared accounts need
			// CanEditSharedAccounts; an account that is neither is adjusted with no right check
			// here.
			if (account.isAnyUserPersonalAccount()) {
				if (!usersRights
						.hasAccessRight(AccessRight.CanAdjustUserBalance)) {
					getPaperCutPage().addWarningMessage(
							ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
					
					return;
				}
			} else if (account.isSharedAccount()) {
				if (!usersRights
						.hasAccessRight(AccessRight.CanEditSharedAccounts)) {
					getPaperCutPage().addWarningMessage(
							ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
					
					return;
				}
			}
			
			// apply the adjustment
			getAccountManager().adjustBalance(account, adjustment,
					AccountTransactionType.ADJUST, getTransactionComment());

			// The account's display name and the operator's user name are passed as parameters to
			// the log entry.
			getApplicationLogManager().logInfo(
					getClass(),
					"AccountAdjustment.CHANGE_ACCOUNT",
					new String[] { account.getDisplayName(),
							((Visit) getPage().getVisit()).getUserName() });
			getPaperCutPage().addStatusMessage(
					getMessages().getMessage("transaction-successfully-applied"));
		}

		// reset adjustment value for next adjustment
		setAdjustment(0.0);
		setTransactionComment(null);
	}
}
