/*
 * Entry page for users starting a web print job. pageValidate checks access in order (feature
 * enabled, client IP allowed, printing not disabled for the user, optional group membership) and
 * redirects to UserSummary at the first failure. It then adds warnings or errors from the web
 * print server statuses and asks for any clean-up that is due. On submit, formSubmitStart skips
 * printer selection when exactly one printer is accessible and otherwise opens
 * UserWebPrintSelectPrinter, passing a new UserWebPrintData either way. The intro text comes from
 * a configurable template in which the placeholder "DEFAULT" selects the built-in localized
 * message.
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

/**
 * Initial page for the Web Print feature for users.
 */
public abstract class UserWebPrint extends UserWebPrintBasePage
{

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
    public AccessRightList getPageAccessRights()
    {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event)
    {
        super.pageValidate(event);

        if (!getConfigManager().getBoolean("user.web-print.enable"))
        {
            logger.info("Attempt to access Web Print page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            // Each access check returns after redirecting, so later checks and the server status
            // lookup are skipped.
            return;
        }

        if (!isAllowedIPAddress())
        {
            logger.info("Attempt to access Web Print page from a disallowed IP address.");
            // Messages added before this point are cleared so that the IP denial is the one error
            // shown.
            clearErrorMessages();
            addErrorMessage(getMessage("access-denied-by-ip"));
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }

        final User user = getUser();
        if (user.isPrintingCurrentlyDisabled())
        {
            addErrorMessage(getMessage("user-printing-disabled"));
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }

        // The group limit only applies when enabled, and the setting counts as false when absent.
        if (getConfigManager().getBoolean("user.web-print.enable-limit-groups", false))
        {
            final String limitGroupName = getConfigManager().getString("user.web-print.limit-groups");
            if (!getUserManager().isUserMemberOfGroup(user, limitGroupName))
            {
                logger.warn("User {} denied access to Web Print as they are not a member of the limit group {}",
                        user.getUserName(), limitGroupName);
                addErrorMessage(getMessage("access-denied-by-group"));
                WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
                return;
            }
        }

        final Collection<WebPrintServerStatus> allStatuses = getWebPrintManager().getWebPrintServerStatus();

        // Example: an empty status list raises both warnings, since noneMatch and allMatch on an
        // empty stream both return true, so it counts as not configured and as all stopped OK.
        if (notConfigured(allStatuses))
        {
            addWarningMessage(getMessage("not-configured"));
        }
        if (noServerIsOK(allStatuses))
        {
            // When every server stopped cleanly the outage is only a warning; any other mix, such
            // as one server in error and one stopped, replaces earlier errors with a single error.
            if (allStoppedOK(allStatuses))
            {
                addWarningMessage(getMessage("temporarily-unavailable"));
            }
            else
            {
                clearErrorMessages();
                addErrorMessage(getMessage("temporarily-unavailable"));
            }
        }

        // Try and do a clean... will check automatically whether is needed
        getWebPrintManager().performCleanUpIfRequired();
    }

    /**
     * True when every status is StoppedOK, including when there are no statuses at all.
     */
    private boolean allStoppedOK(final Collection<WebPrintServerStatus> allStatuses)
    {
        return allStatuses.stream()
                .map(WebPrintServerStatus::getStatus)
                .allMatch(WebPrintServerStatus.Status.StoppedOK::equals);
    }

    /**
     * A server counts as usable only if it is running and not in error.
     */
    private boolean noServerIsOK(final Collection<WebPrintServerStatus> allStatuses)
    {
        return allStatuses.stream()
                .noneMatch(s -> s.isRunning() && !s.isInError());
    }

    private boolean notConfigured(final Collection<WebPrintServerStatus> allStatuses)
    {
        return allStatuses.stream()
                .noneMatch(WebPrintServerStatus::isConfigured);
    }

    /**
     * Activates this page.
     * 
     * @param cycle
     *            the current request cycle
     */
    public void activate(IRequestCycle cycle)
    {
        cycle.activate(this);
    }

    public void activateAndDisplayUnexpectedErrorMessage(IRequestCycle cycle)
    {
        addErrorMessage(getMessage("unexpected-error"));
        // The error is added before activating so that it is shown on this page.
        cycle.activate(this);
    }

    /**
     * Called when the print selection form is submitted.
     *
     * @param cycle
     *            to base the redirect on
     */
    public void formSubmitStart(final IRequestCycle cycle)
    {
        // With no usable server the submit does nothing and no other page is activated.
        if (noServerIsOK(getWebPrintManager().getWebPrintServerStatus()))
        {
            return;
        }

        final List<Printer> accessiblePrinterList = getAccessiblePrinterList(getUser(), null, true);
        // Example: with one accessible printer the user goes straight to options and account
        // selection with its printer and server names filled in, while zero or several printers
        // lead to the printer selection page with empty data.
        if (accessiblePrinterList.size() == 1)
        {
            final Printer printer = accessiblePrinterList.getFirst();
            UserWebPrintData printData = new UserWebPrintData();
            printData.setPrinterName(printer.getPrinterName());
            printData.setServerName(printer.getServerName());

            UserWebPrintOptionsAndAccountSelection optionsAndAccountSelectionPage = (UserWebPrintOptionsAndAccountSelection) cycle
                    .getPage("UserWebPrintOptionsAndAccountSelection");
            optionsAndAccountSelectionPage.activate(printData, cycle);
        }
        else
        {
            UserWebPrintData data = new UserWebPrintData();

            final UserWebPrintSelectPrinter userWebPrintSelectPrinter = (UserWebPrintSelectPrinter) cycle.getPage("UserWebPrintSelectPrinter");
            userWebPrintSelectPrinter.activate(data, cycle);
        }
    }

    public String getWebPrintIntroMsg()
    {
        final String defaultText = "DEFAULT";

        String template = getConfigManager().getString("user.web-print.intro-msg-template", defaultText);
        // Example: a setting of " DEFAULT " trims to the placeholder and, like an empty or missing
        // value, selects the built-in localized message.
        if (StringUtils.isEmpty(template) || StringUtils.trimToEmpty(template).equals(defaultText))
        {
            template = Messages.getString(WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg");
        }

        // Template now contains the actual template but we need to substitute the data fields, even if to empty strings
        return WebUtils.sanitizeHtmlContent(NotificationUtils.formatMessage(getConfigManager(), getCreditUtilities(), template, getUser(), null));
    }

    /**
     * Looks the user up by the visit's user name on every call, and pageValidate keeps one result
     * in a local so all its checks use the same object.
     */
    private User getUser()
    {
        final String userName = getPaperCutVisit().getUserName();
        return getUserManager().getUser(userName);
    }
    
    /**
     * Checks to see if the current IP address is allowed for Web Print.
     *
     * @return true if printing is allowed
     */
    protected boolean isAllowedIPAddress()
    {
        boolean allowed = false;

        // A missing setting falls back to "*", which is passed to isAnyAddress like any other
        // value.
        final String limitIPAddressesSetting = getConfigManager().getString("user.web-print.limit-ip-addresses", "*");
        if (IPAddressChecker.isAnyAddress(limitIPAddressesSetting))
        {
            allowed = true;
        }

        if (!allowed)
        {
            // Uses the remote address that the servlet request reports for the client.
            final String userIPAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
            final String[] limitIPAddresses = limitIPAddressesSetting.split("\\s*,\\s*");
            allowed = IPAddressChecker.isAddressMatchInSet(userIPAddress, limitIPAddresses);
        }
        return allowed;
    }

}
