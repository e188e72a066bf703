/*
 * Exposes scan job operations as REST endpoints under the master path. Each POST method reads form
 * parameters, rebuilds serialized values with DomainMarshaller, and calls the typed ScanJobManager
 * method of the same name on this class. That method forwards to the injected scanJobManager.
 * Results go back as JSON responses. Update failures from bad arguments map to 403, and any
 * add-file failure maps to 400.
 */
package biz.brarorex.pcng.webservices.rest.resources.master;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.ScanJobManager;

import com.google.common.collect.Sets;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = ScanJobManagerResource.PATH)
public class ScanJobManagerResource implements ScanJobManager {
  public static final String PATH = "/master/scan-job";

  private static final Logger logger = LoggerFactory.getLogger(ScanJobManagerResource.class);

  /**
   * Injected delegate that does the real work. The typed overrides only forward to it, so this
   * resource keeps no job state of its own.
   */
  @Context
  private ScanJobManager scanJobManager;

  /**
   * Used only by completeJob, so that completion runs in a transaction started just for that call.
   */
  @Context
  private TransactionHelper transactionHelper;

  public String runTestScan(String username, long scanActionId) throws Exception {
    return null;
  }

  @POST
  @Path(value = "createJob/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createJob(
      @FormParam("username") String username,
      @FormParam("locale") String serializedLocaleType,
      @FormParam("deviceId") Long deviceId,
      @FormParam("scanActionId") Long scanActionId,
      @FormParam("userParams") List<String> serializedUserParams,
      @FormParam("jobSettings") String serializedJobSettings,
      @FormParam("accountName") String accountName) {


    // The locale arrives as a serialized string and is cast. A payload of another type throws
    // ClassCastException before any job is created.
    Locale locale = (Locale) DomainMarshaller.unmarshalSerializable(serializedLocaleType);
    // Copying the unmarshalled list into a HashSet drops duplicate fields and does not keep their
    // order.
    Set<ScanJobField> userParams =
        Sets.newHashSet(DomainMarshaller.unmarshalSerializableList(serializedUserParams));
    ScanJobSettings<String> jobSettings =
        (ScanJobSettings<String>) DomainMarshaller.unmarshalSerializable(serializedJobSettings);

    // Because the second argument is a Locale, the typed overload is chosen. Its long parameters
    // unbox deviceId and scanActionId, so a missing form value throws NullPointerException. The
    // job id string returned by the manager becomes the response body.
    return Response
        .ok(
            createJob(username, locale, deviceId, scanActionId, userParams, jobSettings, accountName))
        .build();
  }

  @Override
  public String createJob(String username, Locale locale, long deviceId, long scanActionId,
      Set<ScanJobField> userParams, ScanJobSettings<String> jobSettings, String accountName) {
    return scanJobManager
        .createJob(username, locale, deviceId, scanActionId, userParams, jobSettings, accountName);
  }

  @POST
  @Path(value = "updateJob/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateJob(
      @FormParam("jobId") String jobId,
      @FormParam("jobSettings") String serializedJobSettings) {
    ScanJobSettings<String> jobSettings =
        (ScanJobSettings<String>) DomainMarshaller.unmarshalSerializable(serializedJobSettings);
    // Only IllegalArgumentException is turned into 403 after logging. Any other exception from the
    // manager propagates to the framework unchanged.
    Response response;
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

  public void updateJobStatus(String jobId, ScanStatusEnum to) {
  }

  @POST
  @Path(value = "completeJob/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response completeJob(@FormParam("jobId") String jobId,
      @FormParam("completeReason") String completeReason) {
    // The raw form string is converted to a CompleteReason before delegation, so the manager only
    // ever sees the enum.
    CompleteReason reasonEnum = CompleteReason.getEnum(completeReason);

    completeJob(jobId, reasonEnum);
    return Response.ok().build();
  }

  @Override
  public void completeJob(final String jobId, final CompleteReason reason) {
    // Completion runs as a lambda through transactionHelper's new-transaction call rather than in
    // the caller's context.
    transactionHelper.runInNewTransaction(() -> scanJobManager.completeJob(jobId, reason));
  }

  @POST
  @Path(value = "addFile/{jobId}/{uuid}")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  @Produces(MediaType.APPLICATION_JSON)
  public Response addFileEndpoint(@PathParam("jobId") String jobId, InputStream input) {
    Response response;
    try {
      // Whatever string addFile returns becomes the 200 body.
      response = Response.ok(addFile(jobId, input)).build();
    } catch (Exception e) {
      // Every exception, checked ServiceException included, is logged with the job id and reported
      // to the client as 400 with no detail.
      logger.error("Unable to add file for session {}.", jobId, e);
      throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }
    return response;
  }

  @Override
  public String addFile(String jobId, InputStream stream) throws ServiceException {
    return scanJobManager.addFile(jobId, stream);
  }

  public void updateJobDeliveryResults(String jobId, long taskId,
      @Nullable Map<String, Boolean> results, @Nullable List<String> filenamesInDestination) {

  }

  @POST
  @Path(value = "getStatus/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getJobStatus(@FormParam("jobId") String jobId) {

    // Only the status name is sent back, not the enum itself. For example, a job whose status enum
    // has the name "x" yields a body of "x".
    return Response
        .ok(getStatus(jobId).getName())
        .build();
  }

  @Override
  public ScanStatusEnum getStatus(String jobId) {
    return scanJobManager.getStatus(jobId);
  }
}
