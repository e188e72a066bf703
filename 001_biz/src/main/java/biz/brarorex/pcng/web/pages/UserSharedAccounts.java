package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User pages: the shared accounts the user may charge, with their balances (UserSharedAccountList).
 * Redirects to the user summary while user.shared-accounts.enable is off.
 */
public abstract class UserSharedAccounts extends BasePaperCutPage {

    private static final Logger logger = LoggerFactory.getLogger(UserSharedAccounts.class);

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        if (!getConfigManager().getBoolean("user.shared-accounts.enable")) {
            logger.debug("{} trying to access UserSharedAccounts, but the page has been disabled.",
                    getPaperCutVisit().getUserName());
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
        }
    }
}
