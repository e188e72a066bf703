/*
 * Gates the top-up card page. Only registered users may open it, and validation sends them to
 * UserSummary whenever "topup-cards.enable" is false. The mobile summary page uses the same flag
 * to decide whether to show its redeem-card option.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;

public abstract class UserTopUpCards extends BasePaperCutPage implements
        PageValidateListener {

    private static final Log logger = LogFactory
            .getLog(UserTopUpCards.class);

    public String getUserName() {
        return ((Visit) getVisit()).getUserName();
    }

    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    public void pageValidate(PageEvent event) {
        // The parent's validation runs before the feature-flag check below.
        super.pageValidate(event);
        if (!getConfigManager().getBoolean("topup-cards.enable")) {
            logger.debug("Trying to access user TopUp Card page when transfers are not enabled.");
            // No return follows the redirect, but nothing else in this method runs after it
            // anyway.
            WebUtils.redirectToPage(event.getRequestCycle(),
                    "UserSummary");
        }
    }
}
