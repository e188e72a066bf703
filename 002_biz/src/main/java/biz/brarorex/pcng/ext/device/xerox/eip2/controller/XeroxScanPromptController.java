/*
 * Xerox scan prompt page. It adds the session job's page count to the model after the base class
 * fills it, and reads the prompt timeout from a per-device setting. That timeout falls back to the
 * inherited value when the setting does not parse. Page count support is answered by
 * XeroxConvAuthManager.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanPromptController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;

/**
 * Xerox scan prompt controller.
 */
@XeroxController
public class XeroxScanPromptController extends ScanPromptController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanPromptController.class);

    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxScanPromptController(ExtDeviceAPI extDeviceAPI,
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
     * The base model is filled first. Then pagesCompleted is set from the session's scan job,
     * which replaces any value already stored under that name. With no scan job in the session,
     * the model stays exactly as the base class left it.
     */
    @Override
    protected void populateModel(long deviceId, int pagesCompleted, Model model) {

        super.populateModel(deviceId, pagesCompleted, model);

        userSession.getScanJob().ifPresent(scanJob ->
                model.addAttribute("pagesCompleted", scanJob.getPagesCompleted()));
    }

    @Override
    public int getScanPromptTimeoutSeconds(long deviceId) {

        String value = extDeviceAPI.getDeviceConfig(deviceId,
                "ext-device.xerox.timeout.scan-prompt-send.secs");

        try {
            // A null or non-numeric setting throws NumberFormatException, so both cases use the
            // inherited timeout, and the bad value is logged.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            int defaultPromptTimeoutSeconds = super.getScanPromptTimeoutSeconds(deviceId);
            logger.error("Wrong config value for {}: {}, using default: {}",
                    "ext-device.xerox.timeout.scan-prompt-send.secs", value, defaultPromptTimeoutSeconds);
            return defaultPromptTimeoutSeconds;
        }
    }

    /**
     * Delegates to the manager for this device, as the scan complete controller does.
     */
    protected boolean isPageCountSupported(long deviceId) {
        return manager.isScannedPageCountSupported(deviceId);
    }
}
