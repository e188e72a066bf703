/*
 * Serves the device browser's entry page, which withDevice redirects to when there is no session
 * or a request fails. It looks the session up itself rather than through withDevice, so it can
 * still answer when no session exists. With a session, it clears the login, stores the colour
 * depth and, if the device is enabled, redirects to login or start. Every other outcome renders
 * init.jsp with a message key and parameters.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/init")
public class Init extends BaseHandler {

    private static final Logger logger = LoggerFactory.getLogger(Init.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") long deviceId,
            @DefaultValue("") @QueryParam("cardId") final String cardId,
            @DefaultValue("") @QueryParam("error") final String errMessage,
            @DefaultValue("") @QueryParam("colourDepth") final String colorDepthIn,
            @QueryParam("checkConnection") boolean checkConnection) {

        // A connectivity probe gets a bare 200 before any model is built or session touched. A
        // missing checkConnection parameter binds to false.
        if (checkConnection) {
            // Device is calling init for connectivity check
            return Response.ok().build();
        }

        // Built before the try so the catch block can still fill it in and render it.
        // createBaseRequestModel logs its own setup errors and may leave the model partial.
        final RequestModel request = createBaseRequestModel(deviceId);

        String origThreadName = Thread.currentThread().getName();
        try {
            // Set thread name so it shows up in device logs.
            if (logger.isDebugEnabled()) {
                // The thread is renamed only while debug logging is on. The finally block restores
                // the original name so the label does not outlive this request.
                Thread.currentThread().setName("fx-" + deviceId + "-" + _httpRequest.getRemoteAddr() + " " + origThreadName);
            }

            logger.debug("> init: id={}, cardId={}, errMessage={} - requested by: {}",
                    deviceId,
                    cardId,
                    errMessage,
                    _httpRequest.getRemoteAddr());

            // An error passed back through withDevice's init?error= redirect is shown with the
            // device status. It returns early, without looking up or resetting the session.
            if (StringUtils.isNotBlank(errMessage)) {
                request.put("messageKey", "Activator.error");
                request.put("messageParams", new String[]{errMessage, getDeviceStatusString(deviceId)});
                return getRequestDispatcher("init.jsp", request);
            }

            // Get the DeviceSession associated with the Xerox device ID
            FujiXeroxManager xeroxManager = getFXManager();
            final DeviceSession deviceSession = xeroxManager.getAndValidateDeviceSession(deviceId);
            if (deviceSession != null) {
                // Start again from a logged out session
                logger.debug("deviceSession: {}", deviceSession);
                deviceSession.clearLogin();

                // Set the users colour setting on the Device Session.
                // Defaults to 8bit unless 16bit was requested.
                DeviceSession.ColorDepth colorDepth = DeviceSession.ColorDepth.Color8bit;
                // Only the exact value 16bit selects 16-bit colour. For example, 16BIT, 24bit or
                // an empty parameter all keep the 8-bit default.
                if (StringUtils.isNotBlank(colorDepthIn) && colorDepthIn.equals("16bit")) {
                    colorDepth = DeviceSession.ColorDepth.Color16bit;
                }
                logger.debug("Color depth: {} from param {}", colorDepth, colorDepthIn);
                deviceSession.setColorDepth(colorDepth);

                // An enabled device gets a 307 redirect whose relative Location resolves against
                // this URL, so /device/fx/ui/42/init goes to /device/fx/ui/42/start. A disabled
                // device stays on init.jsp with a message.
                boolean enabled = xeroxManager.getExtDevAPI().isDeviceEnabled(deviceId);
                if (enabled) {
                    if (StringUtils.isNotBlank(cardId)) {
                        // A card was already given, so go straight to login
                        // with it instead of waiting for the user to swipe.
                        return getRedirectDispatcher("login?cardNo=" + cardId);
                    } else {
                        return getRedirectDispatcher("start");
                    }
                } else {
                    request.put("messageKey", "Activator.deviceDisabled");
                    return getRequestDispatcher("init.jsp", request);
                }

            } else {
                logger.debug("deviceSession: not found, waiting...");

                // Without a session, the message is chosen in this order: device unknown to the
                // server, then not licensed, otherwise not started. The latter two include the
                // trimmed device name, and the last also includes the current status.
                if (getExtDeviceManager().getExtDeviceDefinition(deviceId) == null) {
                    request.put("messageKey", "Activator.noDeviceOnServer");
                } else if (xeroxManager.getExtDevAPI().isDeviceNotLicensed(deviceId)) {
                    request.put("messageKey", "Activator.deviceNotLicensed");
                    request.put("messageParams", new String[]{
                        StringUtils.trimToEmpty(getDeviceName(deviceId))
                    });
                } else {
                    request.put("messageKey", "Activator.deviceNotStarted");
                    request.put("messageParams", new String[]{
                        StringUtils.trimToEmpty(getDeviceName(deviceId)),
                        getDeviceStatusString(deviceId)
                    });
                }
                return getRequestDispatcher("init.jsp", request);
            }

        } catch (Throwable ex) {
            // Any failure is rendered on init.jsp with the exception message rather than
            // redirected, so errors here do not loop back through init.
            request.put("messageKey", "Activator.error");
            request.put("messageParams", new String[]{ex.getMessage(), getDeviceStatusString(deviceId)});

            // Unhandled error occurred
            logger.error("Error handling request for device ID: {}, IP: {}. {}", deviceId, _httpRequest.getRemoteAddr(), ex.getMessage(), ex);
            return getRequestDispatcher("init.jsp", request);
        } finally {
            if (logger.isDebugEnabled()) {
                Thread.currentThread().setName(origThreadName);
            }
        }
    }

    /**
     * Formats the device's status using getUserLocale. That is the device's configured language
     * unless it is blank or DEFAULT; otherwise it falls back to the request locale, then the
     * system default, then the JVM default.
     */
    String getDeviceStatusString(long deviceId) {
        ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(deviceId);
        return status.getDisplayStringWithDetails(getUserLocale(deviceId));
    }

}
