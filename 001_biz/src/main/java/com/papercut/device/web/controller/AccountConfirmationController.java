/*
 * Shows a page asking the user to confirm the account about to be charged, or skips it. The GET
 * handler decides inside a transaction whether the page is needed; when it is not, it redirects to
 * the page named by the "return" parameter after checking that it stays local. When it is needed,
 * it fills the model with the session's account, a localized message and the return page.
 * Subclasses may override the check, the message and the template.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Asks the user to confirm the account that will be charged before going on.
 */
public abstract class AccountConfirmationController extends DeviceController {

    /**
     * Message key; when no bundle has it, getMessage returns the key itself.
     */
    private static final String ACCOUNT_CONFIRMATION_MESSAGE = "device.web.account-confirmation.message";

    /**
     * Runs the confirmation check inside a transaction.
     */
    protected final TransactionHelper transactionHelper;

    protected AccountConfirmationController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig, final TransactionHelper transactionHelper) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.transactionHelper = transactionHelper;
    }

    @GetMapping("/{deviceId}/account-confirmation")
    public String showAccountConfirmation(@PathVariable("deviceId") @DeviceId final long deviceId,
            final Locale locale, final Model model,
            @RequestParam(value = "return", defaultValue = "unlock") final String returnToPage) {
        // Anything other than TRUE, including a null result, counts as not required and the page
        // is skipped.
        Boolean required = transactionHelper.runInTransaction(this::requireAccountConfirmationPage);
        if (!Boolean.TRUE.equals(required)) {
            return "redirect:" + localReturnPage(returnToPage);
        }
        // The shared account takes precedence; the personal account is shown only when none is
        // set.
        model.addAttribute("account", userSession.getSharedAccount() != null ? userSession.getSharedAccount()
                : userSession.getPersonalAccount());
        model.addAttribute("message", getAccountConfirmMessage(locale, returnToPage));
        // Passed on so the template can go to the same page after confirmation.
        model.addAttribute("returnTo", returnToPage);
        return getPageTemplate(deviceId);
    }

    /**
     * The page is shown when the device asks for account confirmation and no selection is pending.
     */
    protected boolean requireAccountConfirmationPage() {
        // Reads the device from the session, not from the path, and gives false while the user
        // still has to choose an account, so selection comes before confirmation.
        return extDeviceAPI.isAccountConfirmationEnabled(userSession.getDeviceId()) && !isAccountSelectionRequired();
    }

    /**
     * Base version ignores the return page and uses one fixed message; subclasses may vary it per
     * destination.
     */
    protected String getAccountConfirmMessage(final Locale locale, final String returnToPage) {
        return getMessage(ACCOUNT_CONFIRMATION_MESSAGE, locale);
    }

    protected String getPageTemplate(final long deviceId) {
        return DeviceTemplatePage.ACCOUNT_CONFIRMATION.page;
    }

    private static String localReturnPage(final String page) {
        // Falls back to "unlock" for anything with a URL scheme ("http:..."), a leading "//", "/\"
        // or "\", or any control or whitespace character. "print-release" is kept, while
        // "//host/x" and "a b" both become "unlock".
        if (page.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || page.startsWith("//") || page.startsWith("/\\")
                || page.startsWith("\\") || page.chars().anyMatch(c -> Character.isISOControl(c) || Character.isWhitespace(c))) {
            return "unlock";
        }
        return page;
    }
}
