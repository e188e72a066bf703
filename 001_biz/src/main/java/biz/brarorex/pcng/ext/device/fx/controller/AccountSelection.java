/*
 * Prepares the account selection page for the logged-in user. It marks which selection modes the
 * user's options allow, adds an optional starting tab and a back target, then forwards the request
 * model to accountSelection.jsp.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.UserDetails;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/accountselection")
public class AccountSelection extends BaseHandler {

  private static final Logger logger = LoggerFactory.getLogger(AccountSelection.class);

  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") final long deviceId) {
    return withDevice(deviceId, this::safeGet);
  }

  private Response safeGet(final FujiXeroxManager xeroxManager,
                           final DeviceSession deviceSession,
                           final RequestModel request) {
    logger.debug("> accountselection");

    String username = getLoggedInUsername(deviceSession, true);
    logger.debug("-- username={}", username);

    UserDetails userDetails = xeroxManager.getExtDevAPI().getUserDetails(deviceSession.getDeviceId(), username);
    if (userDetails.getAccountSelectionOptions().isPersonalAccountAllowed() ||
        userDetails.getAccountSelectionOptions().isSharedAccountFromListAllowed()) {
      // Only the presence of these keys matters; their values are empty. The list mode is offered
      // when either the personal account or list-based shared selection is allowed.
      request.put("list", "");
      logger.debug("-- list");
    }
    if (userDetails.getAccountSelectionOptions().isSharedAccountFromListAllowed()) {
      request.put("search", "");
      logger.debug("-- search");
    }
    if (userDetails.getAccountSelectionOptions().isSharedAccountWithCodeAllowed()) {
      request.put("code", "");
      logger.debug("-- code");
    }
    String initialTab = deviceSession.getAccountsInitialTab();
    if (StringUtils.isNotEmpty(initialTab)) {
      // The configured tab name is lowercased before it reaches the view, and it is left out when
      // it is null or empty.
      request.put("default_tab", initialTab.toLowerCase());
    }
    // The back target is "loginok" only when the device is a release station that shows release on
    // login; otherwise it is empty.
    request.put("backTarget", deviceSession.isReleaseStation() && deviceSession.isShowReleaseOnLogin() ? "loginok" : "");
    return getRequestDispatcher("accountSelection.jsp", request);
  }
}
