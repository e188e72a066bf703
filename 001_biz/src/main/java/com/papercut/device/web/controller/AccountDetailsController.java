/*
 * Shows the account the session will charge, with its available credit and balance, and confirms
 * it on POST. Both handlers prefer the session's shared account over the personal one. The POST
 * passes the optional comment and invoice flag to selectAccount, then redirects to the "return"
 * page after checking that it stays local.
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
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Shows the chosen account (balance, comment and invoice options) and confirms the choice.
 */
public abstract class AccountDetailsController extends DeviceController {

    protected AccountDetailsController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @GetMapping("/{deviceId}/account-details")
    public String showAccountDetails(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            final Model model, @RequestParam(value = "return", defaultValue = "unlock") final String returnTo) {
        // Shared account when one is set in the session, otherwise the personal account.
        SharedAccount account = userSession.getSharedAccount() != null ? userSession.getSharedAccount()
                : userSession.getPersonalAccount();
        model.addAttribute("account", account);
        // Credit is looked up for the session's shared account id together with the device from
        // the path.
        model.addAttribute("credit", extDeviceAPI.getAvailableCreditAndBalance(deviceId, userSession.getUsername(),
                userSession.getSharedAccountId()));
        model.addAttribute("returnTo", returnTo);
        return getPageTemplate(deviceId);
    }

    @PostMapping("/{deviceId}/account-details")
    public String confirmAccount(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "comment", required = false) @Nullable final String comment,
            @RequestParam(value = "invoiced", defaultValue = "false") final boolean invoiced,
            @RequestParam(value = "return", defaultValue = "unlock") final String returnTo) {
        // Same precedence as the GET, so the account confirmed is the one that was shown.
        SharedAccount account = userSession.getSharedAccount() != null ? userSession.getSharedAccount()
                : userSession.getPersonalAccount();
        // With no account in the session nothing is charged, but the redirect still happens.
        if (account != null) {
            // Stores the account in the session, reads its credit and posts an
            // AccountSelectedEvent carrying the comment and invoice flag.
            selectAccount(deviceId, account, comment, invoiced);
        }
        return "redirect:" + localReturnTo(returnTo);
    }

    private static String localReturnTo(final String returnTo) {
        for (char c : returnTo.toCharArray()) {
            if (c == ':' || c == '\\' || Character.isISOControl(c) || Character.isWhitespace(c)) {
                return "unlock";
            }
        }
        // A protocol-relative "//host" target also becomes "unlock"; "account-select" or "unlock"
        // is kept as given.
        return returnTo.startsWith("//") ? "unlock" : returnTo;
    }

    /**
     * Overridable template name for device families with their own page.
     */
    protected String getPageTemplate(final long deviceId) {
        return DeviceTemplatePage.ACCOUNT_DETAILS.page;
    }
}
