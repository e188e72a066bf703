/*
 * Shows a language picker and stores the chosen locale for the user on the device. The GET handler
 * puts the current request locale and the page to go back to in the model. The POST handler sets
 * the locale when one is given, then redirects to the "redirect" page only if that page stays
 * local, otherwise to "home".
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

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Lets the user choose the language of the device pages.
 */
public abstract class LanguageSelectionController extends DeviceController {

    protected LanguageSelectionController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @GetMapping("/{deviceId}/language-selection")
    public String showLanguageSelection(@PathVariable("deviceId") @DeviceId final long deviceId,
            final Locale locale, final Model model,
            @RequestParam(value = "redirect", defaultValue = "home") final String redirect) {
        // The locale Spring resolved for this request, so the page can mark the current choice.
        model.addAttribute("currentLocale", locale);
        model.addAttribute("redirect", redirect);
        return DeviceTemplatePage.LANGUAGE_SELECTION.page;
    }

    /**
     * Sets the user's locale on the device and goes back to the page given.
     */
    @PostMapping("/{deviceId}/language-selection")
    public String setLocale(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "locale", required = false) final String locale,
            @RequestParam(value = "redirect", defaultValue = "home") final String redirect) {
        // A missing or blank locale leaves the setting unchanged, but the redirect still happens.
        if (StringUtils.isNotBlank(locale)) {
            // LocaleUtils throws for a malformed locale string, so the request fails before any
            // redirect.
            extDeviceAPI.setUserLocale(deviceId, LocaleUtils.toLocale(locale));
        }
        return "redirect:" + (isLocalRedirect(redirect) ? redirect : "home");
    }

    private static boolean isLocalRedirect(final String redirect) {
        // Checks run on the trimmed value, so leading spaces cannot hide a "//" or scheme prefix.
        final String target = redirect.trim();
        return !target.startsWith("//") && target.indexOf('\\') < 0
                && !target.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")
                && target.chars().noneMatch(Character::isISOControl);
    }
}
