package biz.brarorex.pcng.web.archiving;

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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Access archived job images.
 */
@Path("")
public class ArchiveImageResource {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveImageResource.class);

    /**
     * Options such as "-bw200-bh150" give width 200 and height 150. Because \d* accepts no digits,
     * a bare "-bw" makes Integer.valueOf("") throw NumberFormatException, which getImage turns
     * into a 400.
     */
    private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_WIDTH = Pattern.compile("-bw(\\d*)");
    private static final Pattern RE_IMAGE_OPTIONS_BOUNDING_HEIGHT = Pattern.compile("-bh(\\d*)");

    @Context
    private HttpServletRequest _httpRequest;

    @Context
    private javax.servlet.ServletContext _servletContext;

    /**
     * ImageIO.setUseCache is a static, JVM-wide setting, so creating this resource changes ImageIO
     * caching for the whole process, not just these requests.
     */
    public ArchiveImageResource() {

        // Always disable caching when reading images from discrete file.
        ImageIO.setUseCache(false);
    }

    @GET
    @Path("image/{archivePath}/{jobUid}/page{page:(\\d*)}{options:(-.+)?}.{format}")
    @Produces("image/png")
    public Response getImage(@PathParam("archivePath") final String archivePath,
                             @PathParam("jobUid") final String jobUid,
                             @PathParam("page") final int page,
                             @PathParam("options") final String options,
                             @PathParam("format") final String format,
                             @QueryParam("pages") @DefaultValue("1") int pages,
                             @QueryParam("generate") @DefaultValue("true") boolean generateIfRequired,
                             @QueryParam("retry") @DefaultValue("false") final boolean retryIfErrored) {

        /*
         * Fetch an image for a given job UID and page number from the specified archive location and return it.
         *
         * @param archivePath      The archive location
         * @param jobuid        The job UID
         * @param page          The page number
         * @param options       Image options
         * @param format        The image format to get.
         * @param retryIfErrored If true then an attempt to regenerate if an error previously occurred.
         * @return Marshaller Response object
         */

        // Validate security and configure common request parameters.
        final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

        if (logger.isDebugEnabled()) {
            logger.debug("Requesting image: " + _httpRequest.getRequestURI() + "?" + _httpRequest.getQueryString());
        }

        // Parse options
        ImageOptions opts;
        try {
            opts = parseImageOptions(options);
        } catch (NumberFormatException nfe) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid image options: " + options).type("text/plain").build();
        }

        // Validate format
        final ArchiveManager.ArchiveImageFormat imageFormat = ArchiveManager.ArchiveImageFormat.valueOfExtension(format);
        if (imageFormat == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid image format: " + format).type("text/plain").build();
        }

        // Get image
        final ArchiveManager.GetImageResponse imgResp;
        try {
            // Any exception from the archive manager becomes a 500 carrying its message as plain
            // text.
            imgResp = this.getArchiveManager().getImageOrQueueCreation(
                    archivePath, jobUid, page, pages, opts.getBoundingWidth(), opts.getBoundingHeight(), retryIfErrored, imageFormat);
            if (logger.isDebugEnabled()) {
                logger.debug("Get image response: " + imgResp.getImageStatus().name());
            }
        } catch (Exception e) {
            logger.error("Error getting spool image: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Error fetching image: " + e.getMessage()).type("text/plain").build();
        }

        // Translate image status into web response.
        switch (imgResp.getImageStatus()) {
            case Exists:
                // The image is encoded lazily, when JAX-RS writes the response body after this
                // method returns. Encoding failures therefore happen outside the try block above.
                final StreamingOutput stream = output -> ImageIO.write(imgResp.getImage(),
                        imageFormat.getExtension(), output);

                // Only found images get a one-hour (3600 s) max-age. Pending and error responses
                // carry no cache headers, so a later request can fetch the finished image.
                final CacheControl cc = new CacheControl();
                cc.setNoTransform(false);
                cc.setMaxAge(3600);

                // Only log that the image was previewed once, i.e. if it is the first page, and it is been getting
                // directly.  It could also be a result of a browser getting a HEAD request on the page. (i.e. to get
                // (image sizing information) or if it retrieving an image for inline thumbnail usage.
                if (page == 1 && !_httpRequest.getMethod().equals("HEAD") && opts.getBoundingHeight() == null) {
                    final String requestRemoteIp = _httpRequest.getRemoteAddr();
                    getTransactionHelper().runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);
                            // With no usage log for the job, nothing is logged but the image is
                            // still returned.
                            if (log == null) {
                                return;
                            }
                            Locale l = _httpRequest.getLocale();

                            getApplicationLogManager()
                                    .logInfo(this.getClass(), "ArchiveImageResource.log-previewed-archive-job",
                                            new String[]{
                                                    visit.getUserName(),
                                                    log.getDocumentName(),
                                                    Formatter.formatStandardDateTime(log.getUsageDate(), l),
                                                    log.getPrinter().getDisplayName(),
                                                    requestRemoteIp
                                            });
                        }
                    });
                }

                return Response.ok(stream).cacheControl(cc).build();

            case Pending:
                // 202 The request has been received but not yet acted upon.
                return Response.status(Response.Status.ACCEPTED).build();

            case NotArchived:
                // 404 The image has not been archived.
                return Response.status(Response.Status.NOT_FOUND).build();

            case InvalidRequest:
                // 400 The image page number does not exist or some such... i.e., no point trying again.
                return Response.status(Response.Status.BAD_REQUEST).build();

            // Any other status becomes a 500, with the status name under "reason" in a JSON body.
            default:
                // 500 Server error
                final Map<String, Object> entity = Maps.newHashMap();
                entity.put("reason", imgResp.getImageStatus()); // For now, debugging info.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type("application/json")
                        .entity(entity).build();
        }
    }

    @GET
    @Path("pdl/{archivePath}/{jobUid}")
    @Produces("application/octet-stream")
    public Response getPdl(@PathParam("archivePath") final String archivePath,
                           @PathParam("jobUid") final String jobUid) {
        /*
         * Fetch a PDL (print format spool) for a given job UID and return it.
         *
         * @param archivePath The archive location
         * @param jobuid   The job UID
         * @return Marshaller Response object
         */

        // Validate security and configure common request parameters.
        validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

        // A missing spool file returns 404 before any usage log lookup.
        final File file = this.getArchiveManager().getPdlFile(archivePath, jobUid);

        if (file == null) {
            logger.warn("[Archiving] PDL file not found [jobUid=" + jobUid + "]");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Set an intuitive file name for the downloaded PDL file.
        final String filename = (String) getTransactionHelper().runInTransaction((TransactionHelper.InTxnRunnable) () -> {
            PrinterUsageLog pul = getUsageLogManager().getPrintLogByJobUid(jobUid);
            if (pul == null) {
                return null; // Fail out below
            }
            // Produces "YYYY-MM-DD-THH-MM-SS_user_printer" from the usage date, user and printer.
            // Dots, spaces, slashes and backslashes then become underscores. The extension comes
            // from the stored file; if that name has no dot, the result ends in a bare ".".
            final String pdlDownloadFilenameFormat = "%1$tY-%1$tm-%1$td-T%1$tH-%1$tM-%1$tS_%2$s_%3$s";
            String format = StringUtils.substringAfterLast(file.getName(), ".");
            String filename1 = String.format(pdlDownloadFilenameFormat,
                    pul.getUsageDate(),
                    pul.getUsedByUser().getUserName(),
                    pul.getPrinter().getDisplayName());
            filename1 = filename1.replace(".", "_").replace(' ', '_').replace('\\', '_').replace('/', '_');
            return filename1 + "." + format;
        });
        // A job with a spool file but no usage log also gets a 404.
        if (filename == null) {
            logger.warn("[Archiving] Usage log not found [jobUid=" + jobUid + "]");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        String filenameEncoded;
        try {
            // Every JVM supports UTF-8, so the catch only satisfies the checked exception. Spaces
            // were already replaced, so URLEncoder adds no "+" here.
            filenameEncoded = URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            filenameEncoded = "pdl.spl";
        }

        return Response.ok(file).header("content-disposition",
                "attachment; filename = " + filenameEncoded).build();
    }

    @GET
    @Path("scan/{archivePath}/{jobUid}/{fileName}")
    @Produces("application/octet-stream")
    public Response getScanFile(@PathParam("archivePath") final String archivePath,
                                @PathParam("jobUid") final String jobUid,
                                @PathParam("fileName") final String base64FileName
    ) {
        // Fetch a scanned file for a given job UID & the scan file name and return it.
        // Validate security and configure common request parameters.
        final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs);

        String decodedFilename;
        try {
            // The last path segment is standard Base64, not the URL-safe alphabet. The decoded
            // bytes are read with the platform default charset.
            final byte[] decodedBytes = Base64.getDecoder().decode(base64FileName);
            decodedFilename = new String(decodedBytes);
        } catch (IllegalArgumentException iae) {
            // decoding can throw. In that case respond 400
            logger.debug("file name cannot be decoded as base64. Err: ", iae);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        File file = null;
        try {
            // Any failure from the scan archive manager is logged and answered like a missing
            // file, with a 404.
            file = this.getScanArchiveManager().getFile(archivePath, jobUid, decodedFilename);
        } catch (Exception ex) {
            // Treat all other exception as error 
            logger.error("Failed to get the file {} for job {}. {}", decodedFilename, jobUid, ex);
        }

        if (file == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // log download app log entry
        getTransactionHelper().runInTransaction(new Runnable() {
            @Override
            public void run() {
                PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);

                getApplicationLogManager()
                        .logInfo(this.getClass(),
                                "ArchiveImageResource.log-download-archive-scan-job",
                                new String[]{
                                        visit.getUserName(),
                                        decodedFilename,
                                        log != null ? Formatter.formatStandardDateTime(log.getUsageDate(), _httpRequest.getLocale()) : "",
                                        log != null ? log.getPrinter().getDisplayName() : "",
                                        _httpRequest.getRemoteAddr()
                                }
                        );
            }
        });

        // The header carries the stored file's name, not the decoded name from the URL.
        return Response.ok(file)
                .header("content-disposition",
                        String.format("attachment; filename=\"%s\"; size=%d", file.getName(), file.length()))
                .build();
    }

    /**
     * Validate that the user visiting the web is actually both within a session 
     * and is logged in, throwing a 403 web application exception if not. If it is
     * a valid request then configure the HTTP request for Archive image use - put
     * in the locale for example.
     *
     * @return the verified visit for this session.
     * @throws javax.ws.rs.WebApplicationException on an invalid user request (403)
     */
    private Visit validateSecurityAndConfigure(@Nonnull AccessRight... rights) {
        // Every right passed must be held; with no rights, only the login is checked. The "locale"
        // attribute is set before the login check, so it is present even on denied requests.
        final WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
        if (engine == null) {
            logger.debug("[Archiving] Denying request, no valid tapestry session: " + _httpRequest.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // configure request.
        final Locale l = engine.getLocale();
        _httpRequest.setAttribute("locale", l);

        // validate operator
        final Visit visit = engine.getVisit();
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("[Archiving] Denying request, not logged in: " + _httpRequest.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        for (AccessRight right : rights) {
            if (!visit.getAccessRights().hasAccessRight(right)) {
                logger.debug("[Archiving] Denying request for user without administration right '" + right + "': "
                        + _httpRequest.getRemoteAddr());
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        return visit;
    }

    /**
     * find() uses the first match anywhere in the string. groupCount() is always 1 for these
     * patterns, so that check always passes. Digits beyond the int range also throw
     * NumberFormatException.
     */
    private ImageOptions parseImageOptions(String opts) throws NumberFormatException {
        Integer boundingWidth = null;
        Integer boundingHeight = null;

        Matcher m = RE_IMAGE_OPTIONS_BOUNDING_WIDTH.matcher(opts);
        if (m.find() && m.groupCount() > 0) {
            boundingWidth = Integer.valueOf(m.group(1));
        }

        Matcher m1 = RE_IMAGE_OPTIONS_BOUNDING_HEIGHT.matcher(opts);
        if (m1.find() && m1.groupCount() > 0) {
            boundingHeight = Integer.valueOf(m1.group(1));
        }
        return new ImageOptions(boundingWidth, boundingHeight);
    }

    /**
     * Image options contained in the URL query parameters, i.e. image sizing, etc.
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
     * Get the archive manager for this app.
     *
     * @return the ArchiveManager
     */
    protected ArchiveManager getArchiveManager() {
        // Beans are fetched from the web application context on each call instead of being held in
        // fields.
        return (ArchiveManager) getWebApplicationContext().getBean("archiveManager");
    }

    protected ScanArchiveManager getScanArchiveManager() {
        return (ScanArchiveManager) getWebApplicationContext().getBean(ScanArchiveManager.class);
    }

    protected TransactionHelper getTransactionHelper() {
        return (TransactionHelper) getWebApplicationContext().getBean("transactionHelper");
    }

    protected UsageLogManager getUsageLogManager() {
        return (UsageLogManager) getWebApplicationContext().getBean("usageLogManager");
    }

    protected ApplicationLogManager getApplicationLogManager() {
        return (ApplicationLogManager) getWebApplicationContext().getBean("applicationLogManager");
    }

    protected WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    /**
     * Requires both the access and the remove rights. The deletion and the audit entry share one
     * transaction, and the usage log is read after the deletion.
     */
    @DELETE
    @Path("/{archivePath}/{jobUid}")
    public void removeArchive(@PathParam("archivePath") final String archivePath,
                              @PathParam("jobUid") final String jobUid) {

        logger.info("Remove archive '{}' for jobUid: {}", archivePath, jobUid);

        // Validate security and configure common request parameters.
        final Visit visit = validateSecurityAndConfigure(AccessRight.CanAccessArchivedJobs,
                AccessRight.CanRemoveArchivedJobs);

        getTransactionHelper().runInTransaction(new Runnable() {
            @Override
            public void run() {

                getArchiveManager().deleteJob(archivePath, jobUid);

                PrinterUsageLog log = getUsageLogManager().getPrintLogByJobUid(jobUid);

                getApplicationLogManager()
                        .logInfo(this.getClass(), "ArchiveImageResource.removed-archive",
                                new String[]{
                                        visit.getUserName(),
                                        log != null ? Formatter.formatStandardDateTime(log.getUsageDate(), _httpRequest.getLocale()) : "",
                                        log != null ? log.getDocumentName() : "",
                                        log != null ? log.getPrinter().getPrinterName() : "",
                                        log != null ? log.getUsedByUser().getUserName() : ""
                                });

            }
        });

    }
}
