/*
 * Serves the fleet deploy wizard page and the endpoints it calls: download a zip of sample batch
 * files, start and poll device deployments, build a batch device-creation job from uploaded CSV
 * data, run it, and poll its progress. Jobs from /create live in a static cache keyed by job id
 * and shared by every request, so a client must call /create first and pass the returned jobId to
 * /run and /status. Service beans are fetched from the Spring web application context on each
 * call. Every endpoint except the wizard page first runs the admin security check.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJob;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJobParameters;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationTaskStatus;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreator;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.util.DeleteOnCloseFileInputStream;
import biz.brarorex.pcng.service.util.FileZipper;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.ConfigManager;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * REST endpoints for the fleet deploy wizard.
 */
@Path(FleetDeployController.PATH)
public class FleetDeployController {
    private static final Logger logger = LoggerFactory.getLogger(FleetDeployController.class);

    public static final String PATH = "/internal/fleetDeploy";
    private static final String FLEET_DEPLOY_UI_INDEX_PATH = "/fleet-deploy-wizard/index.html";
    private static final String FLEET_DEPLOY_TEMPLATE_ZIP_FILE_NAME = "batch-devices.zip";

    /**
     * Holds jobs between the /create, /run and /status calls. Entries are put with their job id
     * and read back with a cast to BatchDeviceCreationJob. Because expiry is after access, each
     * getJob call restarts the one-day timer, and a job left untouched for a day disappears, after
     * which /run and /status treat it as unknown.
     */
    private static final Cache<Object, Object> jobCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();

    @Inject
    private ServletContext servletContext;

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private HttpServletResponse httpResponse;

    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("/")
    public InputStream getFleetDeployWizard() {
        // This endpoint runs no security check. ServletContext returns null when no resource
        // exists at the path.
        return servletContext.getResourceAsStream(FLEET_DEPLOY_UI_INDEX_PATH);
    }

    @GET
    @Produces("application/zip")
    @Path("/download/csv-template")
    public Response downloadCSVTemplate() {
        // Runs outside the try block, so anything it throws is not turned into the 400 response
        // below.
        validateSecurityAndConfigure();
        try {
            File zipFile = createBatchDeviceZipFile();
            return Response.ok(new DeleteOnCloseFileInputStream(zipFile))
                    .header("Content-Disposition", WebUtils.contentDispositionAttachmentValue(FLEET_DEPLOY_TEMPLATE_ZIP_FILE_NAME))
                    .build();
        } catch (Exception e) {
            // Only the exception's string form is logged, with no stack trace, and any failure
            // while zipping or opening the file becomes a bare 400.
            logger.error("Unexpected Exception: {}", String.valueOf(e));
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Rebuilds the zip on every call and writes it to a new temporary file, so each request
     * streams and deletes its own copy.
     */
    private synchronized File createBatchDeviceZipFile() throws IOException {
        // Create a zip file that contains all of the sample batch devices files.
        File baseDir = new File(ServerConfig.getInstance().getServerHome(), "deployment/batch");
        // Each call gets a uniquely named file in the system temp directory, so concurrent
        // downloads never share a file.
        File zipFile = File.createTempFile("batch-devices", ".zip");
        // The filter drops any file whose name matches the download name, ignoring case, so a file
        // called batch-devices.zip in that folder is not zipped into the result.
        FileZipper.zipFiles(zipFile, baseDir, f -> !f.getName().equalsIgnoreCase(FLEET_DEPLOY_TEMPLATE_ZIP_FILE_NAME));
        return zipFile;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/deploy/begin-deployment")
    public Response deployDevice(@FormParam("deviceId") final String deviceIdString) {
        validateSecurityAndConfigure();
        try {
            // A null, empty or non-numeric id such as "12a" throws NumberFormatException, which
            // the catch turns into a 400.
            long deviceId = Long.parseLong(deviceIdString);
            getDeviceDeploymentManager().deployDevice(deviceId);
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            logger.error("Unexpected Exception: {}", String.valueOf(e));
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/deploy/get-statuses")
    public Response getDeviceDeploymentStatuses(@FormParam("deviceIds[]") final List<String> deviceIds) {
        validateSecurityAndConfigure();
        Map<String, Object> json = Maps.newHashMap();
        DeviceDeploymentManager deviceDeploymentManager = getDeviceDeploymentManager();
        try {
            // Each id is handled in turn, and an empty list yields an empty JSON object.
            for (String deviceIdString : deviceIds) {
                long deviceId = Long.parseLong(deviceIdString);
                // get the current status for the device
                Map<String, Object> deviceStatusMap = Maps.newHashMap();
                ExtDeviceStatus extDeviceStatus = getExtDeviceManager().getDeviceStatus(deviceId);
                // The locale comes from the request attribute "locale" and sets the language of
                // statusText.
                Locale locale = (Locale) httpRequest.getAttribute("locale");
                deviceStatusMap.put("deploymentStatus", deviceDeploymentManager.getDeviceDeploymentStatus(deviceId));
                deviceStatusMap.put("statusText", extDeviceStatus.getShortDisplayString(locale));
                // Results are keyed by the id string as sent, giving for example {"42":
                // {"deploymentStatus": ..., "statusText": ...}}.
                json.put(deviceIdString, deviceStatusMap);
            }
            Response.Status httpStatus = Response.Status.OK;
            return Response.status(httpStatus).entity(json).build();
        } catch (Exception e) {
            // One unparsable id or failed lookup fails the whole request with 400, and the
            // statuses already gathered are discarded.
            logger.error("Unexpected Exception: {}", String.valueOf(e));
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/create")
    public Response createFleetDeployJob(
            @FormParam("headers") final String csvHeadersString,
            @FormParam("fileJson") final String fileJsonString
    ) {
        validateSecurityAndConfigure();
        logger.debug("createFleetDeployJob");
        BatchDeviceCreator batchDeviceCreator = getBatchDeviceCreator();
        Map<String, Object> resJson = Maps.newHashMap();
        try {
            // The job exposes its parsed rows split into invalid and valid device lists, which the
            // branch below inspects.
            BatchDeviceCreationJob job = batchDeviceCreator.createJob(
                    new BatchDeviceCreationTaskStatus("Batch device creation", TaskStatus.getUniqueTaskID()),
                    new BatchDeviceCreationJobParameters(csvHeadersString, fileJsonString));

            // Count the CSV uploads
            getConfigManager().incrementInteger("fleet-deploy.wizard.csv-upload");

            // Any invalid row means only the invalid list is returned and the job is not cached,
            // so it cannot be run. For example, 3 valid and 1 invalid rows return just the invalid
            // one. If both lists are empty, the response is an empty object.
            if (!job.getInvalidDevices().isEmpty()) {
                resJson.put("invalidDevices", job.getInvalidDevices());
            }  else if (!job.getValidDevices().isEmpty()) {
                jobCache.put(job.getJobId(), job);
                resJson.put("jobId", job.getJobId());
                resJson.put("validDevices", job.getValidDevices());
            }
        } catch (Exception e) {
            // Unlike the deployment endpoints, failures here still return 200, with error set to
            // true and the exception message.
            logger.error("Failed to create fleet deplpy job", e);
            resJson.put("error", true);
            resJson.put("message", e.getMessage());
        }
        return Response.status(Response.Status.OK).entity(resJson).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/run")
    public Response runFleetDeployJob(
            @FormParam("jobId") final String jobId
    ) {
        validateSecurityAndConfigure();
        logger.debug("runFleetDeployJob");
        Map<String, Object> resJson = Maps.newHashMap();

        // Devices can't be created in demo mode
        if (getConfigManager().getBoolean("demo.enabled", false)) {
            logger.debug("Disable device creation when in Demo Mode");
            return Response.status(Response.Status.OK).entity(resJson).build();
        }

        try {
            BatchDeviceCreator batchDeviceCreator = getBatchDeviceCreator();
            Optional<BatchDeviceCreationJob> job = getJob(jobId);
            if (job.isPresent()) {
                // The job runs on a new thread so the request returns at once, and the client
                // follows progress through /status. Exceptions from runJob occur on that thread
                // and never reach the catch below.
                new Thread(() -> batchDeviceCreator.runJob(job.get())).start();
            } else {
                resJson.put("error", true);
                resJson.put("message", "This fleetDeploy job does not exist.");
            }
        } catch (Exception e) {
            // This catches only failures in the bean lookup, the cache read or the thread start.
            resJson.put("error", true);
            resJson.put("message", e.getMessage());
        }
        return Response.status(Response.Status.OK).entity(resJson).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/status")
    public Response getFleetDeployUpdate(
            @QueryParam("jobId") final String jobId
    ) {
        validateSecurityAndConfigure();
        logger.debug("batchCreateDevicesUpdate, jobId: {}", jobId);
        Map<String, Object> json = Maps.newHashMap();
        // taskStatus is always present in the response and stays null for an unknown job.
        // isFinished is only added when the job is found.
        json.put("taskStatus", null);
        // Devices can't be created in demo mode
        if (getConfigManager().getBoolean("demo.enabled", false)) {
            json.put("demo", true);
            json.put("message", "Cannot create devices in Demo Mode.");
            return Response.status(Response.Status.OK).entity(json).build();
        }

        // The lookup also restarts the job's one-day expiry.
        getJob(jobId).ifPresent(job -> {
            json.put("taskStatus", job.getTaskStatus());
            json.put("isFinished", job.isFinished());
        });
        return Response.status(Response.Status.OK).entity(json).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/log")
    public Response logFrontEndMessage(
            @FormParam("message") final String message
    ) {
        validateSecurityAndConfigure();
        // The client message is only logged at debug level, and nothing is returned.
        logger.debug("Received FleetDeployWizard log: {}", message);
        return Response.status(Response.Status.OK).build();
    }

    public Optional<BatchDeviceCreationJob> getJob(final String jobId) {
        // Behaves like Optional.ofNullable on the cache entry. Guava rejects a null key with a
        // NullPointerException.
        BatchDeviceCreationJob job = (BatchDeviceCreationJob) jobCache.getIfPresent(jobId);
        if (job == null) {
            return Optional.empty();
        }
        return Optional.of(job);
    }

    private BatchDeviceCreator getBatchDeviceCreator() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("batchDeviceCreator", BatchDeviceCreator.class);
    }

    private DeviceDeploymentManager getDeviceDeploymentManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("deviceDeploymentManager", DeviceDeploymentManager.class);
    }

    private ExtDeviceManager getExtDeviceManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        // Unlike the two lookups above, this bean is fetched untyped and cast, so a bean of
        // another type fails here with ClassCastException.
        return (ExtDeviceManager) ctx.getBean("extDeviceManager");
    }

    private ConfigManager getConfigManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (ConfigManager) ctx.getBean("configManager");
    }

    /**
     * Wraps the shared admin-UI check so every endpoint calls it with the same arguments.
     */
    private void validateSecurityAndConfigure() {
        WebUtils.validateAdminUISecurityAndConfigureRequest(httpRequest, httpResponse, true);
    }
}
