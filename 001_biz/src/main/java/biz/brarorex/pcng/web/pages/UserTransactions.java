/*
 * Shows the signed-in user's transactions page. Before rendering it makes sure the stored user
 * matches the visit's user name. Validation redirects to the summary page when balance info is
 * disabled.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserTransactions extends BasePaperCutPage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(UserTransactions.class);

	public abstract User getUser();

	public abstract void setUser(User user);

	public abstract UserManager getUserManager();

	public String getUserName() {
		return ((Visit)getVisit()).getUserName();
	}

	@Override
	public void pageBeginRender(PageEvent event) {

		final String userName = getUserName();

		// Reloads the user only when none is stored or the stored user's name differs from the
		// visit's, ignoring case, so a user left over from another visit is replaced rather than
		// shown.
		if ((getUser() == null) || !getUser().getUserName().equalsIgnoreCase(userName)) {
			if (logger.isDebugEnabled()) logger.debug("fetching user information for user: {}", userName);
			User u = getUserManager().getUser(userName);
			setUser(u);
		}
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	@Override
	public void pageValidate(PageEvent event) {
		super.pageValidate(event);

		// Uses the same switch that makes isShowBalanceInfo() false on the summary page, so
		// turning it off also closes this page.
		if (!getConfigManager().getBoolean("user.balance-info.enable")) {
			logger.debug("{} trying to access User Transactions, but the page has been disabled.",
					getPaperCutVisit().getUserName());
			WebUtils.redirectToPage(event.getRequestCycle(), UserSummary.PAGE_NAME);
		}
	}
}
