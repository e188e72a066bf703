package biz.brarorex.pcng.web.archiving;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Provides access to the image and PDL embedded in the archive of a print job.
 */
@Path("")
public class ArchiveImageResource {

  /** Logger for this class. */
  private static final Log logger = LogFactory.getLog(ArchiveImageResource.class);

  /** Image options for width bounding, expected -bw[0-9]+ */
  private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_WIDTH = Pattern.compile("-bw(\\d*)");
  /** Image options for height bounding, expected -bh[0-9]+ */
  private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_HEIGHT = Pattern.compile("-bh(\\d*)");

  @Context
  private HttpServletRequest _httpRequest;
  @Context
  private ServletContext     _servletContext;

  /**
   * Constructor
   */
  public ArchiveImageResource() {
    // This is a JVM-wide ImageIO setting, applied again each time an instance is built. Image
    // streams are buffered in memory instead of temporary files.
    ImageIO.setUseCache(false);
  }

  // --------------------------------------------------------------------------------------------
  // Image
  // --------------------------------------------------------------------------------------------

  /**
   * Gets the image of a rendered page.
   * 
   * @param archivePath Path as recorded in job log for location of archive.
   * @param jobUid Job UID.
   * @param page The page number to get the image for (1 based).
   * @param options Dash separated options for the image. Currently supports: "-bw[0-9]+" for bounding width and
   *          "-bh[0-9]" for bounding height.
   * @param format Format of returned image (corresponds with file extension).
   * @param pages The number of pages to be included in the image.
   * @param generateIfRequired Flag to indicate if we should initiate image creation if it does not exist yet.
   * @param retryIfErrored Flag indicating if we should retry image generation if a previous attempt had errored.
   * @return PNG Image matching the given page.
   */
  @GET
  @Path("image/{archivePath}/{jobUid}/page{page:(\\d*)}{options:(-.+)?}.{format}")
  @Produces(value = { "image/png" })
  public Response getImage(@PathParam("archivePath") String archivePath, @PathParam("jobUid") String jobUid,
      @PathParam("page") int page, @PathParam("options") String options, @PathParam("format") String format,
      @QueryParam("pages") @DefaultValue("1") int pages,
      @QueryParam("generate") @DefaultValue("true") boolean generateIfRequired,
      @QueryParam("retry") @DefaultValue("false") boolean retryIfErrored) {

    // Validate the user
    final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);
    if (logger.isDebugEnabled()) {
      logger.debug("Requesting image: " + _httpRequest.getRequestURI() + "?" + _httpRequest.getQueryString());
    }

    final ImageOptions opts;
    try {
      opts = parseImageOptions(options);
    }
    catch (NumberFormatException nfe) {
      // Options are parsed before the format is looked up, so bad options are reported even when
      // the format is also invalid.
      return Response.status(Response.Status.BAD_REQUEST).entity("Invalid image options: " + options).type("text/plain")
          .build();
    }

    // Get the image
    final ArchiveManager.ArchiveImageFormat imageFormat = ArchiveManager.ArchiveImageFormat.valueOfExtension(format);
    if (imageFormat == null) {
      return Response.status(Response.Status.BAD_REQUEST).entity("Invalid image format: " + format).type("text/plain")
          .build();
    }

    final ArchiveManager.GetImageResponse imgResp;
    try {
      imgResp = getArchiveManager().getImageOrQueueCreation(archivePath, jobUid, page, pages,
          opts.getBoundingWidth(), opts.getBoundingHeight(), retryIfErrored, imageFormat);
      if (logger.isDebugEnabled()) {
        logger.debug("Get image response: " + imgResp.getImageStatus().name());
      }
    }
    catch (Exception e) {
      logger.error("Error getting spool image: " + e.getMessage(), e);

      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error fetching image: " + e.getMessage())
          .type("text/plain").build();
    }

    // Assess result
    switch (imgResp.getImageStatus()) {
      case Exists:
        // Write image to response stream
        StreamingOutput stream = new StreamingOutput() {
          @Override
          public void write(OutputStream output) throws IOException {

            // Runs when the container writes the body, after getImage has returned. The image is
            // encoded in the format named by the URL extension.
            ImageIO.write(imgResp.getImage(), imageFormat.getExtension(), output);
          }
        };

        // Set cache control so this can be cached for an hour
        CacheControl cc = new CacheControl();
        cc.setNoTransform(false);
        // 3600 seconds is one hour. With no-transform off, caches and proxies may alter the image.
        cc.setMaxAge(3600);
        
        // Log job preview when user views first page
        if (page == 1 && !_httpRequest.getMethod().equals("HEAD") && opts.getBoundingHeight() == null) {

          // Capture remote IP before entering the transaction
          final String requestRemoteIp = _httpRequest.getRemoteAddr();
          
          // Run in transaction so we can resolve details from job UID
          getTransactionHelper().runInTransaction(new Runnable() {
            @Override
            public void run() {

              // Reached only for page 1, non-HEAD requests without a "-bh" option. Other pages,
              // HEAD probes and height-bounded requests write no audit entry. The entry is written
              // before the body is streamed, so it is recorded even if encoding the image later
              // fails.
              PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
              
              // Unlikely to be missing
              if (log == null) {
                
                return;
              }

              // Use locale of the request
              Locale l = _httpRequest.getLocale();
              
              // Save log to application log
              getApplicationLogManager().logInfo(getClass(), "ArchiveImageResource.log-previewed-archive-job", new String[] {
                  visit.getUserName(),
                  log.getDocumentName(),
                  Formatter.formatStandardDateTime(log.getUsageDate(), l),
                  log.getPrinter().getDisplayName(),
                  requestRemoteIp,
              });
            }
          });
        }

        return Response.ok(stream).cacheControl(cc).build();
      case Pending:
        // 202 means creation is queued or under way, and a later request may return the image.
        return Response.status(Response.Status.ACCEPTED).build();
      case NotArchived:
        return Response.status(Response.Status.NOT_FOUND).build();
      case InvalidRequest:
        return Response.status(Response.Status.BAD_REQUEST).build();
      // Any other status maps to 500, with the status itself as "reason".
      default:
        // Server errors
        Map<String, Object> entity = Maps.newHashMap();
        entity.put("reason", imgResp.getImageStatus());
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type("application/json").entity(entity).build();
    }
  }

  // --------------------------------------------------------------------------------------------
  // PDL
  // --------------------------------------------------------------------------------------------

  @GET
  @Path("pdl/{archivePath}/{jobUid}")
  @Produces("application/octet-stream")
  public Response getPdl(@PathParam("archivePath") String archivePath, @PathParam("jobUid") String jobUid) {

    // Validate the user
    validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

    final File file = getArchiveManager().getPdlFile(archivePath, jobUid);

    if (file == null) {
      logger.warn("[Archiving] PDL file not found [jobUid=" + jobUid + "]");
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // Get usage log from DB so we can use the data there to make up a descriptive name.
    // Run in transaction so we can resolve details from job UID
    String filename = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<String>() {
      @Override
      public String run() {

        PrinterUsageLog pul = getUsageLogManager().getPrintLogByJobUid(jobUid);

        // Unlikely to be missing
        if (pul == null) {
          // A null here makes the caller answer 404 even though the PDL file exists.
          return null;
        }

        // Produces "year-month-day-THH-MM-SS_user_printer". For example, user "a.b" on printer
        // "srv\Lab 1" becomes "..._a_b_srv_Lab_1" once dots, spaces and slashes become
        // underscores. The archived file's extension is appended afterwards. A file name without a
        // dot leaves a trailing ".".
        String pdlDownloadFilenameFormat = "%1$tY-%1$tm-%1$td-T%1$tH-%1$tM-%1$tS_%2$s_%3$s";

        // Get current extension from the archived file
        String format = StringUtils.substringAfterLast(file.getName(), ".");
        String filename = String.format(
            pdlDownloadFilenameFormat,
            pul.getUsageDate(),
            pul.getUsedByUser().getUserName(),
            pul.getPrinter().getDisplayName());

        // Ensure the filename can be read by most programs - some programs don't deal well with a document with more than one
        // dot.
        filename = filename.replace(".", "_").replace(' ', '_').replace('\\', '_').replace('/', '_');

        return filename + "." + format;
      }
    });

    if (filename == null) {
      logger.warn("[Archiving] Usage log not found [jobUid=" + jobUid + "]");
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    String filenameEncoded;
    try {
      // Every JVM must support UTF-8, so the fallback name is not expected to be used. Spaces are
      // already underscores, so no "+" appears.
      filenameEncoded = URLEncoder.encode(filename, "UTF-8");
    }
    catch (UnsupportedEncodingException uee) {
      // Fall back to a generic file name
      filenameEncoded = "pdl.spl";
    }

    // The archived file itself is the response body; only the offered name is derived.
    Response response = Response.ok(file).header("content-disposition", "attachment; filename = " + filenameEncoded)
        .build();

    return response;
  }

  // --------------------------------------------------------------------------------------------
  // Supporting methods
  // --------------------------------------------------------------------------------------------

  /**
   * Ensures security is enforced.
   * 
   * @param rights The access rights the user must have to pass validation.
   * @return The visit of the logged in user.
   */
  private Visit validateSecurityAndConfigure(@Nonnull AccessRight... rights) {

    // Enforce security
    // Get the visit from the request
    WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
    // Each failed check throws 403 instead of returning, so callers never receive a null visit.
    if (engine == null) {

      logger.debug("[Archiving] Denying request, no valid tapestry session: " + _httpRequest.getRemoteAddr());
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    // Deal with the Locale for messages.
    Locale l = engine.getLocale();
    // The engine's locale is stored as request attribute "locale" before login is checked, so
    // denied requests carry it too.
    _httpRequest.setAttribute("locale", l);

    Visit visit = (Visit) engine.getVisit();
    if (visit == null || !visit.isLoggedIn()) {

      logger.debug("[Archiving] Denying request, not logged in: " + _httpRequest.getRemoteAddr());
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    // Check all specified rights
    for (AccessRight right : rights) {

      // Every listed right is required. With no rights given, any logged-in visit passes.
      if (!visit.getAccessRights().hasAccessRight(right)) {

        logger.debug("[Archiving] Denying request for user without administration right '" + right + "': "
            + _httpRequest.getRemoteAddr());
        throw new WebApplicationException(Response.Status.FORBIDDEN);
      }
    }

    return visit;
  }

  /**
   * Parses the given options and generates an {@link ImageOptions} if parsed successfully.
   * 
   * @param options
   * @return ImageOptions instance.
   * @throws NumberFormatException if the options cannot all be parsed.
   */
  protected ImageOptions parseImageOptions(String options) throws NumberFormatException {

    // Bounding Width
    Integer boundingWidth = null;
    // "\\d*" also matches an empty number, so a bare "-bw" yields "". Integer.valueOf then throws
    // NumberFormatException, which getImage turns into 400, and so do digits beyond int range.
    // groupCount() is always 1 for these patterns, so only find() decides. find() takes the first
    // occurrence anywhere: "-bw200-bh150" gives width 200 and height 150. An option not present
    // stays null.
    Matcher m = RE_IMAGE_OPTIONS_BOUNDING_WIDTH.matcher(options);
    if (m.find() && m.groupCount() > 0) {
      boundingWidth = Integer.valueOf(m.group(1));
    }

    // Bounding Height
    Integer boundingHeight = null;
    Matcher m1 = RE_IMAGE_OPTIONS_BOUNDING_HEIGHT.matcher(options);
    if (m1.find() && m1.groupCount() > 0) {
      boundingHeight = Integer.valueOf(m1.group(1));
    }

    return new ImageOptions(boundingWidth, boundingHeight);
  }

  /**
   * Holds image options.
   */
  protected static class ImageOptions {

    /**
     * Null means the URL gave no bound in that direction.
     */
    @CheckForNull
    private final Integer _boundingWidth;
    @CheckForNull
    private final Integer _boundingHeight;

    public ImageOptions(@Nullable Integer boundingWidth, @Nullable Integer boundingHeight) {

      _boundingWidth = boundingWidth;
      _boundingHeight = boundingHeight;
    }

    /**
     * @return the boundingWidth
     */
    @CheckForNull
    public Integer getBoundingWidth() {

      return _boundingWidth;
    }

    /**
     * @return the boundingHeight
     */
    @CheckForNull
    public Integer getBoundingHeight() {

      return _boundingHeight;
    }

  }

  /**
   * @return The archive manager (fetched via {@link ServletContext} via Spring injected bean).
   */
  protected ArchiveManager getArchiveManager() {

    // Beans are fetched from the Spring context on every call; none is held in a field.
    return (ArchiveManager) getWebApplicationContext().getBean("archiveManager");
  }

  /**
   * @return The transaction helper (fetched via {@link ServletContext} via Spring injected bean).
   */
  protected TransactionHelper getTransactionHelper() {

    return (TransactionHelper) getWebApplicationContext().getBean("transactionHelper");
  }

  /**
   * @return The usage log manager (fetched via {@link ServletContext} via Spring injected bean).
   */
  protected UsageLogManager getUsageLogManager() {

    return (UsageLogManager) getWebApplicationContext().getBean("usageLogManager");
  }

  protected ApplicationLogManager getApplicationLogManager() {

    return (ApplicationLogManager) getWebApplicationContext().getBean("applicationLogManager");
  }
  
  /**
   * @return The application context web wide for this web application.
   */
  protected WebApplicationContext getWebApplicationContext() {

    WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    return ctx;
  }

  /**
   * Deletes the archive for the given job UID.
   * 
   * @param archivePath Path as recorded in job log for location of archive.
   * @param jobUid
   */
  @DELETE
  @Path("/{archivePath}/{jobUid}")
  public void removeArchive(@PathParam("archivePath") String archivePath, @PathParam("jobUid") String jobUid) {

    // Logged before the security check, so denied attempts appear here as well.
    logger.info("Remove archive '" + archivePath + "' for jobUid: " + jobUid);

    // Validate the user
    final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs, 
        AccessRight.CanRemoveArchivedJobs);

    // Run in transaction so we can resolve details from job UID
    getTransactionHelper().runInTransaction(new Runnable() {
      @Override
      public void run() {

        // Deletion comes first, in the same transaction as the lookup. A missing usage log skips
        // only the audit entry, not the deletion.
        getArchiveManager().deleteJob(archivePath, jobUid);
        
        PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
        if (log == null) {
          return;
        }

        // Save log to application log
        getApplicationLogManager().logInfo(getClass(), "ArchiveImageResource.removed-archive", new String[] {
            visit.getUserName(),
            Formatter.formatStandardDateTime(log.getUsageDate(), _httpRequest.getLocale()),
            log.getDocumentName(),
            log.getPrinter().getPrinterName(),
            log.getUsedByUser().getUserName(),
        });
      }
    });
  }
}
