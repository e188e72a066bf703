/*
 * Receives scan files that a Sharp device posts as multipart uploads and attaches each file to the
 * server-side scan job named by the file's name. doPost parses the request into disk-backed items
 * through createNewUpload and getFilesInRequest. It then hands each item's stream to the
 * integration API or, in development testing mode, writes it under the data path's scan-testing
 * folder. When the server reports an error for an attachment, the job is cancelled on the device
 * through the Sharp manager and SOAP, then marked cancelled on the server. Parsed items are
 * deleted in a finally block, and after a successful pass the rest of the body is drained before
 * answering 200.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.ext.device.sharp.SoapOutbound;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet to which the scan profile of the Sharp device can be pointed. Expects
 * to receive a POST request already in the correct MIME format. We then receive
 * the file that holds the scan and pass it on to the common interfaces for
 * processing of integrated scan files.
 */
public class ScanSinkServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory
            .getLogger(ScanSinkServlet.class);
    private static final long serialVersionUID = -2390270615132112955L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    protected void doPost(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {

        logger.debug("doPost: Received request.");
        
        // A non-multipart request returns at once, without reading the body or setting a status.
        if (!JakartaServletFileUpload.isMultipartContent(request)) {
            logger.debug("doPost: No file uploaded. Processing skipped.");
            return;
        }

        // Testing is switched on by the mere presence of the parameter, even with an empty value.
        // Outside development mode such a request is refused before any upload is parsed.
        boolean doTesting = (request.getParameter("testing") != null);
        if (doTesting && !ApplicationInfo.getInstance().isDevelopmentMode()) {
            logger.error("doPost: Requested testing mode in production environment.");
            return;
        }

        // The header charset is UTF-8 so that non-ASCII file names in the part headers decode
        // correctly, which matters because the job id is taken from the file name.
        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = createNewUpload();
        upload.setHeaderCharset(StandardCharsets.UTF_8);

        String scanJobId = null;
        // Declared outside the try so that the finally block can delete the items. It stays null
        // if parsing throws, and deleteUploadFiles accepts that.
        List<DiskFileItem> uploadFiles = null;

        try {
            uploadFiles = getFilesInRequest(request, upload);

            for (DiskFileItem uploadFile : uploadFiles) {

                String uploadFieldName = uploadFile.getFieldName();
                logger.debug("File identifier for MFP upload: {}",
                        uploadFieldName);

                // The job id comes from the uploaded file name
                if (!doTesting) {
                    // Reassigned for each file, so every file is attached to the job named by its
                    // own file name.
                    scanJobId = extractJobId(uploadFile);
                    logger.debug("Retrieving scan job id from filename: {}",
                            scanJobId);
                }

                if (doTesting) {

                    writeUploadFileToUploadTestDir(uploadFile.getName(),
                            uploadFile);
                    
                } else {

                    // try-with-resources closes the item's stream once the API call returns or
                    // throws.
                    try (InputStream stream = uploadFile.getInputStream()) {
                        IntegratedScanResponse scanResponse = getExtDevicesIntegrationAPI()
                                .integratedScanJobAttachFile(scanJobId, stream);

                        // Only the ERROR status triggers cancellation; any other status is treated
                        // as a successful receipt.
                        if (IntegratedScanResponse.Status.ERROR.equals(scanResponse.getStatus())) {

                            // Something went wrong with the job or uploaded
                            // file so cancel the job with both:
                            // 1) Tell the SOAP proxy to cancel the job
                            // 2) Tell the server component that the job was
                            // cancelled
                            
                            String msg = "Cancelling scan job {}. Server reported error receiving device file. " +
                                    "Status: {}, message: {}";
                            logger.debug(msg, scanJobId, scanResponse.getStatus(),
                                    scanResponse.getStatusMessage());

                            // The session is found from the request through the index controller.
                            // Cancelling runs in a fixed order: device scan first, then closing
                            // the job over SOAP with the UI session id, and finally reporting
                            // CANCELLED to the server.
                            SharpDeviceSession session = ControllerStore
                                    .getInstance().getIndexController()
                                    .getDeviceSession(request);
                            SoapOutbound soapOutbound = new SoapOutbound(
                                    session);

                            // Cancel at device first
                            getSharpManager().cancelScanJob(session);
                            // Release the scan job at the device
                            soapOutbound.closeScanJob(scanJobId,
                                    session.getUiSessionId());
                            // Cancel on the server
                            getExtDevicesIntegrationAPI().integratedScanJobCompleted(scanJobId, new JobCompleteRequest(CompleteReason.CANCELLED, "Scan job cancelled by server"));

                        } else {

                            logger.debug("Successfully received device scan file for job {}", scanJobId);
                            
                        }
                    }
                }
            }
        } catch (Exception e) {
            
            // Only the direct cause is inspected, so an EofException nested any deeper is still
            // logged. In both cases the exception is rethrown as a ServletException, and the
            // finally block still deletes the uploads.
            if (!(e.getCause() instanceof EofException)) {
                // EofException is thrown when the client cuts off the
                // connection; that case is not logged.
                Long systemDeviceId = getSystemDeviceId(request);
                String deviceDisplayName = getDeviceDisplayName(systemDeviceId);
                getApplicationLogManager().logRaw(null, ApplicationLogLevelEnum.ERROR, Messages.getString(request, "ScanSinkServlet.error-stream-file", deviceDisplayName, e.getMessage()));            
            }
            
            throw new ServletException(e);            
        } finally {
            deleteUploadFiles(uploadFiles);
        }

        // Read remaining data to close the open socket (we cannot set the
        // Connection: Close property since we have to send the data). Without
        // this the device would remain stuck in SENDING status.
        ServletInputStream servletInputStream = request.getInputStream();
        // Runs only after a successful pass, because a failure rethrows before reaching it. The
        // loop reads 128 bytes at a time and discards them until read returns -1 at end of stream.
        byte[] dummyBuffer = new byte[128];
        while (servletInputStream.read(dummyBuffer) != -1) {
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Removes the stored data of each uploaded file, including any temporary file on disk.
     */
    private void deleteUploadFiles(List<DiskFileItem> uploadFiles) {
        if (uploadFiles == null) {
            return;
        }
        // Each item is deleted on its own, so a failure on one is logged as a warning and the
        // remaining items are still removed.
        for (DiskFileItem uploadFile : uploadFiles) {
            try {
                uploadFile.delete();
            } catch (Exception e) {
                logger.warn("Unable to delete uploaded scan file: {}", uploadFile.getName(), e);
            }
        }
    }

    /**
     * Reads the DeviceId parameter and returns the session's system device id. It returns -1 when
     * the parameter is blank, no session exists, or the session has no system id. A parameter
     * binding failure is wrapped in a ServletException.
     */
    private Long getSystemDeviceId(HttpServletRequest request) throws ServletException {
        try {
            String deviceId = ServletRequestUtils
                    .getStringParameter(request, "DeviceId");
            if (StringUtils.isNotBlank(deviceId)) {
                SharpDeviceSession sharpDeviceSession = getSharpManager().getSharpDeviceSession(deviceId);
                if (sharpDeviceSession != null && sharpDeviceSession.getSystemDeviceId() != null) {
                    return sharpDeviceSession.getSystemDeviceId();
                }
            }
            return -1L;
        } catch (ServletRequestBindingException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns an empty string when no device definition exists for the id, so the error log
     * message still formats.
     */
    private String getDeviceDisplayName(long deviceId) {
        ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(deviceId);
        if (extDeviceDefinition != null) {
            return extDeviceDefinition.getDisplayName();
        }
        return "";
    }

    /**
     * Extract the scan job id from the file name by dropping the extension and
     * any suffix starting at the last '_'.
     */
    private String extractJobId(final DiskFileItem uploadFile) {

        // Example: "job42_1.pdf" becomes "job42_1" after the extension is removed, and the cut at
        // index 5 gives "job42". "job42.pdf" has no underscore and gives "job42".
        String baseName = FilenameUtils.removeExtension(uploadFile.getName());
        final int underScore = baseName.lastIndexOf('_');
        if (underScore != -1) {
            baseName = baseName.substring(0, underScore);
        }
        return baseName;
    }

    /**
     * GET requests are accepted and ignored.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    }

    /**
     * Uses the factory builder's default settings, which decide when part data is kept in memory
     * or written to a temporary file.
     */
    protected JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> createNewUpload() {
        return new JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory>(
                DiskFileItemFactory.builder().get());
    }

    @CheckForNull
    protected List<DiskFileItem> getFilesInRequest(
            HttpServletRequest request,
            JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload)
            throws FileUploadException {

        List<DiskFileItem> fileItems = new ArrayList<DiskFileItem>();

        // Form fields are dropped and only file parts are kept. With no file part the list is
        // empty rather than null, so the loop in doPost does nothing.
        List<DiskFileItem> items = upload.parseRequest(request);
        for (DiskFileItem item : items) {
            logger.debug("File item: {}", item);
            if (!item.isFormField()) {
                fileItems.add(item);
            }
        }
        if (fileItems.isEmpty()) {
            logger.debug("Upload request did not contain any file.");
        }

        return fileItems;
    }

    protected void writeUploadFileToUploadTestDir(String name,
            DiskFileItem uploadFile) throws Exception {
        File baseTestDir = setupTestDir();
        // The file name sent by the client is used unchanged as the target name inside the test
        // directory.
        File uploadedFile = new File(baseTestDir, name);
        logger.debug("Writing upload scan file: {} to directory: {}", name,
                baseTestDir.getAbsolutePath());
        uploadFile.write(uploadedFile.toPath());
    }

    /**
     * This and the other bean getters look up the bean by name from the web application context on
     * every call.
     */
    private ExtDeviceIntegrationAPI getExtDevicesIntegrationAPI() {
        return (ExtDeviceIntegrationAPI) getApplicationContext().getBean(
                "extDeviceIntegrationAPI");
    }

    private SharpManager getSharpManager() {
        return (SharpManager) getApplicationContext().getBean("sharpManager");
    }

    private ApplicationLogManager getApplicationLogManager() {
        return (ApplicationLogManager) getApplicationContext().getBean("applicationLogManager");
    }
    
    private ExtDeviceManager getExtDeviceManager() {
        return (ExtDeviceManager) getApplicationContext().getBean("extDeviceManager");
    }
    
    private ApplicationContext getApplicationContext() {
        return (WebApplicationContextUtils
                .getWebApplicationContext(getServletContext()));
    }

    private File setupTestDir() throws ServletException {
        
        final String baseDirParam = "scan-testing";
        
        final File baseDir = new File(ServerConfig.getInstance()
                .getDataPath(), baseDirParam);

        // A failed mkdirs is only logged here. The check below decides whether to proceed.
        if (!baseDir.exists()) {
            boolean baseDirCreated = false;
            try {
                baseDirCreated = baseDir.mkdirs();
            } catch (Exception e) {
                logger.error("Unable to create file upload folder at: {}",
                        baseDir.getAbsolutePath(), e);
            }
            if (!baseDirCreated) {
                logger.error("Unable to create file upload folder at: {}",
                        baseDir.getAbsolutePath());
            }
        }

        // Also throws when a plain file already has the folder's name: exists() is then true, so
        // creation is skipped, but isDirectory() is false.
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            throw new ServletException("Base dir for sink servlet"
                    + " does not exist: " + baseDir.getAbsolutePath());
        }

        return baseDir;
    }
}
