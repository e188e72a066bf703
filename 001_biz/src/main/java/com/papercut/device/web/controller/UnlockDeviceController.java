/*
 * Gives the user the device's own screens, sending them to account selection first when that is
 * needed. The unlock handler checks, in order, the returning flag, a per-device bypass hook and
 * whether account selection is required. It redirects to account-select only when the user is not
 * returning, the device does not bypass and selection is required. Otherwise it calls the
 * unlockDevice hook, turns a LoginException into a logout redirect with an error code, and renders
 * the unlock template.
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

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Gives the user the device's own screens (copy, scan, ...), after the account to charge is
 * chosen when that is needed.
 */
public abstract class UnlockDeviceController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(UnlockDeviceController.class);

    protected UnlockDeviceController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * A request carrying an appUrl parameter does not match this mapping; both GET and POST do.
     */
    @RequestMapping(path = "/{deviceId}/unlock", params = "!appUrl", method = {RequestMethod.GET, RequestMethod.POST})
    public String showUnlockDeviceScreen(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "returning", defaultValue = "false") final boolean returning,
            @RequestParam(value = "return", defaultValue = "unlock") final String returnTo, final Model model,
            final RedirectAttributes redirectAttrs) {
        // Example: returning=false, no bypass and selection required goes to account-select;
        // returning=true, or a bypassing device, skips the account check entirely.
        if (!returning && !isBypassAccountSelection(deviceId) && isAccountSelectionRequired()) {
            return showUnlockDeviceScreenWithAccount(deviceId, returning, returnTo, model, redirectAttrs);
        }
        try {
            unlockDevice(deviceId, model);
        } catch (LoginException ex) {
            logger.debug("Unlocking device {} failed: {}", deviceId, ex.getMessage());
            // A flash attribute lives through exactly one redirect, so the error code reaches the
            // next page without appearing in the URL.
            redirectAttrs.addFlashAttribute("errorCode", "internal.connect");
            return "redirect:logout";
        }
        return getUnlockDeviceScreenTemplate(deviceId);
    }

    /**
     * Sends the user to choose the account first, then back to {@code returnTo}.
     */
    protected String showUnlockDeviceScreenWithAccount(final long deviceId, final boolean returning,
            final String returnTo, final Model model, final RedirectAttributes redirectAttrs) {
        // The return target travels as a query parameter of the redirect; by default it names this
        // unlock route.
        redirectAttrs.addAttribute("return", returnTo);
        return "redirect:account-select";
    }

    /**
     * Opens the device's own screens; the default does nothing.
     */
    protected void unlockDevice(final long deviceId, final Model model) throws LoginException {
    }

    protected String getUnlockDeviceScreenTemplate(final long deviceId) {
        return DeviceTemplatePage.UNLOCK.page;
    }

    /**
     * Whether the device is unlocked without asking for the account.
     */
    protected boolean isBypassAccountSelection(final long deviceId) {
        return false;
    }
}
