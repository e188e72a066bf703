/*
 * Renders printRelease.jsp for a device's release screen. It copies the session's display switches
 * into the request model and marks whether the user arrived with a transaction already open.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/printrelease")
public class PrintRelease extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(PrintRelease.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId) {
        return withDevice(deviceId, this::safeGet);
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession, RequestModel request) {
        logger.debug("> printrelease");
        // The copier flag is true only when the device is a copier and release is shown at login;
        // if either is false, it is false.
        request.put("use_copier", deviceSession.isCopier() && deviceSession.isShowReleaseOnLogin());
        request.put("show_cost",deviceSession.isShowCostOnRelease());
        request.put("show_release_all", deviceSession.isShowReleaseAll());

        if (deviceSession.getCurrentTxn() != null) {
            logger.debug("-- user '{}' - in app print release", deviceSession.getLoggedInUsername());
            // Only the presence of this key matters to the page, since its value is an empty
            // string; it is absent when no transaction is open.
            request.put("in_app", "");
        } else {
            logger.debug("-- user '{}' - in auth print release", deviceSession.getLoggedInUsername());
        }

        return getRequestDispatcher("printRelease.jsp", request);
    }
}
