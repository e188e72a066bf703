/*
 * Builds the device UI start screen, where a user picks a way to log in. The inherited withDevice
 * helper hands safeGet the manager, device session and request model. safeGet clears any login on
 * the session, flags each enabled login method in the request model and counts those other than
 * card swipe. If exactly one counted method exists and it is username or ID number, it redirects
 * straight to that login page; otherwise it renders start.jsp with a welcome message.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.AuthenticationOptions;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/start")
public class Start extends BaseHandler
{
    private static final Logger logger;

    static
    {
        logger = LoggerFactory.getLogger(Start.class);
    }

    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response doGet(@PathParam("device_id") long deviceId)
    {
        return withDevice(deviceId, this::safeGet);
    }

    private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request)
    {
        Response targetPage;
        logger.debug("> start");

        // clear current login state
        deviceSession.clearLogin();

        // Counts auto login, username/password and ID number; card swipe is tracked apart in
        // allowCard and never adds to this count.
        var optionCount = 0;
        AuthenticationOptions authModes = deviceSession.getAuthenticationOptions();
        boolean allowCard;
        if (authModes.isEnableAutoLogin())
        {
            request.put("autoLogin", "");
            optionCount++;
        }
        if (authModes.isAllowLoginByUsernamePassword())
        {
            request.put("username", "");
            optionCount++;
        }
        if (authModes.isAllowLoginById())
        {
            request.put("idNumber", "");
            optionCount++;
        }
        // Assigns and tests in one step so the card flag is kept for choosing the prompt text
        // below.
        if (allowCard = authModes.isAllowLoginByCard())
        {
            request.put("swipeCard", "");
        }
        // Auto login alone also gives a count of one but matches neither branch, so it falls
        // through to the start page.
        if (optionCount == 1 && authModes.isAllowLoginByUsernamePassword())
        {
            targetPage = getRedirectDispatcher("loginusername");  // pick default
        }
        else if (optionCount == 1 && authModes.isAllowLoginById())
        {
            targetPage = getRedirectDispatcher("loginidnumber");  // pick default
        }
        else
        {
            final var custom = deviceSession.getLookAndFeel().getCustomMessages().get("welcome");
            // A custom welcome text wins unless it is blank or the word DEFAULT in any letter
            // case.
            if (!StringUtils.isBlank(custom) && !"DEFAULT".equalsIgnoreCase(custom))
            {
                request.put("message", custom);
            }
            else
            {
                // Card only gives count 0 and swipeOnly; card plus auto login gives swipeOrSelect;
                // auto login alone gives pressButton; username plus ID number without card gives
                // selectMethod.
                final var instructs = allowCard ? optionCount == 0 ? "StartPrompt.swipeOnly" : "StartPrompt.swipeOrSelect" :
                                      optionCount == 1 ? "StartPrompt.pressButton" : "StartPrompt.selectMethod";
                request.put("message", Message.getString("StartPrompt.welcome1") + "\n\n" + Message.getString(instructs));
            }
            targetPage = getRequestDispatcher("start.jsp", request);
        }
        return targetPage;
    }
}
