/*
 * Receives job-log uploads from other servers, identified by the {uuid} path segment, as two JSON
 * endpoints. upload-start returns how many entries the caller may send. That count is bounded by
 * the caller's own count, a configurable per-upload cap and the free room in the processor's event
 * store. upload hands the deserialised JobLogs to JobEventProcessor and maps its exceptions to 400
 * or 500. init runs once after injection and configures the ObjectMapper from the context
 * resolver. It registers mixins for PrinterUsageLog and Printer and a naming strategy that drops a
 * leading underscore.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.service.ConfigManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.sun.jersey.core.util.StringKeyObjectValueIgnoreCaseMultivaluedMap;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(JobEventManagerResource.PATH)
public class JobEventManagerResource extends DomainDtoMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(JobEventManagerResource.class);
    public static final String PATH = "/primary/job-logs";
    /**
     * Default per-upload cap, used when the system.job-replay-max-job-uploads setting is absent.
     */
    public static final int MAX_UPLOAD_COUNT = 1000;
    /**
     * Ceiling on events waiting in the processor's store; the free slots offered to callers are
     * measured against it.
     */
    public static final int MAX_LOG_COUNT = 100000;
    public static final String API_JOB_LOG_UPLOAD_START = "upload-start";
    public static final String API_JOB_LOG_UPLOAD = "upload";

    @Context
    private JobEventProcessor _jobEventProcessor;

    @Context
    private ConfigManager _configManager;

    @Context
    private ContextResolver<ObjectMapper> _mapper;

    /**
     * init mutates the mapper returned here, so its mixins and naming strategy apply wherever this
     * same instance is used.
     */
    private ObjectMapper getObjectMapper() {
        return _mapper.getContext(ObjectMapper.class);
    }

    @PostConstruct
    void init() {
        // @PostConstruct runs after @Context injection, so _mapper is already set when this
        // executes.
        final ObjectMapper objectMapper = getObjectMapper();
        objectMapper.addMixInAnnotations(PrinterUsageLog.class, PrinterUsageLogMixin.class);
        objectMapper.addMixInAnnotations(Printer.class, PrinterMixin.class);
        // removeStart strips only one leading underscore: "_printerName" becomes "printerName",
        // and "name" stays "name". With the mixins' field visibility, this yields JSON keys
        // without the field prefix.
        objectMapper.setPropertyNamingStrategy(new PropertyNamingStrategy.PropertyNamingStrategyBase() {
            @Override
            public String translate(String propertyName) {
                return StringUtils.removeStart(propertyName, "_");
            }
        });
    }

    /**
     * Jackson copies this class's annotations onto PrinterUsageLog, so it is serialised from its
     * fields, not its getters, with the listed properties left out. The class is never
     * instantiated.
     */
    @JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE, fieldVisibility = ANY)
    @JsonIgnoreProperties({"associatedWithAccount", "chargedToAccount", "usedByUser", "usageType", "refundRequest",
            "refundStatus", "hardwareCheck", "printer"})
    public static abstract class PrinterUsageLogMixin extends PrinterUsageLog {
    }

    /**
     * Same arrangement for Printer: fields of any visibility are used, getters are ignored, and
     * the listed properties are excluded.
     */
    @JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE)
    @JsonIgnoreProperties({"actionOnFailure", "attributes", "colorDetectionMode", "chargeType",
            "printStatistics", "status", "costModel", "printerGroups", "chargeType", "printerNameUnnormalised",
            "releaseStationMode", "serverNameUnnormalised", "shortenedDisplayName", "statusWithoutUpdate",
            "templatePrinter", "tonerInfo", "externalDevice", "supportsColor", "virtualQueue", "scanCostModel",
            "printCostModel", "faxCostModel"})
    public static abstract class PrinterMixin extends Printer {
    }

    @POST
    @Path("upload-start/{uuid}")
    @Consumes("application/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response startUploadJobLogs(@PathParam("uuid") String uuid,
                                       Params params) {
        long entryCount = params.getLong("logCount");
        logger.debug("startUploadJobLogs: Received request for upload of {} job logs from server: {}", entryCount, uuid);

        MultivaluedMap<String, Object> result = new StringKeyObjectValueIgnoreCaseMultivaluedMap();
        int eventsQueued = _jobEventProcessor.getJobEventStore().size();
        // Clamped at zero, so a store already holding more than MAX_LOG_COUNT events offers no
        // slots rather than a negative count.
        int availableSlots = Math.max(0, MAX_LOG_COUNT - eventsQueued);
        int maxUploads = _configManager.getInteger("system.job-replay-max-job-uploads", MAX_UPLOAD_COUNT);
        // Example: 5000 requested, a cap of 1000 and 99,500 queued gives 500 free slots, so
        // min(5000, min(1000, 500)) = 500. With 20 requested and plenty of room, the caller gets
        // 20.
        result.putSingle("maxLogCount", Math.min(entryCount, Math.min(maxUploads, availableSlots)));
        logger.debug("startUploadJobLogs successful: {} requested, {} allowed", entryCount, result.getFirst("maxLogCount"));
        return Response.ok(result).build();
    }

    @POST
    @Path("upload/{uuid}")
    @Consumes("application/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadJobLogs(@PathParam("uuid") String uuid,
                                  JobLogs logs) {
        // A missing body arrives as null and is answered with a plain-text 400 before anything
        // reaches the processor.
        if (logs == null) {
            logger.error("uploadJobLogs: no job log entries received from server: {}", uuid);
            return Response.status(Response.Status.BAD_REQUEST).entity("No job log entries").type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        // events may be null and is logged as 0 entries; offline marks which kind of batch was
        // sent.
        logger.debug("uploadJobLogs: Received {} '{}' job log entries from server: {}", logs.events == null ? 0 : logs.events.size(), logs.offline ? "offline" : "online", uuid);
        try {
            // An IllegalArgumentException from the processor is treated as a bad request (400).
            // Any other exception gives 500. Both send the exception's toString as plain text.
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
