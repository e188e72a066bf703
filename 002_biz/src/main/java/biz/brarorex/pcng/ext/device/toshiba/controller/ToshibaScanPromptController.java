/*
 * Adapts the shared scan prompt controller and overrides only the prompt timeout, in the same way
 * ToshibaScanCompleteController handles its own timeout. The value is read per device as text from
 * TIMEOUT_SCAN_PROMPT_SECS through the manager and parsed to seconds. A value that fails to parse
 * falls back to the base class timeout with an error log.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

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

@ToshibaController
public class ToshibaScanPromptController extends ScanPromptController {

    private static final Logger logger =
            LoggerFactory.getLogger(ToshibaScanPromptController.class);

    /**
     * Source of the per-device prompt timeout setting.
     */
    private final ToshibaDeviceManager manager;

    @Autowired
    protected ToshibaScanPromptController(
            ExtDeviceAPI extDeviceAPI,
            @Toshiba DeviceResources resources,
            @Toshiba DeviceStyle style,
            MessageSource messageSource,
            UserSession userSession,
            EventBus eventBus,
            ResourceConfig resourceConfig,
            ScanSettings scanSettings,
            ToshibaDeviceManager manager) {
        super(
                extDeviceAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig,
                scanSettings);
        this.manager = manager;
    }

    @Override
    public int getScanPromptTimeoutSeconds(long deviceId) {
        String value = manager.getDeviceConfig(deviceId, ToshibaConfig.TIMEOUT_SCAN_PROMPT_SECS);
        try {
            // "45" gives 45, while an empty value, null, "45 " or "1.5" throw
            // NumberFormatException and use the default; a negative value parses and is returned
            // unchanged.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The default is computed only on failure, and the log line records the key, the bad
            // value and the default used instead.
            int defaultPromptTimeoutSeconds = super.getScanPromptTimeoutSeconds(deviceId);
            logger.error(
                    "Wrong config value for {}: {}, using default: {}",
                    ToshibaConfig.TIMEOUT_SCAN_PROMPT_SECS,
                    value,
                    defaultPromptTimeoutSeconds);
            return defaultPromptTimeoutSeconds;
        }
    }
}
