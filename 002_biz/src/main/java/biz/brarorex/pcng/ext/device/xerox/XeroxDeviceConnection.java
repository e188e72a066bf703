package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.helper.WsClientSslConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to the Network Accounting (job based accounting) web interface of a Xerox device. It
 * reads and changes the off-box authorization settings and downloads and purges the device's job
 * log in batches.
 * <p>
 * HTTPS is tried first and plain HTTP second; the scheme that answers is kept for the life of the
 * connection. Devices mostly have self-signed certificates, so no certificate or host name checks
 * are made. A new connection object is created after every error.
 * <p>
 * Wire format: the settings are exchanged as {@code attribute=value} lines (form encoded when
 * sent); the job log is a CSV document whose first line names the columns; a purge answers with a
 * {@code more-records=true|false} line.
 */
public class XeroxDeviceConnection {

    private static final Logger logger = LoggerFactory.getLogger(XeroxDeviceConnection.class);

    static final String CONFIGURATION_PATH = "/jba/configuration";
    static final String JOB_LOG_PATH = "/jba/job-log";
    static final String JOB_LOG_PURGE_PATH = "/jba/job-log/purge";

    static final String ATTR_ENABLE_OFF_BOX_AUTHENTICATION = "enable-off-box-authentication";
    static final String ATTR_ENABLE_PRINT_BYPASS = "enable-print-bypass";
    static final String ATTR_AUTHORIZATION_TIMEOUT = "authorization-timeout";
    static final String ATTR_AUTHORIZATION_SERVER = "authorization-server";
    static final String ATTR_AUTHORIZATION_SERVER_PATH = "authorization-server-path";
    static final String ATTR_MORE_RECORDS = "more-records";

    /**
     * The most job records asked for in one batch.
     */
    static final int MAX_RECORDS_PER_BATCH = 500;

    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private final String hostName;

    /**
     * When set, a job is charged to the job owner the device records rather than to the user id
     * entered for network accounting.
     */
    private final boolean useJobOwnerInLogs;

    /**
     * e.g. "https://printer1"; null until the connection type has been detected.
     */
    @Nullable
    private volatile String baseUrl;

    private volatile boolean trackIFaxAsFaxJob;

    private volatile boolean trackUsbPrintsAsCopyJobs;

    @Nullable
    private volatile String faxToEmailUserOverride;

    /**
     * The record ids of the last downloaded batch; the next purge removes these.
     */
    private volatile List<String> lastBatchRecordIds = Collections.emptyList();

    public XeroxDeviceConnection(String hostName, boolean useJobOwnerInLogs) {
        this.hostName = hostName;
        this.useJobOwnerInLogs = useJobOwnerInLogs;
    }

    public void setTrackIFaxAsFaxJob(boolean trackIFaxAsFaxJob) {
        this.trackIFaxAsFaxJob = trackIFaxAsFaxJob;
    }

    public void setTrackUsbPrintsAsCopyJobs(boolean trackUsbPrintsAsCopyJobs) {
        this.trackUsbPrintsAsCopyJobs = trackUsbPrintsAsCopyJobs;
    }

    /**
     * @param faxToEmailUserOverride the user charged for faxes the device forwards to email; blank
     *        leaves those jobs with the user the device records.
     */
    public void setFaxToEmailUserOverride(@Nullable String faxToEmailUserOverride) {
        this.faxToEmailUserOverride = StringUtils.trimToNull(faxToEmailUserOverride);
    }

    /**
     * Finds whether the device answers on HTTPS or HTTP and reads its off-box authorization
     * settings.
     */
    public XeroxDeviceParams detectConnectionTypeAndGetConfiguration() throws IOException {
        IOException httpsFailure;
        try {
            return readConfiguration("https://" + hostName);
        } catch (DeviceHTTPException e) {
            // The device answered on HTTPS, so the error is not about the connection type.
            throw e;
        } catch (IOException e) {
            logger.debug("HTTPS connection to Xerox device {} failed, trying HTTP: {}", hostName, e.getMessage());
            httpsFailure = e;
        }
        try {
            return readConfiguration("http://" + hostName);
        } catch (DeviceHTTPException e) {
            throw e;
        } catch (IOException e) {
            e.addSuppressed(httpsFailure);
            throw new IOException("Unable to connect to Xerox device " + hostName + " using HTTPS or HTTP: "
                    + e.getMessage(), e);
        }
    }

    private XeroxDeviceParams readConfiguration(String base) throws IOException {
        String body = send("GET", base + CONFIGURATION_PATH, null);
        baseUrl = base;
        XeroxDeviceParams params = XeroxDeviceParams.parse(body);
        logger.debug("Connected to Xerox device using {}. Configuration: {}", base, params);
        return params;
    }

    /**
     * Sends the settings that are set (non-null) in the given parameters.
     */
    public void setConfiguration(XeroxDeviceParams params) throws IOException {
        send("POST", getBaseUrl() + CONFIGURATION_PATH, params.toFormBody());
    }

    /**
     * Downloads the next batch of job records. Records stay on the device until
     * {@link #purgeJobLog()} is called.
     */
    public JobLogResponse getJobLog() throws IOException {
        String body = send("GET", getBaseUrl() + JOB_LOG_PATH + "?max-records=" + MAX_RECORDS_PER_BATCH, null);
        JobLogResponse response = parseJobLog(body);
        lastBatchRecordIds = response.getJobRecordIds();
        logger.debug("Downloaded {} job records ({} jobs) from Xerox device {}", response.getJobRecordsDownloaded(),
                response.getJobs().size(), hostName);
        return response;
    }

    /**
     * Removes the records of the last downloaded batch from the device.
     *
     * @return true if the device holds more records to download.
     */
    public boolean purgeJobLog() throws IOException {
        String body = send("POST", getBaseUrl() + JOB_LOG_PURGE_PATH,
                "record-id=" + String.join(",", lastBatchRecordIds));
        Map<String, String> attributes = parseAttributes(body);
        return Boolean.parseBoolean(attributes.get(ATTR_MORE_RECORDS));
    }

    private String getBaseUrl() throws IOException {
        String base = baseUrl;
        if (base == null) {
            throw new IOException("The connection type of Xerox device " + hostName + " is not known yet.");
        }
        return base;
    }

    /**
     * @return the response body; a response other than 2xx is thrown as a
     *         {@link DeviceHTTPException}.
     */
    private String send(String method, String url, @Nullable String formBody) throws IOException {
        logger.trace("{} {}", method, url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            WsClientSslConfig.configureNoTrustAndHostnameChecks(conn);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to set up HTTPS for Xerox device " + hostName, e);
        }
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            if (formBody != null) {
                byte[] bytes = formBody.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                return read(conn.getInputStream());
            }
            String errorBody = read(conn.getErrorStream());
            throw new DeviceHTTPException("Xerox device " + hostName + " answered " + method + " " + url + " with HTTP "
                    + code + " " + StringUtils.defaultString(conn.getResponseMessage()), code, errorBody,
                    conn.getHeaderField("Location"), null);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads {@code attribute=value} lines; blank lines and lines starting with '#' are skipped.
     */
    static Map<String, String> parseAttributes(String body) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (String line : StringUtils.defaultString(body).split("\\r?\\n")) {
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) {
                continue;
            }
            attributes.put(trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT), trimmed.substring(eq + 1).trim());
        }
        return attributes;
    }

    JobLogResponse parseJobLog(String body) {
        List<String> lines = new ArrayList<>();
        for (String line : StringUtils.defaultString(body).split("\\r?\\n")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        JobLogResponse response = new JobLogResponse();
        if (lines.isEmpty()) {
            return response;
        }
        List<String> header = parseCsvLine(lines.getFirst());
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> record = new HashMap<>();
            List<String> values = parseCsvLine(line);
            for (int i = 0; i < header.size() && i < values.size(); i++) {
                record.put(header.get(i).trim().toLowerCase(Locale.ROOT), values.get(i).trim());
            }
            response.jobRecordsDownloaded++;
            String recordId = StringUtils.defaultIfEmpty(record.get("record-id"), record.get("job-id"));
            if (recordId != null) {
                response.jobRecordIds.add(recordId);
            }
            try {
                response.jobs.add(toJob(record));
            } catch (RuntimeException e) {
                // An unreadable record is skipped, but still purged with its batch.
                logger.warn("Unable to read Xerox job record from device {}: {} ({})", hostName, record, e.getMessage());
            }
        }
        return response;
    }

    private XeroxJob toJob(Map<String, String> record) {
        XeroxJob job = new XeroxJob();
        job.jobId = StringUtils.trimToNull(record.get("job-id"));
        job.rawJobType = StringUtils.defaultString(record.get("job-type"));
        job.status = StringUtils.defaultString(record.get("job-status"));
        job.jobOwner = StringUtils.trimToNull(record.get("job-owner"));
        String userId = useJobOwnerInLogs ? job.jobOwner : StringUtils.trimToNull(record.get("user-id"));
        job.userId = userId != null ? userId : job.jobOwner;
        job.accountId = StringUtils.trimToEmpty(record.get("account-id"));
        job.jobCompletedTime = parseTime(record.get("completed-time"));
        String startTime = record.get("start-time");
        job.jobStartTime = StringUtils.isBlank(startTime) ? null : parseTime(startTime);
        job.totalPages = parseInt(record.get("impressions"));
        job.totalColorPages = parseInt(record.get("color-impressions"));
        job.duplex = StringUtils.startsWithIgnoreCase(record.get("sides"), "two-sided");
        job.paperWidthMM = parseDouble(record.get("media-width"));
        job.paperHeightMM = parseDouble(record.get("media-height"));
        job.scanDestination = StringUtils.defaultString(record.get("destination"));
        job.faxNumber = StringUtils.defaultString(record.get("fax-number"));
        job.jobType = toPrintJobType(job.rawJobType);
        if (faxToEmailUserOverride != null && isFaxToEmail(job.rawJobType)) {
            job.userId = faxToEmailUserOverride;
        }
        return job;
    }

    /**
     * Maps the device's job type. Prints from USB or media count as copies only when configured;
     * internet fax counts as fax only when configured and as scan otherwise.
     *
     * @return null for jobs that are not tracked.
     */
    @Nullable
    PrintJobType toPrintJobType(String rawJobType) {
        if (isInternetFax(rawJobType)) {
            return trackIFaxAsFaxJob ? PrintJobType.FAX : PrintJobType.SCAN;
        }
        if ("print-files".equalsIgnoreCase(rawJobType) || "print".equalsIgnoreCase(rawJobType)) {
            return trackUsbPrintsAsCopyJobs ? PrintJobType.COPY : null;
        }
        return switch (XeroxJobType.convert(rawJobType)) {
            case COPY_JOB -> PrintJobType.COPY;
            case SCAN_JOB -> PrintJobType.SCAN;
            case FAX_JOB -> PrintJobType.FAX;
            case OTHER_JOB -> null;
        };
    }

    private static boolean isInternetFax(String rawJobType) {
        return StringUtils.containsIgnoreCase(rawJobType, "ifax")
                || StringUtils.containsIgnoreCase(rawJobType, "internet-fax");
    }

    private static boolean isFaxToEmail(String rawJobType) {
        return StringUtils.containsIgnoreCase(rawJobType, "fax") && StringUtils.containsIgnoreCase(rawJobType, "email");
    }

    /**
     * ISO-8601 with offset, or milliseconds since the epoch; anything else gives the current time.
     */
    private static Date parseTime(@Nullable String value) {
        String v = StringUtils.trimToEmpty(value);
        if (v.isEmpty()) {
            return new Date();
        }
        if (StringUtils.isNumeric(v)) {
            return new Date(Long.parseLong(v));
        }
        try {
            return Date.from(OffsetDateTime.parse(v).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(Instant.parse(v));
            } catch (DateTimeParseException e2) {
                logger.debug("Unreadable time in Xerox job record: {}", v);
                return new Date();
            }
        }
    }

    private static int parseInt(@Nullable String value) {
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }

    private static double parseDouble(@Nullable String value) {
        return StringUtils.isBlank(value) ? 0.0 : Double.parseDouble(value.trim());
    }

    /**
     * Splits one CSV line; fields may be quoted with '"', and a doubled quote inside a quoted field
     * stands for one quote.
     */
    static List<String> parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("hostName", hostName)
                .append("baseUrl", baseUrl)
                .append("useJobOwnerInLogs", useJobOwnerInLogs)
                .toString();
    }

    /**
     * The device's off-box authorization settings. A null field was not reported by the device (when
     * read) or is left unchanged (when sent).
     */
    public static class XeroxDeviceParams {
        public Boolean enableOffBoxAuthentication;
        public Boolean enablePrintBypass;
        public Integer authorizationTimeoutSec;
        public String authServerUrl;
        public String authServerPath;

        static XeroxDeviceParams parse(String body) {
            Map<String, String> attributes = parseAttributes(body);
            XeroxDeviceParams params = new XeroxDeviceParams();
            params.enableOffBoxAuthentication = toBoolean(attributes.get(ATTR_ENABLE_OFF_BOX_AUTHENTICATION));
            params.enablePrintBypass = toBoolean(attributes.get(ATTR_ENABLE_PRINT_BYPASS));
            String timeout = attributes.get(ATTR_AUTHORIZATION_TIMEOUT);
            params.authorizationTimeoutSec = StringUtils.isNumeric(timeout) && !timeout.isEmpty()
                    ? Integer.valueOf(timeout) : null;
            params.authServerUrl = attributes.get(ATTR_AUTHORIZATION_SERVER);
            params.authServerPath = attributes.get(ATTR_AUTHORIZATION_SERVER_PATH);
            return params;
        }

        @Nullable
        private static Boolean toBoolean(@Nullable String value) {
            return StringUtils.isBlank(value) ? null : Boolean.valueOf(value.trim());
        }

        String toFormBody() {
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put(ATTR_ENABLE_OFF_BOX_AUTHENTICATION, enableOffBoxAuthentication);
            attributes.put(ATTR_ENABLE_PRINT_BYPASS, enablePrintBypass);
            attributes.put(ATTR_AUTHORIZATION_TIMEOUT, authorizationTimeoutSec);
            attributes.put(ATTR_AUTHORIZATION_SERVER, authServerUrl);
            attributes.put(ATTR_AUTHORIZATION_SERVER_PATH, authServerPath);
            StringBuilder sb = new StringBuilder();
            attributes.forEach((name, value) -> {
                if (value != null) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(name).append('=').append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
                }
            });
            return sb.toString();
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("enableOffBoxAuthentication", enableOffBoxAuthentication)
                    .append("enablePrintBypass", enablePrintBypass)
                    .append("authorizationTimeoutSec", authorizationTimeoutSec)
                    .append("authServerUrl", authServerUrl)
                    .append("authServerPath", authServerPath)
                    .toString();
        }
    }

    /**
     * One downloaded batch of the device's job log.
     */
    public static class JobLogResponse {
        private int jobRecordsDownloaded;
        private final List<String> jobRecordIds = new ArrayList<>();
        private final List<XeroxJob> jobs = new ArrayList<>();

        /**
         * The number of records in the batch, including records that could not be read as jobs.
         */
        public int getJobRecordsDownloaded() {
            return jobRecordsDownloaded;
        }

        public List<String> getJobRecordIds() {
            return jobRecordIds;
        }

        public List<XeroxJob> getJobs() {
            return jobs;
        }
    }

    /**
     * One job from the device's job log. The account fields can be changed by the conv-auth
     * managers, which know which account the user selected at the device.
     */
    public static class XeroxJob {
        private String jobId;
        private String rawJobType;
        @Nullable
        private PrintJobType jobType;
        private String status;
        private String jobOwner;
        private String userId;
        private String accountId;
        private Date jobCompletedTime;
        @Nullable
        private Date jobStartTime;
        private int totalPages;
        private int totalColorPages;
        private boolean duplex;
        private double paperWidthMM;
        private double paperHeightMM;
        private String scanDestination;
        private String faxNumber;
        /**
         * Whether the user and account still have to be looked up from the ids the user entered.
         */
        private boolean lookupRequired = true;
        @Nullable
        private String comment;
        @Nullable
        private Boolean invoice;

        public String getJobId() {
            return jobId;
        }

        /**
         * @return null if the job is of a kind that is not tracked.
         */
        @Nullable
        public PrintJobType getJobType() {
            return jobType;
        }

        public boolean isSuccessfullyCompleted() {
            return "completed".equalsIgnoreCase(status) || "completed-successfully".equalsIgnoreCase(status);
        }

        public String getJobOwner() {
            return jobOwner;
        }

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public Date getJobCompletedTime() {
            return jobCompletedTime;
        }

        @Nullable
        public Date getJobStartTime() {
            return jobStartTime;
        }

        public void setJobStartTime(@Nullable Date jobStartTime) {
            this.jobStartTime = jobStartTime;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public int getTotalColorPages() {
            return totalColorPages;
        }

        public boolean isDuplex() {
            return duplex;
        }

        public double getPaperWidthMM() {
            return paperWidthMM;
        }

        public double getPaperHeightMM() {
            return paperHeightMM;
        }

        public String getScanDestination() {
            return scanDestination;
        }

        public String getFaxNumber() {
            return faxNumber;
        }

        public boolean isLookupRequired() {
            return lookupRequired;
        }

        public void setLookupRequired(boolean lookupRequired) {
            this.lookupRequired = lookupRequired;
        }

        @Nullable
        public String getComment() {
            return comment;
        }

        public void setComment(@Nullable String comment) {
            this.comment = comment;
        }

        @Nullable
        public Boolean getInvoice() {
            return invoice;
        }

        public void setInvoice(@Nullable Boolean invoice) {
            this.invoice = invoice;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("jobId", jobId)
                    .append("jobType", rawJobType)
                    .append("status", status)
                    .append("jobOwner", jobOwner)
                    .append("userId", userId)
                    .append("accountId", accountId)
                    .append("completed", jobCompletedTime)
                    .append("started", jobStartTime)
                    .append("pages", totalPages)
                    .append("colorPages", totalColorPages)
                    .append("duplex", duplex)
                    .append("paperWidthMM", paperWidthMM)
                    .append("paperHeightMM", paperHeightMM)
                    .toString();
        }
    }

    /**
     * The device answered with an HTTP status other than 2xx.
     */
    public static class DeviceHTTPException extends IOException {
        private static final long serialVersionUID = 1L;

        private final int responseCode;
        private final String responseBody;
        @Nullable
        private final String redirectURL;

        public DeviceHTTPException(String message, int responseCode, String responseBody,
                @Nullable String redirectURL, @Nullable Throwable cause) {
            super(message, cause);
            this.responseCode = responseCode;
            this.responseBody = responseBody;
            this.redirectURL = redirectURL;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseBody() {
            return responseBody;
        }

        @Nullable
        public String getRedirectURL() {
            return redirectURL;
        }
    }
}
