/*
 * Xerox home-screen behaviour on top of the shared HomeController. It decides where a disabled
 * home screen sends the user, hands out the auto-released job count once per session, and serves
 * the app label and icon that the device shows. isHomeScreenEnabled decides on each request
 * whether the device presents the full home app or only print release. Both getAppDescription and
 * getIcon consult it, so the label and the icon follow the same choice.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.model.DisplayText;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceResources;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceStyle;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.HomeController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.ResponseBody;

@XeroxController
public class XeroxHomeController extends HomeController {

    /**
     * The %d is filled with the icon size from the device style, so a size of 48 gives
     * papercut48.png.
     */
    private static final String ICON_FILE_TEMPLATE = "papercut%d.png";

    /**
     * Supplies the per-device conv-auth session and the device config flags used by the redirect
     * decision and by the auto-release counter.
     */
    private final XeroxConvAuthManager manager;

    private final XeroxDeviceResources resources;
    private final XeroxDeviceStyle style;

    @Autowired
    public XeroxHomeController(ExtDeviceAPI extDeviceAPI,
                               ExtDeviceReleaseAPI extDeviceReleaseAPI,
                               XeroxDeviceResources resources,
                               XeroxDeviceStyle style,
                               MessageSource messageSource,
                               UserSession userSession,
                               EventBus eventBus,
                               ResourceConfig resourceConfig,
                               XeroxConvAuthManager manager) {

        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.resources = resources;
        this.style = style;
        this.manager = manager;
    }

    @Override
    protected String getHomeDisabledRedirect(long deviceId) {
        boolean papercutDefaultApp = manager.getDeviceConfigBoolean(deviceId,
                "ext-device.xerox.register-papercut-as-default-app");
        // If PaperCut is not registered as the default app, the user counts as having reached the
        // native screen whatever the unlock state.
        boolean accessedNativeScreen = !papercutDefaultApp || manager.isDeviceUnlocked(deviceId);

        boolean printReleaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);
        boolean skipPrintReleaseWhenNoPrintJobs = manager.skipPrintReleaseWhenNoPrintJobs(deviceId);

        // The short-circuit means held jobs are only queried when print release is enabled, so a
        // device without release never calls the release API here.
        boolean hasJobs = printReleaseEnabled &&
                extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userSession.getUsername()).hasJobs();

        // The parent's redirect is used only when all three conditions hold. Example: default app
        // on, device locked, release enabled, zero held jobs and the skip flag on gives super's
        // value. Any held job, the default app off, or the device unlocked yields print-release.
        return !accessedNativeScreen && !hasJobs && skipPrintReleaseWhenNoPrintJobs ?
                super.getHomeDisabledRedirect(deviceId) : "print-release";
    }

    @Override
    protected int getAutoReleaseJobCount(long deviceId) {
        // Reads the session's auto-released count and then zeroes it, so a second call for the
        // same session returns 0. A device with no session also gives 0.
        return Optional.ofNullable(manager.getSession(deviceId)).map(session -> {
            int jobCount = session.getAutoReleasedJobs();
            session.setAutoReleasedJobs(0);
            return jobCount;
        }).orElse(0);
    }

    @GetMapping(path = {"/{deviceId}/home/description"}, produces = MediaType.TEXT_XML_VALUE)
    @ResponseBody
    public DisplayText getAppDescription(@DeviceId @PathVariable("deviceId") long deviceId, Locale locale) {
        // When the home app is shown, the label comes from the home-app-label config or falls back
        // to the application name, and the application URL is the second text. Otherwise the
        // print-release label and description are returned, as XeroxPrintReleaseController does.
        if (isHomeScreenEnabled(deviceId)) {
            ApplicationInfo info = ApplicationInfo.getInstance();
            String label = getDeviceConfig(deviceId, "ext-device.xerox.home-app-label").orElse(info.getApplicationName());
            return new DisplayText(label, info.getApplicationURL());
        } else {
            String label = getDeviceConfig(deviceId, "ext-device.xerox.release-app-label")
                    .orElse(getMessage("device.web.print-release", locale));
            return new DisplayText(label, getMessage("device.web.print-release.description", locale));
        }
    }

    @GetMapping(path = {"/{deviceId}/home/icon"})
    @ResponseBody
    public ResponseEntity<InputStreamResource> getIcon(@DeviceId @PathVariable("deviceId") long deviceId,
                                                       @RequestHeader(value = "uistyle-servicehome-iconsize", required = false) @Nullable String iconDimensions) {
        // The release icon template is shared with XeroxPrintReleaseController, so both endpoints
        // serve the same file name for the same size.
        String iconFileTemplate = isHomeScreenEnabled(deviceId) ? ICON_FILE_TEMPLATE :
                XeroxPrintReleaseController.ICON_FILE_TEMPLATE;
        final String iconFilename = String.format(iconFileTemplate, style.getIconSize(iconDimensions));

        return resources.createAppIconResponse(iconFilename);
    }

    private boolean isHomeScreenEnabled(long deviceId) {
        // Comparing against the literal "Y" means a missing or null config value counts as not
        // mandatory. Either the mandatory flag or integrated scanning is enough to show the full
        // home app.
        boolean forceHomeScreen = "Y".equals(extDeviceAPI.getDeviceConfig(deviceId, "system.home-screen.mandatory"));
        boolean scanningEnabled = extDeviceAPI.isIntegratedScanningEnabled(deviceId);
        return forceHomeScreen || scanningEnabled;
    }
}
