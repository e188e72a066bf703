/*
 * Shows the logged-in user's credit transactions. Before each render the page loads the User for
 * the session's user name and keeps it in a page property, and it fetches again only when nothing
 * is cached or the cached User has a different name. Only registered users may open the page.
 * Validation sends them to UserSummary when "user.balance-info.enable" is false.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Page displays the user's credit account transactions.
 */
public abstract class UserTransactions extends BasePaperCutPage implements
        PageRenderListener {

	private static final Log logger = LogFactory
			.getLog(UserTransactions.class);

	public abstract User getUser();
	public abstract void setUser(User user);
	public abstract UserManager getUserManager();

	public String getUserName() {
		return ((Visit) getVisit()).getUserName();
	}

	public void pageBeginRender(PageEvent event) {
		String userName = getUserName();
		// The comparison ignores case, so a cached "Alice" is reused for the session name "alice".
		// A cached User with any other name causes a fresh lookup.
		if( getUser() == null || !getUser().getUserName().equalsIgnoreCase(userName)) {
			if( logger.isDebugEnabled()) logger.debug("fetching user information for user: " + userName);
			final User user = getUserManager().getUser(userName);
			// The result is stored even if it is null. Because getUser() is then null, the next
			// render tries the lookup again.
			setUser(user);
		}
	}

	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	public void pageValidate(PageEvent event) {
		super.pageValidate(event);
		if (!getConfigManager().getBoolean("user.balance-info.enable")) {
			logger.debug(getPaperCutVisit().getUserName()
					+ " trying to access User Transactions, but the page has "
					+ "been disabled.");
			WebUtils.redirectToPage(event.getRequestCycle(),
					"UserSummary");
		}
	}
}
