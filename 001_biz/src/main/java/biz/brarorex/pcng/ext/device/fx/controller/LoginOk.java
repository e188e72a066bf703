/*
 * Runs after a successful login and redirects the device UI either to the print release page or to
 * the copier page. isPrintRelease, which other classes in the package can also call, decides
 * which: the session must be a release station set to show release on login. When
 * release-all-on-login is also enabled for the user, the release page is shown only if held jobs
 * remain.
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

/**
 * This class is called after a successful login.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/loginok")
public class LoginOk extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(LoginOk.class);

  /**
   * @param deviceId
   *          the device id
   * @return The dispatcher.
   */
  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds));
  }

  /**
   * @param xeroxManager
   * @param deviceSession
   * @return The dispatcher.
   */
  private Response safeGet(final FujiXeroxManager xeroxManager, DeviceSession deviceSession) {
    logger.debug("> loginok");

    return getRedirectDispatcher(isPrintRelease(xeroxManager, deviceSession) ? "printrelease" : "usecopier");
  }

  static boolean isPrintRelease(final FujiXeroxManager xeroxManager, DeviceSession deviceSession) {

    // Both session flags must be true; otherwise the result is false without looking at jobs.
    boolean printReleaseConfigured = deviceSession.isReleaseStation() && deviceSession.isShowReleaseOnLogin();
    // This is asked for the user already stored in the session, so a user must be logged in first.
    boolean autoReleaseConfigured = xeroxManager.getExtDevAPI()
        .isReleaseAllOnLoginEnabled(deviceSession.getDeviceId(), deviceSession.getLoggedInUsername());

    logger.debug("-- printReleaseConfigured={}, autoReleaseConfigured={}", printReleaseConfigured, autoReleaseConfigured);

    if (printReleaseConfigured) {
      if (!autoReleaseConfigured) {
        return true;
      }

      // Auto-release is on here, so the job summary is checked; an empty queue means the release
      // page would have nothing to show.
      if (xeroxManager.getExtDevAPI()
          .getHeldPrintJobsSummary(deviceSession.getDeviceId(), deviceSession.getLoggedInUsername())
          .hasJobs()) {
        return true;
      }

      logger.debug("-- printRelease skipped - no jobs to release");
    }

    return false;
  }
}
