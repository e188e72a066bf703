/*
 * Takes job log uploads under /primary/job-logs in two steps. First the client posts to
 * upload-start with the number of logs it wants to send. It gets back maxLogCount, the smallest of
 * that number, a configurable cap, and the free room left in the JobEventProcessor's event store.
 * It then posts the logs to upload, which passes them to the processor. init sets up the
 * ObjectMapper from RestApplication so that the incoming Printer and PrinterUsageLog objects bind
 * from their fields with leading underscores removed. The static flag makes that setup run once,
 * not once per instance.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.webservices.rest.RestApplication;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(JobEventManagerResource.PATH)
public class JobEventManagerResource extends DomainDtoMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(JobEventManagerResource.class);

    public static final String PATH = "/primary/job-logs";

    /**
     * Default cap per upload, used when system.job-replay-max-job-uploads is not configured.
     */
    public static final int MAX_UPLOAD_COUNT = 1000;
    /**
     * Ceiling on queued job events; free slots are this minus the processor store's current size.
     */
    public static final int MAX_LOG_COUNT = 100000;

    public static final String API_JOB_LOG_UPLOAD_START = "upload-start";
    public static final String API_JOB_LOG_UPLOAD = "upload";

    private static final AtomicBoolean MAPPER_CONFIGURED = new AtomicBoolean(false);

    @Inject
    private JobEventProcessor _jobEventProcessor;

    @Inject
    private ConfigManager _configManager;

    @PostConstruct
    void init() {
        // Mixins for domain objects unmarshalled from incoming REST requests
        if (!MAPPER_CONFIGURED.compareAndSet(false, true)) {
            return;
        }

        ObjectMapper objectMapper = RestApplication.ObjectMapperProvider.getObjectMapper();
        objectMapper.addMixIn(PrinterUsageLog.class, PrinterUsageLogMixin.class);
        objectMapper.addMixIn(Printer.class, PrinterMixin.class);

        // We remove the leading underscore from property names
        objectMapper.setPropertyNamingStrategy(new PropertyNamingStrategies.NamingBase() {

            @Override
            public String translate(String propertyName) {
                return StringUtils.removeStart(propertyName, "_");
            }
        });
    }

    /**
     * Mixin for PrinterUsageLog: binding uses fields of any visibility and ignores getters, and
     * the listed properties are skipped. It is abstract and has no members, because only its
     * annotations are copied onto the domain class by addMixIn.
     */
    @JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
    @JsonIgnoreProperties(value = {
            "associatedWithAccount",
            "chargedToAccount",
            "usedByUser",
            "usageType",
            "refundRequest",
            "refundStatus",
            "hardwareCheck",
            "printer"

    })
    public abstract static class PrinterUsageLogMixin extends PrinterUsageLog {
    }

    /**
     * Same field-based binding for Printer, skipping the listed properties.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
    @JsonIgnoreProperties(value = {
            "actionOnFailure",
            "attributes",
            "colorDetectionMode",
            "chargeType",
            "printStatistics",
            "status",
            "costModel",
            "printerGroups",
            "chargeType",
            "printerNameUnnormalised",
            "releaseStationMode",
            "serverNameUnnormalised",
            "shortenedDisplayName",
            "statusWithoutUpdate",
            "templatePrinter",
            "tonerInfo",
            "externalDevice",
            "supportsColor",
            "virtualQueue",
            "scanCostModel",
            "printCostModel",
            "faxCostModel"
    })
    public abstract static class PrinterMixin extends Printer {
    }

    @POST
    @Path("upload-start/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response startUploadJobLogs(@PathParam("uuid") final String uuid, Params params) {
        // Number of logs the sender wants to upload; it only bounds the reply and is never checked
        // against what is later sent.
        long entryCount = params.getLong("logCount");
        logger.debug("startUploadJobLogs: Received request for upload of {} job logs from server: {}", entryCount, uuid);

        MultivaluedMap<String, Object> result = new StringKeyIgnoreCaseMultivaluedMap<Object>();
        int eventsQueued = _jobEventProcessor.getJobEventStore().size();
        // Math.max keeps the count at zero once the store holds MAX_LOG_COUNT or more, so the
        // quota can never go negative.
        int availableSlots = Math.max(0, MAX_LOG_COUNT - eventsQueued); // max_log_count - current_number_log_events
        int maxUploads = _configManager.getInteger("system.job-replay-max-job-uploads", MAX_UPLOAD_COUNT);
        // Example: a store of 99,500 leaves 500 slots, and with the default cap of 1000 a request
        // for 2000 yields min(2000, min(1000, 500)) = 500. Because entryCount is a long, the
        // result is a long.
        result.putSingle("maxLogCount", Math.min(entryCount, Math.min(maxUploads, availableSlots)));
        logger.debug("startUploadJobLogs successful: {} requested, {} allowed", entryCount, result.getFirst("maxLogCount"));
        return Response.ok(result).build();
    }

    @POST
    @Path("upload/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadJobLogs(@PathParam("uuid") final String uuid, final JobLogs logs) {
        // An empty body leaves logs null, and that case returns 400 as plain text before any
        // processing.
        if (logs == null) {
            logger.error("uploadJobLogs: no job log entries received from server: {}", uuid);
            return Response.status(Response.Status.BAD_REQUEST).entity("No job log entries").type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        // A null event list counts as zero here; only the offline flag and the size are read
        // before processing.
        logger.debug("uploadJobLogs: Received {} '{}' job log entries from server: {}", logs.events == null ? 0 : logs.events.size(), logs.offline ? "offline" : "online", uuid);

        try {
            _jobEventProcessor.processJobLogs(uuid, logs);
        } catch (IllegalArgumentException e) {
            logger.error("uploadJobLogs illegal argument exception: ", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();
        } catch (Exception e) {
            logger.error("uploadJobLogs failed with exception: ", e);
            return Response.serverError().entity(e.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        logger.debug("uploadJobLogs successful");
        return Response.ok().build();
    }

}
