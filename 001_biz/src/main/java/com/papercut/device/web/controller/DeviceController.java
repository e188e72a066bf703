package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.event.AccountSelectedEvent;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * The base of the device web page controllers: the collaborators every page needs and the model
 * attributes every page template reads.
 */
public abstract class DeviceController {

    protected final ExtDeviceAPI extDeviceAPI;
    protected final DeviceResources resources;
    protected final DeviceStyle style;
    protected final MessageSource messageSource;
    protected final UserSession userSession;
    protected final EventBus eventBus;
    protected final ResourceConfig resourceConfig;

    protected DeviceController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        this.extDeviceAPI = extDeviceAPI;
        this.resources = resources;
        this.style = style;
        this.messageSource = messageSource;
        this.userSession = userSession;
        this.eventBus = eventBus;
        this.resourceConfig = resourceConfig;
    }

    @ModelAttribute
    public void addCommonAttributes(final Model model, final HttpServletRequest request) {
        model.addAttribute("resources", resources);
        model.addAttribute("style", style);
        model.addAttribute("userSession", userSession);
        model.addAttribute("javaScriptSources", resources.getJavaScriptSources(request));
        model.addAttribute("javaScriptVariables", resources.getJavaScriptVariables(request));
        model.addAttribute("deviceUri", resources.uriOfDevice(request));
    }

    /**
     * A request the device may not make here (e.g. print release while it is off, an unknown
     * device) shows the refusal's message.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public String showRefusal(final ConstraintViolationException ex, final Model model,
            final HttpServletRequest request) {
        prepareModelForMessagePage(model, request, ex.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage).collect(Collectors.joining(" ")));
        return DeviceTemplatePage.SHOW_MESSAGE.page;
    }

    /**
     * The message of the key in the locale; the key itself when there is no such message.
     */
    protected String getMessage(final String key, final Locale locale, final Object... args) {
        return messageSource.getMessage(key, args, key, locale);
    }

    /**
     * The device's setting, when it is set (not blank, and not the "DEFAULT" a device type stores for unset).
     */
    protected Optional<String> getDeviceConfig(final long deviceId, final String configName) {
        return Optional.ofNullable(extDeviceAPI.getDeviceConfig(deviceId, configName))
                .filter(value -> StringUtils.isNotBlank(value) && !"DEFAULT".equals(value));
    }

    /**
     * Whether the device's setting is on ("Y" or "true").
     */
    protected boolean getDeviceConfigBoolean(final long deviceId, final String configName) {
        return getDeviceConfig(deviceId, configName)
                .map(value -> "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))
                .orElse(false);
    }

    /**
     * Fills the model of the message page ({@code DeviceTemplatePage.SHOW_MESSAGE}).
     */
    protected void prepareModelForMessagePage(final Model model, final HttpServletRequest request,
            final String message) {
        model.addAttribute("message", message);
        model.addAttribute("deviceUri", resources.uriOfDevice(request));
    }

    /**
     * Charges the user's next jobs to the account and tells the listeners (the device managers).
     */
    protected void selectAccount(final long deviceId, final SharedAccount account, @Nullable final String comment,
            final boolean invoiced) {
        userSession.setSharedAccount(account);
        AvailableCreditAndBalance credit = extDeviceAPI.getAvailableCreditAndBalance(deviceId,
                userSession.getUsername(), userSession.getSharedAccountId());
        eventBus.post(new AccountSelectedEvent(deviceId, account, credit.getAvailableCredit(),
                credit.isUnrestricted(), comment, invoiced));
    }

    /**
     * Whether the user must still choose the account to charge.
     */
    protected boolean isAccountSelectionRequired() {
        if (userSession.getSharedAccount() != null) {
            return false;
        }
        var options = extDeviceAPI.getUserAccountSelectionOptions(userSession.getUsername(), userSession.getDeviceId());
        return options != null && !options.canOnlyChargeToPersonal()
                && (options.isSharedAccountFromListAllowed() || options.isSharedAccountWithCodeAllowed());
    }
}
