/*
 * Xerox version of the scan prompt screen controller that changes three things in the base
 * controller. It reads the prompt timeout from a Xerox device setting and falls back to the base
 * timeout when that setting is not an integer. After the base model is built, it replaces the
 * pages-completed value with the count from the session's current scan job, when there is one.
 * Whether page counts are supported is decided per device by the conversational auth manager.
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
 * Overrides base scan prompt controller to use Xerox specific timeout setting.
 */
@XeroxController
public class XeroxScanPromptController extends ScanPromptController {
	private static final Logger logger = LoggerFactory.getLogger(XeroxScanPromptController.class);

	/**
	 * Per-device source of the page-count support flag used by isPageCountSupported.
	 */
	private final XeroxConvAuthManager manager;

	@Autowired
	public XeroxScanPromptController(final ExtDeviceAPI extDeviceAPI, @Xerox final DeviceResources resources,
			@Xerox final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ResourceConfig resourceConfig, final ScanSettings scanSettings,
			final XeroxConvAuthManager manager) {

		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
		this.manager = manager;
	}

	/**
	 * Runs the base population first so that the scan job's count can overwrite the base
	 * "pagesCompleted" value. Adding to a Spring Model under an existing name replaces it. With no
	 * scan job in the session, the value from the argument stays.
	 */
	@Override
	protected void populateModel(final long deviceId, final int pagesCompleted, final Model model) {
		super.populateModel(deviceId, pagesCompleted, model);

		userSession.getScanJob().ifPresent(scanJob -> model.addAttribute("pagesCompleted", scanJob.getPagesCompleted()));
	}

	/**
	 * Any integer string is returned as it is, with no range check, so "0" or "-5" pass through
	 * unchanged. A missing setting makes Integer.parseInt(null) throw NumberFormatException, so it
	 * takes the same fallback as a non-numeric value such as "abc": the base timeout, logged at
	 * error level.
	 */
	@Override
	public int getScanPromptTimeoutSeconds(final long deviceId) {
		String value = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.timeout.scan-prompt-send.secs");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			int defaultPromptTimeoutSeconds = super.getScanPromptTimeoutSeconds(deviceId);
			logger.error("Wrong config value for {}: {}, using default: {}",
					"ext-device.xerox.timeout.scan-prompt-send.secs", value, defaultPromptTimeoutSeconds);
			return defaultPromptTimeoutSeconds;
		}

	}

	/**
	 * Overrides the base decision with the manager's per-device answer.
	 */
	@Override
	protected boolean isPageCountSupported(long deviceId) {
		return manager.isScannedPageCountSupported(deviceId);
	}

}
