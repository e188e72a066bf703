/*
 * Shared base for the setup wizard pages: it keeps the fixed page order, moves between pages, and
 * holds the wizard's SetupData in the Visit so that all pages of a session edit one object. Before
 * a page is shown, pageValidate checks the browser and sends the user to Home once the config flag
 * system.setup-completed is true. While setup is still open, pageBeginRender logs a visit that is
 * not logged in as an administrator holding every AccessRight value. gotoNextPage and
 * gotoPreviousPage walk PAGE_ORDER from the current page's index and stop at the first page whose
 * displayPage accepts the current SetupData, so subclasses hide steps by overriding displayPage.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class BaseSetupPage extends BasePaperCutPage implements
		PageRenderListener {

	/**
	 * The wizard's steps in display order. Navigation fetches pages by these exact strings and
	 * casts them to BaseSetupPage, so each name must be a page of that type.
	 */
	private static final String[] PAGE_ORDER = new String[] { "SetupAdmin",
			"SetupOrgType", "SetupPrintCost", "SetupUserCredit",
			"SetupUserSource", "SetupLDAPParams", "SetupSambaParams",
			"SetupUserGroup", "SetupAccountSelection", "SetupVerify",
			"SetupCompleted" };

	public static final String START_PAGE = PAGE_ORDER[0];

	/**
	 * Not the final entry of PAGE_ORDER: SetupCompleted still follows SetupVerify.
	 */
	public static final String LAST_PAGE = "SetupVerify";
	
	/**
	 * Per-page error text. SetupAdmin resets it to an empty string at the start of each submit and
	 * sets it when validation fails.
	 */
	private String _errorMessage;
	
	@Override
	public void pageValidate(PageEvent event) {		
		WebUtils.ensureCompatibleBrowserForAdmin(event.getRequestCycle()
				.getRequestContext().getRequest());

		boolean setupCompleted = getConfigManager().getBoolean(
				"system.setup-completed");
		// Once setup is done the wizard is closed to every visitor here; SetupCompleted overrides
		// this method so the logged-in session can stay on the last page.
		if (setupCompleted) {
			WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));
		}
	}

	public void pageBeginRender(PageEvent event) {
		Visit visit = (Visit) getVisit();
		boolean setupCompleted = getConfigManager().getBoolean(
				"system.setup-completed");
		// Only a visit that is not yet logged in is logged in here, and only while setup is open,
		// so an existing login is not replaced.
		if (!visit.isLoggedIn() && !setupCompleted) {
			AccessRightList rights = new AccessRightList(AccessRight.values());
			String userAgent = getRequestCycle().getRequestContext()
					.getRequest().getHeader("User-Agent");
			visit.login("[setup wizard]", rights, LoginType.Admin, userAgent,
					getConfigManager(), getPaperCutGlobal(), false);
		}
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return null;
	}

	public void gotoNextPage(String currentPage, IRequestCycle cycle) {

		int currentIndex = getPageIndex(currentPage);

		BaseSetupPage nextPage = null;
		// Example: from SetupUserSource (index 4), if SetupLDAPParams and SetupSambaParams both
		// return false from displayPage, the loop stops on SetupUserGroup (index 7).
		for (int i = currentIndex + 1; i < PAGE_ORDER.length; i++) {
			BaseSetupPage page = (BaseSetupPage) cycle.getPage(PAGE_ORDER[i]);
			if (page.displayPage(getSetupData())) {
				nextPage = page;
				break;
			}
		}
		// Reached when every later page is hidden, or when the current page is SetupCompleted and
		// the loop never runs.
		if (nextPage == null) {
			throw new IllegalArgumentException("Current page '" + currentPage
					+ "' is the last page to display, cannot move next");
		}

		cycle.activate(nextPage);
	}

	public void gotoPreviousPage(String currentPage, IRequestCycle cycle) {

		int currentIndex = getPageIndex(currentPage);
		BaseSetupPage prevPage = null;
		// From SetupAdmin (index 0) the loop does not run, so prevPage stays null and the
		// exception below follows.
		for (int i = currentIndex - 1; i >= 0; i--) {
			BaseSetupPage page = (BaseSetupPage) cycle.getPage(PAGE_ORDER[i]);
			if (page.displayPage(getSetupData())) {
				prevPage = page;
				break;
			}
		}
		if (prevPage == null) {
			throw new IllegalArgumentException("Current page '" + currentPage
					+ "' is the first page to display, cannot move previous");
		}

		cycle.activate(prevPage);
	}

	private int getPageIndex(String page) {
		// An unknown or null name leaves -1 and is rejected below; without that check,
		// gotoNextPage would start its search at index 0.
		int currentIndex = -1;
		for (int i = 0; i < PAGE_ORDER.length; i++) {
			String pageName = PAGE_ORDER[i];
			if (pageName.equals(page)) {
				currentIndex = i;
				break;
			}
		}

		if (currentIndex < 0) {
			throw new IllegalArgumentException("The page '" + page
					+ "' does not exist in PAGE_ORDER");
		}
		return currentIndex;
	}

	/**
	 * By default every page is shown; a subclass returns false to be skipped by both navigation
	 * loops.
	 */
	protected boolean displayPage(SetupData data) {
		return true;
	}

	/**
	 * Creates the SetupData on first access and stores it under SetupData.DATA_KEY, so every
	 * wizard page of one visit shares the same instance. The lock is this page object, not the
	 * visit.
	 */
	public synchronized SetupData getSetupData() {
		Visit visit = (Visit) getVisit();
		SetupData data = (SetupData) visit.getData(SetupData.DATA_KEY);
		if (data == null) {
			data = new SetupData();
			visit.setData(SetupData.DATA_KEY, data);
		}
		return data;
	}

	public synchronized void clearSetupData() {
		Visit visit = (Visit) getVisit();
		visit.clearData(SetupData.DATA_KEY);
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		_errorMessage = errorMessage;
	}

	@Override
	public String getPageTitle() {
		return getMessages().getMessage("title");
	}

	public String getNextText() {
		// Appends " >" to the localized next label; getPreviousText puts "< " before the localized
		// previous label.
		return Messages.getString(getClass(), getLocale(), "next", new String[0]) + " >";
	}

	public String getPreviousText() {
		return "< " + Messages.getString(getClass(), getLocale(), "previous", new String[0]);
	}
	
}
