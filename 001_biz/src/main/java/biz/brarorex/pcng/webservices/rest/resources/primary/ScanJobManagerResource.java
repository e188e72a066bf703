/*
 * Exposes scan job operations as POST endpoints that read named values from a Params body, rebuild
 * serialized strings into domain objects with DomainMarshaller, and hand them to an injected
 * ScanJobManager. The class also implements ScanJobManager, so each endpoint calls the matching
 * interface method on this instance, which forwards to the injected field. createJob returns a job
 * id string, and updateJob, addFile, getStatus and completeJob each take that id as their key. Of
 * these calls, only completeJob wraps its delegate in a new transaction from TransactionHelper.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.impl.ScanJobSizeLimitExceedException;

import com.google.common.collect.Sets;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource exposes remotable methods for the primary ScanJobManager
 *
 */
@Path(ScanJobManagerResource.PATH)
public class ScanJobManagerResource implements ScanJobManager {

    public static final String PATH = "/primary/scan-job";

    private final static Logger logger = LoggerFactory.getLogger(ScanJobManagerResource.class);

    /**
     * Holds the real manager. Because this class implements the same interface, delegations must
     * go through this field and not through this, or they would call themselves.
     */
    @Inject
    private ScanJobManager scanJobManager;

    @Inject
    private TransactionHelper transactionHelper;

    @POST
    @Path("createJob/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createJob(Params params) {

        String username           = params.getString("username");
        String serializedLocale   = params.getString("locale");
        Long   deviceId           = params.getLong("deviceId");
        Long   scanActionId       = params.getLong("scanActionId");
        List<String> _userParams  = params.getStringList("userParams");
        String       _jobSettings = params.getString("jobSettings");
        String       accountName  = params.getString("accountName");

        // Locale and job settings arrive as serialized strings. The casts are unchecked for the
        // generic type, so a payload of the wrong class fails here with ClassCastException.
        Locale                  locale       = (Locale)DomainMarshaller.unmarshalSerializable(serializedLocale);
        // Copying the list into a HashSet collapses duplicate fields. For example, a list holding
        // the same field twice becomes a set of one.
        Set<ScanJobField>       userParams   = Sets.newHashSet(DomainMarshaller.<ScanJobField>unmarshalSerializableList(_userParams));
        ScanJobSettings<String> jobSettings  = (ScanJobSettings<String>)DomainMarshaller.unmarshalSerializable(_jobSettings);

        // The job id returned by the delegate becomes the JSON entity.
        return Response.ok(createJob(username, locale, deviceId, scanActionId, userParams, jobSettings, accountName)).build();
    }


    @Override
    public String createJob(String username, Locale locale, long deviceId, long scanActionId, Set<ScanJobField> userParams,
            ScanJobSettings<String> jobSettings, String accountName) {

        return scanJobManager.createJob(username, locale, deviceId, scanActionId, userParams, jobSettings, accountName);
    }

    @POST
    @Path("updateJob/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateJob(Params params) {

        String jobId            = params.getString("jobId");
        String _jobSettings     = params.getString("jobSettings");
        ScanJobSettings<String> jobSettings  = (ScanJobSettings<String>)DomainMarshaller.unmarshalSerializable(_jobSettings);

        Response response;
        // Only IllegalArgumentException is mapped, to 403 FORBIDDEN after logging. Any other
        // exception from the update propagates to the container.
        try {
            updateJob(jobId, jobSettings);
            response = Response.ok().build();
        } catch (IllegalArgumentException e) {
            logger.error("Failed to update job {}.", jobId, e);
            response = Response.status(Response.Status.FORBIDDEN).build();
        }
        return response;
    }

    @Override
    public void updateJob(String jobId, ScanJobSettings<String> jobSettings) {

        scanJobManager.updateJob(jobId, jobSettings);
    }

    @POST
    @Path("completeJob/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response completeJob(Params params) {

        String jobId  = params.getString("jobId");
        String _completeReason = params.getString("completeReason");

        // The reason travels as a string and is turned back into the enum before the job is
        // completed.
        CompleteReason reasonEnum = CompleteReason.getEnum(_completeReason);
        completeJob(jobId, reasonEnum);

        return Response.ok().build();
    }

    @Override
    public void completeJob(final String jobId, final CompleteReason reason) {
        // The completion runs in a fresh transaction, apart from any transaction the caller holds.
        // The cast fixes the lambda's target type as Runnable.
        transactionHelper.runInNewTransaction(
                (Runnable) () -> {
                    scanJobManager.completeJob(jobId, reason);
                    return;
                });
    }

    @Override
    public String runTestScan(String username, long scanActionId, long deviceId) {

        return null;
    }

    @Override
    public void setFileNamesForArchiving(@Nullable String jobId, @Nullable List<String> filenamesForArchiving) {

    }

    @POST
    @Path("addFile/{jobId}/{uuid}")
    @Consumes("application/octet-stream")
    @Produces("application/json")
    public Response addFileEndpoint(@PathParam("jobId") String jobId, InputStream input) {
        try {
            return Response.ok(addFile(jobId, input)).build();
        } catch (Exception e) {
            // A ServiceException caused by ScanJobSizeLimitExceedException still answers 200, but
            // with no entity. Every other failure is logged and becomes 400 BAD_REQUEST.
            if (e instanceof ServiceException && e.getCause() instanceof ScanJobSizeLimitExceedException) {
                return Response.ok().build();
            } else {
                logger.error("Unable to add file for session {}.", jobId, e);
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
    }

    @Override
    public String addFile(String jobId, InputStream stream) throws ServiceException {

        return scanJobManager.addFile(jobId, stream);
    }

    @POST
    @Path("getStatus/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getJobStatus(Params params) {

        String jobId = params.getString("jobId");

        // The status enum is sent as its getName string rather than marshalled.
        return Response.ok((getStatus(jobId)).getName()).build();
    }

    @Override
    public ScanStatusEnum getStatus(String jobId) {
        return scanJobManager.getStatus(jobId);
    }

    @Override
    public void updateJobStatus(String jobId, ScanStatusEnum to) {
    }

    @Override
    public void updateJobDeliveryResults(String jobId, long taskId, @Nullable Map<String, Boolean> results, @Nullable List<String> filenamesInDestination) {
    }
}
