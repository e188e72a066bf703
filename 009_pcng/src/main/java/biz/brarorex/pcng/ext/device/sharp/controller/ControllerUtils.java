package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SharpManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * General utility functions to help controllers perform their work.
 * 
 */
public class ControllerUtils
{

  /**
   * Extracts the SharpDeviceSession from the HTTP request.
   * 
   * @param request
   * @param servletContext
   * @return Session from request.
   * @throws ApplicationException
   *           when the request carries no DeviceId.
   */
  public static SharpDeviceSession getDeviceSession(
      HttpServletRequest request, ServletContext servletContext)
  {
    // The manager is looked up before the DeviceId check, so a missing ID still touches the
    // servlet context first.
    SharpManager sharpManager = SharpManagerImpl.getInstance(servletContext);

    String deviceID = request.getParameter("DeviceId");

    // Null, empty and whitespace-only IDs are all rejected.
    if (StringUtils.isBlank(deviceID)) {
      throw new ApplicationException("DeviceId not in request");
    }

    return sharpManager.getSharpDeviceSession(deviceID);
  }

  /**
   * Returns the SharpManager for the servlet context.
   * 
   * @param servletContext
   * @return SharpManager
   */
  public static SharpManager getSharpManager(ServletContext servletContext)
  {
    return SharpManagerImpl.getInstance(servletContext);
  }

  /**
   * Gets access to the ExtDevicesIntegrationAPI.
   * 
   * @param servletContext
   * @return The API object
   */
  public static ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI(
      ServletContext servletContext)
  {
    // Needs the root Spring web application context registered for this servlet context, and a
    // bean named "extDeviceIntegrationAPI" within it.
    ApplicationContext ac =
        WebApplicationContextUtils.getWebApplicationContext(servletContext);
    ExtDeviceIntegrationAPI r =
        (ExtDeviceIntegrationAPI) ac.getBean("extDeviceIntegrationAPI");

    return r;
  }

  /**
   * Returns the ControllerStore. This is a convenience method to avoid having
   * to refer directly to ControllerStore throughout the code.
   * 
   * @return ControllerStore.
   */
  public static ControllerStore getControllerStore()
  {
    return ControllerStore.getInstance();
  }

  /**
   * True only when the device config starts with "y" and the device also allows card login. Throws
   * ApplicationException when the request has no DeviceId.
   */
  public static boolean isStartWithCard(HttpServletRequest request,
      ServletContext servletContext)
  {
    ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI(servletContext);

    SharpDeviceSession deviceSession = 
        getDeviceSession(request, servletContext);
    
    AuthenticationOptions authenticationOptions =
        api.getAuthenticationOptions(deviceSession.getSystemDeviceId());
    
    String startWithCardText = api.getDeviceConfig(
        deviceSession.getSystemDeviceId(), "ext-device.sharp_osa.start-with-card");
    
    // Case-insensitive after trimming: " Yes" gives true, "no" or "" gives false.
    boolean configStartWithCard =
        startWithCardText.trim().toLowerCase().startsWith("y");
    
    boolean startWithCard = configStartWithCard
        && authenticationOptions.isAllowLoginByCard();

    return startWithCard;
  }
  
  public static String escapeHtml(String raw)
  {
    // Null and empty input are returned unchanged.
    if (StringUtils.isEmpty(raw)) {
      return raw;
    }
    
    // Ampersands first, so the entities added below are not escaped again.
    return raw
      .replaceAll("&", "&amp;")
      .replaceAll("'", "&apos;")
      .replaceAll("<", "&lt;")
      .replaceAll(">", "&gt;")
      .replaceAll("\"", "&quot;");
  }

}
