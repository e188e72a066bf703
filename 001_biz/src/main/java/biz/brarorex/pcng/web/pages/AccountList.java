/*
 * Backs the shared-account list page. Abstract filter properties hold the form input, and
 * loadFilter turns them into a SharedAccountFilter. The paged table model sends that filter to
 * AccountManager to count and fetch rows. Quick find jumps straight to the account details page
 * when the entered text resolves to exactly one account. Otherwise that text stays set and acts as
 * a name-prefix filter. The row helpers choose a state icon and decide indentation; indentation
 * depends on _previousParentID, which pageBeginRender resets and each rendered row updates in
 * display order.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountLevelEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.contrib.table.model.ITableSortingState;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AccountList extends BasePaperCutPage implements PageRenderListener {
	private static final Logger logger = LoggerFactory.getLogger(AccountList.class);
	public static final String PAGE_NAME = "AccountList";

	/**
	 * A single model per page instance. Its cached row count is invalidated on every page fetch
	 * rather than rebuilt.
	 */
	private final IBasicTableModel _tableModel = new SharedAccountsTableModel();
	/**
	 * Id of the last parent account seen during the current render. A value of -1 means none has
	 * been seen yet.
	 */
	private long _previousParentID;

	public abstract Boolean getFilterAccountRestrictionStatus();

	public abstract void setFilterAccountRestrictionStatus(Boolean status);

	public abstract Double getFilterMinBalance();

	public abstract void setFilterMinBalance(Double amount);

	public abstract Double getFilterMaxBalance();

	public abstract void setFilterMaxBalance(Double amount);

	public abstract String getFilterParentCode();

	public abstract void setFilterParentCode(String code);

	public abstract String getFilterSubCode();

	public abstract void setFilterSubCode(String code);

	public abstract String getFilterGroup();

	public abstract void setFilterGroup(String grp);

	public abstract AccountLevelEnum getFilterAccountLevel();

	public abstract void setFilterAccountLevel(AccountLevelEnum level);

	public abstract IPropertySelectionModel getAccountLevelModel();

	public abstract void setAccountLevelModel(IPropertySelectionModel modelData);

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessSharedAccountSection);
	}

	public void pageBeginRender(PageEvent pageEvent) {
		// Reset at the start of each render so the first sub-account is not indented under a
		// parent left over from a previous render.
		_previousParentID = -1;

		// Create the account level model.
		if (getAccountLevelModel() == null) {
			// The leading null gives a blank "any level" option. loadFilter treats null as
			// including both parent and sub-accounts.
			List<AccountLevelEnum> enumList = new ArrayList<>();
			// add an empty entry
			enumList.add(null);
			// add the rest of the values
			enumList.addAll(AccountLevelEnum.getEnumList());
			// create the model
			setAccountLevelModel(new EnumPropertySelectionModel(enumList, getMessages(), "AccountLevelEnum"));
		}
	}

	public boolean isPrintingReportVisible() {
		return getPaperCutGlobal().hasPrintModule() && canAccessReports();
	}

	private AccountManager accountManager;

	@Autowired
	public void setAccountManager(AccountManager aAccountManager) {
		this.accountManager = aAccountManager;
	}

	public IBasicTableModel getTableModel() {
		return _tableModel;
	}

	public DataParams getSharedAccountListDataParams() {
		DataParams dataParams = new DataParams();

		// get the sort columns
		Table table = (Table) getComponent("table");
		// Sort settings come from the component named "table", so the report uses the same
		// ordering as the on-screen list.
		dataParams.getSortParams(table);
		dataParams.setParam("filter", loadFilter());

		return dataParams;
	}

	public String getTableCols() {
		StringBuilder sb = new StringBuilder();
		sb.append("!icon, accountName");
		// The pin column is included only when this config flag is true. In that case the result
		// is "!icon, accountName, pin, balance, restricted".
		if (getConfigManager().getBoolean("account.pin-is-visible")) {
			sb.append(", pin");
		}
		sb.append(", balance, restricted");
		return sb.toString();
	}

	/**
	 * quick search form support properties
	 **/

	public abstract String getQuickFindAccountName();

	public abstract void setQuickFindAccountName(String name);

	/**
	 * Go to AccountDetails page with an empty screen
	 */
	public void actionCreateNewAccount(IRequestCycle cycle) {
		AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
		page.createAndShowNewAccount();
	}

	/**
	 * Go to AccountDetails page to edit the selected account
	 */
	public void selectAccount(IRequestCycle cycle) {
		// The first service parameter must be a Long, or this cast throws ClassCastException.
		Long id = (Long) cycle.getServiceParameters()[0];

		logger.debug("Selected account: {}", id);

		AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
		page.editAccount(id);
	}

	/**
	 * Event Listener for the quick search form within the AccountList page
	 */
	public void doQuickFind(IRequestCycle cycle) {
		String accountName = getQuickFindAccountName();

		if (StringUtils.isNotEmpty(accountName)) {
			// try to find accounts by name
			List<Account> matchedByName = accountManager.findSharedAccounts(accountName, null, false, 0, 2);

			Account targetAccount = null;

			if (matchedByName.isEmpty()) {
				// no accounts found - maybe user entered a code
				String[] pin2Parts = accountName.split("[-.]");
				if (pin2Parts.length == 1 || pin2Parts.length == 2) {
					String parentCode = pin2Parts[0];
					String subCode = null;
					if (pin2Parts.length == 2) {
						subCode = pin2Parts[1];
					}
					targetAccount = accountManager.getSharedAccountByPin(parentCode, subCode, null);
				}

			} else if (matchedByName.size() == 1) {
				// There was exactly one match:
				targetAccount = matchedByName.getFirst();
			}

			// With two or more name matches, or no pin match, nothing navigates. The quick-find
			// text is kept, and loadFilter applies it as a name prefix when the table renders.
			if (targetAccount != null) {
				AccountDetails accountDetails = (AccountDetails) cycle.getPage("AccountDetails");
				accountDetails.editAccount(targetAccount.getId());
				// Cleared so the prefix filter is not still applied on return to this page.
				setQuickFindAccountName("");
				return;
			}
		}

		logger.debug("Performing quick filter for: {}", getQuickFindAccountName());
	}

	/**
	 * Return an icon asset that represents the account state.
	 * <ul>
	 * <li>unrestricted</li>
	 * <li>restricted and has credit</li>
	 * <li>restricted and doesn't have credit</li>
	 * <li>disabled</li>
	 * </ul>
	 */
	public IAsset getAccountIconAsset(Account account) {
		return getAsset(getAccountStateIcon(account).assetName);
	}

	public String getAccountIconTitle(Account account) {
		return getMessage(getAccountStateIcon(account).titleKey);
	}
	
	/**
	 * Pairs each account state with an image asset name and a message key for its tooltip.
	 */
	private enum AccountStateIcon {
		UNRESTRICTED("accountUnrestricted", "unrestricted"),
		RESTRICTED("accountRestricted","restricted"),
		NO_CREDIT("accountNoCredit", "no-credit"),
		DISABLED("accountDisabled","disabled");

		private final String assetName;
		private final String titleKey;
		
		AccountStateIcon(String assetName, String titleKey) {
			this.assetName = assetName;
			this.titleKey = titleKey;
		}
	}

	private AccountStateIcon getAccountStateIcon(Account account) {
		AccountStateIcon iconEnum;

		// The order of checks matters. A disabled account shows DISABLED even if it is
		// unrestricted, and available credit is queried only for restricted accounts. Credit of
		// exactly zero counts as NO_CREDIT.
		if (account.isCurrentlyDisabled()) {
			// account is disabled
			iconEnum = AccountStateIcon.DISABLED;

		} else if (!account.isRestricted()) {
			// account is unrestricted
			iconEnum = AccountStateIcon.UNRESTRICTED;

		} else if (accountManager.getAvailableCredit(account) > 0) {
			// account is restricted and has credit remaining
			iconEnum = AccountStateIcon.RESTRICTED;

		} else {
			// account is restricted and doesn't have credit remaining
			iconEnum = AccountStateIcon.NO_CREDIT;
		}

		return iconEnum;
	}

	/**
	 * This mutates _previousParentID, so it must be called once per row, in display order, during
	 * a single render. A sub-account is indented only when the list is sorted by accountName and
	 * its parent is the most recent parent row.
	 */
	public boolean displayInIndentedForm(Account a) {
		boolean ret = false;

		// Get the current sort column
		Table table = (Table) getComponent("table");
		ITableSortingState ss = table.getTableModel().getSortingState();
		// A missing sorting state becomes an empty string so the equals check below cannot throw
		// and no row is indented.
		String sortCol = ss != null ? ss.getSortColumn() : "";

		// Determine if account is to be indented...
		if (sortCol.equals("accountName")) {
			if (a.isSubAccount()) {
				if (a.getParent().getId() == _previousParentID) {
					ret = true;
				}
			}
		}

		// remember the parent ID for the next iteration
		if (a.isParentAccount()) {
			// Updated even when not sorted by name, so that the tracked parent stays current for
			// each row.
			_previousParentID = a.getId();
		}

		return ret;
	}

	/**
	 * Filter listeners
	 */
	public void clearFilters(IRequestCycle cycle) {
		// The quick-find name is not cleared here, so a remaining name prefix still filters the
		// list.
		setFilterAccountRestrictionStatus(null);
		setFilterMinBalance(null);
		setFilterMaxBalance(null);
		setFilterParentCode(null);
		setFilterSubCode(null);
		setFilterAccountLevel(null);
		setFilterGroup(null);
	}

	public boolean isFilterApplied() {
		// Blank text fields count as not applied, which matches loadFilter ignoring blank codes
		// and group names.
		return getFilterMaxBalance() != null || getFilterMinBalance() != null || getFilterAccountRestrictionStatus() != null
				|| StringUtils.isNotBlank(getFilterParentCode()) || StringUtils.isNotBlank(getFilterSubCode())
				|| getFilterAccountLevel() != null || StringUtils.isNotBlank(getFilterGroup());
	}

	/**
	 * Builds a filter from the form input.
	 *
	 * @return a filter instance
	 */
	private SharedAccountFilter loadFilter() {
		SharedAccountFilter filter = new SharedAccountFilter();
		filter.setIncludeTemplateAccount(true);

		// Set account levels
		if (getFilterAccountLevel() == AccountLevelEnum.PARENT) {
			filter.setIncludeParentAccounts(true);
			filter.setIncludeSubAccounts(false);

		} else if (getFilterAccountLevel() == AccountLevelEnum.SUB) {
			filter.setIncludeParentAccounts(false);
			filter.setIncludeSubAccounts(true);

		} else {
			filter.setIncludeParentAccounts(true);
			filter.setIncludeSubAccounts(true);

		}

		if (StringUtils.isNotBlank(getQuickFindAccountName())) {
			// A trailing "%" makes this a prefix pattern. For example, "Lab" becomes "Lab%".
			filter.setNameLike(getQuickFindAccountName() + "%");
		}

		filter.setAccountRestrictionStatus(getFilterAccountRestrictionStatus());

		// swap the min and max around if necessary
		if (getFilterMinBalance() != null && getFilterMaxBalance() != null) {
			// This handles reversed input. For example, a min of 50 and a max of 10 produce a
			// filter of min 10 and max 50.
			Double maxValue = Math.max(getFilterMinBalance(), getFilterMaxBalance());
			Double minValue = Math.min(getFilterMinBalance(), getFilterMaxBalance());
			filter.setMaxBalance(maxValue);
			filter.setMinBalance(minValue);
		} else {
			// When only one bound is set, it passes through unchanged and the other stays null.
			filter.setMinBalance(getFilterMinBalance());
			filter.setMaxBalance(getFilterMaxBalance());
		}
		if (StringUtils.isNotBlank(getFilterParentCode())) {
			filter.setParentCodeLike(getFilterParentCode());
		}
		if (StringUtils.isNotBlank(getFilterSubCode())) {
			filter.setSubCodeLike(getFilterSubCode());
		}
		if (StringUtils.isNotBlank(getFilterGroup())) {
			filter.setGroupName(getFilterGroup());
		}

		// When the visit reports an access limit for this admin, its id list is placed on the
		// filter. Otherwise the filter has no id restriction.
		getPaperCutVisit().adminLimitAccessToAccounts().ifPresent(filter::setAccountOrParentAccountIdList);

		return filter;
	}

	/**
	 * A property selection model for the tri-state boolean type present in the
	 * filter
	 *
	 * @return the created property selection model
	 */
	public IPropertySelectionModel getYesNoEitherModel() {
		// The null first entry is the blank "either" choice. TRUE and FALSE get localized yes and
		// no labels in the same positions.
		Boolean[] values = new Boolean[] { null, Boolean.TRUE, Boolean.FALSE, };
		String[] labels = new String[] { "", Messages.getString(Messages.class, getPage().getLocale(), "yes"),
				Messages.getString(Messages.class, getPage().getLocale(), "no"), };
		return new ValueAndLabelSelectionModel(values, labels);
	}

	protected IBasicTableModel createNewTableModel() {
		// Returns a fresh model with its own count cache, separate from _tableModel.
		return new SharedAccountsTableModel();
	}

	/**
	 * An inner class, so it uses the enclosing page's accountManager and calls loadFilter on each
	 * request. Counts and rows therefore always reflect the current filter values.
	 */
	class SharedAccountsTableModel implements IBasicTableModel {
		/**
		 * A value of -1 marks the count as stale. Any value of zero or more is reused until the
		 * next page fetch.
		 */
		private int _accountCount = -1;

		public int getRowCount() {
			if (_accountCount < 0) {
				_accountCount = accountManager.countSharedAccounts(loadFilter());
			}
			return _accountCount;
		}

		public Iterator<Account> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
				boolean bSortOrder) {
			String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
			// Resetting the count on every fetch forces the next getRowCount to recount with the
			// filter as it stands then, so a filter change cannot leave a stale row count.
			_accountCount = -1;

			return accountManager.findSharedAccounts(loadFilter(), sortColumn, bSortOrder, nFirst, nPageSize).iterator();
		}
	}

	/**
	 * Data params for the account print summary: the last 30 days, sorted by
	 * account name.
	 */
	public DataParams getAccountPrintSummaryDataParams() {
		// The range runs from the start of the day 30 days ago to the last second of today. For
		// example, on day 31 it covers day 1 at midnight through the end of day 31.
		Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
		Date to = DateTimeUtils.getLastSecondOfDay(new Date());

		DataParams dp = new DataParams(from, to);

		dp.setSortCol("accountName");
		dp.setSortDescending(false);

		return dp;
	}

	public static void gotoPage(IRequestCycle cycle) {
		// Activates by page name, so this works without an existing instance of the page.
		cycle.activate(PAGE_NAME);
	}
}
