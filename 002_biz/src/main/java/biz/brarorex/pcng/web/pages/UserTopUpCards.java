/*
 * Serves the registered-user page for redeeming top-up cards. It checks the "topup-cards.enable"
 * setting during page validation and sends users to the summary page when the setting is off.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user page for redeeming top-up cards.
 *
 * @see biz.brarorex.pcng.web.pages.UserTopUpCardsMobile
 *
 */
public abstract class UserTopUpCards extends BasePaperCutPage implements
		PageValidateListener {
	private static final Logger logger = LoggerFactory
			.getLogger(UserTopUpCards.class);

	public String getUserName() {
		return ((Visit) getVisit()).getUserName();
	}

	@Override
	public AccessRightList getPageAccessRights() {
		// Only registered users may open this page.
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	@Override
	public void pageValidate(final PageEvent event) {
		// Redirect the user to the summary page if top-up cards are disabled.

		super.pageValidate(event);

		// This runs after the base validation, so those checks come first; a disabled feature
		// redirects the request cycle to UserSummary.
		if (!getConfigManager().getBoolean("topup-cards.enable")) {
			logger.debug("Trying to access user TopUp Card page when transfers are not enabled.");
			WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
		}
	}
}
