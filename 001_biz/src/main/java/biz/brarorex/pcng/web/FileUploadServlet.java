/*
 * Receives multipart file uploads identified by a numeric UID taken from the last path segment,
 * and reports their progress. init resolves the required base-dir parameter under the server home,
 * creating the folder if needed. doPost parses the request with a per-file size limit from
 * configuration and feeds progress to FileUploadManager through a listener. It writes each file
 * part into the base folder and registers it with the manager. doGet reads the manager's status
 * for the same UID and returns the percentage as a small XML document.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.FileUploadManager;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadByteCountLimitException;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This servlet is used for uploading files for web based printing. It also serves the
 * percentage complete of uploads in progress.
 */
public class FileUploadServlet extends AutoWiringHttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(FileUploadServlet.class);
  /**
   * Name of the servlet init parameter giving the upload folder, relative to the server home.
   */
  static final String PARAM_BASE_DIR = "base-dir";
  private static final long serialVersionUID = -133566089672535323L;

  @Nullable
  private File _baseDir;

  private FileUploadManager fileUploadManager;
  private ConfigManager configManager;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    // A missing or blank parameter stops initialisation, so the servlet is never put into service
    // without a folder.
    String baseDirParam = config.getInitParameter(PARAM_BASE_DIR);
    if (StringUtils.isBlank(baseDirParam)) {
      throw new ServletException(
          "No '" + PARAM_BASE_DIR + "' parameter specified for servlet '" + config.getServletName() + "'");
    }

    // For example, a base-dir of "uploads" resolves to the "uploads" folder under the server home.
    File baseDir = new File(ServerConfig.getInstance().getServerHome(), baseDirParam);
    if (!baseDir.exists()) {
      boolean baseDirCreated = false;
      try {
        baseDirCreated = baseDir.mkdirs();
      } catch (Exception e) {
        logger.error("Unable to create file upload folder at: {}", baseDir.getAbsolutePath(), e);
      }
      // A failed mkdirs is only logged here; the check below is what refuses to start.
      if (!baseDirCreated) {
        logger.error("Unable to create file upload folder at: {}", baseDir.getAbsolutePath());
      }
    }

    // Also fails when the path exists but is a plain file.
    if (!baseDir.exists() || !baseDir.isDirectory()) {
      throw new ServletException(
          "Base dir for servlet '" + config.getServletName() + "' does not exist: " + baseDir.getAbsolutePath());
    }

    _baseDir = baseDir;
  }

  /**
   * Answers progress polls. A missing, blank or non-numeric UID, or a UID the manager does not
   * know, gets 404.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

    String uid = getUIDFromRequest(request);
    if (StringUtils.isBlank(uid)) {
      logger.debug("Received bad file upload status request, URI: {}", request.getRequestURI());
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    FileUploadManager.FileUploadStatus fileUploadStatus = getFileUploadStatus(uid);
    if (fileUploadStatus == null) {
      logger.debug("Received file upload status request for an unknown uid: {}", uid);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    int percentageComplete = fileUploadStatus.getReadPercentage();
    logger.debug(
        "Serving file upload status request, uid: {}, {} / {} ({}%)",
        uid, fileUploadStatus.getReadBytes(), fileUploadStatus.getContentLengthBytes(), percentageComplete);

    // No-cache headers make each poll return the current percentage rather than a cached one.
    WebUtils.setNoCacheHeaders(response);
    response.setContentType("text/xml");

    try (PrintWriter out = response.getWriter()) {
      String responseXML = buildPercentageCompleteResponse(percentageComplete);
      out.println(responseXML);
      out.flush();
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

    boolean isMultipart = JakartaServletFileUpload.isMultipartContent(request);

    if (!isMultipart) {
      throw new ServletException("Invalid encoding. File uploads must have a multipart encoding like 'multipart/form-data'.");
    }

    // With no usable UID the request is logged and left without a body or an error status.
    String uploadUID = getUIDFromRequest(request);
    if (StringUtils.isBlank(uploadUID)) {
      logger.error("Received bad file upload request, URI: {}", request.getRequestURI());
      return;
    }
    logger.debug("Receiving a file upload, UID: {}", uploadUID);

    JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = createNewUpload(uploadUID);
    upload.setHeaderCharset(StandardCharsets.UTF_8);

    List<DiskFileItem> uploadFiles = getFilesInRequest(uploadUID, request, upload);
    // Files are numbered from 1 in request order, so three parts for UID 42 become "42-1", "42-2"
    // and "42-3". The counter advances only after a successful write.
    int suffix = 1;
    for (DiskFileItem uploadFile : uploadFiles) {
      String uploadFieldName = uploadFile.getFieldName();
      String uploadFileNameOrPath = uploadFile.getName();
      try {
        File uploadedFile = writeUploadFileToUploadDir(uploadUID + "-" + (suffix), uploadFile);
        suffix++;
        fileUploadManager.addUploadedFile(uploadUID, uploadedFile, uploadFileNameOrPath, uploadFieldName);
      } catch (Exception e) {
        // The first failure in writing or registering stops the loop; files handled before it stay
        // written and registered.
        throw new ServletException(e);
      }
    }
  }

  private JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> createNewUpload(final String uploadUID) {

    JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload =
        new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());

    // The configured size is in megabytes, 100 by default, which gives 104857600 bytes. The long
    // multipliers keep the product from overflowing int for large settings. The limit applies to
    // each file separately.
    long maxUploadSizeBytes = configManager.getInteger("user.web-print.max-upload-mb", 100) * 1024L * 1024L;
    upload.setMaxFileSize(maxUploadSizeBytes);

    // The listener passes cumulative bytes read and the content length to the manager under this
    // UID; doGet later reads that status back.
    upload.setProgressListener((bytesRead, contentLength,
        item) -> fileUploadManager.updateFileUploadStatus(uploadUID, bytesRead, contentLength));

    return upload;
  }

  private List<DiskFileItem> getFilesInRequest(String uploadUID, HttpServletRequest request,
      JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload) {
    List<DiskFileItem> fileItems = new ArrayList<>();
    try {
      List<DiskFileItem> items = upload.parseRequest(request);
      for (DiskFileItem item : items) {
        // Plain form fields are dropped; only file parts are returned.
        if (!item.isFormField()) {
          fileItems.add(item);
        }
      }
    } catch (FileUploadByteCountLimitException e) {
      fileUploadManager.maxSizeExceeded(uploadUID);
      return new ArrayList<>();
    } catch (FileUploadException fue) {
      // Other parse failures are logged and fail the request.
      logger.error("Error receiving upload file: {}", fue.getMessage(), fue);
      throw new UncheckedIOException(fue);
    }
    if (fileItems.isEmpty()) {
      logger.debug("Upload did not contain a file. UID: {}", uploadUID);
    }
    return fileItems;
  }

  /**
   * The on-disk name comes only from the UID and the counter; the client's file name is passed to
   * the manager separately and never used as a path.
   */
  private File writeUploadFileToUploadDir(String name, DiskFileItem uploadFile) throws Exception {
    File uploadedFile = new File(_baseDir, name);
    uploadFile.write(uploadedFile.toPath());
    return uploadedFile;
  }

  /**
   * Builds the XML body for doGet. A percentage outside 0 to 100 throws IllegalArgumentException.
   */
  String buildPercentageCompleteResponse(int percentageComplete) {
    if (percentageComplete < 0 || percentageComplete > 100) {
      throw new IllegalArgumentException("percentageComplete must be 0 <= x <= 100");
    }
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + "<status>\n" + "\t<percent_complete>"
        + percentageComplete + "</percent_complete>\n" + "</status>\n";
  }

  @Nullable
  String getUIDFromRequest(HttpServletRequest request) {
    String path = request.getPathInfo();
    // Takes the text after the last '/'. For example, "/upload/123" gives "123", while "/123/"
    // gives an empty string that trims to null. A null path also yields null.
    String uploadUID = StringUtils.trimToNull(StringUtils.substringAfterLast(path, "/"));
    // only numeric upload UIDs are accepted, as the UID becomes part of a file name
    if (!StringUtils.isNumeric(uploadUID)) {
      uploadUID = null;
    }
    return uploadUID;
  }

  @Nullable
  private FileUploadManager.FileUploadStatus getFileUploadStatus(String uploadUID) {
    return fileUploadManager.getFileUploadStatus(uploadUID);
  }

  @Autowired
  public void setFileUploadManager(final FileUploadManager fileUploadManager) {
    this.fileUploadManager = fileUploadManager;
  }

  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }
}
