/*
 * Serves archived job content over JAX-RS: rendered page images, the stored PDL file, scanned
 * files, and removal of an archive entry. Each endpoint method calls validateSecurityAndConfigure,
 * which takes the Tapestry engine and visit from the request and throws 403 unless the user is
 * logged in and holds every listed access right. Archive paths arrive with '-' in place of '/' and
 * are decoded by decodeArchivePath, which rejects any '..' segment with 400. Service beans are
 * looked up from the Spring web application context on each call, and audit entries for previews,
 * scan downloads and removals are written through TransactionHelper.runInTransaction.
 */
package biz.brarorex.pcng.web.archiving;

import static jakarta.ws.rs.core.Response.Status.ACCEPTED;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("")
public class ArchiveImageResource {
  private static final Logger logger = LoggerFactory.getLogger(ArchiveImageResource.class);

  /**
   * Matches "-bw" followed by zero or more digits; an empty digit group makes Integer.valueOf
   * throw, which getImage turns into a 400.
   */
  private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_WIDTH = Pattern.compile("-bw(\\d*)");
  private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_HEIGHT = Pattern.compile("-bh(\\d*)");

  @Inject
  private HttpServletRequest _httpRequest;

  @Inject
  private ServletContext _servletContext;


  /**
   * ImageIO.setUseCache is a JVM-wide static setting, so this affects all ImageIO use in the
   * process and is reapplied each time an instance is built.
   */
  public ArchiveImageResource() {

    // Keep ImageIO from using a disk cache when writing images
    ImageIO.setUseCache(false);
  }

  /**
   * Returns a rendered page image of an archived job, or queues its creation
   * if it does not exist yet.
   */
  @GET
  @Path("image/{archivePath}/{jobUid}/page{page:(\\d*)}{options:(-.+)?}.{format}")
  @Produces({"image/png"})
  public Response getImage(@PathParam("archivePath") final String archivePath,
      @PathParam("jobUid") final String jobUid, @PathParam("page") final int page,
      @PathParam("options") final String options,
      @PathParam("format") final String format, @QueryParam("pages") @DefaultValue("1") final int pages,
      @QueryParam("generate") @DefaultValue("true") final boolean generateIfRequired,
      @QueryParam("retry") @DefaultValue("false") final boolean retryIfErrored) {

    // The security check runs before any parsing, so an unauthorised caller gets 403 even for a
    // malformed URL.
    final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);
    final String decodedArchivePath = decodeArchivePath(archivePath);

    if (logger.isDebugEnabled()) {
      logger.debug("Requesting image: {}?{}", _httpRequest.getRequestURI(), _httpRequest.getQueryString());
      logger.debug("Decoded archive path {}", decodedArchivePath);
    }

    // options is the suffix after the page number, e.g. "-bw200-bh150" gives width 200 and height
    // 150; an absent part leaves that bound null.
    final ArchiveImageResource.ImageOptions opts;
    try {
      opts = parseImageOptions(options);
    } catch (NumberFormatException nfe) {
      return Response.status(BAD_REQUEST).entity("Invalid image options: " + options).type(MediaType.TEXT_PLAIN).build();
    }

    // An extension the enum does not recognise yields null and a 400.
    final ArchiveManager.ArchiveImageFormat imageFormat = ArchiveManager.ArchiveImageFormat.valueOfExtension(format);
    if (imageFormat == null) {
      return Response.status(BAD_REQUEST).entity("Invalid image format: " + format).type(MediaType.TEXT_PLAIN).build();
    }

    final ArchiveManager.GetImageResponse imgResp;
    try {
      // Any exception from the archive manager becomes a 500 whose text body carries the exception
      // message.
      imgResp = getArchiveManager().getImageOrQueueCreation(decodedArchivePath, jobUid, page, pages, opts.getBoundingWidth(), opts.getBoundingHeight(), retryIfErrored, imageFormat);
      if (logger.isDebugEnabled()) {
        logger.debug("Get image response: {}", imgResp.getImageStatus().name());
      }
    } catch (Exception e) {
      logger.error("Error getting spool image: {}", e.getMessage(), e);
      return Response.status(INTERNAL_SERVER_ERROR).entity("Error fetching image: " + e.getMessage()).type(MediaType.TEXT_PLAIN).build();
    }

    switch (imgResp.getImageStatus()) {

    case Exists:
      // The image is encoded only when the response body is written, using the format's extension
      // as the ImageIO writer name.
      StreamingOutput stream = output -> {
        ImageIO.write(imgResp.getImage(), imageFormat.getExtension(), output);
      };
      // A max age of 3600 seconds lets clients and caches keep the image for one hour.
      CacheControl cc = new CacheControl();
      cc.setNoTransform(false);
      cc.setMaxAge(3600);

      // Log the preview of the page (but not the thumbnail)
      if (page == 1 && !_httpRequest.getMethod().equals("HEAD") && opts.getBoundingHeight() == null) {
        // The remote address is copied into a final local so the anonymous Runnable can use it.
        final String requestRemoteIp = _httpRequest.getRemoteAddr();
        getTransactionHelper().runInTransaction(new Runnable() {
          @Override
          public void run() {
            PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
            // With no usage log for the job, no audit entry is written but the image is still
            // returned.
            if (log == null) {
              return;
            }
            Locale locale = _httpRequest.getLocale();
            getApplicationLogManager().logInfo(getClass(),
                "ArchiveImageResource.log-previewed-archive-job",
                new String[]{
                    visit.getUserName(), log.getDocumentName(), Formatter.formatStandardDateTime(log.getUsageDate(), locale), log.getPrinter().getDisplayName(),
                    requestRemoteIp});
          }
        });
      }
      return Response.ok(stream).cacheControl(cc).build();
    case Pending:
      return Response.status(ACCEPTED).build();
    case NotArchived:
      return Response.status(NOT_FOUND).build();
    case InvalidRequest:
      return Response.status(Response.Status.BAD_REQUEST).build();

    // Any other status, such as an error state, gives 500 with a JSON body {"reason": status}.
    default:
      Map<String, Object> entity = Maps.newHashMap();
      entity.put("reason", imgResp.getImageStatus());
      return Response.status(INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(entity).build();
    }
  }

  @GET
  @Path("pdl/{archivePath}/{jobUid}")
  @Produces({MediaType.APPLICATION_OCTET_STREAM})
  public Response getPdl(@PathParam("archivePath") final String archivePath,
      @PathParam("jobUid") final String jobUid) {
    validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

    final File file = getArchiveManager().getPdlFile(decodeArchivePath(archivePath), jobUid);

    // No stored PDL for this archive path and job gives 404.
    if (file == null) {
      logger.warn("[Archiving] PDL file not found [jobUid={}]", jobUid);
      return Response.status(NOT_FOUND).build();
    }

    // The download name is built from the usage log inside a transaction; the lambda returns null
    // when no usage log exists, which leads to 404 below.
    String filename = getTransactionHelper().runInTransaction(() -> {
      PrinterUsageLog usageLog = getUsageLogManager().getPrintLogByJobUid(jobUid);
      if (usageLog == null) return null;
      // Argument 1 (the usage date) fills the year-month-day-Thour-minute-second fields, followed
      // by the user name and the printer display name, each joined by '_'.
      String pdlDownloadFilenameFormat = "%1$tY-%1$tm-%1$td-T%1$tH-%1$tM-%1$tS_%2$s_%3$s";
      // Set filename extension
      String format = StringUtils.substringAfterLast(file.getName(), ".");
      String formattedName = String.format(pdlDownloadFilenameFormat,
          usageLog.getUsageDate(),
          usageLog.getUsedByUser().getUserName(),
          usageLog.getPrinter().getDisplayName());

      // Replace characters that are unsafe in a filename
      return formattedName
          .replace(".", "_")
          .replace(' ', '_')
          .replace('\\', '_')
          .replace('/', '_')
          + "." + format;
    });

    if (filename == null) {
      logger.warn("[Archiving] Usage log not found [jobUid={}]", jobUid);
      return Response.status(NOT_FOUND).build();
    }

    // URL-encoding with UTF-8 turns any non-ASCII or reserved characters in the name into %XX
    // sequences.
    String filenameEncoded = URLEncoder.encode(filename, StandardCharsets.UTF_8);

    return Response.ok(file)
        .header("content-disposition", "attachment; filename = " + filenameEncoded).build();
  }

  @GET
  @Path("scan/{archivePath}/{jobUid}/{fileName}")
  @Produces({MediaType.APPLICATION_OCTET_STREAM})
  public Response getScanFile(@PathParam("archivePath") final String archivePath,
      @PathParam("jobUid") final String jobUid, @PathParam("fileName") final String base64FileName) {
    final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

    final String decodedFilename;
    File file;
    try {
      // The file name uses the URL-safe Base64 alphabet; invalid input throws
      // IllegalArgumentException and gives 400, and the bytes are turned into text with the
      // platform default charset.
      final byte[] decodedBytes = Base64.getUrlDecoder().decode(base64FileName);
      decodedFilename = new String(decodedBytes);
      file = null;
    } catch (IllegalArgumentException iae) {
      logger.debug("file name cannot be decoded as base64. Err: ", iae);
      return Response.status(BAD_REQUEST).build();

    }

    // Names with a '..' segment are rejected before the scan archive manager is asked for the
    // file.
    if (hasParentSegment(decodedFilename)) {
      logger.debug("[Archiving] Invalid scan file name requested for job {}", jobUid);
      return Response.status(BAD_REQUEST).build();
    }

    try {
      // Exceptions are logged and swallowed, leaving file null so the caller gets 404.
      file = getScanArchiveManager().getFile(decodeArchivePath(archivePath), jobUid, decodedFilename);
    } catch (Exception ex) {
      logger.error("Failed to get the file {} for job {}. {}", decodedFilename, jobUid, ex);
    }

    if (file == null) {
      return Response.status(NOT_FOUND).build();
    }


    // The download is audited even without a usage log; the date and printer fields are then empty
    // strings.
    getTransactionHelper().runInTransaction(new Runnable() {
      @Override
      public void run() {
        PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);

        getApplicationLogManager().logInfo(
            getClass(),
            "ArchiveImageResource.log-download-archive-scan-job",
            new String[] {
                visit.getUserName(),
                decodedFilename,
                (log != null ? Formatter.formatStandardDateTime(log.getUsageDate(), _httpRequest.getLocale()) : ""),
                (log != null ? log.getPrinter().getDisplayName() : ""), _httpRequest.getRemoteAddr()});
      }
    });
    // Always return the status 200.
    return Response.ok(file).header("content-disposition", String.format("attachment; filename=\"%s\"; size=%d", file.getName(), file.length())).build();
  }


  /**
   * Validates the request is coming through the tapestry servlet and then looks
   * for a visit to validate security. If that processing all passes, then
   * configures i18n.
   */
  private Visit validateSecurityAndConfigure(@Nonnull final AccessRight... rights) {

    // Without a Tapestry engine on the request there is no session to check, so the request is
    // refused with 403.
    final WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
    if (engine == null) {
      logger.debug("[Archiving] Denying request, no valid tapestry session: {}", _httpRequest.getRemoteAddr());
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    Locale locale = engine.getLocale();
    // Stores the engine locale as the "locale" request attribute for later use while handling this
    // request.
    _httpRequest.setAttribute("locale", locale);

    Visit visit = engine.getVisit();
    if (visit == null || !visit.isLoggedIn()) {
      logger.debug("[Archiving] Denying request, not logged in: {}", _httpRequest.getRemoteAddr());
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    // Every right passed in is required; the first one missing throws 403, and an empty array
    // leaves only the login check.
    for (AccessRight right : rights) {
      if (!visit.getAccessRights().hasAccessRight(right)) {
        logger.debug("[Archiving] Denying request for user without administration right '{}': {}", right, _httpRequest.getRemoteAddr());
        throw new WebApplicationException(Response.Status.FORBIDDEN);
      }
    }
    return visit;
  }

  /**
   * Each pattern's first match anywhere in the string is used; these patterns always have one
   * group, so the groupCount check always passes. A value too large for an int, like
   * "-bw99999999999", throws NumberFormatException, which getImage maps to 400.
   */
  private ImageOptions parseImageOptions(String options) throws NumberFormatException {
    Integer boundingWidth = null;
    Integer boundingHeight = null;

    Matcher widthMatcher = RE_IMAGE_OPTIONS_BOUNDING_WIDTH.matcher(options);
    if (widthMatcher.find() && widthMatcher.groupCount() > 0) {
      boundingWidth = Integer.valueOf(widthMatcher.group(1));
    }

    Matcher heightMatcher = RE_IMAGE_OPTIONS_BOUNDING_HEIGHT.matcher(options);
    if (heightMatcher.find() && heightMatcher.groupCount() > 0) {
      boundingHeight = Integer.valueOf(heightMatcher.group(1));
    }

    return new ImageOptions(boundingWidth, boundingHeight);
  }

  /**
   * Immutable pair of optional bounds; null means no bound was requested in that dimension.
   */
  protected static class ImageOptions {
    @Nullable
    private final Integer _boundingWidth;
    @Nullable
    private final Integer _boundingHeight;

    public ImageOptions(@Nullable Integer boundingWidth, @Nullable Integer boundingHeight) {
      _boundingWidth = boundingWidth;
      _boundingHeight = boundingHeight;
    }

    @Nullable
    public Integer getBoundingWidth() {
      return _boundingWidth;
    }

    @Nullable
    public Integer getBoundingHeight() {
      return _boundingHeight;
    }
  }

  /**
   * Beans are fetched from the Spring context on every call; nothing is cached in this resource.
   */
  protected ArchiveManager getArchiveManager() {
    return (ArchiveManager)getWebApplicationContext().getBean("archiveManager");
  }

  protected ScanArchiveManager getScanArchiveManager() {
    return getWebApplicationContext().getBean(ScanArchiveManager.class);
  }

  protected TransactionHelper getTransactionHelper() {
    return (TransactionHelper)getWebApplicationContext().getBean("transactionHelper");
  }

  protected UsageLogManager getUsageLogManager() {
    return (UsageLogManager)getWebApplicationContext().getBean("usageLogManager");
  }

  protected ApplicationLogManager getApplicationLogManager() {
    return (ApplicationLogManager)getWebApplicationContext().getBean("applicationLogManager");
  }

  protected WebApplicationContext getWebApplicationContext() {
    return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
  }

  @DELETE
  @Path("/{archivePath}/{jobUid}")
  public void removeArchive(@PathParam("archivePath") final String archivePath,
      @PathParam("jobUid") final String jobUid) {

    final String decodedArchivePath = decodeArchivePath(archivePath);
    logger.info("Remove archive '{}' for jobUid: {}", decodedArchivePath, jobUid);

    final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs, AccessRight.CanRemoveArchivedJobs);
    getTransactionHelper().runInTransaction(new Runnable() {
      @Override
      public void run() {
        // Deletion and the audit entry run in the same transaction; audit fields fall back to
        // empty strings when the job has no usage log.
        getArchiveManager().deleteJob(decodedArchivePath, jobUid);

        PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
        getApplicationLogManager().logInfo(getClass(),
            "ArchiveImageResource.removed-archive",
            new String[]{
                visit.getUserName(),
                (log != null ? Formatter.formatStandardDateTime(log.getUsageDate(), _httpRequest.getLocale()) : ""),
                (log != null ? log.getDocumentName() : ""),
                (log != null ? log.getPrinter().getPrinterName() : ""),
                (log != null ? log.getUsedByUser().getUserName() : "")});
      }
    });
  }

  /**
   * The slash '/' in the archive path is encoded as a dash ('-') in the URL.
   */
  private String decodeArchivePath(final String archivePath) {
    // replaceAll treats "-" as a regex and replaces every dash, e.g. "root-sub-job" becomes
    // "root/sub/job", so a literal dash cannot appear in a decoded segment.
    final String decoded = archivePath.replaceAll("-", "/");
    if (hasParentSegment(decoded)) {
      logger.debug("[Archiving] Invalid archive path requested: {}", decoded);
      throw new WebApplicationException(BAD_REQUEST);
    }
    return decoded;
  }

  /**
   * Returns true if any segment of the given path refers to a parent folder.
   */
  private static boolean hasParentSegment(final String path) {
    // Splits on both '/' and '\', and trims each segment, so " .. " counts as a parent reference
    // while "..." does not.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment.trim())) {
        return true;
      }
    }
    return false;
  }
} // ArchiveImageResource
