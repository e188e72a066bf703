/*
 * Base class for the Sharp device UI controllers. Each subclass names its JSP page, prepares it in
 * setup and handles form submission in processRequest, both returning the next controller or null.
 * The helpers for the device session, manager, integration API and logout all resolve through the
 * stored servlet context, so setServletContext must be called before any of them is used.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SharpManagerImpl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseController {

    public static final String DEFAULT_URL_PREFIX = "/device/sharp_osa/ui/";
    private ServletContext _servletContext;

    public abstract BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response);

    public abstract BaseController setup(HttpServletRequest request,
            HttpServletResponse response);

    public abstract String getPageName();

    public String getPageURL() {
        // For example, the page name "accountselectionlonglist.jsp" gives
        // "/device/sharp_osa/ui/accountselectionlonglist.jsp".
        return DEFAULT_URL_PREFIX + getPageName();
    }

    protected SharpDeviceSession getDeviceSession(HttpServletRequest request) {
        return ControllerUtils.getDeviceSession(request, getServletContext());
    }

    protected SharpManager getSharpManager() {
        return ControllerUtils.getSharpManager(getServletContext());
    }

    public ServletContext getServletContext() {
        return _servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this._servletContext = servletContext;
    }

    /**
     * Gets the manager instance for the servlet context and hands it the current device session to
     * log out. The calling controllers then return the index controller.
     */
    protected void performLogout(HttpServletRequest request) {
        SharpManager sharpManager = SharpManagerImpl
                .getInstance(getServletContext());

        SharpDeviceSession deviceSession = getDeviceSession(request);
        sharpManager.handleLogout(deviceSession);
    }

    public ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI() {
        return ControllerUtils.getExtDevicesIntegrationAPI(getServletContext());
    }

    public ControllerStore getControllerStore() {
        return ControllerStore.getInstance();
    }

}
