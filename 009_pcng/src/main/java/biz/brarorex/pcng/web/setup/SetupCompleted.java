package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.Home;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;

/**
 * Final wizard page; its submit logs the configured admin in through the Home page.
 */
public abstract class SetupCompleted extends BaseSetupPage {

	public static final String NAME = "SetupCompleted";

	/*----------------------------- Methods ----------------------------*/

	public abstract boolean isJavaScriptEnabled();
		
	@Override
	public void pageValidate(PageEvent event) {
		// No browser check on this page. Once setup has completed, only the
		// session that ran the wizard may stay on this page.
		Visit visit = (Visit) getVisit();
		boolean setupCompleted = getConfigManager().getBoolean(
				"system.setup-completed");
		if (setupCompleted && !visit.isLoggedIn()) {
			WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));
		}
	}
	
	public void formSubmit(IRequestCycle cycle) {

		if (((Visit) getVisit()).getData(SetupData.DATA_KEY) == null) {
			// Only the session that ran the wizard holds the setup data; getSetupData would
			// create it.
			WebUtils.redirectToPage(cycle.getPage("Home"));
			return;
		}
		SetupData setupData = getSetupData();
		// The reference is taken before clearing, so the admin user name can still be read after
		// the Visit entry is removed.
		clearSetupData();

		Home homePage = (Home) cycle.getPage("Home");
		homePage.setJavaScriptEnabled(isJavaScriptEnabled());
		homePage.performLogin(cycle.getRequestContext().getSession(), setupData.getAdminUserName(), LoginType.Admin, false);
	}
}
