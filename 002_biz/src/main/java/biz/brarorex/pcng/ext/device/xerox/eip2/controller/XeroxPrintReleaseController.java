/*
 * Xerox print-release controller on top of the shared PrintReleaseController. It chooses between
 * first- and second-generation browser pages and serves the held-job list as paged JSON text. It
 * also handles release-all, single release and cancel requests, and supplies the app description
 * and icon. Release and cancel calls answer with a freshly fetched page, so the client redraws
 * from the returned state. Invoice comment and invoice flag come from the device's
 * convenience-auth session in XeroxConvAuthManager. Paging and small-screen flags are added to
 * every model this controller builds.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.model.DisplayText;
import biz.brarorex.pcng.ext.device.xerox.eip2.model.HeldPrintJobsPagedModel;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceResources;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceStyle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.PrintReleaseController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.model.PrintReleaseEnabled;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@XeroxController
public class XeroxPrintReleaseController extends PrintReleaseController {
    /**
     * Public because the home controller uses it for the icon when the home screen is disabled.
     */
    public static final String ICON_FILE_TEMPLATE = "printrelease%d.png";

    private static final String FIRST_GENERATION_BROWSER_TEMPLATE = "xerox/firstgeneration/print-release";
    private static final String SECOND_GENERATION_BROWSER_TEMPLATE = "xerox/print-release";
    /**
     * Widths below this many pixels count as a small screen. For example, 640 is small, while 700
     * and 800 are not.
     */
    private static final int SMALL_SCREEN_TEMPLATE_THRESHOLD = 700;

    private final XeroxDeviceResources resources;
    private final XeroxDeviceStyle style;
    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxPrintReleaseController(
            ExtDeviceAPI extDeviceAPI,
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
    @GetMapping(path = "/{deviceId}/print-release")
    public String showPrintReleaseScreen(
            Locale locale,
            Model model,
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId,
            @RequestParam(name = "print-settings-updated", defaultValue = "false") boolean printSettingsUpdated) {

        // Two suppliers are handed to the style, which picks one for the device. One delegates to
        // the base release screen. The other redirects to "unlock" when release-all-on-login is
        // enabled and otherwise returns the first-generation template.
        return style.getBrowserTemplatePage(deviceId,
                () -> super.showPrintReleaseScreen(locale, model, deviceId, printSettingsUpdated),
                () -> extDeviceAPI.isReleaseAllOnLoginEnabled(deviceId)
                        ? "redirect:unlock"
                        : FIRST_GENERATION_BROWSER_TEMPLATE);
    }

    @Override
    protected String getPageTemplate() {
        return SECOND_GENERATION_BROWSER_TEMPLATE;
    }

    @Override
    protected Optional<String> getAccountInvoiceComment(long deviceId) {
        // Empty when the device has no session. Optional.map also yields empty if the session's
        // comment is null.
        return Optional.ofNullable(manager.getSession(deviceId)).map(ConvAuthSession::getComment);
    }

    @Override
    protected Optional<Boolean> getAccountInvoiced(long deviceId) {
        // Empty when the device has no session, so no invoice flag is passed on.
        return Optional.ofNullable(manager.getSession(deviceId)).map(ConvAuthSession::isShowOnInvoice);
    }

    /**
     * Matched only when both offset and limit are present. The JSON is sent as text/plain.
     */
    @PostMapping(path = "/{deviceId}/print-release", params = {"offset", "limit"})
    public @ResponseBody String heldJobs(
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId,
            @RequestParam("offset") int offset,
            @RequestParam("limit") int limit,
            HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        final HeldPrintJobsPagedModel model = getHeldJobs(deviceId, offset, limit);
        return convertHeldPrintJobsPagedModelToJSON(model);
    }

    @PostMapping(path = "/{deviceId}/print-release/release-all")
    public @ResponseBody String releaseAll(Locale locale, @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId) {
        // Releases every held job of the session user. A mapped error message is returned if there
        // is one, and an empty string otherwise.
        final JobReleaseResponse releaseResponse = extDeviceReleaseAPI.releaseAllHeldPrintJobs(deviceId, userSession.getUsername());
        return getReleaseErrorMessage(locale, releaseResponse.status).orElse("");
    }

    @PostMapping(path = "/{deviceId}/print-release/release-event")
    public @ResponseBody String releaseEvent(
            Locale locale,
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId,
            @RequestParam("job-id") String jobId,
            @RequestParam("offset") int offset,
            @RequestParam("limit") int limit,
            HttpServletResponse response) throws IOException {

        final JobReleaseResponse releaseResponse = extDeviceReleaseAPI.releaseHeldPrintJob(deviceId, userSession.getUsername(), jobId);
        // When there is no error message, null is stored on the model.
        final String errorMessage = getReleaseErrorMessage(locale, releaseResponse.status).orElse(null);
        // The list is fetched after the release call, so it reflects the job that was just
        // released.
        final HeldPrintJobsPagedModel heldJobs = getHeldJobs(deviceId, offset, limit);
        heldJobs.setErrorMsg(errorMessage);

        return convertHeldPrintJobsPagedModelToJSON(heldJobs);
    }

    @PostMapping(path = "/{deviceId}/print-release/cancel-event")
    public @ResponseBody String cancelEvent(
            @PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId,
            @RequestParam("job-id") String jobId,
            @RequestParam("offset") int offset,
            @RequestParam("limit") int limit,
            HttpServletResponse response) throws IOException {
        // only a job of the user's held list at this device
        if (extDeviceReleaseAPI.getHeldPrintJobs(deviceId, userSession.getUsername(), 0, -1).stream()
                .anyMatch(job -> job.getJobEventId().equals(jobId))) {
            // A job id that is not in the user's list is ignored without an error. The unchanged
            // page is still returned.
            extDeviceReleaseAPI.cancelHeldPrintJob(jobId);
        }
        // Reuses heldJobs, so the reply has the same content type and JSON shape as a paging
        // request.
        return heldJobs(deviceId, offset, limit, response);
    }

    @ModelAttribute("smallScreen")
    public boolean isSmallScreen(HttpServletRequest request) {
        // Returns false when the style can report no resolution for the request.
        return style
                .getResolution(request)
                .map(res -> res.width < SMALL_SCREEN_TEMPLATE_THRESHOLD)
                .orElse(false);
    }

    @Override
    protected boolean isShowCost(long deviceId) {
        return getDeviceConfigBoolean(deviceId, "ext-device.xerox.release-show-cost");
    }

    @ModelAttribute("pageOffset")
    public int  getRequestOffset(@RequestParam(value = "offset", defaultValue = "0") int offset) {
        return offset;
    }

    @ModelAttribute("pageLimit")
    public int  getRequestLimit(@RequestParam(value = "limit", defaultValue = "10") int limit) {
        return limit;
    }

    @GetMapping(path = "/{deviceId}/print-release/description", produces = MediaType.TEXT_XML_VALUE)
    public @ResponseBody DisplayText getAppDescription(@PathVariable("deviceId") @DeviceId @PrintReleaseEnabled long deviceId, Locale locale) {
        final String label = getDeviceConfig(deviceId, "ext-device.xerox.release-app-label").orElse(getMessage("device.web.print-release", locale));
        return new DisplayText(label, getMessage("device.web.print-release.description", locale));
    }

    @GetMapping(path = "/{deviceId}/print-release/icon")
    public @ResponseBody ResponseEntity<InputStreamResource> getIcon(@RequestHeader(value = "uistyle-servicehome-iconsize", required = false) @Nullable String iconDimensions) {
        // For example, an icon size of 48 gives "printrelease48.png".
        final String iconFilename = String.format(ICON_FILE_TEMPLATE, style.getIconSize(iconDimensions));
        return resources.createAppIconResponse(iconFilename);
    }

    private HeldPrintJobsPagedModel getHeldJobs(long deviceId, int offset, int limit) {
        final String username = userSession.getUsername();
        // The total comes from a separate summary call, not from the page, so it can exceed the
        // number of jobs in the returned page.
        final int totalJobs = extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, username).getJobCount();
        return new HeldPrintJobsPagedModel(extDeviceReleaseAPI.getHeldPrintJobs(deviceId, username, offset, limit), totalJobs);
    }

    private String convertHeldPrintJobsPagedModelToJSON(HeldPrintJobsPagedModel model) throws IOException {
        // A new mapper is created on each call. The indented output makes the text reply
        // multi-line.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return objectMapper.writeValueAsString(model);
    }
}
