package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.util.Formatter;

import com.papercut.server.lang.ext.device.HeldPrintJob;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to show the details of a single held job.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/printjob")
public class PrintJob extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(PrintJob.class);

  /**
   * shows the details for a held job.
   * 
   * @param deviceId
   *          the device id
   * @param jobId
   *          the job event id of the held job
   * 
   * @return The dispatcher.
   */
  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId, @QueryParam("jobId") final String jobId) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, jobId));
  }

  private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request,
      String jobId) {
    logger.debug("> printjob");
    logger.debug("-- jobId={}", jobId);

    try {
      String username = getLoggedInUsername(deviceSession, true);

      List<HeldPrintJob> matchingJobs = new Vector<HeldPrintJob>();
      //NB: This is arbitrary paging
      List<HeldPrintJob> jobs = xeroxManager.getExtDevAPI()
          .getHeldPrintJobs(deviceSession.getDeviceId(), username, 0, 500);

      // locate the requested job
      for (HeldPrintJob job : jobs) {
        // the job event id identifies the print job
        if (job.getJobEventId()
            .equals(jobId)) {
          matchingJobs.add(job);
        }
      }

      // With no match, getFirst throws and the catch below logs it, so the page renders without
      // job details. If several jobs match, the first is used.
      HeldPrintJob job = matchingJobs.getFirst();

      request.put("clientMachine", job.getClientMachine());
      // Names longer than 40 characters are cut to 37 plus "...".
      request.put("documentName", (StringUtils.abbreviate(job.getDocumentName(), 40)));
      request.put("formattedCost", job.getFormattedJobCost());
      request.put("printedByUser", job.getPrintedByUser());
      request.put("printJobId", job.getJobEventId());
      request.put("pages", Integer.valueOf(job.getTotalPages()));
      request.put("time", Formatter.formatStandardTime(job.getTime(), null));
    }
    catch (Exception ex) {
      logger.error("Listing held jobs failed", ex);
    }

    // Set whether or not the job lookup succeeded.
    if (deviceSession.isShowCostOnRelease()) {
      request.put("show_cost", "");
    }

    return getRequestDispatcher("printJob.jsp", request);
  }
}
