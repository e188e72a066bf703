package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User pages: the user's own held print jobs, released or cancelled as at the browser release
 * station (ReleaseStationJobs in user mode). Redirects to the user summary while
 * user.release-station.enable is off.
 */
public abstract class UserReleaseJobs extends BasePaperCutPage {

    private static final Logger logger = LoggerFactory.getLogger(UserReleaseJobs.class);

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        if (!getConfigManager().getBoolean("user.release-station.enable")) {
            logger.debug("{} trying to access UserReleaseJobs, but the page has been disabled.",
                    getPaperCutVisit().getUserName());
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
        }
    }
}
