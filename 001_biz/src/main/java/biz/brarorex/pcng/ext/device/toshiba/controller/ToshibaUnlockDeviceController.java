/*
 * Extends the shared unlock flow so a Toshiba device can be opened either to its native screen or
 * to a given application URL. A request to /{deviceId}/unlock that carries appUrl goes to the
 * device manager, which unlocks the device and changes its EWB to that URL. Any connect failure is
 * turned into a LoginException, and the user is then sent to logout. When account selection runs
 * and the request carries appButtonUrl, the return target is rewritten so the flow comes back to
 * that same mapping with appUrl set.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.UnlockDeviceController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@ToshibaController
public class ToshibaUnlockDeviceController extends UnlockDeviceController {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaUnlockDeviceController.class);

	private final ToshibaDeviceManager manager;
	/**
	 * Read for the appButtonUrl parameter of the request being handled when account selection is
	 * shown.
	 */
	private final HttpServletRequest request;

	private final static String APP_BUTTON_URL = "appButtonUrl";
	private final static String APP_URL = "appUrl";

	@Autowired
	public ToshibaUnlockDeviceController(final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceAPI,
			@Toshiba final DeviceResources resources, final MessageSource messageSource,
			final UserSession userSession, @Toshiba DeviceStyle style, final EventBus eventBus,
			final ResourceConfig resourceConfig, final HttpServletRequest request) {
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

		this.manager = manager;
		this.request = request;
	}

    /**
     * Matched only when an appUrl parameter is present, for both GET and POST.
     */
    @RequestMapping(path={"/{deviceId}/unlock"}, params={"appUrl"}, method={RequestMethod.POST,RequestMethod.GET})
    public String showUnlockDeviceScreen(
            @PathVariable("deviceId") @DeviceId long deviceId,
            @RequestParam(name = APP_URL) String appUrl,
            RedirectAttributes redirectAttrs
    ) {
        try {
            logger.debug("Request parameters contain a custom URL. Unlocking device and changing EWB");
            unlockDeviceAndChangeEwb(deviceId, appUrl);
        } catch (LoginException ex) {
            logger.trace("Logging out. Unlock device failed due to: {}", ex);
            // The flash attribute survives the redirect, so the logout page can show the connect
            // error code.
            redirectAttrs.addFlashAttribute("errorCode", "internal.connect");
            return "redirect:logout";
        }

        // Reached only after the manager call returned without error; the usual unlock screen
        // template for this device is then shown.
        return this.getUnlockDeviceScreenTemplate(deviceId);
    }

    @Override
	protected String showUnlockDeviceScreenWithAccount(final long deviceId, final boolean returning, String returnTo,
			Model model, RedirectAttributes redirectAttrs) {
		Optional<String> appButtonUrl = Optional.ofNullable(request.getParameter(APP_BUTTON_URL));
		if (appButtonUrl.isPresent()) {
			// The button URL is form-encoded into a query value, so "a b/c" becomes "a+b%2Fc".
			// Without encoding, characters such as & or ? in the URL would split the query.
			returnTo = "unlock?appUrl=" + URLEncoder.encode(appButtonUrl.get(), StandardCharsets.UTF_8);
		}
		// With no appButtonUrl, the caller's returnTo is passed through unchanged.
		return super.showUnlockDeviceScreenWithAccount(deviceId, returning, returnTo, model, redirectAttrs);
	}

	/**
	 * Unlock the device to the MFD native screen.
	 */
	@Override
	protected void unlockDevice(final long deviceId, final Model model) throws LoginException {
		try {
			manager.unlockDeviceToNativeScreen(deviceId);
		} catch (ToshibaConnectException e) {
			// Only the message is carried over; the original exception is not attached as a cause.
			throw new LoginException(e.getMessage());
		}
	}

	/**
	 * Applies the same wrapping as unlockDevice, and is used by the appUrl mapping.
	 */
	private void unlockDeviceAndChangeEwb(final long deviceId, final String url) throws LoginException {
        try {
            manager.unlockDeviceAndChangeEwb(deviceId, url);
        } catch (ToshibaConnectException e) {
            throw new LoginException(e.getMessage());
        }
    }
}
