/*
 * Serves one page of the logged-in user's held print jobs as JSON for a device list screen. It
 * fetches up to 500 jobs in one call and works out the page count from pageSize. It then clamps
 * the requested page and turns each job on that page into a map, with a summary built from the
 * look-and-feel template. Any failure still yields a valid empty listing.
 */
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

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/releasejoblist")
public class ReleaseJobList extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseJobList.class);

    @GET
    @Produces("application/json;charset=UTF-8")
    public Response doGet(@PathParam("device_id") final long deviceId, @QueryParam("pageSize") final int pageSize, @QueryParam("page") @Nullable final Integer optionalPage) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, pageSize, optionalPage));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession, RequestModel response, final int pageSize, final Integer optionalPage) {
        logger.debug("> releasejoblist");

        try {
            String username = getLoggedInUsername(deviceSession, true);

            // fetch up to 500 held jobs at once and page them here
            List<HeldPrintJob> jobs = xeroxManager.getExtDevAPI().getHeldPrintJobs(deviceSession.getDeviceId(), username, 0, 500);
            // Ceiling division: 25 jobs with pageSize 10 gives 24/10+1 = 3 pages. With no jobs and
            // pageSize above 1, -1/pageSize truncates to 0, so pages is 1.
            int pages = (jobs.size() - 1) / pageSize + 1;

            // A missing page means the first page. A given page is clamped into 0..pages-1, so
            // page 7 of 3 pages becomes 2 and -1 becomes 0.
            int page = (optionalPage == null)
                    ? 0
                    : Math.min(pages - 1, Math.max(0, optionalPage));
            logger.debug("-- pageSize={}, pages={}, page={}", pageSize, pages, page);

            // The end index is capped at the list size: page 2 of 25 jobs at size 10 is
            // subList(20, 25), five jobs.
            List<HeldPrintJob> pageJobs = jobs.subList(page * pageSize, Math.min(jobs.size(), (page + 1) * pageSize));

            List<Map<String, Object>> jobArray = new Vector<>();
            for (HeldPrintJob job : pageJobs) {
                Map<String, Object> jsonJob = new HashMap<>();
                String template = deviceSession.getLookAndFeel().getReleaseListFormat();
                jsonJob.put("summary", getJobSummary(job, template));
                jsonJob.put("pages", job.getTotalPages());
                jsonJob.put("clientMachine", job.getClientMachine());
                // Abbreviation keeps the name at 100 characters or fewer, ending in "..." when
                // cut; the summary still uses the full name.
                jsonJob.put("documentName", StringUtils.abbreviate(job.getDocumentName(), 100));
                jsonJob.put("formattedCost", job.getFormattedJobCost());
                jsonJob.put("printedByUser", job.getPrintedByUser());
                jsonJob.put("printJobId", job.getJobEventId());
                jsonJob.put("time", Formatter.formatStandardTime(job.getTime(), null));

                jobArray.add(jsonJob);
            }

            response.put("jobs", jobArray);
            response.put("page", page);
            response.put("pages", pages);
        } catch (Exception ex) {
            logger.error("Held jobs listing failed", ex);

            // Still answer with a listing that has no jobs
            response.put("jobs", new Vector<Map<String, Object>>());
            response.put("page", 0);
            response.put("pages", 1);
        }

        // The same model is returned as the JSON body on both the normal and the failure path.
        return Response.ok(response).build();
    }

    /**
     * Replaces each placeholder in the template with the job's value; for "%document% (%pages%)"
     * and a 3-page "report.pdf" it gives "report.pdf (3)". %time% uses the default locale's short
     * time format, not the formatter used for the time field.
     */
    private static String getJobSummary(HeldPrintJob job, String template) {
        return StringUtils.replaceEach(template,
                new String[]{"%document%", "%user%", "%pages%", "%time%", "%cost%", "%client%"},
                new String[]{job.getDocumentName(), job.getPrintedByUser(),
                        String.valueOf(job.getTotalPages()),
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(job.getTime()),
                        job.getFormattedJobCost(), job.getClientMachine()
                });
    }

}
