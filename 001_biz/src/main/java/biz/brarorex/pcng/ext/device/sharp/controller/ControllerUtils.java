/*
 * Static helpers that let controllers reach per-request and application-wide services. They return
 * the Sharp device session named by the request's DeviceId parameter, the SharpManager and
 * ExtDeviceIntegrationAPI beans from the Spring web application context, and the shared
 * ControllerStore. isStartWithCard combines the per-device start-with-card setting with the
 * device's card-login option, and escapeHtml prepares text for HTML output.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.AuthenticationOptions;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ControllerUtils
{

    public static SharpDeviceSession getDeviceSession(final HttpServletRequest request, final ServletContext servletContext)
    {
        final String deviceID = request.getParameter("DeviceId");
        // A missing, empty or whitespace-only DeviceId fails at once with ApplicationException,
        // without looking up a session.
        if (StringUtils.isBlank(deviceID))
        {
            throw new ApplicationException("DeviceId not in request");
        }
        return getSharpManager(servletContext).getSharpDeviceSession(deviceID);
    }

    public static SharpManager getSharpManager(final ServletContext servletContext)
    {
        // Beans are looked up by name on every call. The Spring context must therefore define
        // "sharpManager" here, and "extDeviceIntegrationAPI" below, with these types, or the cast
        // fails.
        final ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (SharpManager) applicationContext.getBean("sharpManager");
    }

    public static ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI(final ServletContext servletContext)
    {
        final ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (ExtDeviceIntegrationAPI) applicationContext.getBean("extDeviceIntegrationAPI");
    }

    public static ControllerStore getControllerStore()
    {
        return ControllerStore.getInstance();
    }


    public static boolean isStartWithCard(final HttpServletRequest request, final ServletContext servletContext)
    {
      final ExtDeviceIntegrationAPI api = ControllerUtils.getExtDevicesIntegrationAPI(servletContext);
      final SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(request, servletContext);
      final SharpManager sharpManager = ControllerUtils.getSharpManager(servletContext);
      final AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

      String startWithCardText = sharpManager.getDeviceConfig(deviceSession, "ext-device.sharp_osa.start-with-card");
      // Any value whose trimmed, lower-cased form starts with "y" counts as enabled. So "Yes", "
      // y" and "yes please" all turn it on, while "N", "true" or an empty string do not.
      boolean configStartWithCard = startWithCardText.trim().toLowerCase().startsWith("y");
      // Both conditions must hold: the device setting asks to start with card, and the
      // authentication options allow card login.
      return configStartWithCard && authenticationOptions.isAllowLoginByCard();
    }

    public static String escapeHtml(final String raw)
    {
        // Null and empty input are returned unchanged; for other input, "a<b" becomes "a&lt;b".
        if (StringUtils.isEmpty(raw))
        {
            return raw;
        }
        // "&" must be replaced first. Otherwise the "&" in entities added later would be escaped
        // again, and "<" would become "&amp;lt;" instead of "&lt;".
        return raw.replace("&", "&amp;")
                .replace("'", "&apos;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }


}
