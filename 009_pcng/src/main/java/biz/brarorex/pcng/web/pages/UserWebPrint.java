/*
 * Entry page for web printing. Validation runs these gates in order: the feature flag, the client
 * IP allow-list, the user's printing-disabled state and optional group membership. Each failed
 * gate redirects to UserSummary and stops validation, and the last three also add an error
 * message. A user who gets through sees warnings or an error that depend on the web print server's
 * status, and then cleanup is triggered. Submitting creates a new UserWebPrintData and hands it to
 * UserWebPrintSelectPrinter, but only while the server is running and not in error.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.IPAddressChecker;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;

public abstract class UserWebPrint extends BasePaperCutPage {

    private static final Log logger = LogFactory.getLog(UserWebPrint.class);

    public static final String PAGE_NAME = "UserWebPrint";

    public abstract NotificationManager getNotificationManager();

    public abstract UserManager getUserManager();

    public abstract WebPrintManager getWebPrintManager();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        if (!getConfigManager().getBoolean("user.web-print.enable")) {
            logger.info("Attempt to access Web Print page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(),
                    "UserSummary");
            // Each failed gate returns right after its redirect, so later steps such as the user
            // lookup, the status checks and the cleanup do not run.
            return;
        }

        // Check that the user is coming from an allowed IP address if
        // restrictions are in place.
        if (!isAllowedIPAddress()) {
            logger.info("Attempt to access Web Print page from a disallowed IP address.");
            // Earlier errors are cleared so that the IP denial is the only error reported.
            clearErrorMessages();
            addErrorMessage(getMessage("access-denied-by-ip"));
            WebUtils.redirectToPage(event.getRequestCycle(),
                    "UserSummary");
            return;
        }

        // The user is looked up once here and reused for the group check below.
        User user = getUser();
        if (user.isPrintingCurrentlyDisabled()) {
            addErrorMessage(getMessage("user-printing-disabled"));
            WebUtils.redirectToPage(event.getRequestCycle(),
                    "UserSummary");
            return;
        }

        // When the setting is absent, group limiting is off. When it is on, the configured group
        // string is passed unchanged to the membership check.
        if (getConfigManager().getBoolean(
                "user.web-print.enable-limit-groups", false)) {
            String limitGroupName = getConfigManager().getString(
                    "user.web-print.limit-groups");
            final UserManager um = getUserManager();
            if (!um.isUserMemberOfGroup(user, limitGroupName)) {
                logger.warn("User "
                        + user.getUserName()
                        + " denied access to Web Print as they are not a member of "
                        + "the limit group " + limitGroupName);
                addErrorMessage(getMessage("access-denied-by-group"));
                WebUtils.redirectToPage(event.getRequestCycle(),
                        "UserSummary");
                return;
            }
        }

        WebPrintServerStatus status = getWebPrintManager()
                .getWebPrintServerStatus();

        // From here on the checks only add messages. Unlike the gates above, they never redirect.
        if (!status.isConfigured()) {
            addWarningMessage(getMessage("not-configured"));
        }

        // Because of the else-if, a cleanly stopped server only gives a warning, even if it also
        // reports an error. Otherwise an error state replaces any earlier errors with a single
        // error.
        if (status.getStatus() == WebPrintServerStatus.Status.StoppedOK) {
            addWarningMessage(getMessage("temporarily-unavailable"));
        }
        else if (status.isInError()) {
            clearErrorMessages();
            addErrorMessage(getMessage("temporarily-unavailable"));
        }

        // Perform some clean up...
        getWebPrintManager().performCleanUpIfRequired();
    }

    public void activate(IRequestCycle cycle) {
        cycle.activate(this);
    }

    public void activateAndDisplayUnexpectedErrorMessage(IRequestCycle cycle) {
        addErrorMessage(getMessage("unexpected-error"));
        // The error is added before the page is activated, so it is there when this page renders.
        cycle.activate(this);
    }

    public void formSubmitStart(IRequestCycle cycle) {
        WebPrintServerStatus status = getWebPrintManager()
                .getWebPrintServerStatus();
        // When the server is not running or is in error, this method activates no page and creates
        // no print data.
        if (!status.isInError() && status.isRunning()) {
            UserWebPrintData data = new UserWebPrintData();
            UserWebPrintSelectPrinter userWebPrintSelectPrinter = (UserWebPrintSelectPrinter) cycle
                    .getPage("UserWebPrintSelectPrinter");
            userWebPrintSelectPrinter.activate(data, cycle);
        }
    }

    public String getWebPrintIntroMsg() {
        // A missing setting reads as "DEFAULT". That value, or an empty one, selects the localized
        // default intro, and so does " DEFAULT " because it is trimmed before the comparison.
        String template = getConfigManager().getString(
                "user.web-print.intro-msg-template", "DEFAULT");
        if (StringUtils.isEmpty(template)
                || StringUtils.trimToEmpty(template).equals("DEFAULT")) {
            template = Messages.getString(WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg",
                    new String[0]);
        }
        return getNotificationManager().formatMessage(template, getUser(), null);
    }

    /**
     * This method does a fresh lookup on each call, so pageValidate and getWebPrintIntroMsg each
     * fetch the user separately.
     */
    private User getUser() {
        String userName = getPaperCutVisit().getUserName();
        User user = getUserManager().getUser(userName);
        return user;
    }

    protected boolean isAllowedIPAddress() {
        boolean allowed = false;
        // With no setting, the default "*" is passed to isAnyAddress. The client address is
        // compared against the list only when that check fails.
        String limitIPAddressSetting = getConfigManager().getString(
                "user.web-print.limit-ip-addresses", "*");
        if (IPAddressChecker.isAnyAddress(limitIPAddressSetting)) {
            allowed = true;
        }

        if (!allowed) {
            String userIPAddress = getRequestCycle()
                    .getRequestContext().getRequest().getRemoteAddr();
            String[] limitIPAddresses = limitIPAddressSetting
                    .split("\\s*,\\s*");
            allowed = IPAddressChecker.isAddressMatchInSet(userIPAddress,
                    limitIPAddresses);
        }
        return allowed;
    }
}
