package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to record the device time on the current transaction of a device session.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/logtime")
public class LogTime extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(LogTime.class);

  /**
   * logs the device time for the current device session.
   * 
   * @param deviceId
   *          the device id
   * @param time
   *          the device time
   * @return The dispatcher.
   */
  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId, @QueryParam("time") final long time) {
    // If the time query parameter is absent, JAX-RS binds the primitive as 0. The time is recorded
    // only when a transaction is open; otherwise a warning is logged. OK is returned either way.
    return withDevice(deviceId, (xm, ds, model) -> {
      logger.debug("> logtime: username={}", ds.getLoggedInUsername());
      DeviceSession.TxnWrapper txn = ds.getCurrentTxn();
      if (txn != null) {
        txn.logDeviceTime(time);
      }
      else {
        logger.warn("no txn when setting device time");
      }

      return Response.ok().build();
    });
  }
}
