/*
 * Runs one diagnostics upload at a time on a background thread: a diagnostic file is generated, an
 * upload URL and identifier are requested from the upload API using license and install details,
 * the file is sent by HTTP PUT through a byte-counting stream, and the API is then told the upload
 * finished. A single UploadDetails record, replaced at each new start, is shared between the
 * worker thread and callers of getStatus. getStatus derives a generating, uploading-with-percent
 * or completed status from which of that record's fields are set. Each failure path caught here
 * ends by calling uploadComplete with a message and writing that message to the application log,
 * which lets a later upload start.
 */
package biz.brarorex.pcng.service.diagnostics;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so by default one instance, and therefore one currentUpload, is
 * shared by every caller.
 */
@Service
public class DiagnosticsUploader {

    private final static Logger logger = LoggerFactory.getLogger(DiagnosticsUploader.class);

    private final DiagnosticFileGenerator diagnosticFileGenerator;

    private final LicenseManager licenseManager;

    private final ConfigManager configManager;

    private final ApplicationLogManager applicationLogManager;

    /**
     * Jersey client built by DiagnosticsUploaderClient, with JSON object mapping, chunked request
     * bodies and 60 second timeouts; used for the GET, the PUT and the completion POST.
     */
    private final DiagnosticsUploaderClient client;

    @Autowired
    public DiagnosticsUploader(DiagnosticFileGenerator diagnosticFileGenerator,
                               LicenseManager licenseManager,
                               ConfigManager configManager,
                               ApplicationLogManager applicationLogManager,
                               DiagnosticsUploaderClient client) {
        this.diagnosticFileGenerator = diagnosticFileGenerator;
        this.licenseManager = licenseManager;
        this.configManager = configManager;
        this.applicationLogManager = applicationLogManager;
        this.client = client;
    }

    /**
     * Null until the first upload starts; after that it holds the latest upload, finished or not.
     * It is volatile because the worker thread reads it without this service's lock, while the
     * record's own methods synchronize on the record itself.
     */
    @GuardedBy("this")
    private volatile UploadDetails currentUpload = null;

    @VisibleForTesting
    void setCurrentUpload(UploadDetails upload) {
        currentUpload = upload;
    }

    /**
     * Checks the record in a fixed order. No record means nothing has started. A set end time
     * means finished, so the stored message is returned. Otherwise a missing stream means the file
     * is still being generated, and anything else is reported as progress.
     */
    @SuppressWarnings("squid:S2445")
    public synchronized UploadStatus getStatus() {
        if (currentUpload == null) {
            return UploadStatus.noStatus();
        }

        if (currentUpload.endTime != null) {
            return UploadStatus.completed(currentUpload.completedStatusMessage);
        }

        // Record a 'reference' to the upload input stream here to avoid issues
        // where we call 'startUpload' just after checking if the upload is
        // complete.
        ProgressInputStream uploadInputStream = currentUpload.uploadInputStream;
        // The stream stays null from the record's creation until doHttpPut calls startUpload,
        // which covers the whole generation phase.
        if (uploadInputStream == null) {
            return UploadStatus.generating();
        }

        return UploadStatus.uploading(uploadInputStream.getBytesRead(), uploadInputStream.getSize());
    }

    /**
     * Returns false and starts nothing while an earlier record has no end time. Otherwise it
     * replaces the record before launching the worker, so a second call made straight after is
     * refused and getStatus reports generating at once.
     */
    public synchronized boolean uploadLogsInBackground(String email,
                                                       String ticketId,
                                                       boolean jettyDiagnostics) {
        // Already in progress!
        if (currentUpload != null && currentUpload.endTime == null) {
            return false;
        }

        // Assigned under the lock before the thread starts, so the worker's uploadComplete calls
        // always update this new record.
        currentUpload = new UploadDetails();

        // Start logs gen and upload in a background thread
        Runnables.startInDaemonThread("upload-diagnostic-files", () -> generateAndUpload(email, ticketId, jettyDiagnostics));

        return true;
    }

    /**
     * Package-private, so it can be called directly without the background thread. uploadFile
     * handles its own network failures, so this catch mostly sees failures from generating the
     * file. It still marks the record complete, so the in-progress state ends.
     */
    void generateAndUpload(String email, String ticketId, boolean jettyDiagnostics) {
        logger.debug("Start generate and upload");
        try {
            File diagnosticFile = diagnosticFileGenerator.getDiagnosticFile(jettyDiagnostics);
            try {
                uploadFile(diagnosticFile, email, ticketId);
            } finally {
                // Runs whether the upload succeeded or failed, so the generated file is not left
                // on disk; deleteQuietly does not throw if deletion fails.
                FileUtils.deleteQuietly(diagnosticFile);
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Failed to generate diagnostics logs file for upload.", e);
            String appLogDiagFailMsg = Messages.getString(getClass(),
                    "DiagnosticsUploader.AppLog.failed-diagnostics-generation",
                    e.getMessage());
            currentUpload.uploadComplete(appLogDiagFailMsg);
            applicationLogManager.logRaw(null, ApplicationLogLevelEnum.ERROR, appLogDiagFailMsg);
        }

        logger.debug("Completed generate and upload");
    }

    /**
     * Reads the JSON body of a failed response. The INVALID_TICKET key maps to a localized
     * message. Any other key uses the payload's message, falling back to the top-level error
     * field, and a missing payload or key also uses that field. If the body cannot be read as
     * UploadErrorPayload, a localized unknown-error message carrying the exception text is
     * returned instead.
     */
    private String getUploadErrorMessage(ClientResponse response) {
        String errorMessage;
        try {
            UploadErrorPayload uep = response.getEntity(UploadErrorPayload.class);

            if ((uep.payload != null) && (uep.payload.key != null)) {
                String errorKey = uep.payload.key;
                switch (errorKey) {
                    case "INVALID_TICKET":
                        // The message key is built from the class name, so INVALID_TICKET is
                        // looked up as "DiagnosticsUploader.INVALID_TICKET".
                        errorMessage = Messages.getString(getClass(), getClass().getSimpleName() + "." + errorKey);
                        break;
                    default:
                        if (uep.payload.message != null) {
                            errorMessage = uep.payload.message;
                        } else {
                            logger.debug("No error message in upload error payload.");
                            errorMessage = uep.error;
                        }
                }
            } else {
                logger.debug("No error key in upload error payload.");
                errorMessage = uep.error;
            }
        } catch (Exception e) {
            logger.error("Error parsing the error response. {}", e);
            errorMessage = Messages.getString(getClass(), "DiagnosticsUploader.UNKNOWN_ERROR", e.getMessage());
        }

        return errorMessage;
    }

    /**
     * Works in two phases. If the upload promise cannot be obtained, the record ends with the
     * no-url message and nothing is sent. Otherwise the file is PUT and completion is posted, and
     * the success message is recorded only when both steps succeed. Every outcome sets the
     * record's message, which getStatus shows, and also writes a line to the application log.
     */
    private void uploadFile(File uploadFile, String email, String ticketId) {
        logger.debug("Upload file: {}, size: {} bytes", uploadFile, uploadFile.length());

        String appLogUploadingMsg = Messages.getString(getClass(),
                "DiagnosticsUploader.AppLog.uploading-file",
                uploadFile.toString(), String.valueOf(uploadFile.length()));
        applicationLogManager.logRaw(null, ApplicationLogLevelEnum.INFORMATION, appLogUploadingMsg);

        UploadPromise uploadPromise;
        try {
            uploadPromise = fetchUploadUrl(email, ticketId);
        } catch (Exception e) {
            String errorMsg = e.getMessage();

            // Jersey reports a non-success status on a typed get as UniformInterfaceException, so
            // the server's error body is parsed for a message. Connection-level failures arrive as
            // ClientHandlerException and get the localized network-error message instead.
            if (e instanceof UniformInterfaceException) {
                UniformInterfaceException uie = (UniformInterfaceException) e;
                errorMsg = getUploadErrorMessage(uie.getResponse());
            }

            if (e instanceof ClientHandlerException) {
                errorMsg = Messages.getString(getClass(), "DiagnosticsUploader.NETWORK_ERROR", e.getMessage());
            }

            logger.error("Unable to obtain upload URL. {}", errorMsg, e);

            String uiNoUrlMsg = Messages.getString(getClass(), "DiagnosticsUploader.no-url", errorMsg);

            currentUpload.uploadComplete(uiNoUrlMsg);
            applicationLogManager.logRaw(null, ApplicationLogLevelEnum.ERROR, uiNoUrlMsg);
            return;
        }

        try {
            // Times the PUT and the completion call together; the log reports whole seconds.
            Stopwatch sw = Stopwatch.createStarted();
            doHttpPut(uploadPromise.uploadUrl, uploadFile);
            notifyUploadComplete(uploadPromise);

            String uiUploadSuccessMsg = Messages.getString(getClass(),
                    "DiagnosticsUploader.upload-successful",
                    Formatter.formatStandardDateTime(new Date(), Locale.getDefault()));
            currentUpload.uploadComplete(uiUploadSuccessMsg);

            // Size is given in KB by integer division, so 5,000,000 bytes is reported as 4882.
            String appLogSuccessMsg = Messages.getString(getClass(),
                    "DiagnosticsUploader.AppLog.upload-successful",
                    String.valueOf((uploadFile.length() / 1024)),
                    String.valueOf(sw.elapsed(TimeUnit.SECONDS)));

            applicationLogManager.logRaw(null, ApplicationLogLevelEnum.INFORMATION, appLogSuccessMsg);

        } catch (Exception e) {
            logger.debug("Error uploading diagnostic files to support.", e);
            String uiUploadFailedMsg = Messages.getString(getClass(),
                    "DiagnosticsUploader.upload-failed",
                    e.getMessage());
            currentUpload.uploadComplete(uiUploadFailedMsg);

            String appLogUploadFailedMsg = Messages.getString(getClass(),
                    "DiagnosticsUploader.AppLog.upload-failed",
                    String.valueOf((uploadFile.length() / 1024)),
                    e.getMessage());

            applicationLogManager.logRaw(null, ApplicationLogLevelEnum.ERROR, appLogUploadFailedMsg);
        }
    }

    /**
     * An empty configured value selects the built-in default endpoint.
     */
    private String getBaseUploadApiUrl() {
        // A configured upload url overrides the default
        String url = configManager.getString("upload-api.url");
        if (url.isEmpty()) {
            url = "https://support-uploads.example/api/upload";
        }
        return url;
    }

    /**
     * Sends a GET to the base URL with license, version and install identifiers, plus the given
     * email and ticketId, as query parameters. The JSON reply is mapped to UploadPromise: its
     * uploadUrl is used for the PUT and its identifier for the completion call. A null license
     * unique ID is sent as an empty string.
     */
    private UploadPromise fetchUploadUrl(String email, String ticketId) {
        LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        String url = getBaseUploadApiUrl();

        UploadPromise promise = client.resource(url)
                .queryParam("crn", license.getCustomerReferenceNo())
                .queryParam("licenseId", Strings.nullToEmpty(license.getUniqueID()))
                .queryParam("supportId", license.getSupportId(configManager.getInstallDate()))
                .queryParam("version", ApplicationInfo.getInstance().getVersion())
                .queryParam("serverUid", configManager.getString("system.install-id", ""))
                .queryParam("email", email)
                .queryParam("ticketId", ticketId)
                .accept(MediaType.APPLICATION_JSON_TYPE)
                .get(UploadPromise.class);

        logger.debug("Got upload promise: {}", promise);
        return promise;
    }

    /**
     * Posts an empty body to the base URL plus "/" plus the promise identifier. Any status other
     * than 200 becomes a ServiceException, which uploadFile treats as a failed upload. The
     * response is closed in finally on both paths.
     */
    private void notifyUploadComplete(UploadPromise uploadPromise) {
        String url = getBaseUploadApiUrl() + "/" + uploadPromise.getIdentifier();
        logger.debug("Notify upload completed: {}", url);

        ClientResponse r = client.resource(url).post(ClientResponse.class, "");
        try {
            if (r.getStatus() != 200) {
                throw new ServiceException("Failed to notify completion of upload. " + r.getStatus() + " - " + r.getStatusInfo());
            }
        } finally {
            r.close();
        }
    }

    /**
     * Wraps the file in ProgressInputStream and registers it on the record before sending, which
     * moves getStatus from generating to uploading. Jersey reads the stream as the request body,
     * so the byte count rises as the body is consumed. A non-200 status throws IOException
     * carrying the response body, and both streams are closed by try-with-resources afterwards.
     */
    private void doHttpPut(String url, File fileToUpload) throws IOException {
        logger.debug("Uploading file: {}. Size: {}", fileToUpload, fileToUpload.length());

        Stopwatch timer = Stopwatch.createStarted();

        try (FileInputStream fs = new FileInputStream(fileToUpload);
                ProgressInputStream pis = new ProgressInputStream(fs, fileToUpload.length())) {
            currentUpload.startUpload(fileToUpload, pis);

            ClientResponse r = client.resource(url).put(ClientResponse.class, pis);
            logger.debug("Upload complete. Took: {}ms. Response: {} - {}", timer.elapsed(TimeUnit.MILLISECONDS), r.getStatus(), r.getStatusInfo());
            try {
                if (r.getStatus() != 200) {
                    throw new IOException("Failed to upload file. Status: " + r.getStatus() + ". Error details: " + (String) r.getEntity(String.class));
                }
            } finally {
                r.close();
            }
        }
    }

    /**
     * State of one upload. startTime is fixed at creation, file and stream are set by startUpload,
     * and uploadComplete clears them and sets the message and endTime. A non-null endTime is what
     * marks the upload finished for both getStatus and uploadLogsInBackground.
     */
    static class UploadDetails {
        private final Instant startTime = Instant.now();

        @Nullable
        private Instant endTime;

        @Nullable
        private File fileToUpload;

        @Nullable
        ProgressInputStream uploadInputStream;

        @Nullable
        String completedStatusMessage;

        synchronized void startUpload(File fileToUpload, ProgressInputStream uploadInputStream) {
            this.fileToUpload = fileToUpload;
            this.uploadInputStream = uploadInputStream;
        }

        synchronized void uploadComplete(String completionStatusMessage) {
            fileToUpload = null;
            uploadInputStream = null;
            this.completedStatusMessage = completionStatusMessage;
            endTime = Instant.now();
        }
    }

    /**
     * Immutable snapshot returned to callers: whether work is still running, plus a localized
     * message, which is empty when nothing has started.
     */
    public static class UploadStatus {
        /**
         * Grouping pattern with no decimals, so 12345 prints as 12,345 and 42.7 percent prints as
         * 43.
         */
        private static final DecimalFormat formatter = new DecimalFormat("#,###");

        private final boolean inProgress;
        private final String statusMessage;

        static UploadStatus noStatus() {
            return new UploadStatus(false, "");
        }

        static UploadStatus completed(@Nullable String statusMessage) {
            return new UploadStatus(false, statusMessage);
        }

        static UploadStatus generating() {
            String uiGeneratingLogsMsg = Messages.getString(DiagnosticsUploader.class, "DiagnosticsUploader.generating-logs");
            return new UploadStatus(true, uiGeneratingLogsMsg);
        }

        static UploadStatus uploading(long bytesUploaded, long totalBytes) {
            // A zero total yields 0 percent rather than dividing by zero. For example, 512,000 of
            // 2,048,000 bytes gives 25.0, printed as "25", and the total prints as 2,048,000/1024
            // = "2,000" KB.
            double pct = (totalBytes > 0 ? ((double) bytesUploaded) / ((double) totalBytes) * 100 : 0);
            String kbTotal = formatter.format(totalBytes / 1024);
            String pctUploaded = formatter.format(pct);
            String msg = Messages.getString(
                    DiagnosticsUploader.class,
                    "DiagnosticsUploader.upload-progress",
                    pctUploaded, kbTotal);

            return new UploadStatus(true, msg);
        }

        private UploadStatus(boolean inProgress, @Nullable String statusMessage) {
            this.inProgress = inProgress;
            this.statusMessage = statusMessage;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        @Nullable
        public String getStatusMessage() {
            return statusMessage;
        }
    }

    /**
     * Delegating stream that counts the bytes returned by each read variant; end of stream (-1)
     * and zero-length reads add nothing. The count is volatile because the uploading thread writes
     * it while getStatus reads it from another thread. size is the file length passed in, not a
     * measured value.
     */
    static class ProgressInputStream extends InputStream {
        private final InputStream in;

        private final long size;

        private volatile long bytesRead = 0;

        ProgressInputStream(InputStream in, long size) {
            this.in = in;
            this.size = size;
        }

        public long getSize() {
            return size;
        }

        long getBytesRead() {
            return bytesRead;
        }

        @Override
        public int available() {
            // Remaining bytes according to the given size; for example, size 10,000 after 4,000
            // reads gives 6,000.
            return (int) (size - bytesRead);
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b != -1) {
                bytesRead++;
            }
            return b;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = in.read(b);
            if (read > 0) {
                bytesRead += read;
            }
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = in.read(b, off, len);
            if (read > 0) {
                bytesRead += read;
            }
            return read;
        }
    }

    /**
     * Filled from the JSON reply of the upload-URL request.
     */
    static class UploadPromise {
        String uploadUrl;

        String identifier;

        public String getUploadUrl() {
            return uploadUrl;
        }

        public String getIdentifier() {
            return identifier;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("uploadUrl", uploadUrl)
                    .add("identifier", identifier)
                    .toString();
        }
    }

    /**
     * Shape of the JSON error body returned by the upload API. Fields the class lacks are ignored
     * by the client's mapper, and absent fields stay null or zero.
     */
    static class UploadErrorPayload {
        int status;

        String error;

        String exception;

        String message;

        Payload payload;

        public int getStatus() {
            return status;
        }

        private static class Payload {
            String key;

            String message;

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("key", key)
                        .add("message", message)
                        .toString();
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("status", status)
                    .add("error", error)
                    .add("exception", exception)
                    .add("message", message)
                    .add("payload", payload)
                    .toString();
        }
    }
}
