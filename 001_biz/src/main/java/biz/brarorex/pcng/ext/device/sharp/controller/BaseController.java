package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Each screen is a controller. processRequest handles a submitted form and names the next
 * controller, and setup prepares the page before it is shown.
 */
public abstract class BaseController {

    public static final String DEFAULT_URL_PREFIX = "/device/sharp_osa/ui/";

    /**
     * This method should process any input, then compute and return the
     * appropriate controller to transition to.
     * 
     * @return The controller to transition to
     */
    public abstract BaseController processRequest(HttpServletRequest request, HttpServletResponse response);

    /**
     * This method should setup the form (i.e. request) for the upcoming
     * template. It may, optionally, transition to another controller.
     * 
     * @return May return a non-null instance of a {@link BaseController} to
     *         transition to that one, or null to stay on this page
     */
    public abstract BaseController setup(HttpServletRequest request, HttpServletResponse response);

    /**
     * The page name of the current controller, relative to
     * {@link #DEFAULT_URL_PREFIX}.
     * 
     * @return page name, or null
     */
    public abstract String getPageName();

    /**
     * Returns the URL of the page the controller wants to use, i.e. the page
     * name prefixed with DEFAULT_URL_PREFIX.
     * 
     * @return the page URL
     */
    public String getPageURL() {
        // A null page name gives the prefix followed by the text "null".
        return DEFAULT_URL_PREFIX + getPageName();
    }

    protected SharpDeviceSession getDeviceSession(HttpServletRequest request) {
        return ControllerUtils.getDeviceSession(request, getServletContext());
    }

    protected SharpManager getSharpManager() {
        return ControllerUtils.getSharpManager(getServletContext());
    }

    /**
     * Every helper below reads this context, so it must be set before any of them is used.
     */
    public ServletContext getServletContext() {
        return _servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        _servletContext = servletContext;
    }

    /**
     * Performs logout of the current device session.
     */
    protected void performLogout(HttpServletRequest request) {
        SharpDeviceSession deviceSession = getDeviceSession(request);
        // The logout itself is handed to SharpManager for this device session.
        getSharpManager().handleLogout(deviceSession);
    }

    public ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI() {
        return ControllerUtils.getExtDevicesIntegrationAPI(getServletContext());
    }

    public ControllerStore getControllerStore() {
        // All controllers share the single ControllerStore instance.
        return ControllerStore.getInstance();
    }

    private ServletContext _servletContext;

}
