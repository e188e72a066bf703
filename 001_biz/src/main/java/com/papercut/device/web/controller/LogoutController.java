/*
 * Logs the user out through one route that accepts GET and POST. The device-side hook runs first.
 * The UserSession is then cleared and a LogoutCompletedEvent is posted on the EventBus, and both
 * of these happen even when the hook throws. When the hook returns normally, the answer is a 302
 * redirect built by the overridable response().
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Logs the user out of the device pages and the device.
 */
public abstract class LogoutController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(LogoutController.class);

    protected LogoutController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @RequestMapping(path = "/{deviceId}/logout", method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<Void> logout(@PathVariable("deviceId") @DeviceId final long deviceId) {
        // The username is read here because the session is cleared below.
        logger.debug("Logging out user {} from device {}", userSession.getUsername(), deviceId);
        try {
            // Subclasses end the device's own session in this hook, while the user is still in
            // userSession.
            deviceLogout(deviceId);
        } finally {
            // The finally block clears the session and posts the event even if deviceLogout
            // throws. In that case the exception still leaves the method, and response() is not
            // reached.
            userSession.clear();
            eventBus.post(new LogoutCompletedEvent(deviceId));
        }
        return response();
    }

    /**
     * Ends the user's session on the device itself; the default does nothing.
     */
    protected void deviceLogout(final long deviceId) {
    }

    /**
     * The answer to the logout request: back to the login page.
     */
    protected ResponseEntity<Void> response() {
        // The Location header "login" is relative. A request to /7/logout is sent to /7/login with
        // status 302.
        return ResponseEntity.status(HttpStatus.FOUND).header(HttpHeaders.LOCATION, "login").build();
    }
}
