/*
 * Lets the user choose the account to charge, or chooses it without showing the page. The GET
 * handler first reads the user's selection options: with personal-only charging it charges the
 * personal account and goes to "unlock"; an allowed default shared account is charged the same
 * way; otherwise the page is filled with the user's shared accounts. The search POST refills the
 * page with accounts matching a name. The selection POST only stores the chosen account in the
 * session and sends the user to the account details page, whose POST does the charging. Hooks let
 * subclasses change the template, the search mode and auto-selection.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The page where the user chooses the account to charge.
 */
public abstract class AccountSelectionController extends DeviceController {

    /**
     * Values of the "searchBy" model attribute that tell the page how to offer accounts.
     */
    private static final String SEARCH_BY_LIST = "list";
    private static final String SEARCH_BY_CODE = "code";

    protected AccountSelectionController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @GetMapping("/{deviceId}/account-select")
    public String showAccountSelection(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            final Model model) {
        AccountSelectionOptions options = getAccountSelectionOptions();
        // Null options mean no user is logged in, so the user goes to login first.
        if (options == null) {
            // no user is logged in on this device browser
            return "redirect:login";
        }
        // Personal-only users skip the page. This happens only when the session holds a personal
        // account; otherwise the page is shown.
        if (options.canOnlyChargeToPersonal() && userSession.getPersonalAccount() != null) {
            selectAccount(deviceId, userSession.getPersonalAccount(), null, false);
            return "redirect:unlock";
        }
        SharedAccount defaultAccount = options.getDefaultSharedAccount();
        // Takes effect only when a subclass enables it; the base hook returns false, so the page
        // is shown.
        if (defaultAccount != null && autoSelectDefaultSharedAccount(deviceId)) {
            selectAccount(deviceId, defaultAccount, null, false);
            return "redirect:unlock";
        }
        // When the list is not allowed, the page gets an empty list and the user finds accounts by
        // code instead.
        List<SharedAccount> accounts = options.isSharedAccountFromListAllowed()
                ? extDeviceAPI.getUserSharedAccounts(deviceId, userSession.getUsername(), false, -1, -1)
                : Collections.emptyList();
        return accountSelectionPage(deviceId, model, locale, accounts);
    }

    @PostMapping("/{deviceId}/account-select/search")
    public String searchAccounts(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            final Model model, @RequestParam(value = "search", required = false) @Nullable final String search) {
        // The redirect climbs one level because this path has an extra segment: "../login" from
        // /5/account-select/search resolves to /5/login, the same page that "login" reaches from
        // /5/account-select.
        if (getAccountSelectionOptions() == null) {
            // no user is logged in on this device browser
            return "redirect:../login";
        }
        // The search text goes through unchanged, including null when the field was missing.
        List<SharedAccount> accounts = extDeviceAPI.searchUserSharedAccountsByName(deviceId,
                userSession.getUsername(), false, search, false, -1, -1);
        model.addAttribute("search", search);
        return accountSelectionPage(deviceId, model, locale, accounts);
    }

    /**
     * Only POSTs that carry an "account-id" parameter reach this handler.
     */
    @PostMapping(value = "/{deviceId}/account-select", params = "account-id")
    public String selectSharedAccount(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam("account-id") final long accountId) {
        // A negative id stands for the personal account; any other id is looked up as a shared
        // account.
        SharedAccount account = accountId < 0 ? userSession.getPersonalAccount()
                : extDeviceAPI.getSharedAccountById(accountId);
        if (account == null) {
            // An id that resolves to no account shows the selection page again.
            return "redirect:account-select";
        }
        // Nothing is charged yet; the account details POST confirms it and calls selectAccount.
        setPreSelectedAccount(account);
        return "redirect:account-details?return=unlock";
    }

    /**
     * Fills the model of the selection page with the accounts found and returns its template.
     */
    protected String accountSelectionPage(final long deviceId, final Model model, final Locale locale,
            final List<SharedAccount> foundAccounts) {
        // Read again, because the search handler checks for a logged-in user but does not pass the
        // options along.
        AccountSelectionOptions options = getAccountSelectionOptions();
        model.addAttribute("accountSelection", options);
        model.addAttribute("accounts", foundAccounts);
        model.addAttribute("personalAccount", userSession.getPersonalAccount());
        // "list" when the user may pick from a list, otherwise "code".
        model.addAttribute("searchBy", defaultSearchBy(deviceId, options.isSharedAccountFromListAllowed()));
        return getPageTemplate();
    }

    protected String getPageTemplate() {
        return DeviceTemplatePage.ACCOUNT_SELECTION.page;
    }

    protected AccountSelectionOptions getAccountSelectionOptions() {
        // Uses the device kept in the session rather than the path's device id.
        return extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(), userSession.getDeviceId());
    }

    /**
     * How the page first offers the accounts: as a list when that is allowed, otherwise by code.
     */
    protected String defaultSearchBy(final long deviceId, final boolean isSharedAccountFromListAllowed) {
        return isSharedAccountFromListAllowed ? SEARCH_BY_LIST : SEARCH_BY_CODE;
    }

    /**
     * Whether the user's default shared account is selected without showing the page.
     */
    protected boolean autoSelectDefaultSharedAccount(final long deviceId) {
        // Off by default, so a default shared account is only offered on the page.
        return false;
    }

    /**
     * Remembers the chosen account; the account details page confirms it.
     */
    protected void setPreSelectedAccount(final SharedAccount account) {
        // Once this is set, isAccountSelectionRequired returns false and the details page shows
        // this account.
        userSession.setSharedAccount(account);
    }
}
