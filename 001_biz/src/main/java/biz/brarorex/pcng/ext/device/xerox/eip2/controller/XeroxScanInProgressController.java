package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanJob;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanInProgressController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanStatusEnum;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@XeroxController
public class XeroxScanInProgressController extends ScanInProgressController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanInProgressController.class);

    private static final String SCAN_JOB_TICKET_XML_ATTR = "scanJobTicketXml";

    private static final String FORCE_SCAN_PROMPT_ATTR = "forceScanPrompt";
    private static final String ADMIN_USER_ATTR = "adminUser";
    private static final String ADMIN_PASSWORD_ATTR = "adminPassword";
    private static final String ADMIN_CREDENTIALS_ATTR = "adminCredentials";

    private static final String SESSION_JBA_ACCOUNT_ID = "sessionJBAAccountId";

    private static final String USE_SESSION_API = "useSessionAPI";

    private static final String SCAN_IN_PROGRESS_PAGE_TEMPLATE = "xerox/scan/scan-in-progress";

    private static final Set<String> FAILED_SCAN_JOB_STATUS =
            ImmutableSet.of(ScanStatusEnum.CANCELLED.getName(), ScanStatusEnum.FAILED.getName(), "");

    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxScanInProgressController(
            final ExtDeviceAPI extDeviceAPI,
            @Xerox final DeviceResources resources,
            @Xerox final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final ScanSettings scanSettings,
            final XeroxConvAuthManager manager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.manager = manager;
    }

    /**
     * Get the scan job ticket XML for the current scan job within the user session.
     *
     * @return The scan job ticket XML of the current scan job.
     * @throws IllegalStateException If no scan job is in progress within the current session.
     */
    @ModelAttribute(SCAN_JOB_TICKET_XML_ATTR)
    public String getScanJobTicketXml() {
        return userSession.getScanJob()
                .filter(scanJob -> scanJob instanceof XeroxScanJob)
                .map(XeroxScanJob.class::cast)
                .map(XeroxScanJob::getScanJobTicketXmlDocument)
                .orElseThrow(() -> new IllegalStateException("No scan job in progress"));
    }

    @ModelAttribute(FORCE_SCAN_PROMPT_ATTR)
    public boolean isForceScanPrompt() {
        return scanSettings.isForceScanPrompt();
    }

    @ModelAttribute(ADMIN_CREDENTIALS_ATTR)
    public Map<String, String> getAdminCredentials(@PathVariable("deviceId") final long deviceId){
        return extDeviceAPI
                .findDevice(deviceId, XeroxEip2MultiFunctionExtDevice.class)
                .<Map<String, String>>map(device -> ImmutableMap.<String, String>of(
                        ADMIN_USER_ATTR, device.getAdminUser(),
                        ADMIN_PASSWORD_ATTR, device.getAdminPassword()
                ))
                .orElse(Collections.emptyMap());
    }

    @ModelAttribute(SESSION_JBA_ACCOUNT_ID)
    public String getSessionJBAAccountId() {
        final ConvAuthSession session = manager.getSession(userSession.getDeviceId());

        String ret;

        if (session != null) {
            logger.debug("Getting JBA account id: {}", session.getJBAAccountId());
            ret = session.getJBAAccountId();
        } else {
            // get the personal account when the convAuth was not done
            logger.debug("Unable to find the session to get the JBA account id so use personal account");
            ret = Long.toString(-1L);
        }

        return ret;
    }

    @ModelAttribute(USE_SESSION_API)
    public boolean useSessionApi() {
        return manager.getDeviceConfigBooleanDefault(userSession.getDeviceId(), "ext-device.xerox.use-session-api",
                false);
    }

    /**
     * Depending on the status of a scan job, the "scan in progress" page is either displayed,
     * or the user is redirected to the Scan Complete page.
     *
     * @param redirectAttributes If there is no scan job, or the scan job has failed, then the complete reason is added
     *                           as a redirect request parameter.
     * @return The scan in progress page template, or a Scan Complete redirect string.
     */
    @Override
    protected String getPageTemplate(final RedirectAttributes redirectAttributes) {
        return userSession.getScanJob()
                .map(scanJob -> extDeviceAPI.getIntegratedScanJobStatus(scanJob.getServerJobId()))
                .filter(status -> !FAILED_SCAN_JOB_STATUS.contains(status))
                .map(status -> SCAN_IN_PROGRESS_PAGE_TEMPLATE)
                .orElseGet(() -> {
                    // Immediately go to scan complete page if no current scan job, or it has been cancelled or failed
                    redirectAttributes.addAttribute("reason", CompleteReason.ERROR.getName());
                    return "redirect:scan-complete";
                });
    }
}
