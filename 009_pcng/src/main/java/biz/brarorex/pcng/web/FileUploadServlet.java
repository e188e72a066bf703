/*
 * Receives multipart file uploads and answers polling requests for their progress, both keyed by a
 * numeric id taken from the last segment of the request path. A POST is parsed by Commons
 * FileUpload with a size cap from configuration. As the body streams in, a progress listener
 * reports bytes read to the file upload manager. The first file part is written into the base
 * directory under the id, and the manager's metadata for that id is then updated. A GET reads the
 * manager's status for the id and returns the percentage as a small XML document. The base
 * directory is resolved and created once in init, and both managers are looked up from the Spring
 * web context on every use.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.FileUploadManager;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * For handling file upload POSTs and file upload status requests.
 */
public class FileUploadServlet extends HttpServlet {

  private static final Log logger = LogFactory.getLog(FileUploadServlet.class);
  /**
   * The dir where the uploaded files should be saved.
   */
  @Nullable
  private File _baseDir;

  /**
   * Names the upload folder relative to the server home; init refuses to start when it is missing
   * or blank.
   */
  protected static final String PARAM_BASE_DIR = "base-dir";

  /**
   * @see HttpServlet#init(ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    final String baseDirParam = config.getInitParameter(PARAM_BASE_DIR);
    if (StringUtils.isBlank(baseDirParam)) {
      throw new ServletException("No 'base-dir' parameter specified for servlet '" + config.getServletName() + "'");
    }
    // For example, a server home of /srv/app and base-dir "data/uploads" give
    // /srv/app/data/uploads.
    File baseDir = new File(ServerConfig.getInstance().getServerHome(), baseDirParam);
    if (!baseDir.exists()) {
      boolean baseDirCreated = false;
      try {
        // mkdirs can report failure by returning false as well as by throwing, so both outcomes
        // are logged; the existence check below decides whether init fails.
        baseDirCreated = baseDir.mkdirs();
      } catch (Exception e) {
        logger.error("Unable to create file upload folder at: " +baseDir.getAbsolutePath(), e);
      }
      if (!baseDirCreated) {
        logger.error("Unable to create file upload folder at: " +baseDir.getAbsolutePath());
      }
    }
    // Fails init if the path is still absent or is a plain file, so _baseDir is only ever set to a
    // real directory.
    if (baseDir.exists() && baseDir.isDirectory()) {
      _baseDir = baseDir;
    } else {
      throw new ServletException("Base dir for servlet '" + config.getServletName() + "' does not exist: "
          + baseDir.getAbsolutePath());
    }
  }

  /**
   * Handles file upload status requests.
   * 
   * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    final String uid = getUIDFromRequest(request);
    // Missing, blank and non-numeric ids all arrive here as null and get a 404.
    if (StringUtils.isBlank(uid)) {
      logger.debug("Received bad file upload status request, URI: " + request.getRequestURI());
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    final FileUploadManager.FileUploadStatus fileUploadStatus = getFileUploadStatus(uid);
    // An id the manager holds no status for also yields a 404.
    if (fileUploadStatus == null) {
      logger.debug("Received file upload status request for an unknown uid: " + uid);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Must lie between 0 and 100, otherwise buildPercentageCompleteResponse throws
    // IllegalArgumentException instead of writing a response.
    int percentageComplete = fileUploadStatus.getReadPercentage();

    if (logger.isDebugEnabled()) {
      logger.debug("Serving file upload status request, uid: " + uid + ", " + fileUploadStatus.getReadBytes() + " / "
          + fileUploadStatus.getContentLengthBytes() + " (" + percentageComplete + "%)");
    }

    // Set standard HTTP/1.1 no-cache headers.
    WebUtils.setNoCacheHeaders(response);

    response.setContentType("text/xml");

    // Write response.
    PrintWriter out = response.getWriter();
    final String responseXML = buildPercentageCompleteResponse(percentageComplete);
    out.println(responseXML);
    out.flush();
    out.close();
  }

  protected String buildPercentageCompleteResponse(int percentageComplete) {
    if (percentageComplete < 0 || percentageComplete > 100) {
      throw new IllegalArgumentException("percentageComplete must be 0 <= x <= 100");
    }

    StringBuilder sb = new StringBuilder();
    // For example, 42 produces this declaration followed by a status element holding
    // <percent_complete>42</percent_complete>.
    sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
    sb.append("<status>\n");
    sb.append("\t<percent_complete>" + percentageComplete + "</percent_complete>\n");
    sb.append("</status>\n");
    return sb.toString();
  }

  /**
   * Handles file upload POSTs.
   * 
   * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    final boolean isMultipart = ServletFileUpload.isMultipartContent(request);
    if (!isMultipart) {
      throw new ServletException(
          "Invalid encoding. File uploads must have a multipart encoding like 'multipart/form-data'.");
    }

    final String uploadUID = getUIDFromRequest(request);
    if (StringUtils.isBlank(uploadUID)) {
      // The request is dropped with only a log entry; no error status is sent.
      logger.error("Received bad file upload request, URI: " + request.getRequestURI());
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Receiving a file upload, UID: " + uploadUID);
    }

    final ServletFileUpload upload = createNewUpload(uploadUID);
    // Part headers, including the submitted file name, are decoded as UTF-8.
    upload.setHeaderEncoding("UTF-8");

    final FileItem uploadFile = getFirstFileInRequest(uploadUID, request, upload);
    // Null means either the size limit was hit, which has already been reported to the manager, or
    // the request had no file part; nothing is written in either case.
    if (uploadFile == null) {
      return;
    }

    final String uploadFieldName = uploadFile.getFieldName();
    // This is the name sent by the client; it goes to the manager as metadata only, while the
    // stored file is named by the id.
    final String uploadFileNameOrPath = uploadFile.getName();

    try {
      // The file is written before its metadata is recorded; a failure in either step becomes a
      // ServletException.
      File uploadedFile = writeUploadFileToUploadDir(uploadUID, uploadFile);
      getFileUploadManager().updateMetadata(uploadUID, uploadedFile, uploadFileNameOrPath, uploadFieldName);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  protected ServletFileUpload createNewUpload(final String uploadUID) {
    final DiskFileItemFactory uploadItemFactory = new DiskFileItemFactory();
    final ServletFileUpload upload = new ServletFileUpload(uploadItemFactory);

    // The limit is configured in megabytes, and multiplying by long literals keeps the product a
    // long: the default of 100 gives 104,857,600 bytes.
    final long maxUploadSizeBytes = getConfigManager().getInteger("user.web-print.max-upload-mb", 100) * 1024L
        * 1024L;

    upload.setFileSizeMax(maxUploadSizeBytes);
    upload.setProgressListener(new ProgressListener() {
      @Override
      public void update(long bytesRead, long contentLength, int item) {
        // Fires repeatedly while parseRequest reads the body, which is what lets doGet report
        // progress for the same id during an upload.
        getFileUploadManager().updateFileUploadStatus(uploadUID, bytesRead, contentLength);
      }
    });
    return upload;
  }

  @CheckForNull
  @SuppressWarnings("unchecked")
  protected FileItem getFirstFileInRequest(String uploadUID, HttpServletRequest request, ServletFileUpload upload) {
    FileItem item = null;
    try {
      // Reads the whole body; this is where the progress listener fires and the per-file size
      // limit is enforced.
      final List<FileItem> items = upload.parseRequest(request);
      for (final FileItem fileItem : items) {
        // Form fields are skipped, and only the first file part is kept.
        if (!fileItem.isFormField()) {
          item = fileItem;
          break;
        }
      }
    } catch (final FileUploadBase.FileSizeLimitExceededException fslee) {
      // Tells the manager that this id exceeded the limit, and returns null instead of throwing.
      getFileUploadManager().maxSizeExceeded(uploadUID);
      return null;
    } catch (final FileUploadException fue) {
      // Other parse errors are logged and fail the request.
      logger.error("Error receiving upload file: " + fue.getMessage(), fue);
      throw new IllegalStateException(fue);
    }
    if (item == null) {
      logger.debug("Upload did not contain a file. UID: " + uploadUID);
    }
    return item;
  }

  protected File writeUploadFileToUploadDir(String uploadUID, final FileItem uploadFile) throws Exception {

    // The id has already been checked to contain only digits, so the stored file name has no path
    // separators.
    File uploadedFile = new File(_baseDir, uploadUID);
    uploadFile.write(uploadedFile);
    return uploadedFile;
  }

  @CheckForNull
  protected String getUIDFromRequest(final HttpServletRequest request) {
    String path = request.getPathInfo();
    // For example, path info "/12345" gives "12345", and a null path info gives null.
    String uploadUID = StringUtils.substringAfterLast(path, "/");
    uploadUID = StringUtils.trimToNull(uploadUID);

    // isNumeric accepts only digits, so "12a" and "-5" become null.
    if (!StringUtils.isNumeric(uploadUID)) {
      uploadUID = null;
    }
    return uploadUID;
  }

  @CheckForNull
  private FileUploadManager.FileUploadStatus getFileUploadStatus(final String uploadUID) {
    return getFileUploadManager().getFileUploadStatus(uploadUID);
  }

  /**
   * Get the ConfigManager so we can determine the max file upload size.
   */
  protected ConfigManager getConfigManager() {
    return (ConfigManager) getApplicationContext().getBean("configManager");
  }

  /**
   * Get the FileUploadManager so we can update the file upload status details.
   */
  protected FileUploadManager getFileUploadManager() {
    return (FileUploadManager) getApplicationContext().getBean("fileUploadManager");
  }

  /**
   * Returns null when no root web application context is registered, in which case the bean
   * lookups above fail.
   */
  protected ApplicationContext getApplicationContext() {
    return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
  }

}
