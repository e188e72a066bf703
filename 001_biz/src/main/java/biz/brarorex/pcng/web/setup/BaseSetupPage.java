/*
 * Shared base for the setup wizard pages. It fixes the wizard's page sequence and moves between
 * pages, skipping any page whose displayPage rejects the current SetupData. It keeps that
 * SetupData in the Visit under "setup.data", so the pages of one visit share a single instance.
 * Before rendering, a visit that is not logged in gets an admin login while setup is incomplete.
 * The start and verify pages also load an optional setup-defaults.properties file into the shared
 * data, which may redirect straight to verification. pageValidate sends the user to Home once
 * system.setup-completed is true.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base setup page, not instantiated as a page. Other pages extend this page.
 */
public abstract class BaseSetupPage extends BasePaperCutPage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(BaseSetupPage.class);

	/**
	 * This is the default sequence returned by getPageOrder, and navigation steps through it by
	 * index. A page name missing from it cannot be reached by any of the goto methods and makes
	 * getPageIndex throw.
	 */
	private static final String[] PAGE_ORDER;

	public static final String START_PAGE;

	public static final String LAST_PAGE;

	static {
		PAGE_ORDER = new String[] { "SetupAdmin", "SetupOrgType", "SetupPrintCost", "SetupUserCredit",
				"SetupUserSource", "SetupLDAPParams", "SetupAzureADParams",
                "SetupGSuiteLdapParams", "SetupAADParams",
				"SetupSambaParams", "SetupUserGroup", "SetupAccountSelection", "SetupVerify",
				"SetupCompleted" };

		START_PAGE = PAGE_ORDER[0];
		// LAST_PAGE is the verify step, not the final array entry SetupCompleted.
		LAST_PAGE = "SetupVerify";
	}

	private String _errorMessage;

	@Override
	public void pageValidate(PageEvent event) {
		WebUtils.ensureCompatibleBrowserForAdmin(event.getRequestCycle().getRequestContext().getRequest());
		if (getConfigManager().getBoolean("system.setup-completed")) {
			/*
			 * Something went wrong here, if the setup-completed config option
			 * indicates setup has completed, we shouldn't be on the setup pages,
			 * only the Home page.
			 */
			WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));
		}
	}

	private boolean isStartPage(final PageEvent event) {
		return event.getPage().getPageName().equals(START_PAGE);
	}

	private boolean isLastPage(final PageEvent event) {
		return event.getPage().getPageName().equals("SetupVerify");
	}

	private void processSetupDefaults(final PageEvent event, final File setupDefaults) {
		logger.info("Using setup defaults: {}", setupDefaults.getAbsolutePath());
		Properties props = new Properties();
		boolean jumpToLastPage = false;
		// Defaults are loaded through the verify page's getSetupData, which reads the Visit's
		// "setup.data" entry.
		BaseSetupPage lastPage = (BaseSetupPage) event.getRequestCycle().getPage("SetupVerify");

		try (FileInputStream fin = new FileInputStream(setupDefaults)) {

			props.load(fin);
			logger.info("Page '{}' loaded setup defaults", event.getPage().getPageName());

			lastPage.getSetupData().loadFromProperties(props);

			// The jump happens only when the defaults ask for it and this render is not already
			// the verify page, which stops the verify page from redirecting to itself.
			if (lastPage.getSetupData().isJumpToVerifyPage() && !isLastPage(event)) {
				logger.info("Sending user to setup verify page.");
				jumpToLastPage = true;
			}

		} catch (Exception e) {
			// Any failure here, including a bad value in loadFromProperties, is only logged.
			// jumpToLastPage is set last inside the try block, so after a failure it is still
			// false and no redirect happens.
			logger.error("Unable to load setup defaults. {}", e.getMessage(), e);
		}

		// Redirecting outside the try block keeps any exception from redirectToPage away from the
		// catch-all above.
		if (jumpToLastPage) {
			WebUtils.redirectToPage(lastPage);
		}
	}

	@Override
	public void pageBeginRender(PageEvent event) {

		Visit visit = (Visit) getVisit();

		// While setup has not completed, a visit that is not logged in is logged in as an admin
		// holding every AccessRight, under the name "[setup wizard]".
		if (!visit.isLoggedIn() && !getConfigManager().getBoolean("system.setup-completed")) {

			AccessRightList rights = new AccessRightList(AccessRight.values());

			String userAgent = getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");

			visit.login("[setup wizard]", rights, LoginType.Admin, userAgent, getConfigManager(),
					getPaperCutGlobal(), false, Collections.emptySet(), null, null, Optional.empty(), "");
		}

		// The defaults file is read again on each render of the start or verify page, not just
		// once per visit.
		if (isStartPage(event) || isLastPage(event)) {
			// Locate setup-defaults and load if exists
			String confDir = ServerConfig.getInstance().getDataConfigPath();
			File setupDefaults = new File(confDir, "setup-defaults.properties");
			if (setupDefaults.exists()) {
				processSetupDefaults(event, setupDefaults);
			}
		}
	}

	@Override
	@Nullable
	public AccessRightList getPageAccessRights() {
		return null;
	}

	/**
	 * Scans forward from the page after currentPage and activates the first page whose displayPage
	 * accepts the shared SetupData; for example, from SetupOrgType the first page tried is
	 * SetupPrintCost. It throws IllegalArgumentException when no later page accepts, and an
	 * unknown currentPage throws from getPageIndex.
	 */
	public void gotoNextPage(String currentPage, IRequestCycle cycle) {

		int currentIndex = getPageIndex(currentPage);

		BaseSetupPage nextPage = null;

		for (int i = currentIndex + 1; i < getPageOrder().length; i++) {
			BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[i]);

			if (page.displayPage(getSetupData())) {
				nextPage = page;
				break;
			}
		}

		if (nextPage == null) {
			throw new IllegalArgumentException(
					"Current page '" + currentPage + "' is the last page to display, cannot move next");
		}

		logger.debug("gotoNextPage: currentPage={}, nextPage={}", currentPage, nextPage.getPageName());
		cycle.activate(nextPage);
	}

	protected String[] getPageOrder() {
		return PAGE_ORDER;
	}

	/**
	 * Works like gotoNextPage but scans backward down to index 0. Reaching the start with no
	 * displayable page throws IllegalArgumentException.
	 */
	public void gotoPreviousPage(String currentPage, IRequestCycle cycle) {

		int currentIndex = getPageIndex(currentPage);

		BaseSetupPage prevPage = null;

		for (int i = currentIndex - 1; i >= 0; i--) {
			BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[i]);
			if (page.displayPage(getSetupData())) {
				prevPage = page;
				break;
			}
		}

		if (prevPage == null) {
			throw new IllegalArgumentException(
					"Current page '" + currentPage + "' is the last page to display, cannot move next");
		}

		logger.debug("gotoPreviousPage: currentPage={}, nextPage={}", currentPage, prevPage.getPageName());
		cycle.activate(prevPage);
	}

	/**
	 * The lookup through getPageOrder returns pageName itself, so its only effect is that an
	 * unknown name throws from getPageIndex. Unlike the step methods, this activates nothing when
	 * the page's displayPage rejects the data.
	 */
	public void gotoPage(String pageName, IRequestCycle cycle) {

		BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[getPageIndex(pageName)]);

		if (page.displayPage(getSetupData())) {
			logger.debug("gotoPage: pageName={}", pageName);
			cycle.activate(page);
		}
	}

	/**
	 * Linear search by exact, case-sensitive name that returns the first match and throws
	 * IllegalArgumentException for a name not in getPageOrder.
	 */
	private int getPageIndex(String page) {

		int currentIndex = -1;
		for (int i = 0; i < getPageOrder().length; i++) {
			String pageName = getPageOrder()[i];
			if (pageName.equals(page)) {
				currentIndex = i;
				break;
			}
		}

		if (currentIndex < 0) {
			throw new IllegalArgumentException("The page '" + page + "' does not exist in PAGE_ORDER");
		}

		return currentIndex;
	}

	/**
	 * By default every page is accepted; subclasses override this so that gotoNextPage,
	 * gotoPreviousPage and gotoPage skip them.
	 */
	protected boolean displayPage(SetupData data) {
		return true;
	}

	/**
	 * Lazily creates the data on first access and stores it in the Visit. synchronized locks this
	 * page object, so it orders only the calls made through the same page.
	 */
	public synchronized SetupData getSetupData() {
		Visit visit = (Visit) getVisit();
		SetupData data = (SetupData) visit.getData("setup.data");
		if (data == null) {
			data = createSetupData();
			setSetupData(data);
		}
		return data;
	}

	protected void setSetupData(SetupData data) {
		Visit visit = (Visit) getVisit();
		visit.setData("setup.data", data);
	}

	/**
	 * Factory hook called only when the Visit holds no data yet.
	 */
	protected SetupData createSetupData() {
		return new SetupData();
	}

	/**
	 * After this, the next getSetupData call builds a fresh instance through createSetupData.
	 */
	public synchronized void clearSetupData() {
		Visit visit = (Visit) getVisit();
		visit.clearData("setup.data");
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

	/**
	 * Button and step labels are looked up against BaseSetupPage.class, so every subclass shows
	 * the same text; getPageTitle instead uses each page's own messages.
	 */
	public String getNextText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "next");
	}

	public String getPreviousText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "previous");
	}

	public String getRestartText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "restart");
	}

	public String getSkipText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "skip");
	}

	public String getCreateAccountStepText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "step.create.account");
	}

	public String getChooseOrganizationTypeText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "step.choose.organization.type");
	}

	public String getSetDefaultCostsStepText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "step.set.default.costs");
	}

	public String getSyncUsersStepText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "step.sync.users");
	}

	public String getFinishStepText() {
		return Messages.getString(BaseSetupPage.class, getLocale(), "step.finish");
	}

}
