/*
 * Looks up a shared account from a code typed by the logged-in user and returns the account's
 * numeric id as a plain string, or an empty body when nothing usable is found. The GET entry point
 * passes control to safeGet through withDevice, which supplies the manager, the session and the
 * request model.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/accountbycode")
public class AccountByCode extends BaseHandler {

  private static final Logger logger = LoggerFactory.getLogger(AccountByCode.class);

  @GET
  @Produces("application/json;charset=UTF-8")
  public Response doGet(@PathParam("device_id") final long deviceId,
                        @QueryParam("code") final String code) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, code));
  }

  private Response safeGet(final FujiXeroxManager xeroxManager,
                           final DeviceSession deviceSession,
                           final BaseHandler.RequestModel request,
                           String code) {
    logger.debug("> accountbycode");

    try {
      String username = getLoggedInUsername(deviceSession, true);
      logger.debug("-- username={}", username);

      String accountId = null;
      logger.debug("-- code={}", code);

      SharedAccount account = xeroxManager.getExtDevAPI().getSharedAccountByFullCode(_deviceId, username, code);
      // A disabled account is treated like a missing one, so the caller gets an empty body either
      // way. An enabled account with id 42 yields the body "42".
      if (account != null && account.isEnabled()) {
        logger.debug("-- account={}", account);
        accountId = String.valueOf(account.getAccountId());
      }

      return Response.ok(accountId == null ? "" : accountId).build();
    } catch (Exception ex) {
      logger.error("Account selection failed", ex);
      // Any failure, including one from the login lookup, also yields an empty 200 response rather
      // than an error status, so the client cannot tell a failure from no match.
      return Response.ok("").build();
    }
  }

}
