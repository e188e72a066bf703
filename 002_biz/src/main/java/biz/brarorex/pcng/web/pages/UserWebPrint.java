/*
 * Guards and starts the user Web Print wizard. pageValidate checks, in order, the feature flag,
 * the client IP, the user's print access and optional group membership, and redirects to
 * UserSummary at the first failure. It then reports server status and triggers cleanup.
 * formSubmitStart opens the next step: it goes straight to option and account selection when
 * exactly one printer is accessible, and to printer selection otherwise. Later steps call activate
 * or activateAndDisplayUnexpectedErrorMessage to restart the wizard here.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.IPAddressChecker;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserWebPrint extends UserWebPrintBasePage {

    private static final Logger logger = LoggerFactory.getLogger(UserWebPrint.class);

    public static final String PAGE_NAME = "UserWebPrint";

    public abstract NotificationManager getNotificationManager();

    public abstract UserManager getUserManager();

    public abstract WebPrintManager getWebPrintManager();

    @Override
    public abstract PrinterManager getPrinterManager();

    @Override
    public abstract String getQuickFindPrinter();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(final PageEvent event) {

        super.pageValidate(event);

        // Each failed check redirects and returns, so a rejected request never reaches the later
        // checks, the status messages or the cleanup.
        if (!getConfigManager().getBoolean("user.web-print.enable")) {
            logger.info("Attempt to access Web Print page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }

        if (!isAllowedIPAddress()) {
            logger.info("Attempt to access Web Print page from a disallowed IP address.");
            // Errors already queued are cleared so that the IP denial is the only error shown on
            // the summary page.
            clearErrorMessages();
            addErrorMessage(getMessage("access-denied-by-ip"));
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }

        final User user = getUser();
        if (user.isPrintingCurrentlyDisabled()) {
            // No web printing if print access is disabled
            addErrorMessage(getMessage("user-printing-disabled"));
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }

        // Group limiting is off unless "user.web-print.enable-limit-groups" is set; only then is
        // membership of the configured group checked.
        if (getConfigManager().getBoolean("user.web-print.enable-limit-groups", false)) {
            final String limitGroupName = getConfigManager().getString("user.web-print.limit-groups");
            if (!getUserManager().isUserMemberOfGroup(user, limitGroupName)) {
                        logger.warn("User " + user.getUserName()
                            + " denied access to Web Print as they are not a member of the limit group "
                            + limitGroupName);
                addErrorMessage(getMessage("access-denied-by-group"));
                WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
                return;
            }
        }

        // Server problems only add messages and do not redirect, so the page still renders. For an
        // empty status collection, notConfigured, noServerIsOK and allStoppedOK are all true,
        // which gives two warnings and no error.
        final Collection<WebPrintServerStatus> allStatuses = getWebPrintManager().getWebPrintServerStatus();
        if (notConfigured(allStatuses)) {
            addWarningMessage(getMessage("not-configured"));
        }

        if (noServerIsOK(allStatuses)) {
            // When every server reports StoppedOK, the outage is shown as a warning; any other
            // state replaces the queued errors with a single error.
            if (allStoppedOK(allStatuses)) {
                // benign
                addWarningMessage(getMessage("temporarily-unavailable"));
            } else {
                // something the admin must fix
                clearErrorMessages();
                addErrorMessage(getMessage("temporarily-unavailable"));
            }
        }

        getWebPrintManager().performCleanUpIfRequired();
    }

    /**
     * True when every status is StoppedOK; also true for an empty collection.
     */
    private boolean allStoppedOK(final Collection<WebPrintServerStatus> statuses) {
        return statuses.stream()
                .map(WebPrintServerStatus::getStatus)
                .allMatch(WebPrintServerStatus.Status.StoppedOK::equals);
    }

    /**
     * True unless at least one server is both running and not in error; a running server that is
     * in error does not count.
     */
    private boolean noServerIsOK(final Collection<WebPrintServerStatus> statuses) {
        return !statuses.stream()
                .anyMatch(s -> s.isRunning() && !s.isInError());
    }

    /**
     * True when no server is configured, including when the collection is empty.
     */
    private boolean notConfigured(final Collection<WebPrintServerStatus> statuses) { return !statuses.stream().anyMatch(WebPrintServerStatus::isConfigured); }

    public void activate(final IRequestCycle cycle) { cycle.activate(this); }

    /**
     * Restarts the wizard on this page with the unexpected-error message queued.
     */
    public void activateAndDisplayUnexpectedErrorMessage(final IRequestCycle cycle) {
        addErrorMessage(getMessage("unexpected-error"));
        cycle.activate(this);
    }

    public void formSubmitStart(final IRequestCycle cycle) {
        // Returning without activating another page leaves the user on this one.
        if (noServerIsOK(getWebPrintManager().getWebPrintServerStatus())) {
            // Click Go triggers validate - no need to repeat error
            return;
        }

        final List<Printer> accessiblePrinters = getAccessiblePrinterList(getUser(), null, true);
        // With exactly one accessible printer, the printer choice is skipped and its name and
        // server are carried to the options step. Zero printers, or several, lead to the selection
        // page with empty wizard data.
        if (accessiblePrinters.size() == 1) {
            final Printer printer = accessiblePrinters.get(0);
            final UserWebPrintData printData = new UserWebPrintData();
            printData.setPrinterName(printer.getPrinterName());
            printData.setServerName(printer.getServerName());
            ((UserWebPrintOptionsAndAccountSelection) cycle.getPage("UserWebPrintOptionsAndAccountSelection")).activate(printData, cycle);
        } else {
            final UserWebPrintData data = new UserWebPrintData();
            ((UserWebPrintSelectPrinter) cycle.getPage("UserWebPrintSelectPrinter")).activate(data, cycle);
        }
    }

    public String getWebPrintIntroMsg() {
        String template = getConfigManager().getString("user.web-print.intro-msg-template", "DEFAULT");
        // Falls back to the localized WebPrintManager.intro-msg when the setting is null, empty,
        // or "DEFAULT" with optional surrounding whitespace. The chosen template is then expanded
        // for the current user.
        if (StringUtils.isEmpty(template) || StringUtils.trimToEmpty(template).equals("DEFAULT")) {
            template = Messages.getString(WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg",
                    new String[0]);
        }

        return NotificationUtils.formatMessage(
                getConfigManager(),
                getCreditUtilities(),
                template,
                getUser(),
                null);
    }

    /**
     * Reloads the user from the user manager on every call, using the name stored in the visit.
     */
    private User getUser() {
        final String userName = getPaperCutVisit().getUserName();
        return getUserManager().getUser(userName);
    }

    protected boolean isAllowedIPAddress() {
        boolean allowed = false;

        // When the setting is absent, the value defaults to "*".
        String s = getConfigManager().getString("user.web-print.limit-ip-addresses", "*");

        // Test for the easy, conclusive cases
        if (IPAddressChecker.isAnyAddress(s)) {
            allowed = true;
        }

        if (!allowed) {
            // Otherwise match the remote address against the allowed list
            String userIPAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
            String[] limitIPAddresses = s.split("\\s*,\\s*");
            allowed = IPAddressChecker.isAddressMatchInSet(userIPAddress, limitIPAddresses);
        }

        return allowed;
    }

}
