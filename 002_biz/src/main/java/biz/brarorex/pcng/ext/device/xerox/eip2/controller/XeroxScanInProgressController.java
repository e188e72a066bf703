/*
 * Backs the Xerox scan-in-progress page. Several @ModelAttribute methods put data into the model
 * before each request handler in this controller runs: the job ticket XML of the session's Xerox
 * scan job, the forced-prompt flag, the device admin credentials, the JBA account id and the
 * session-API flag. getPageTemplate asks the server for the job's status and either renders the
 * in-progress page or redirects to scan-complete with an error reason.
 */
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

/**
 * Xerox override of scan in progress controller.
 */
@XeroxController
public class XeroxScanInProgressController extends ScanInProgressController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanInProgressController.class);

    // static model attributes
    private static final String SCAN_JOB_TICKET_XML_ATTR = "scanJobTicketXml";
    private static final String FORCE_SCAN_PROMPT_ATTR = "forceScanPrompt";
    /**
     * This key and the next one name the entries inside the adminCredentials map, not separate
     * model attributes.
     */
    private static final String ADMIN_USER_ATTR = "adminUser";
    private static final String ADMIN_PASSWORD_ATTR = "adminPassword";
    private static final String ADMIN_CREDENTIALS_ATTR = "adminCredentials";
    private static final String SESSION_JBA_ACCOUNT_ID = "sessionJBAAccountId";
    private static final String USE_SESSION_API = "useSessionAPI";
    private static final String SCAN_IN_PROGRESS_PAGE_TEMPLATE = "xerox/scan/scan-in-progress";

    /**
     * An empty status string counts as a failure here, just like cancelled or failed.
     */
    private static final Set<String> FAILED_SCAN_JOB_STATUS = ImmutableSet.of(
            ScanStatusEnum.CANCELLED.getName(),
            ScanStatusEnum.FAILED.getName(),
            "");

    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxScanInProgressController(ExtDeviceAPI extDeviceAPI,
                                         @Xerox DeviceResources resources,
                                         @Xerox DeviceStyle deviceStyle,
                                         MessageSource messageSource,
                                         UserSession userSession,
                                         EventBus eventBus,
                                         ResourceConfig resourceConfig,
                                         ScanSettings scanSettings,
                                         XeroxConvAuthManager manager) {
        super(extDeviceAPI, resources, deviceStyle, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.manager = manager;
    }

    /**
     * This throws when the session has no scan job or the job is not a XeroxScanJob. Because it is
     * a model attribute, that failure stops every request this controller handles.
     */
    @ModelAttribute(SCAN_JOB_TICKET_XML_ATTR)
    public String getScanJobTicketXml() {
        return userSession.getScanJob()
                .filter(scanJob -> scanJob instanceof XeroxScanJob)
                .map(scanJob -> ((XeroxScanJob)scanJob).getScanJobTicketXmlDocument())
                .orElseThrow(() -> new IllegalStateException("No scan job in progress"));
    }

    @ModelAttribute(FORCE_SCAN_PROMPT_ATTR)
    public boolean isForceScanPrompt() {
        return this.scanSettings.isForceScanPrompt();
    }

    /**
     * The explicit type witness is needed so that orElse can return a plain empty map in place of
     * an ImmutableMap. ImmutableMap.of rejects null values, so both admin getters must return
     * non-null for a device that is found. A device that is missing or not an EIP2 multi-function
     * device gives an empty map.
     */
    @ModelAttribute(ADMIN_CREDENTIALS_ATTR)
    public Map<String, String> getAdminCredentials(@PathVariable("deviceId") long deviceId) {
        return extDeviceAPI.findDevice(deviceId, XeroxEip2MultiFunctionExtDevice.class)
                .<Map<String, String>>map(device -> ImmutableMap.of(
                        ADMIN_USER_ATTR, device.getAdminUser(),
                        ADMIN_PASSWORD_ATTR, device.getAdminPassword()))
                .orElse(Collections.emptyMap());
    }

    @ModelAttribute(SESSION_JBA_ACCOUNT_ID)
    public String getSessionJBAAccountId() {
        // The session is looked up by the device id in the user session. With no session, the
        // personal account id is sent.
        ConvAuthSession session = manager.getSession(userSession.getDeviceId());
        if(session != null){
            logger.debug("Getting JBA account id: {}", session.getJBAAccountId());
            return session.getJBAAccountId();
        } else {
            logger.debug("Unable to find the session to get the JBA account id so use personal account");
            // -1 denotes the personal account
            return Long.toString(-1L);
        }
    }

    @ModelAttribute(USE_SESSION_API)
    public boolean useSessionApi() {
        // This is false when the setting is absent, so the session API is opt-in per device.
        return manager.getDeviceConfigBooleanDefault(userSession.getDeviceId(),
                "ext-device.xerox.use-session-api", false);
    }

    /**
     * The status is fetched on every render. For example, a status of CANCELLED, an empty status,
     * a null status or no scan job at all each empty the Optional. The user is then redirected to
     * scan-complete with reason ERROR, which is carried as a request parameter. Any other status
     * renders the in-progress template.
     */
    protected String getPageTemplate(RedirectAttributes redirectAttributes) {

        return userSession.getScanJob()
                .map(scanJob -> extDeviceAPI.getIntegratedScanJobStatus(scanJob.getServerJobId()))
                .filter(status -> !FAILED_SCAN_JOB_STATUS.contains(status))
                .map(status -> SCAN_IN_PROGRESS_PAGE_TEMPLATE)
                .orElseGet(() -> {
                    redirectAttributes.addAttribute("reason", CompleteReason.ERROR.getName());
                    return "redirect:scan-complete";
                });
    }
}
