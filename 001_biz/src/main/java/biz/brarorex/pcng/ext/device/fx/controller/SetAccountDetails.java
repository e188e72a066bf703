/*
 * Stores the comment and invoice choices from the account details page in the device session. It
 * then redirects back to selectaccount with the same account id, where the stored values let the
 * transaction start.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/setaccountdetails")
public class SetAccountDetails extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(SetAccountDetails.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId, @QueryParam("id") final long id, @QueryParam("comment") @Nullable final String comment,
                          @QueryParam("invoiced") @Nullable final Boolean invoiced) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, id, comment, invoiced));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession,
                             final RequestModel request, final long id, @Nullable final String comment, @Nullable final Boolean invoiced) {
        logger.debug("> setaccountdetails");

        logger.debug("-- username={}, id={}, comment={}, invoiced={}",
                deviceSession.getLoggedInUsername(), id, comment, invoiced);

        // A null parameter leaves the stored value unchanged, while an empty comment string is
        // still stored.
        if (comment != null) {
            deviceSession.setComment(comment);
        }

        if (invoiced != null) {
            deviceSession.setInvoiced(invoiced);
        }

        // Back in selectaccount, a stored comment or invoice value skips the details step for this
        // account.
        return getRedirectDispatcher("selectaccount?id=" + id);
    }
}
