package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ListUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a table containing details of a user's shared account list
 */
public abstract class UserSharedAccountList extends BaseComponent implements PageRenderListener {
	
	private static final Logger logger = LoggerFactory.getLogger(UserSharedAccountList.class);

	private final IBasicTableModel _tableModel = new UserSharedAccountListModel();
	
	public abstract User getUser();
	public abstract void setUser(User value);

	/**
	 * The account matching the filter PIN or code.
	 */
	public abstract Account getMatchingAccount();
	public abstract void setMatchingAccount(Account account);
	
	public abstract String getFilterPINOrCode();
	public abstract void setFilterPINOrCode(String pinOrCode);
	
	/**
	 * Injected
	 */
	public abstract AccountManager getAccountManager();
	
	/**
	 * Injected
	 */
	public abstract CreditSourceManager getCreditSourceManager();
	
	/**
	 * Injected
	 */
	public abstract UserManager getUserManager();

	/* (non-Javadoc)
	 * @see org.apache.tapestry.event.PageRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
	 */
	public void pageBeginRender(PageEvent event) {
		((UserSharedAccountListModel) _tableModel)._numAccount = -1;
		// Falls back to the logged-in user when none was bound, since every check below reads the
		// user's attributes.
		if (getUser() == null) {
			String loggedInUsername = getPaperCutPage().getPaperCutVisit().getUserName();
			User loggedInUser = getUserManager().getUser(loggedInUsername);
			setUser(loggedInUser);
		}
		
		// The auto-charge account is only loaded on the render pass, not while a submitted form is
		// being rewound.
		if (!event.getRequestCycle().isRewinding()) {
			PrintAccountSelectionModeEnum mode = getPrintAccountSelectionMode();
			if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
				// -1 stands for an absent setting. Only positive ids are looked up, so 0 or a
				// negative id leaves any earlier matching account in place.
				long id = getUser().getAttributes().getLong("auto-charge-shared-account-id", -1L);
				if (id > 0L) {
					Account acct = getAccountManager().getAccountById(id);
					setMatchingAccount(acct);
				}
			}
		}
	}

	public void filterSubmit(IRequestCycle cycle) {
		// A blank filter does not clear the matching account, so the warning below only shows when
		// no account was already set.
		if (StringUtils.isNotBlank(getFilterPINOrCode())) {
			setMatchingAccount(getCreditSourceManager().getSharedAccountByFullPin(getFilterPINOrCode(), getUser()));
		}
		if (getMatchingAccount() == null) {
			logger.debug("No shared account matching PIN/Code: {}", getFilterPINOrCode());
			getPaperCutPage().addWarningMessage(getMessages().getMessage("no-account-found"));
		} else {
			logger.debug("Found shared account by PIN/Code: {}", getMatchingAccount().getDisplayName());
		}
		// Runs after the lookup, so the entered value has already been used for the search and the
		// log line before it is dropped.
		if (!isPINVisible()) {
			setFilterPINOrCode(null);	// We don't want to keep this if we're hiding the edit box.
		}
	}

	public boolean canFindSharedAccountByPINOrCode() {
		// Only the account selection popup modes allow this; an absent setting
		// means the user can not charge to any shared account by PIN or code.
 		PrintAccountSelectionModeEnum selectionMode = getPrintAccountSelectionMode();
 		boolean canCharge;
 		if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
 				|| selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
			canCharge = getUser().getAttributes().getBoolean("can-charge-printing-to-account-with-pin", false);
 		} else {
 			canCharge = false;
 		}
 		return canCharge;
	}

	public boolean canListSharedAccounts() {
		// The advanced popup always allows it; the standard popup depends on the
		// setting, where an absent value means the user can not charge from a list.
 		PrintAccountSelectionModeEnum selectionMode = getPrintAccountSelectionMode();
 		boolean canCharge;
 		if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
 			canCharge = true;
 		} else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {
			canCharge = getUser().getAttributes().getBoolean("can-charge-printing-to-account-from-list", false);
 		} else {
 			canCharge = false;
 		}
 		return canCharge;
	}
	
	/**
	 * With no setting the mode is AUTO_CHARGE_TO_PERSONAL_ACCOUNT, which both can* methods treat
	 * as no access.
	 */
	private PrintAccountSelectionModeEnum getPrintAccountSelectionMode() {
		Attributes<UserAttribute> attributes = getUser().getAttributes();
		return attributes.getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class,
				PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
	}
	
	/**
	 * Uses the cached row count, so the answer stays fixed once the model has counted.
	 */
	public boolean showTable() {
		return getTableModel().getRowCount() > 0;
	}
	
	public boolean isPINVisible() {
		return getConfigManager().getBoolean("account.pin-is-visible");
	}
	
	public IBasicTableModel getTableModel() {
		return _tableModel;
	}
	
	/**
	 * The code column only appears when PINs are visible. With PINs hidden this yields
	 * "!sharedAccountName, !balance, !restricted".
	 */
	public String getTableColumns() {
		StringBuilder columns = new StringBuilder();
		
		  columns.append("!sharedAccountName, ");
		if (isPINVisible()) {
			  columns.append("!code, ");
		}
		  columns.append("!balance, ");
		  columns.append("!restricted");
		
		return columns.toString();
	}
	
	/* -----------------------------------
	 * Accounts List Table model
	 * ----------------------------------- */
	private class UserSharedAccountListModel implements IBasicTableModel {
		/**
		 * -1 means not counted yet. The count is reset at the start of each render, so it is kept
		 * only for that render. It stays -1 while there is no user.
		 */
		private int _numAccount = -1;
		
		UserSharedAccountListModel() {
		}
		
		/*
		 * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getRowCount()
		 */
		public int getRowCount() {
			if (_numAccount < 0 && getUser() != null) {
				// Means we haven't counted records yet
				_numAccount = getAccountManager().getSharedAccountsForUser(getUser()).size();
			}
			return _numAccount;
		}

		/*
		 * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getCurrentPageRows(int, int, org.apache.tapestry.contrib.table.model.ITableColumn, boolean)
		 */
		public Iterator<Account> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
			// Loads the full list on every call and pages it in memory. The sort column and order
			// are not used.
			List<Account> accounts = getAccountManager().getSharedAccountsForUser(getUser());
			return ListUtils.applyOffsetAndLimit(accounts, nFirst, nPageSize).iterator();
		}
	}
}
