/*
 * Builds the device home screen on top of the shared HomeController. After the parent fills the
 * model, calculateModel adds the app-button flag and, only when that flag is on, a placeholder
 * value, two labels and two URLs, all read from per-device configuration. getPageTemplate selects
 * the device's own home template. getHomeDisabledRedirect decides whether a user whose home screen
 * is disabled goes straight to print release. Printer error text from the manager is exposed
 * trimmed, with blank text treated as absent.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.HomeController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;

/**
 * Home screen controller for the Toshiba device functions
 */
@ToshibaController
public class ToshibaHomeController extends HomeController {

    /**
     * Source of per-device configuration, login session state and printer error text for this
     * controller.
     */
    private final ToshibaDeviceManager manager;
    /**
     * Model attribute keys under which calculateModel publishes the app-button settings; any view
     * reading them must use the same names.
     */
    private static final String APP_BUTTONS_ENABLED_ATTR = "appButtonEnabled";
    private static final String APP_BUTTON1_LABEL_TOSH_ATTR = "appButtonLabelOne";
    private static final String APP_BUTTON2_LABEL_TOSH_ATTR = "appButtonLabelTwo";
    private static final String APP_BUTTON1_URL_ATTR = "appButtonUrlOne";
    private static final String APP_BUTTON2_URL_ATTR = "appButtonUrlTwo";
    private static final String APP_NO_VALUE_ATTR = "appButtonNoValue";

    /**
     * View name returned by getPageTemplate for the home page.
     */
    private static final String V3_HOME_TEMPLATE = "toshiba/home";

    @SuppressWarnings("JavaDoc")
    @Autowired
    public ToshibaHomeController(
        ToshibaDeviceManager manager,
        final ExtDeviceAPI extDeviceAPI,
        final ExtDeviceReleaseAPI extDeviceReleaseAPI,
        @Toshiba final DeviceResources resources,
        @Toshiba final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus,
            resourceConfig);
        this.manager = manager;
    }

    @Override
    protected void calculateModel(
        final long deviceId, final Model model, final Locale locale, final int autoReleasedJobs,
        final boolean scanningEnabled, final boolean releaseEnabled,
        @Nullable final JobReleaseResponse releaseResponse) {
        // The parent runs first, so these device attributes are added to a model it has already
        // populated.
        super.calculateModel(deviceId, model, locale, autoReleasedJobs, scanningEnabled, releaseEnabled,
            releaseResponse);

        boolean isAppButtonEnabled = manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.APP_BUTTONS_ENABLED);
        model.addAttribute(APP_BUTTONS_ENABLED_ATTR, isAppButtonEnabled);
        // When the flag is false, only appButtonEnabled=false is added; the label, URL and
        // placeholder attributes are left out entirely.
        if (isAppButtonEnabled) {
            // Fixed marker string published together with the button settings whenever the buttons
            // are enabled.
            model.addAttribute(APP_NO_VALUE_ATTR, "NONE");
            model.addAttribute(APP_BUTTON1_LABEL_TOSH_ATTR, manager.getDeviceConfig(deviceId,
                    ToshibaConfig.APP_BUTTON1_LABEL));
            model.addAttribute(APP_BUTTON2_LABEL_TOSH_ATTR, manager.getDeviceConfig(deviceId,
                    ToshibaConfig.APP_BUTTON2_LABEL));
            model.addAttribute(APP_BUTTON1_URL_ATTR, manager.getDeviceConfig(deviceId, ToshibaConfig.APP_BUTTON1_URL));
            model.addAttribute(APP_BUTTON2_URL_ATTR, manager.getDeviceConfig(deviceId, ToshibaConfig.APP_BUTTON2_URL));
        }
    }

    protected String getPageTemplate() {
        return V3_HOME_TEMPLATE;
    }

    @Override
    protected String getHomeDisabledRedirect(final long deviceId) {
        // This override can redirect only when print release is enabled; otherwise the parent's
        // choice stands.
        boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);
        if (printReleaseEnabled) {
            boolean skipPrintReleaseWhenNoPrintJobs =
                manager.skipPrintReleaseWhenNoPrintJobs(deviceId);

            boolean hasJobs = extDeviceReleaseAPI
                .getHeldPrintJobsSummary(deviceId, userSession.getUsername()).hasJobs();

            // The user counts as having reached the native screen when the device's login session
            // is not in the locked state.
            boolean accessedNativeScreen = !manager.isLockedScreen(manager.getToshibaLoginSession(deviceId));

            // Any one condition sends the user to print release. For example, with no held jobs,
            // skipping enabled and a locked screen, control falls through to the parent; the same
            // case with an unlocked screen returns "print-release".
            if (hasJobs || !skipPrintReleaseWhenNoPrintJobs || accessedNativeScreen) {
                return "print-release";
            }
        }

        return super.getHomeDisabledRedirect(deviceId);
    }

    @Nullable
    public String getPrinterErrorMessage(final long deviceId, final Locale locale) {

        // trimToNull turns null, empty or whitespace-only text into null, so callers receive
        // either a non-blank trimmed message or nothing.
        return StringUtils.trimToNull(manager.getPrinterError(deviceId, locale));
    }
}
