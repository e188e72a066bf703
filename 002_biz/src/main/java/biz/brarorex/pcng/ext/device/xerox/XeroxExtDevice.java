/*
 * Runs the background worker for one Xerox device. It connects over a XeroxDeviceConnection, reads
 * the device's off-box authentication settings, rewrites the ones that differ from what this
 * server needs, and then loops downloading, processing and purging the device job log. execute
 * drives all of this, and initialiseConnection uses _hostName, which only
 * readAndVerifyConfiguration sets. Failures are recorded on the device and retried with a fresh
 * connection after a minute. The connection is also rebuilt after a jittered interval of at least
 * two hours, or when deviceConfigurationChanged flags new settings. Downloaded jobs and card reads
 * are handed to the shared XeroxManager.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.DeviceHTTPException;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.JobLogResponse;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxDeviceParams;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxJob;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.RandomTime;

import com.papercut.server.lang.ext.device.DeployableExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.ServerConfig;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each request, so the connection,
 * timers and remembered job ids below belong to that instance alone.
 */
@Component
@Scope("prototype")
public class XeroxExtDevice extends DeployableExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(XeroxExtDevice.class);

    /**
     * Pause before reconnecting after a failed pass through execute; it is multiplied by 1000
     * there because sleep is given milliseconds.
     */
    private static final long ERROR_RETRY_DELAY_SECS = 60;

    /**
     * Base path of the SOAP endpoint written to the device for off-box authentication.
     * configureDevice drops its leading slash to build the device-side path, and XeroxInitializer
     * maps the same pattern.
     */
    public static final String SOAP_PATH = "/device/xerox/soap/";

    /**
     * Xerox Manager. Shared objects and methods for all Xerox devices.
     */
    private volatile XeroxManager _xeroxManager;

    private volatile ServerConfig serverConfig;

    private volatile ExtDeviceAPI extDeviceAPI;

    private final ConfigManager configManager;

    /**
     * Replaced by a new object on every initialiseConnection call, so no state from a failed
     * session is carried into the next one.
     */
    private volatile XeroxDeviceConnection _deviceConnection;

    /**
     * Read from the "system.hostname" setting; readAndVerifyConfiguration rejects blank values,
     * and the next initialiseConnection uses the current value.
     */
    private volatile String _hostName;

    /**
     * Normal gap between job-log downloads, derived from job-download-period-mins;
     * isTimeToDownloadJobs may shorten it to 20 seconds after recent login activity.
     */
    private volatile long _jobDownloadPeriodMillis;

    /**
     * Time the device connection was last initialised.
     */
    private volatile long _lastInitialised;

    /**
     * Set by deviceConfigurationChanged and cleared when a new connection is made. While it is
     * true, isReinitialiseRequired ends the download loop so that execute reconnects and
     * reconfigures the device.
     */
    private volatile boolean _configUpdated;

    /**
     * Milliseconds after _lastInitialised at which the connection is rebuilt. It is redrawn with
     * fresh jitter each time it expires, so successive intervals differ slightly.
     */
    private long reInitDelay;

    // Random jitter applied to the periodic reinitialisation delay, as a
    // fraction of the base delay.
    private static final double RE_INIT_JITTER_FACTOR = 0.1;

    // Default and minimum delay between periodic full reinitialisations of the
    // device connection.
    private static final long DEFAULT_RE_INIT_DELAY_BASE_MINUTES = Duration.ofHours(2).toMinutes();

    /**
     * last time jobs were downloaded.
     */
    private long _lastJobDownloadTime;

    /**
     * configManager must be assigned before generateNextReInitDelay runs, because that method
     * reads the delay setting through it; the first reinitialisation delay is fixed here.
     */
    @Autowired
    public XeroxExtDevice(XeroxManager xeroxManager, ServerConfig serverConfig, ExtDeviceAPI extDeviceAPI,
            ConfigManager configManager) {
        _xeroxManager = xeroxManager;
        this.serverConfig = serverConfig;
        this.configManager = configManager;
        super.setDeviceAPI(extDeviceAPI);
        reInitDelay = generateNextReInitDelay().toMillis();
    }

    /**
     * Runs until a stop is requested. Each outer pass first waits out any staging, then enters an
     * inner loop that connects, configures the device and downloads jobs; the inner loop repeats
     * only when periodicallyDownloadJobs returns because a reinitialisation is due. Any failure
     * leaves the inner loop and is recorded as the device error state, and the outer loop then
     * pauses 60 seconds before connecting again.
     */
    @Override
    public void execute() {
        while (!isStopRequested()) {
            // While staged, the deployment status is reported every five minutes and no device
            // calls are made; a stop during staging ends execute without connecting.
            if (shouldEnterStagingWait()) {
                logger.debug("Device is staged, sleeping ...");
                // Device is staged
                while (shouldRemainStaged()) {
                    notifyDeploymentStatus();
                    sleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
                }
                // Don't preform any device actions
                if (isStopRequested()) {
                    return;
                }
            }
            try {
                // Each pass builds a fresh connection and re-reads the device configuration, so a
                // periodic or config-driven reinitialisation also re-applies the settings in
                // configureDevice.
                while (!isStopRequested()) {// loop to stop stopping stalling of
                                            // thread
                    getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
                    initialiseConnection();
                    // The settings as read from the device are passed to configureDevice, so only
                    // values that differ are written back.
                    XeroxDeviceParams existingConf = _deviceConnection.detectConnectionTypeAndGetConfiguration();
                    logger.debug("Setup complete: {}", this);
                    completeSuccessfulSetup();
                    // The error state is cleared only after connection and setup succeed, so a
                    // device that keeps failing stays marked in error.
                    getDeviceAPI().clearDeviceErrorState(getDeviceId());
                    getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Configuring device ...");
                    configureDevice(existingConf);

                    periodicallyDownloadJobs();
                }
            } catch (ExtDeviceStopRequestedException e) {
                // stop requested, nothing to do
            } catch (Throwable ioe) {
                // The Throwable branch also catches runtime failures such as the
                // ExtDeviceException from duplicate detection. If reporting the error fails as
                // well, that failure is logged and shown as the deployment message instead.
                try {
                    getDeviceAPI().setDeviceErrorState(getDeviceId(), ioe);
                    getDeviceAPI().updateDeviceStatus(getDeviceId(), false,
                            "Error occurred, retrying to connect.");
                    updateDeploymentErrorMessage("Error occurred, retrying to connect.");
                } catch (Exception e) {
                    logger.error("Error updating device status. " + e.getMessage(), e);
                    updateDeploymentErrorMessage("Error updating device status. " + e.getMessage());
                }
            }

            // The retry pause is skipped when stopping so the thread ends at once; otherwise a
            // device that refuses connections is retried every 60 seconds.
            if (!isStopRequested()) {
                sleep(ERROR_RETRY_DELAY_SECS * 1000);
            }
        }
    }

    /**
     * Restarts the reinitialisation clock and clears _configUpdated together with creating the new
     * connection, so isReinitialiseRequired measures elapsed time from this moment.
     */
    private void initialiseConnection() {
        // a new connection object is created after errors
        _deviceConnection = new XeroxDeviceConnection(_hostName, false);
        _lastInitialised = System.currentTimeMillis();
        _configUpdated = false;
    }

    /**
     * The idle text comes from the XeroxConvAuthManager message bundle under the key
     * device-ready-to-login.
     */
    private void setIdleStatus() {
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false,
                Messages.getString(XeroxConvAuthManager.class, "device-ready-to-login"));
    }

    /**
     * Returns normally only on a stop or when reinitialisation is due; IOException and
     * duplicate-detection failures propagate to execute. Each due download reads the job log in
     * batches: every batch is checked for repeats, its jobs go through XeroxManager, and it is
     * purged from the device, until a batch has no records or a purge returns false. Afterwards
     * the status goes idle and the loop sleeps 20 seconds before checking again.
     */
    private void periodicallyDownloadJobs() throws IOException {
        JobLogResponse r;
        while (!isStopRequested() && !isReinitialiseRequired()) {
            if (isTimeToDownloadJobs()) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Downloading job log for: " + getFullDeviceName());
                }
                int jobsProcessed = 0;
                int batchNo = 0;

                // Example: a device holding more jobs than fit in one batch returns records that
                // are processed and purged. After a two second pause the next call returns the
                // rest, and a third call with zero records ends the cycle with jobsProcessed equal
                // to both batches combined.
                while (true) {
                    batchNo++;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Downloading batch " + batchNo + ". Jobs processed: " + jobsProcessed);
                    }
                    getDeviceAPI().updateDeviceStatus(getDeviceId(), false,
                            "Downloading job log ... " + (batchNo > 1 ? "(Batch: " + batchNo + ")" : ""));
                    r = _deviceConnection.getJobLog();
                    // Runs before any job is processed, so a batch that repeats ids from the
                    // previous one is never passed to XeroxManager.
                    checkForDuplicateJobRecordDownload(r);

                    // The loop ends on the downloaded-record count rather than on the job list, so
                    // a batch whose records yield no jobs is still purged and followed by another
                    // request.
                    if (r.getJobRecordsDownloaded() == 0) {
                        // No more jobs
                        break;
                    }

                    List<XeroxJob> jobs = r.getJobs();

                    if (jobs.size() > 0) {
                        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Processing " + jobs.size()
                                + " downloaded jobs." + (batchNo > 1 ? " (Batch: " + batchNo + ")" : ""));

                        jobs.forEach(job -> _xeroxManager.processDeviceJob(getDeviceId(), job));

                        jobsProcessed += jobs.size();
                    }

                    getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Clearing device job log ...");

                    // A false result ends the cycle without requesting another batch; the download
                    // time is still recorded below.
                    if (!_deviceConnection.purgeJobLog()) {
                        break;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Job purge completed. More jobs available for: " + getFullDeviceName());
                    }

                    // wait a moment to allow device to clear
                    sleep(2000);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Downloaded and processed " + jobsProcessed + " jobs for: " + getFullDeviceName());
                }

                // Recorded only after a complete cycle, so a cycle that throws does not push the
                // next attempt back by a full period.
                _lastJobDownloadTime = System.currentTimeMillis();
            }

            // Runs on every pass, including passes with no download due. interruptSleep in
            // deviceConfigurationChanged ends the 20 second sleep early.
            setIdleStatus();
            // Check jobs and stop signals every 20 seconds
            sleep(20 * 1000);
        }
    }

    /**
     * The Xerox Embedded Accounting server has an issue where sometimes the job
     * records aren't deleted after downloading causing the same job records to
     * be downloaded repeatedly and inflating the number of time jobs that are logged.  If this happens we attempt to purge the job log again.
     */
    private void checkForDuplicateJobRecordDownload(JobLogResponse resp) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking for duplicate download.  Last batch size: " + _lastBatchJobsIDs.size()
                    + " Current batch size: " + resp.getJobRecordIds().size());
        }

        // Counts the ids in this response that also appeared in the immediately preceding batch;
        // for example, a previous batch {a,b,c} and a current batch {b,c,d} give 2.
        int duplicateCount = 0;
        for (String jobId : resp.getJobRecordIds()) {
            if (_lastBatchJobsIDs.contains(jobId)) {
                duplicateCount++;
            }
        }

        // The old ids are copied only for the error message. The shared set is replaced with this
        // response's ids before the check, whether or not duplicates are found.
        final Set<String> previousBatchJobsIDs = new HashSet<>(_lastBatchJobsIDs);
        _lastBatchJobsIDs.clear();
        _lastBatchJobsIDs.addAll(resp.getJobRecordIds());

        if (duplicateCount > 0) {
            logger.error("Detected problem with Xerox job download for device: " + getDeviceName()
                    + ". The device is not clearing the downloaded jobs, causing jobs to be re-downloaded. "
                    + duplicateCount + " of " + resp.getJobRecordIds().size()
                    + " job records duplicated. Job Ids from last batch: " + previousBatchJobsIDs + ". Lastest batch: "
                    + resp.getJobRecordIds());

            // Try purging job log.
            _deviceConnection.purgeJobLog();

            // Marks a download as done, so after the reconnect the retry waits a full download
            // period (or 20 seconds after recent logins). The exception below is caught in
            // execute, which records the error and reconnects after 60 seconds.
            _lastJobDownloadTime = System.currentTimeMillis();

            // DONT PROCESS THE JOBS - We have already downloaded them so logging could cause duplicates so we ignore them.
            throw new ExtDeviceException(
                    "The Xerox device is not clearing/purging downloaded jobs, causing jobs to be re-downloaded. These logs will be ignored and attempted to be deleted again. The job download will be re-tried soon. If the problem persists, please collect server debug logs and contact support.  A Xerox technician may be required to clear the Network Accounting logs.");
        }
    }

    /**
     * Ids of the last downloaded batch. initialiseConnection does not clear it, so the comparison
     * also spans reconnections and separate download cycles.
     */
    private final Set<String> _lastBatchJobsIDs = new HashSet<>();

    /**
     * @return true if the job download period has passed since the last
     *         download. The period is shortened after recent user login
     *         activity on the device.
     */
    private boolean isTimeToDownloadJobs() {

        // Logins within the last 15 minutes (900000 ms) count as recent.
        final long RECENT_ACTIVITY_MILLIS = 15 * 60000;

        // Download jobs quicker if there has been recent login activity.
        final long FAST_POLL_PERIOD = 20000;

        long downloadPeriodMillis;
        Date deviceLastUserActivity = _xeroxManager.getDeviceLastUserActivityTime(getDeviceId());

        // Example: with a 5 minute period and a login 10 minutes ago, the period becomes
        // min(300000, 20000) = 20000 ms; a configured period shorter than that is kept.
        if (deviceLastUserActivity != null
                && (deviceLastUserActivity.getTime() + RECENT_ACTIVITY_MILLIS > System.currentTimeMillis())) {
            logger.debug("Recent login activity on device, download jobs faster.");
            downloadPeriodMillis = Math.min(_jobDownloadPeriodMillis, FAST_POLL_PERIOD);
        } else {
            downloadPeriodMillis = _jobDownloadPeriodMillis;
        }

        // _lastJobDownloadTime starts at 0, so the first check after construction returns true.
        return (_lastJobDownloadTime + downloadPeriodMillis < System.currentTimeMillis());
    }

    /**
     * Updates the device's off-box authentication settings where they differ
     * from the required values.
     *
     * @param existingConf the configuration read from the device
     * @throws IOException
     */
    private void configureDevice(XeroxDeviceParams existingConf) throws IOException {

        // Only fields that need to change are assigned in newConf; the rest keep their defaults.
        XeroxDeviceParams newConf = new XeroxDeviceParams();

        if (logger.isDebugEnabled()) {
            logger.debug("Checking existing configuration: " + existingConf);
        }

        boolean updateRequired = false;
        // Only an explicit false triggers a change; a null value is left alone.
        if (Boolean.FALSE.equals(existingConf.enableOffBoxAuthentication)) {
            newConf.enableOffBoxAuthentication = true;
            updateRequired = true;
        }
        if (Boolean.FALSE.equals(existingConf.enablePrintBypass)) {
            newConf.enablePrintBypass = true;
            updateRequired = true;
        }
        // The timeout is forced to 20 seconds only when the device reports some other value.
        if (existingConf.authorizationTimeoutSec != null && existingConf.authorizationTimeoutSec.intValue() != 20) {
            newConf.authorizationTimeoutSec = 20;
            updateRequired = true;
        }

        // Off-box validation uses the server's network address.
        String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
        String server;
        final String httpsConf = StringUtils.trimToEmpty(
            getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation"));

        // Only "Y" in any case selects HTTPS; the "DEFAULT" value stored by
        // readAndVerifyConfiguration, or anything else, uses plain HTTP.
        final boolean useHTTPS = httpsConf.equalsIgnoreCase("Y");

        if (useHTTPS && serverConfig.getServerSslPort() > 0) {
            server = "https://" + serverNetAddress + ":" + serverConfig.getServerSslPort();
        } else {
            server = "http://" + serverNetAddress + ":" + serverConfig.getServerPort();
        }

        // For device 42 this gives "device/xerox/soap/?deviceId=42", because the leading slash of
        // SOAP_PATH is removed.
        String path = String.format("%s?deviceId=%d", SOAP_PATH.substring(1), getDeviceId());
        if (!server.equals(existingConf.authServerUrl)) {
            newConf.authServerUrl = server;
            updateRequired = true;
        }
        if (!path.equals(existingConf.authServerPath)) {
            newConf.authServerPath = path;
            updateRequired = true;
        }

        if (updateRequired) {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting configuration on device: " + getDeviceName() + " - " + newConf);
            }
            try {
                _deviceConnection.setConfiguration(newConf);

            } catch (DeviceHTTPException dhe) {
                // A 400 response on a device that reported no off-box setting, with either of the
                // two error texts, is rethrown with a note about missing firmware support. Every
                // other HTTP error is rethrown unchanged; both end up in execute's error handling.
                if (dhe.getResponseCode() == 400 && existingConf.enableOffBoxAuthentication == null
                        && (StringUtils.containsIgnoreCase(dhe.getResponseBody(), "Missing, or misclassified trait record")
                                || StringUtils.containsIgnoreCase(dhe.getMessage(),
                                        "Could not parse attribute authorization-server"))) {
                    // If we are on a device without the feature, improve the error message
                    throw new DeviceHTTPException(dhe.getMessage() + ". This Xerox appears to not support "
                            + "Network Accounting (JBA) Off-Box authentication feature. Please check "
                            + "with Xerox if a firmware upgrade is available.", dhe.getResponseCode(),
                            dhe.getResponseBody(), dhe.getRedirectURL(), dhe);
                }

                throw dhe;
            }

        } else if (logger.isDebugEnabled()) {
            logger.debug("No device configuration changes required for: " + getDeviceName());
        }
    }

    /**
     * Registers a card read on this device with the Xerox manager.
     */
    @Override
    public void networkCardRead(String cardNo) {
        // Register the user with the device manager.
        _xeroxManager.registerDeviceCardRead(getDeviceId(), cardNo);
    }

    /**
     * Verifies the device config and fills in defaults for missing settings.
     */
    public void readAndVerifyConfiguration() {
        // Check config!
        _hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        // A blank host name throws before any of the defaults below is written.
        if (StringUtils.isBlank(_hostName)) {
            throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
        }

        String v;

        // Default the paper size based on default Locale in server
        v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size");
        if (StringUtils.isBlank(v)) {
            // Example: a server locale of en_US becomes "en_us", which ends with "_us" and gives
            // Letter; en_CA also gives Letter, and en_GB stays A4.
            String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
            String limitPaperSize = "A4";
            if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
                limitPaperSize = "Letter";
            }
            // Each default is stored back into the device config, so later reads see it.
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.paper-size", limitPaperSize);
        }

        // Default the duplex setting to Off
        v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex");
        if (StringUtils.isBlank(v)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.limit-reference.duplex", "N");
        }

        // Default to use default behaviour detection for http(s)
        v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation");
        if (StringUtils.isBlank(v)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.use-https-for-offbox-validation", "DEFAULT");
        }

        // Default to default auth handling mode
        v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.auth-mode");
        if (StringUtils.isBlank(v)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.auth-mode", "DEFAULT");
        }

        final int DEFAULT_JOB_DOWNLOAD_PERIOD_MINS = 5;
        // -1 marks that no valid value was found. It survives only when parsing fails, and is then
        // replaced with the 5 minute default.
        int periodMins = -1;
        _jobDownloadPeriodMillis = -1;
        v = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-period-mins");
        if (StringUtils.isBlank(v)) {
            // No value set, default to a sane value
            getDeviceAPI().setDeviceConfig(getDeviceId(), "ext-device.xerox.job-download-period-mins", String.valueOf(DEFAULT_JOB_DOWNLOAD_PERIOD_MINS));
            periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
        } else {
            try {
                periodMins = Integer.parseInt(v);
            } catch (NumberFormatException nfe) {
                logger.error("Invalid job-download-period-mins setting for device: " + getFullDeviceName() + ". Value: " + v);
            }
        }

        // A setting of 0 is raised to one minute.
        if (periodMins == -1) {
            periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
        } else if (periodMins == 0) {
            // every minute
            periodMins = 1;
        }

        // 60L keeps the product in long arithmetic; for example, 10 minutes gives 600000 ms.
        _jobDownloadPeriodMillis = periodMins * 60L * 1000;
    }

    /**
     * Re-reads the settings, flags a reinitialisation and wakes the worker, so the download loop
     * sees isReinitialiseRequired and execute reconnects using the new host name. If the re-read
     * throws, the flag is not set.
     */
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();
        _configUpdated = true;
        interruptSleep();
    }

    /**
     * Reads the configured delay in minutes, raises values below 120 to 120, and then applies
     * RandomTime jitter with a 0.1 factor. For example, a setting of 60 logs a warning and uses
     * 120 minutes as the base.
     */
    private Duration generateNextReInitDelay() {
        long delayTimeMinutes = configManager.getLong("ext-device.xerox.periodic-re-init-delay-minutes",
                DEFAULT_RE_INIT_DELAY_BASE_MINUTES);

        if(delayTimeMinutes < DEFAULT_RE_INIT_DELAY_BASE_MINUTES) {
            logger.warn("{} is less than the minimum default value of {} minutes. using default value instead",
                    "ext-device.xerox.periodic-re-init-delay-minutes", DEFAULT_RE_INIT_DELAY_BASE_MINUTES);
            delayTimeMinutes = DEFAULT_RE_INIT_DELAY_BASE_MINUTES;
        }

        final Duration nextReInitDelay = RandomTime.durationWithJitter(
            Duration.ofMinutes(delayTimeMinutes), RE_INIT_JITTER_FACTOR);

        logger.debug("Xerox Next periodic reinitialisation in {} minutes", nextReInitDelay.toMinutes());

        return nextReInitDelay;
    }

    /**
     * @return true if device config was changed or the periodic
     *         reinitialisation delay has passed.
     */
    private boolean isReinitialiseRequired() {
        // The periodic check comes first and draws the next delay immediately, so the value is
        // ready when initialiseConnection restarts the clock.
        if(_lastInitialised + reInitDelay < System.currentTimeMillis()) {
            final Duration nextReInitDelay = generateNextReInitDelay();
            logger.debug("Performing periodic reinitialisation of xerox device. Next periodic reinitialisation in {} minutes", nextReInitDelay.toMinutes());
            reInitDelay = nextReInitDelay.toMillis();
            return true;
        }

        if (_configUpdated) {
            logger.debug("Device configuration changed for: " + getFullDeviceName());
            return true;
        }
        return false;
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        // do nothing at the moment.
    }

}
