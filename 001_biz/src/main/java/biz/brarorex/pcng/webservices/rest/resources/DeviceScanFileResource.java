/*
 * Serves device-facing scan endpoints: a GET that returns a PNG icon chosen by scan action
 * category, and a POST that streams a scanned file from a device into an existing scan job. The
 * POST first requires the job to be in NEW status, then hands the stream to the device integration
 * API, always drains and closes the stream, and turns the integration result into a small
 * success/errorMsg map. Failures on either path reach the device as 403 Forbidden, and attach
 * failures are also written to the application log with the device's display name.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.ForceChunkingFeature;

import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.ScanStatusEnum;

import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Resource
@Path(DeviceScanFileResource.PATH)
public class DeviceScanFileResource {

    public static final String PATH = "/device/scan-file";

    public static final String ICON_NAME = "icon";
    /**
     * Resolves to /device/scan-file/icon, the prefix of the icon endpoint below.
     */
    public static final String ICON_PATH = PATH + "/" + ICON_NAME;

    private static final Logger logger = LoggerFactory.getLogger(DeviceScanFileResource.class);

    @Inject
    private ServletContext servletContext;

    @Inject
    private ScanJobManager scanJobManager;

    @Inject
    private ApplicationLogManager applicationLogManager;

    @Inject
    private ExtDeviceManager extDeviceManager;

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/icon/{scanActionType}")
    public Response getScanActionIcon(@PathParam("scanActionType") final String scanActionType) {

        logger.debug("Handling scan action icon retrieval for type: {}", scanActionType);

        String imageName;

        try {
            // The category checks run in a fixed order (email, copy, fax, cloud) and the first
            // match wins; a type in none of them gets icon-custom.png.
            ScanActionTypeEnum scanActionTypeEnum = ScanActionTypeEnum.getEnum(scanActionType);
            if (ScanActionTypeEnum.isEmailAction(scanActionTypeEnum)) {
                imageName = "icon-email.png";
            } else if (ScanActionTypeEnum.isCopyAction(scanActionTypeEnum)) {
                imageName = "icon-folder.png";
            } else if (ScanActionTypeEnum.isFaxAction(scanActionTypeEnum)) {
                imageName = "icon-fax.png";
            } else if (ScanActionTypeEnum.isCloudAction(scanActionTypeEnum)) {
                imageName = "icon-cloud.png";
            } else {
                imageName = "icon-custom.png";
            }

            logger.debug("Using icon image of: {}", imageName);

            // Images are read from /images on the classpath; any exception while resolving the
            // type or reading the image is turned into 403 rather than a server error.
            URL url = getClass().getResource("/images/" + imageName);
            logger.debug("Access icon image of: {}", url);
            return Response.ok().entity(IOUtils.toByteArray(url)).build();
        } catch (Exception e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Attaches the streamed file to the given scan job. Responses are sent chunked and are not cached.
     *
     * @param deviceId the id of the device sending the file
     * @param scanJobId the id of the scan job the file belongs to
     * @param input the posted file content
     * @return the result map with a "success" flag and an optional "errorMsg"
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/stream/{deviceId}/{scanJobId}")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    @ForceChunkingFeature.ForceChunking
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Map<String, Object> stream(@PathParam("deviceId") final String deviceId, @PathParam("scanJobId") final String scanJobId, final InputStream input) {
        // Runs before the body is examined, so a job that is not NEW is refused with 403 whether
        // or not content was posted.
        checkPermissions(scanJobId);

        if (input != null) {
            logger.debug("Handling stream from device id {}, scan job id: {}", deviceId, scanJobId);

            boolean success = true;
            String errMsg = null;

            IntegratedScanResponse response;
            try {
                try {
                    // The integration API consumes the stream. Any exception it throws is logged
                    // to both the server log and the application log, then sent as 403, but only
                    // after the finally block below has drained and closed the stream.
                    response = getExtDeviceIntegrationAPI().integratedScanJobAttachFile(scanJobId, input);
                } catch (Exception e) {
                    logger.error("Unable to attach new file for scan job id {}, exception: {}", scanJobId, e);
                    // The display name is needed only for the application log entry and is empty
                    // when the id is not numeric or the device is unknown.
                    String deviceDisplayName = getDeviceDisplayName(deviceId);
                    applicationLogManager.logError(this.getClass(), "DeviceScanFileResource.error-stream-file", new String[]{deviceDisplayName, e.getMessage()});
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
            } finally {
                // read all the remaining bytes of the stream before closing it.
                try {
                    // Reads byte by byte until read() returns -1, so whatever the integration call
                    // left unread is consumed before closing; an IOException only stops the
                    // draining, and the stream is still closed.
                    for (int readBytes = 0; readBytes != -1; readBytes = input.read()) {
                    }
                } catch (IOException ioe) {
                }
                IOUtils.closeQuietly(input);
            }

            // response is always assigned here, since a failed attach has already left through the
            // exception; only an ERROR status turns success false and copies its message.
            if (response.getStatus().equals(IntegratedScanResponse.Status.ERROR)) {
                success = false;
                errMsg = response.getStatusMessage();
            }

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("success", success);
            // errorMsg is added only when it is non-empty, so an ERROR with a blank message yields
            // just {success=false}.
            if (!StringUtils.isEmpty(errMsg)) {
                resultMap.put("errorMsg", errMsg);
            }

            logger.debug("Attaching a new file for scan job id {} result: {}", scanJobId, resultMap);

            return resultMap;
        } else {
            // no posted content --> simply discard, instead of doing processing
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Returns "" instead of throwing. For example, "abc" fails Long.parseLong and is logged, and a
     * numeric id with no definition also gives "".
     */
    private String getDeviceDisplayName(String inputDeviceId) {
        try {
            long deviceId = Long.parseLong(inputDeviceId);
            ExtDeviceDefinition extDeviceDefinition = this.extDeviceManager.getExtDeviceDefinition(deviceId);
            if (extDeviceDefinition == null) {
                return "";
            }
            return extDeviceDefinition.getDisplayName();
        } catch (NumberFormatException nfe) {
            logger.error("Illegal input device id parameter: {}, exception: {}", inputDeviceId, nfe);
        }
        return "";
    }

    private void checkPermissions(String inputScanJobId) {
        // only scan jobs still in NEW status accept files
        ScanStatusEnum jobStatus = this.scanJobManager.getStatus(inputScanJobId);
        // A null status also fails this check, because NEW.equals(null) is false, so it gives 403
        // too.
        if (!ScanStatusEnum.NEW.equals(jobStatus)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Looked up by bean name from the Spring web context on each call, unlike the managers
     * injected above.
     */
    private ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.servletContext);
        return (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
    }
}
