/*
 * Handles the device language choice. setLocale stores the chosen locale twice, as the device's
 * own locale in ToshibaDeviceLocale and as the user locale through ExtDeviceAPI, then redirects
 * back to the requested page. Everything else is inherited from LanguageSelectionController.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaDeviceLocale;
import biz.brarorex.pcng.util.LocaleUtils;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.LanguageSelectionController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;

@ToshibaController
public class ToshibaLanguageSelectionController extends LanguageSelectionController {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLanguageSelectionController.class);

    /**
     * Per-device locale store; ToshibaLoginController also reads a ToshibaDeviceLocale when it
     * picks the login screen locale.
     */
    final ToshibaDeviceLocale deviceLocale;

    @Autowired
    protected ToshibaLanguageSelectionController(
        ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources, @Toshiba final DeviceStyle style,
        final MessageSource messageSource, final UserSession userSession, final EventBus eventBus,
        final ResourceConfig resourceConfig, final ToshibaDeviceLocale deviceLocale) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.deviceLocale = deviceLocale;
    }

    public String setLocale(@PathVariable final long deviceId, final String locale, final String redirect) {
        // A blank or null locale leaves both stored locales untouched, but the method still
        // redirects.
        if (StringUtils.isNotBlank(locale)) {
            logger.debug("Setting device {} locale to '{}'", deviceId, locale);
            deviceLocale.setDeviceLocale(deviceId, LocaleUtils.getLocaleFromString(locale));
            extDeviceAPI.setUserLocale(deviceId, LocaleUtils.getLocaleFromString(locale));
        }
        // Only the text after the last '/' is kept, so "/toshiba/home" becomes "redirect:home",
        // and a value with no slash is used whole; redirect must be non-null.
        return "redirect:" + redirect.substring(redirect.lastIndexOf('/') + 1);
    }
}
