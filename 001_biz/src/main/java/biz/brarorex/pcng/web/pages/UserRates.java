/*
 * Shows a user rates page to registered users only while the user.rates.enable setting is on. When
 * the setting is off, pageValidate logs the attempt and redirects to UserSummary.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a page showing user rates; redirects to the user summary when the page is disabled.
 */
public abstract class UserRates extends BasePaperCutPage implements PageValidateListener {

    private static final Logger logger = LoggerFactory.getLogger(UserRates.class);

    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event) {
        // The base validation runs first, so its checks apply before the rates switch is read.
        super.pageValidate(event);
        if (!getConfigManager().getBoolean("user.rates.enable")) {
            logger.debug("{} trying to access UserRates, but the page has been disabled.", getPaperCutVisit()
                .getUserName());
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
        }
    }
}
