/*
 * Tapestry page where a device user picks the account to charge: the personal account, a shared
 * account by PIN code, one from a paged list, or one found by a name search. On each non-rewind
 * render, pageBeginRender reads the user's selection options and redirects home when the only
 * enabled option is preset. On the first render it also checks whether the shared accounts fit on
 * one page. The accounts list, the multi-page flag and the current page index are page properties
 * read by the render, pagination and submit code. submitForm acts on the selected button name and,
 * for a choice, stores it on the login session and returns home; both exits clear those
 * properties.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class ToshibaAccountSelect extends BasePaperCutPage implements PageRenderListener {
	
	private static final Log logger = LogFactory.getLog(ToshibaAccountSelect.class);
	
	public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();
	
	
	//persistent variable that holds the accounts available for pagination
	public abstract List<ExtDeviceIntegrationAPI.SharedAccount> getAccounts();
	public abstract void setAccounts(List<ExtDeviceIntegrationAPI.SharedAccount> accounts);
	
	public abstract Boolean getRequiresMultipleAccountPages();
	public abstract void setRequiresMultipleAccountPages(Boolean requiresMultipleAccountPages);
	public abstract void setShowPersonalAccount(boolean showPersonalAccount);
	public abstract boolean isShowPersonalAccount();
	
	public abstract String getPinSearch();
	public abstract void setShowPinSearch(boolean showPinSearch);
	public abstract boolean isShowPinSearch();
	
	public abstract String getNameSearch();
	public abstract void setShowNameSearch(boolean showNameSearch);
	public abstract boolean isShowNameSearch();
	
	//Variables for pagination
	public abstract int getCurrentPage();
	public abstract void setCurrentPage(int currentPage);
	
	public abstract String getSelectedButton();
	
	/**
	 * Setting accounts and the multi-page flag to null is what makes the next pageBeginRender
	 * fetch the account list again, because that fetch runs only while both are null.
	 */
	public void displaySelectAccountPage() {
		logger.debug("Display account select page.");
		setRequiresMultipleAccountPages(null);
		setAccounts(null);
		setCurrentPage(0);
		getRequestCycle().activate(this);
	}
	
	/**
	 * Clears the same properties as displaySelectAccountPage, so a later visit to this page checks
	 * the account list afresh.
	 */
	private void goToHome() {
		setAccounts(null);
		setRequiresMultipleAccountPages(null);
		setCurrentPage(0);
		getRequestCycle().activate("ToshibaHome");
	}
	
	public void pageBeginRender(PageEvent event) {
		// Skipped while the request cycle is rewinding, so processing a submitted form neither
		// refetches accounts nor redirects.
		if (!event.getRequestCycle().isRewinding()) {
			ToshibaDeviceManager.ToshibaLoginSession session = getSession();
			if (session == null) return; // no session available yet
			
			// get the user's selection options
			ExtDeviceIntegrationAPI.AccountSelectionOptions acctSelOpts = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(session.getUserName());
			
			// Exactly one enabled option that is a preset, either an automatic shared account or
			// personal charging, leaves nothing to pick.
			if (acctSelOpts.getEnabledOptionsCount() == 1 &&
				(acctSelOpts.getAutoChargeToSharedAccount() != null || acctSelOpts.isChargePersonal())) 
			{
				// can't choose options as it seems all option preset, so go back to home page.
				logger.debug("User cannot choose accounts, send back to home.");
				throw new PageRedirectException("ToshibaHome");
			}
			
			// if list of shared accounts, check if they can be displayed without pages.
			if (getAccounts() == null && acctSelOpts.isChargeSharedAccountFromList() && getRequiresMultipleAccountPages() == null) {
				//only need to get the accounts once
				logger.debug("Checking if user accounts will fit on page");
				
				final int maxAccountsPerPage = getAccountsPerPage();
				// Asks for one account more than fits on a page, starting at offset 0. If 17 come
				// back with 16 per page, the list overflows without loading every account. If 16
				// or fewer come back, it fits.
				List<ExtDeviceIntegrationAPI.SharedAccount> accts = getExtDeviceIntegrationAPI().getUserSharedAccounts(session.getUserName(), false, 0, maxAccountsPerPage+1); // fetch one more than max
				if (accts.size() <= maxAccountsPerPage) {
					logger.debug("Accounts will fit on one page");
					setRequiresMultipleAccountPages(false);
					// Since size is at most the page maximum here, the bound equals size and the
					// whole fetched list is kept.
					setAccounts(accts.subList(0, Math.min(accts.size(), maxAccountsPerPage+1)));
				} else {
					setRequiresMultipleAccountPages(true);
					// An empty list rather than null stops the check from running again. The list
					// then fills only through a name search.
					setAccounts(new ArrayList<ExtDeviceIntegrationAPI.SharedAccount>(0));
				}
			}
			
			// The personal choice is offered only while a shared account is selected, letting the
			// user switch back.
			setShowPersonalAccount(acctSelOpts.isChargePersonal() && (session.getSelectedSharedAccountId() != null));
			setShowPinSearch(acctSelOpts.isChargeSharedAccountWithCode());
			// The null check is needed because unboxing a null Boolean throws. The flag stays null
			// when choosing from a list is disabled.
			setShowNameSearch(acctSelOpts.isChargeSharedAccountFromList() && getRequiresMultipleAccountPages() != null && getRequiresMultipleAccountPages());
		
			// Resets the index when the list shrinks, for example after a new name search, or
			// after Previous/Next moved it out of range.
			if ((getCurrentPage() >= getTotalPages())||(getCurrentPage()<0)) {
				setCurrentPage(0);
			}
		}
	}
	
	/**
	 * Calculates how many accounts per page to try and fit depending on the screen resolution.
	 * This doesn't consider that it could be one or two columns.
	 */
	private int getAccountsPerPage() {
		int[] res = getBorder().getScreenResolution();
		if (res[1] < 600) { // detect between 640x480 and 800x600
			return 10;
		} else {
			return 16;
		}
		
		// with 16 accounts per page, and two column, you'll get 8 rows each with two columns
	}

	/**
	 * This returns a two-dimension array (rows of columns) of the current page's shared accounts.
	 * Each row has two columns; the first column is filled first, then the second.
	 * Unfilled cells are null.
	 */
	public ExtDeviceIntegrationAPI.SharedAccount[][] getPageRows() {
		List<ExtDeviceIntegrationAPI.SharedAccount> accts = getAccounts();
		if (accts == null) {
			return new ExtDeviceIntegrationAPI.SharedAccount[0][];
		}
		
		List<ExtDeviceIntegrationAPI.SharedAccount> pageAccounts = getCurrentPageAccounts();
		// With 16 per page and 12 accounts, rowCount is min(8, 12) = 8. Accounts 0–7 fill column
		// 0, and accounts 8–11 go to column 1 of rows 0–3. With 5 accounts there are 5 rows, each
		// using column 0 only. An empty page gives zero rows, and the loop below never divides by
		// zero.
		final int rowCount = Math.min(getAccountsPerPage() / 2, pageAccounts.size());
		
		ExtDeviceIntegrationAPI.SharedAccount[][] rows = new ExtDeviceIntegrationAPI.SharedAccount[rowCount][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ExtDeviceIntegrationAPI.SharedAccount[2];
		}
		
		for (int i = 0; i < pageAccounts.size(); i++) {
			if (i < rows.length) {
				rows[i % rows.length][0] = pageAccounts.get(i);
			} else {
				// i >= rows.length
				rows[i % rows.length][1] = pageAccounts.get(i);
			}
		}
		
		return rows;
	}
	
	public String getPreviousLabel(){
		return "<< " + getMessage("previous");
	}
	
	public String getNextLabel(){
		return getMessage("next") + " >>";
	}
	
	public String getPageLabel(){
		// A single page needs no "1 / 1" indicator.
		if(getTotalPages() < 2) return "";
		return (getCurrentPage()+1) + " / " + getTotalPages();
	}
	
	public boolean isShowNextPageButton() {
		return getCurrentPage()+1 < getTotalPages();
	}
	
	public boolean isShowPrevPageButton() {
		return getCurrentPage() > 0;
	}
	
	/**
	 * Ceiling division: 17 accounts at 16 per page gives 2 pages. Null or empty counts as 1 page,
	 * so index 0 always stays valid for the clamp in pageBeginRender.
	 */
	public int getTotalPages() {
		List<ExtDeviceIntegrationAPI.SharedAccount> accts = getAccounts();
		if (accts == null || accts.size() == 0) return 1;
		
		final int acctsPerPage = getAccountsPerPage();
		int count = accts.size();
		if (count % acctsPerPage == 0) {
			return count / acctsPerPage;
		} else {
			return (count / acctsPerPage)+1;
		}
	}

	public List<ExtDeviceIntegrationAPI.SharedAccount> getCurrentPageAccounts() {
		if (getAccounts() == null) return Collections.emptyList();
		
		final int app = getAccountsPerPage();
		// Page index 1 at 16 per page gives accounts 16 to 31.
		return ListUtils.applyOffsetAndLimit((getAccounts()), getCurrentPage()*app, app);
	}	

	public void submitForm(IRequestCycle cycle) {
		ToshibaDeviceManager.ToshibaLoginSession s = getSession();
		
		String button = getSelectedButton();
		// Previous and Next only shift the index. Bounds are enforced by the reset at the next
		// render.
		if ("PREVIOUS".equals(button)) {
			
			setCurrentPage(getCurrentPage() - 1);
			return;
			
		}
		
		if ("NEXT".equals(button)) {
			
			setCurrentPage(getCurrentPage() + 1);
			return;
			
		}
		
		if ("PERSONAL".equals(button)) {
			// A null id and name stand for the personal account. getSelectedAccountName then falls
			// back to the personal-account message.
			s.setSelectedSharedAccountId(null);
			s.setSelectedSharedAccountName(null);
			addStatusMessage(format("select-account-success", getSelectedAccountName()));
			goToHome();
			return;
		}
		
		if ("PIN-SEARCH".equals(button)) {
			// No match keeps the user on this page with a warning, and the session selection is
			// left unchanged.
			ExtDeviceIntegrationAPI.SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(s.getUserName(), getPinSearch());
			if (acct == null) {
				addWarningMessage(format("no-account-with-pin", getPinSearch()));
				return;
			}
				
			s.setSelectedSharedAccountId(acct.getAccountId());
			s.setSelectedSharedAccountName(acct.getAccountFullName());
			addStatusMessage(format("select-account-success", getSelectedAccountName()));
			goToHome();
			return;
		}
		
		if ("NAME-SEARCH".equals(button)) {
			// The results replace the stored list, so pagination and the listed-account check then
			// work over the search results.
			List<ExtDeviceIntegrationAPI.SharedAccount> accts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(s.getUserName(), false, getNameSearch(), false, -1, -1);
			setAccounts(accts);
			if (accts.size() == 0) {
				addWarningMessage(format("search-no-accounts", getNameSearch()));
			}
			return;
		}

		if (StringUtils.startsWith(button, "ACCT:")) {
			// The account id follows the prefix. A non-numeric suffix makes parseLong throw
			// NumberFormatException.
			long accountId = Long.parseLong(button.substring("ACCT:".length()));
			// Only ids in the stored list, which is the list shown to the user, are accepted. Any
			// other submitted id is ignored.
			if (!isListedAccount(accountId)) {
				logger.debug("Account is not in the user's account list: " + accountId);
				return;
			}
			ExtDeviceIntegrationAPI.SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountById(accountId);
			s.setSelectedSharedAccountId(acct.getAccountId());
			s.setSelectedSharedAccountName(acct.getAccountFullName());
			addStatusMessage(format("select-account-success", getSelectedAccountName()));
			goToHome();
			return;
		}
	}	
	
	/**
	 * Linear scan over the stored accounts, skipping null entries.
	 */
	private boolean isListedAccount(long accountId) {
		List<ExtDeviceIntegrationAPI.SharedAccount> accts = getAccounts();
		if (accts == null) return false;
		for (ExtDeviceIntegrationAPI.SharedAccount a : accts) {
			if (a != null && Long.valueOf(accountId).equals(a.getAccountId())) return true;
		}
		return false;
	}
	
	/**
	 * A blank stored name is treated as the personal account.
	 */
	public String getSelectedAccountName() {
		ToshibaDeviceManager.ToshibaLoginSession session = getSession();
		if (StringUtils.isNotBlank(session.getSelectedSharedAccountName())) {
			return session.getSelectedSharedAccountName();
		} else {
			return getMessage("personal-account");
		}
	}
	
	public void pageValidate(PageEvent event) {
		// page validation is disabled for this page
	}	
	
	/**
	 * Only BACK is handled. Other header button values do nothing.
	 */
	public void doHeaderButton(IRequestCycle cycle){
		String button = getSelectedButton();
		if ("BACK".equals(button)) {
			goToHome();
			return;
		}
	}
	
	/**
	 * The component with id "border" supplies both the screen resolution used for page sizing and
	 * the login session.
	 */
	public ToshibaBorder getBorder() {
		return (ToshibaBorder)getComponents().get("border");
	}
	
	public ToshibaDeviceManager.ToshibaLoginSession getSession() {
		return getBorder().getSession();
	}
	
}
