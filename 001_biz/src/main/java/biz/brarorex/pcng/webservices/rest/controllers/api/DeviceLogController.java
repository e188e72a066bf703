/*
 * Receives log files that network devices upload as multipart POSTs to /device/log/{deviceId} and
 * appends them to a per-device file under the server logs directory. The constructor makes sure
 * the devices subfolder exists and fails with ServletException if it cannot. Each upload is
 * checked in order: a non-zero id, a known device definition, a printer record, and a caller
 * address matching that printer. Only then is the first file part parsed and written. A failed
 * check is logged and the request returns without writing, while a body that is not multipart
 * raises ServletException.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.PrinterAddressMatcher;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.io.IOUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = DeviceLogController.PATH)
public class DeviceLogController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceLogController.class);

    static final String PATH = "/device/log";

    private static final String DIR_DEVICE_LOGS = "devices";

    /**
     * 128 KiB, that is 131072 bytes; the size is compared after the part has been parsed, and a
     * larger part is skipped, not truncated.
     */
    private final int MAX_WRITE_SIZE = 128 * 1024;

    private final ExtDeviceManager extDeviceManager;
    private final PrinterManager printerManager;
    private final PrinterAddressMatcher printerAddressMatcher;

    /**
     * Assigned only after the constructor has confirmed the path exists and is a directory.
     */
    private final @Nullable File dirFile;

    /**
     * Spring injects a proxy for the current request, so this singleton controller reads
     * per-request values such as the remote address through it.
     */
    @SuppressWarnings("NullAway.Init")
    @Autowired
    HttpServletRequest request;

    @Autowired
    public DeviceLogController(
            final ExtDeviceManager extDeviceManager,
            final PrinterManager printerManager,
            final PrinterAddressMatcher printerAddressMatcher) throws ServletException {

        final File dirFile = new File(ServerConfig.getInstance().getServerLogsDir(), DIR_DEVICE_LOGS);
        if (!dirFile.exists()) {
            // mkdirs may return false or throw; either way the failure is logged here and the
            // check below decides whether construction fails.
            boolean baseDirCreated = false;
            try {
                baseDirCreated = dirFile.mkdirs();
            } catch (final Exception e) {
                logger.error("Unable to create device logs folder at {}", dirFile.getAbsolutePath(), e);
            }
            if (!baseDirCreated) {
                logger.error("Unable to create device logs folder at {}", dirFile.getAbsolutePath());
            }
        }

        // Checked again after creation so that a path that could not be made, or that is a plain
        // file, stops the controller from being created.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            throw new ServletException(
                    "Base directory for device logs REST controller does not exist: "+ dirFile.getAbsolutePath());
        }

        this.dirFile = dirFile;
        this.extDeviceManager = extDeviceManager;
        this.printerManager = printerManager;
        this.printerAddressMatcher = printerAddressMatcher;
    }

    @PostMapping(path = "/{deviceId}")
    protected void uploadDeviceLog(@PathVariable Integer deviceId) throws ServletException {

        if (deviceId == 0) {
            logger.error("Received bad device log request, URI: {}", request.getRequestURI());
            return;
        }

        final String deviceName = getDeviceUniqueName(deviceId);

        if (StringUtils.isEmpty(deviceName)) {
            logger.error("Received bad device log request with unknown device ID {}", deviceId);
            return;
        }

        final BasicPrinter printer = printerManager.getBasicPrinterById(deviceId);
        if (printer == null) {
            logger.error("Unable to retrieve device details for device ID {}", deviceId);
            return;
        }

        // The caller's remote address must match the printer record for this id, so one device's
        // id cannot be used to append to its log from another address.
        if (!printerAddressMatcher.isMatchingToNetworkAddress(printer, request.getRemoteAddr())) {
            logger.error("Received bad device log request for device ID {} from address {}", deviceId, request.getRemoteAddr());
            return;
        }

        if (!JakartaServletFileUpload.isMultipartContent(request)) {
            throw new ServletException("Invalid encoding. Device logs request must have multipart encoding like 'multipart/form-data'. Device ID " + deviceId);
        }

        logger.debug("Receiving a file upload for device ID {}", deviceId);
        // Uses the default disk item factory; parts may be held in memory or in temporary files,
        // and processRequestFiles deletes them all.
        final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> servletFileUpload = new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
        servletFileUpload.setHeaderCharset(StandardCharsets.UTF_8);

        processRequestFiles(request, servletFileUpload, deviceId, deviceName);
    }

    /**
     * An unknown device gives an empty string rather than null, which uploadDeviceLog treats as
     * rejection.
     */
    private String getDeviceUniqueName(final long deviceId) {
        final ExtDeviceDefinition extDeviceDefinition = extDeviceManager.getExtDeviceDefinition(deviceId);
        if (extDeviceDefinition != null) {
            return extDeviceDefinition.getUniqueName();
        }
        return "";
    }

    private void processRequestFiles(final HttpServletRequest request,
                                     final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> servletFileUpload, final long deviceId, final String deviceName)
            throws ServletException {

        // Stays false when the first file part is too large, so the closing debug message is
        // logged in that case as well.
        boolean fileWritten = false;
        // Starts as an empty list so the finally block has something to iterate when parsing
        // throws.
        List<DiskFileItem> items = List.of();

        try {
            items = servletFileUpload.parseRequest(request);

            // Only the first file item in the request is processed
            for (final DiskFileItem item : items) {
                if (!item.isFormField()) {
                    if (item.getSize() > MAX_WRITE_SIZE) {
                        logger.error("File upload size exceeds {} byte maximum", MAX_WRITE_SIZE);
                    } else {
                        // The name is the device's unique name sanitised with "_" and 200 as
                        // passed, then "-", the id and ".log"; for device 7 that is "<sanitised
                        // name>-7.log". The same device always maps to the same file, so repeated
                        // uploads accumulate in it.
                        final String fileName = IOUtils.sanitiseFileName(deviceName, "_", 200) + "-" + deviceId + ".log";
                        writeFileToDisk(fileName, item);
                        fileWritten = true;
                    }
                    break;
                }
            }
        } catch (final FileUploadException fue) {
            // Upload parsing errors are logged and swallowed, while any other exception, including
            // an IOException from writing, is rethrown wrapped in ServletException.
            logger.error("Error receiving device log file for device ID {}: {}", deviceId, fue.getMessage(), fue);
        } catch (final Exception e) {
            throw new ServletException(e);
        } finally {
            // Every parsed part is deleted, so no part kept in a temporary file stays on disk.
            for (final DiskFileItem item : items) {
                try {
                    item.delete();
                } catch (final IOException e) {
                    logger.warn("Unable to delete uploaded device log part for device ID {}", deviceId, e);
                }
            }
        }

        if (!fileWritten) {
            logger.debug("Device log upload did not contain a file. Device ID {}", deviceId);
        }
    }

    /**
     * Appends line by line as text using the platform default charset for both reading and
     * writing. newLine writes the platform separator, so line endings are normalised and a last
     * line without a terminator gains one. A failed createNewFile is only logged; FileWriter still
     * tries to open the file in append mode.
     */
    private void writeFileToDisk(final String fileName, final DiskFileItem inputFile) throws IOException {

        final File outputFile = new File(this.dirFile, fileName);
        if (!outputFile.exists() && !outputFile.createNewFile()) {
            logger.debug("Failed to create output file {}", outputFile);
        }

        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile.getInputStream()))) {
            String textLine;
            try (final BufferedWriter writer = new BufferedWriter(
                    new FileWriter(outputFile.getAbsoluteFile(), true))) {
                while ((textLine = reader.readLine()) != null) {
                    writer.write(textLine);
                    writer.newLine();
                }
            }
        }
    }
}
