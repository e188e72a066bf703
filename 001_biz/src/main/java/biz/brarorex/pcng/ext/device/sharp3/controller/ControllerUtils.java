/*
 * Static helpers that controllers and the front servlet use to reach Spring beans through the
 * servlet context and to find the device session named by the request's DeviceId parameter. They
 * also decide whether login starts with a card, and they check the browser's User-Agent. When the
 * browser is unsupported, a helper prepares the shared controller that shows the
 * unsupported-browser message.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.sharp.BrowserConfigValidator;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ControllerUtils {
	
	public static SharpDeviceSession getDeviceSession(final HttpServletRequest request,
			ServletContext servletContext) {
		String deviceID = request.getParameter("DeviceId");
		// A missing, empty or whitespace-only DeviceId fails the whole request with an
		// ApplicationException, so every UI request must carry this parameter.
		if (StringUtils.isBlank(deviceID)) {
			throw new ApplicationException("DeviceId not in request");
		}
		return getSharpManager(servletContext).getSharpDeviceSession(deviceID);
	}

	public static SharpManager getSharpManager(ServletContext servletContext) {
		// Looks up the bean by the name "sharpManager" and casts it. The bean name must match the
		// Spring configuration.
		ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		return (SharpManager) ac.getBean("sharpManager");
	}
	
	public static ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI(ServletContext servletContext) {
		ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		return (ExtDeviceIntegrationAPI) ac.getBean("extDeviceIntegrationAPI");
	}
	
	public static ControllerStore getControllerStore() {
		return ControllerStore.getInstance();
	}
	
	public static boolean isStartWithCard(final HttpServletRequest request, final ServletContext servletContext) {
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI(servletContext);
        SharpDeviceSession deviceSession = getDeviceSession(request, servletContext);

        AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());
        String startWithCardText = api.getDeviceConfig(deviceSession.getSystemDeviceId(),
                "ext-device.sharp_osa.start-with-card");
        // The setting is trimmed and lowercased before the prefix test. For example, " Yes "
        // becomes "yes" and gives true, while "no" gives false. Card start also needs the
        // authentication options to allow card login, so both conditions must hold.
        boolean configStartWithCard = startWithCardText.trim().toLowerCase().startsWith("y");
        return (configStartWithCard && authenticationOptions.isAllowLoginByCard());
    }

    public static boolean isBrowserSupported(final HttpServletRequest request) {
        return BrowserConfigValidator.isValidBrowserConfig(
            BrowserConfigValidator.BrowserConfig.NET_FRONT,
            request.getHeader("User-Agent")
        );
    }

    public static UnsupportedBrowserMessageController getUnsupportedBrowserMessageController(final HttpServletRequest request) {
        // This is the single shared instance from the store. The localized message is set on it on
        // every call, before it is returned for dispatch.
        UnsupportedBrowserMessageController unsupportedBrowserMessageController = ControllerUtils.getControllerStore().getUnsupportedBrowserMessageController();
        unsupportedBrowserMessageController.setupMessage(
            request,
            Messages.getString(request, "IndexController.unsupportedBrowserConfigMessage")
        );
        return unsupportedBrowserMessageController;
    }
}
