/*
 * Serves spooled print job records over internal REST: a JSON summary of a job, and its raw print
 * data and ticket files as downloads. Every endpoint first calls checkRequest, which accepts only
 * callers whose remote address the authentication manager recognises as a provider address, and
 * answers 401 otherwise. A job is looked up by its id through the spooled job manager. The summary
 * links to the two file endpoints, which both send the file through createFileResponse.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.xmlrpc.ProviderServlet;

import com.google.common.collect.Maps;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Resource
@Path(SpooledJobResource.PATH)
public class SpooledJobResource {

  private static final Logger logger = LoggerFactory.getLogger(SpooledJobResource.class);

  /**
   * Base path of the job URLs; createSpooledJobEntity also builds the pdl and ticket links from
   * it.
   */
  public static final String PATH = "/internal/spooled-jobs";

  @Inject private SpooledJobManager _spooledJobManager;
  @Inject private TransactionHelper _transactionHelper;
  @Inject private AuthenticationManager _authenticationManager;
  @Inject private ApplicationLogManager _applicationLogManager;

  /**
   * The servlet request of the current call, injected by JAX-RS; checkRequest reads the caller's
   * address from it.
   */
  @Context private HttpServletRequest _httpRequest;

  /**
   * Fetch a spooled job record.
   * @param spooledJobId The id of the {@link SpooledJob spooled job}.
   */
  @GET
  @Path("{spooledJobId}")
  @Produces("application/json")
  public Response getSpooledJob(@Context final UriInfo uriInfo,
                                @PathParam("spooledJobId") final String spooledJobId) {

    // Runs before the lookup, so an unauthorised caller learns nothing, not even whether the job
    // exists.
    checkRequest();

    SpooledJob job = getSpooledJobManager().getJob(spooledJobId);
    // An unknown id yields an empty 404 rather than an error body.
    if (job == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    Map<String, Object> entity = createSpooledJobEntity(job, uriInfo);

    return Response.ok(entity).build();
  }

  /**
   * Fetch the associated print data (in raw PDL format) for the spooled job record.
   * @param spooledJobId The id of the {@link SpooledJob spooled job}.
   */
  @GET
  @Path("{spooledJobId}/pdl")
  @Produces("application/octet-stream")
  public Response getPdl(@PathParam("spooledJobId") final String spooledJobId) {

    checkRequest();

    SpooledJob job = getSpooledJobManager().getJob(spooledJobId);
    // Answers 404 when the job is unknown, has no print data file, the file is gone from disk, or
    // the print data type is unknown; the type is needed for the download name.
    if (job == null || job.getPdlFile().filter(File::exists).isEmpty() || job.getPdlType().isEmpty()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // For example, job id "42" with a type whose default extension is "ps" gives "42.pdl.ps".
    String filename = String.format("%s.pdl.%s", spooledJobId, job.getPdlType().get().getDefaultFileExtension());

    return createFileResponse(job.getPdlFile().get(), filename);
  }

  /**
   * Fetch the associated ticket data for the spooled job record.
   * @param spooledJobId The id of the {@link SpooledJob spooled job}.
   */
  @GET
  @Path("{spooledJobId}/ticket")
  @Produces("application/octet-stream")
  public Response getTicket(@PathParam("spooledJobId") final String spooledJobId) {

    checkRequest();

    SpooledJob job = getSpooledJobManager().getJob(spooledJobId);
    // Unlike getPdl, no type is needed, because the ticket name has a fixed ".ticket" suffix.
    if (job == null || job.getTicketFile().filter(File::exists).isEmpty()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    String filename = String.format("%s.ticket", spooledJobId);

    return createFileResponse(job.getTicketFile().get(), filename);
  }

  /* Helper Methods **********************************************************/

  protected Map<String, Object> createSpooledJobEntity(SpooledJob job, UriInfo uriInfo) {
    UriBuilder ub = uriInfo.getBaseUriBuilder().path(SpooledJobResource.PATH).path(job.getId());
    // clone() is needed because path() changes the builder itself; without it the ticket link
    // would become ".../42/pdl/ticket".
    URI pdlUrl = ub.clone().path("pdl").build();
    URI ticketUrl = ub.clone().path("ticket").build();

    // A linked map keeps the keys in insertion order, so the JSON fields come out in this order.
    Map<String, Object> details = Maps.newLinkedHashMap();
    details.put("id", job.getId());
    // A job without a user name gives a JSON null rather than leaving the key out.
    details.put("username", job.getUsername().orElse(null));
    details.put("printServerName", job.getPrintServerName());
    details.put("printQueueName", job.getPrintQueueName());
    details.put("title", job.getTitle());
    details.put("pdlUrl", pdlUrl);
    details.put("ticketUrl", ticketUrl);

    return details;
  }

  protected Response createFileResponse(@Nullable File file, String filename) {

    // Checks again even though callers just checked, since the file can be removed between the
    // check and this call; the log names the download name when there is no file.
    if (file == null || !file.exists()) {
      logger.warn("[Spooler] File not found: {}", file == null ? filename : file.getAbsolutePath());
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // The file is sent as a download with its name, last-modified time and byte size.
    Response response = Response.ok(file)
                                .header("Content-Disposition", WebUtils.contentDispositionAttachmentValue(filename))
                                .lastModified(new Date(file.lastModified()))
                                .header("Content-Length", file.length())
                                .build();

    return response;
  }

  /**
   * Throws instead of returning a response, so the calling endpoint stops at once and JAX-RS turns
   * the exception into the 401 reply.
   */
  protected void checkRequest() {
    String address = _httpRequest.getRemoteAddr();
    AuthenticationResponse authResponse = getAuthenticationManager().authenticateProviderAddress(address);
    if (!authResponse.isValid()) {
      // Logs the refusal under the XML-RPC provider servlet's message key, with the caller's
      // address as its only argument.
      getApplicationLogManager()
          .logWarn(ProviderServlet.class, "ProviderServlet.ACCESS_DENIED", new String[] { address });
      throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    }
  }

  protected TransactionHelper getTransactionHelper() {
    return _transactionHelper;
  }
  protected SpooledJobManager getSpooledJobManager() {
    return _spooledJobManager;
  }
  protected AuthenticationManager getAuthenticationManager() {
    return _authenticationManager;
  }
  protected ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }
}
