/*
 * Decides how the logged-in user's copier job is charged and redirects to the matching page. It
 * reads the user's account selection options through the external device API and stops with an
 * error when no account of any kind may be used. Otherwise it redirects to selectaccount with no
 * id for the personal account, to selectaccount with the auto-charged shared account's id, or to
 * the accountselection list.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.UserDetails;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/usecopier")
public class UseCopier extends BaseHandler
{
    private static final Logger logger;

    static
    {
        logger = LoggerFactory.getLogger(UseCopier.class);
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
        logger.debug("> usecopier");

        var username = getLoggedInUsername(deviceSession, true);
        logger.debug("-- username={}", username);

        UserDetails userDetails = xeroxManager.getExtDevAPI().getUserDetails(deviceSession.getDeviceId(), username);

        boolean chargeToPersonal;
        // Any of list choice, code entry or an auto-charged shared account makes a shared charge
        // possible.
        final var canChargeShared =
                userDetails.getAccountSelectionOptions().isSharedAccountFromListAllowed() ||
                        userDetails.getAccountSelectionOptions().isSharedAccountWithCodeAllowed() ||
                        userDetails.getAccountSelectionOptions().getAutoChargedSharedAccount() != null;

        // Neither personal nor shared charging is allowed, so there is nothing to select and the
        // ApplicationException ends the request.
        if (!userDetails.getAccountSelectionOptions().isPersonalAccountAllowed() && !canChargeShared)
        {
             throw new ApplicationException("no account selection choice");
        }
        // Personal is chosen automatically only when it is the sole option; for example, personal
        // plus shared-from-list gives false here and leads to the accountselection page.
        chargeToPersonal = userDetails.getAccountSelectionOptions().isPersonalAccountAllowed() &&
                !canChargeShared;

        if (chargeToPersonal)
        {
            logger.debug("auto charge to personal account");
            targetPage = getRedirectDispatcher("selectaccount"); // select default
        }
        else if (userDetails.getAccountSelectionOptions().getAutoChargedSharedAccount() != null)
        {
            logger.debug("auto charge to shared account");
            // Reached when a shared account is auto-charged; this wins even if personal charging
            // is also allowed, since canChargeShared is then true.
            targetPage = getRedirectDispatcher("selectaccount?id=" +
                    userDetails.getAccountSelectionOptions().getAutoChargedSharedAccount().getAccountId()); // select a shared account automatically
        }
        else
        {
            logger.debug("show account selection");
            targetPage = getRedirectDispatcher("accountselection");
        }
        return targetPage;
    }
}
