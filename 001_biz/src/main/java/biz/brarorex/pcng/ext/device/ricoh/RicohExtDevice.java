/*
 * Runs a long-lived polling loop for one device that, while job logging is switched on in the
 * device's config, reads the device's job table over SNMP and logs each finished job as a copy
 * transaction for the user whose session matches its time. Settings come from per-device config,
 * and any blank value is written back as its default. deviceConfigurationChanged sets a flag and
 * wakes the sleeping loop so that the next pass reloads the settings. Progress between polls lives
 * in two printer attributes: the newest job time seen, and a comma-joined list of the times of
 * jobs that were still unfinished. A finished job is committed when its time is newer than the
 * stored time or is on that stored list. Switching the download off clears the stored state.
 */
package biz.brarorex.pcng.ext.device.ricoh;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.DeployableExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.TransactionUserAccountDetails;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.snmp.SNMP4JException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Maintains a session with a Ricoh device.
 */
@Component
@Scope("prototype")
public class RicohExtDevice extends DeployableExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(RicohExtDevice.class);

    private static final String CONFIG_LOG_ICE_JOBS = "ext-device.ricoh.ice.log-jobs";
    private static final String CONFIG_SNMP_COMMUNITY = "ext-device.ricoh.snmp-community";
    private static final String CONFIG_UNKNOWN_ICE_USERNAME = "ext-device.ricoh.ice.unknown-username";

    private static final String DEFAULT_SNMP_COMMUNITY = "public";
    private static final String DEFAULT_UNKNOWN_USERNAME = "unknown";

    private static final String STATE_ICE_INCOMPLETE_LIST = "ext-device.ricoh.ice.jobs.incomplete-list";
    private static final String STATE_ICE_TIMESTAMP = "ext-device.ricoh.ice.jobs.timestamp";

    private static final long JOB_POLL_TIME_SECS = 60;
    private static final String SEPARATOR = ",";

    /**
     * Set to true from another thread when the current config values are invalid and need loading.
     */
    private volatile boolean _configUpdated;
    /**
     * Written by readAndVerifyConfiguration and read by the polling loop. They are volatile so
     * that each read sees the latest load.
     */
    private volatile boolean _enableIceJobDownload;
    /**
     * Stays empty until the device config reports a hostname. While it is empty, downloadIceJobs
     * returns without polling.
     */
    private volatile String _deviceHostname = "";
    private volatile String _snmpCommunity = DEFAULT_SNMP_COMMUNITY;
    private volatile String _unknownUsername = DEFAULT_UNKNOWN_USERNAME;

    /**
     * Whether the stored ICE state should be cleared on the next cycle with ICE download disabled.
     */
    private volatile boolean _resetIceStateWhenDisabled = true;

    /**
     * The outer loop survives failures. A stop exception is logged and the loop re-checks
     * isStopRequested. A socket timeout or any other Throwable is logged, and the loop waits one
     * poll period before it tries again.
     */
    @Override
    public void execute() {
        while (!isStopRequested()) {
            try {
                if (_configUpdated) {
                    logger.debug("Reloading changed config");
                    readAndVerifyConfiguration();
                    _configUpdated = false;
                }

                // While the device is staged, its deployment status is reported every five
                // minutes. If a stop is requested during that wait, execute returns without
                // polling.
                if (shouldEnterStagingWait()) {
                    logger.debug("Device is staged, sleeping ...");
                    while (shouldRemainStaged()) {
                        notifyDeploymentStatus();
                        sleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
                    }
                    if (isStopRequested()) {
                        return;
                    }
                }

                // If interrupted sleep wait occurred, need to reload config.
                while (!isStopRequested() && !isDeviceStaged() && !_configUpdated) {
                    // Config, including the hostname, is re-read on every poll rather than only on
                    // change. A hostname that appears after the first connection is therefore
                    // picked up without a change notification.
                    if (_enableIceJobDownload) {
                        logger.debug("Reload config for ICE download");
                        readAndVerifyConfiguration();

                        downloadIceJobs();

                        // Polls every 60 seconds. A config change interrupts this sleep and sets
                        // _configUpdated, which ends the inner loop so the outer loop can reload.
                        sleep(Duration.ofSeconds(JOB_POLL_TIME_SECS));
                    } else {
                        // The state is cleared only on the first disabled cycle after a download,
                        // because resetIceState then clears its own flag.
                        resetIceState();

                        // Device print logging is disabled, sleep between 4 to 5 hrs.
                        sleepBetween(Duration.ofHours(4), Duration.ofHours(5));
                    }
                }
                // Reached when the inner loop exits because of a stop request, staging or a config
                // change. The outer loop then handles whichever of these occurred.
                logger.debug("Device {} stage status {}.", getDeviceId(), isDeviceStaged());
            } catch (ExtDeviceStopRequestedException e) {
                logger.info("Device stop requested: {}", getDeviceName());
            } catch (SocketTimeoutException e) {
                logger.info("Socket timed out for device {} - {}", getDeviceName(), e.getMessage());
                sleep(Duration.ofSeconds(JOB_POLL_TIME_SECS));
            } catch (Throwable t) {
                logger.error("Unexpected error: {}", t.getMessage(), t);
                sleep(Duration.ofSeconds(JOB_POLL_TIME_SECS));
            }
        }
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        // Waking the thread lets the loop re-check isStopRequested instead of finishing a sleep
        // that can last up to five hours.
        interruptSleep(); // Interrupt the blocked thread if it is sleeping
    }

    /**
     * Manual deployment is not supported on Ricoh devices.
     */
    @Override
    public void deploy() {
        String errMsg = "Manual deployment on Ricoh is not allowed.";
        logger.error(errMsg);
        throw new UnsupportedOperationException(errMsg);
    }

    @Override
    public void deviceRegistered(String ipAddress) {
        super.deviceRegistered(ipAddress);

        completeSuccessfulSetup();

        logger.debug("Device {} has been deployed.", getDeviceId());
    }

    @Override
    public void deviceConfigurationChanged() {
        // The flag is set before the interrupt. The woken loop therefore sees it, leaves the inner
        // loop, and reloads the config on the outer pass.
        _configUpdated = true;
        interruptSleep();
    }

    public void readAndVerifyConfiguration() {
        // All config reads run in one transaction, because getConfigAndSetDefault may also write
        // defaults back.
        getTransactionHelper().runInTransaction(() -> {
            _enableIceJobDownload = getConfigBool(CONFIG_LOG_ICE_JOBS);
            _deviceHostname = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");

            _unknownUsername = getConfigAndSetDefault(CONFIG_UNKNOWN_ICE_USERNAME, DEFAULT_UNKNOWN_USERNAME);
            _snmpCommunity = getConfigAndSetDefault(CONFIG_SNMP_COMMUNITY, DEFAULT_SNMP_COMMUNITY);
        });

        logger.debug("Loaded config. Enable ICE download: {}, device host: {}",
                _enableIceJobDownload, _deviceHostname);
    }

    /**
     * When the stored value is blank (null, empty or whitespace), the default is saved to the
     * device config and returned. For example, a blank SNMP community is stored and returned as
     * "public".
     */
    private String getConfigAndSetDefault(String configKey, String defaultValue) {
        Preconditions.checkNotNull(defaultValue);
        String value = getDeviceAPI().getDeviceConfig(getDeviceId(), configKey);
        if (StringUtils.isBlank(value)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), configKey, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    /**
     * Only "Y", in any case, gives true. A blank setting is stored as "N", so the download stays
     * off until someone sets it. The result is never null.
     */
    private Boolean getConfigBool(String configKey) {
        return "Y".equalsIgnoreCase(getConfigAndSetDefault(configKey, "N"));
    }

    private void resetIceState() {
        // Runs once per disabled period. downloadIceJobs sets the flag back to true after each
        // save, which re-arms the clearing.
        if (_resetIceStateWhenDisabled) {
            logger.debug("Reset ICE state");
            getTransactionHelper().runInTransaction(() -> {
                PrinterManager m = getPrinterManager();
                Printer p = m.getPrinterById(getDeviceId());
                Preconditions.checkNotNull(p);
                // Clearing both attributes discards the progress that earlier downloads saved.
                p.getAttributes().setString(STATE_ICE_TIMESTAMP, "");
                p.getAttributes().setString(STATE_ICE_INCOMPLETE_LIST, "");
            });
            _resetIceStateWhenDisabled = false;
        }
    }

    /**
     * Trace with stored time 1000 and stored watch list {900}, over jobs [done 900, done 950,
     * running 1100, done 1200]. Job 900 is committed because it is watched. Job 950 is skipped
     * because it is neither newer nor watched. Job 1100 is watched. Job 1200 is committed because
     * it is newer. The saved state is time 1200 with watch list {1100}.
     */
    private void downloadIceJobs() throws IOException, SNMP4JException {
        if (StringUtils.isBlank(_deviceHostname)) {
            logger.debug("Skipping ICE job download - device hostname is unknown.  Waiting for the device to connect for the first time.");
            return;
        }

        logger.debug("Downloading ICE jobs via SNMP for device: {}. Hostname: {}", getDeviceName(), _deviceHostname);
        final IceState lastState = loadIceState();

        SNMPConfiguration snmpConfig = getDeviceAPI().getSNMPConfiguration(getDeviceId());
        snmpConfig.setCommunity(_snmpCommunity);
        List<RicohIcePrintJobInfo> jobs = RicohIceJobMibRetriever.getJobStatus(_deviceHostname, snmpConfig);

        // Starts from the stored time and only grows. It takes the maximum over all jobs, finished
        // or not.
        long batchTime = lastState.batchTime;
        // Built fresh on each poll. A time leaves the list once its job finishes or drops out of
        // the device table.
        Set<Long> batchWatchSet = Sets.newHashSet();

        for (RicohIcePrintJobInfo job : jobs) {
            long jobTime = job.getPrintTime().getTime();

            if (jobTime > batchTime) {
                batchTime = jobTime;
            }

            if (RicohIcePrintJobInfo.isDone(job.getStatusCode())) {
                if (jobTime > lastState.batchTime || lastState.watchSet.contains(jobTime)) {
                    logger.debug("Committing {}", job);
                    commitJob(job);
                }
            } else {
                logger.debug("Watching {}", job);
                batchWatchSet.add(jobTime);
            }
        }

        saveIceState(lastState, new IceState(batchTime, batchWatchSet));
        _resetIceStateWhenDisabled = true;
    }

    private void commitJob(RicohIcePrintJobInfo job) {
        // The user session is looked up ten seconds before the print time. For example, a job
        // printed at 50000 ms is matched against 40000 ms.
        TransactionUserAccountDetails transaction = getDeviceAPI().getTransactionUserAccountDetails(getDeviceId(), job.getPrintTime().getTime() - TimeUnit.SECONDS.toMillis(10));
        if (transaction == null) {
            logger.debug("Failed to find transaction, assigning job to '{}'", _unknownUsername);
            getApplicationLogManager().logRaw(getDisplayName(), ApplicationLogLevelEnum.WARNING, "Unknown Ricoh ICE user.");

            // With no matching session, the job is charged to the configured unknown-user name
            // with no shared account, and a warning goes to the application log.
            transaction = new TransactionUserAccountDetails(_unknownUsername, null);
        } else {
            logger.debug("Assigning job to '{}' (sharedAccountId={})", transaction.getUserName(), transaction.getSharedAccountId());
        }

        List<JobDetails> copy = Lists.newArrayList();
        copy.add(new CopyJobDetails(job.getPaperSize(), !job.isColor(), job.isDuplex(), job.getPrintedPages()));

        getDeviceAPI().logDeviceTransaction(getDeviceId(), job.getPrintTime(), transaction.getUserName(), transaction.getSharedAccountId(), copy, job.getDocumentName(), transaction.getCostOverride(), transaction.getComment(), transaction.getInvoiced());
    }

    private IceState loadIceState() {
        // A timestamp of zero or less yields a newly-enabled state whose baseline is the current
        // time. Jobs already in the table are then not committed unless their time is on the
        // stored watch list.
        IceState r = getTransactionHelper().runInTransaction(() -> {
            PrinterManager m = getPrinterManager();
            Printer p = m.getPrinterById(getDeviceId());
            Preconditions.checkNotNull(p);

            Set<Long> watchSet = getTimesFromAttribute(p.getAttributes().getString(STATE_ICE_INCOMPLETE_LIST).orElse(""));
            long timeStamp = p.getAttributes().getLong(STATE_ICE_TIMESTAMP, 0L);

            if (timeStamp <= 0) {
                return IceState.newlyEnabled(watchSet);
            }

            return new IceState(timeStamp, watchSet);
        });
        // Guards against a null result from runInTransaction.
        Preconditions.checkNotNull(r);
        logger.debug("Loaded: {}", r);

        return r;
    }

    /**
     * The watch list is always rewritten. The timestamp is written only on the first run after
     * enabling or when it moved forward. The first-run case saves the current-time baseline even
     * if no job was newer, so the next poll loads it as ordinary state.
     */
    private void saveIceState(IceState previousState, IceState newState) {
        logger.debug("Save: {}", newState);

        getTransactionHelper().runInTransaction(() -> {
            PrinterManager m = getPrinterManager();
            Printer p = m.getPrinterById(getDeviceId());
            Preconditions.checkNotNull(p);

            p.getAttributes().setString(STATE_ICE_INCOMPLETE_LIST, getAttributeFromTimes(newState.watchSet));

            if (previousState.isFirstRunAfterEnabling || newState.batchTime > previousState.batchTime) {
                p.getAttributes().setLong(STATE_ICE_TIMESTAMP, newState.batchTime);
                logger.debug("Updated ICE timestamp to {}", new Date(newState.batchTime));
            }
        });
    }

    /**
     * A snapshot of download progress. Both batchTime and the entries of watchSet are job print
     * times in epoch milliseconds.
     */
    private static class IceState {
        final boolean isFirstRunAfterEnabling;
        final long batchTime;
        final Set<Long> watchSet;

        private IceState(boolean isFirstRunAfterEnabling, long batchTime, Set<Long> watchSet) {
            this.isFirstRunAfterEnabling = isFirstRunAfterEnabling;
            this.batchTime = batchTime;
            this.watchSet = watchSet;
        }

        private IceState(long batchTime, Set<Long> watchSet) {
            this(false, batchTime, watchSet);
        }

        static IceState newlyEnabled(Set<Long> watchSet) {
            return new IceState(true, System.currentTimeMillis(), watchSet);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("isFirstRunAfterEnabling", isFirstRunAfterEnabling)
                    .add("batchTime", new Date(batchTime))
                    .add("watchSet", watchSet)
                    .toString();
        }
    }

    /**
     * For example, "100,200" gives {100, 200}, and "" gives an empty set. Items that cannot be
     * parsed are logged and dropped.
     */
    private static Set<Long> getTimesFromAttribute(String value) {
        Set<Long> times = Sets.newHashSet();
        String[] values = value.split(SEPARATOR);
        for (String item : values) {
            // An empty stored list splits into a single empty item
            if (item.isEmpty()) {
                continue;
            }
            try {
                times.add(Long.parseLong(item));
            } catch (NumberFormatException e) {
                logger.error("Failed to parse long {}", item);
            }
        }
        return times;
    }

    /**
     * HashSet order is unspecified. That does not matter here, because getTimesFromAttribute reads
     * the string back into a set.
     */
    private static String getAttributeFromTimes(Set<Long> times) {
        return StringUtils.join(times, SEPARATOR);
    }

    /**
     * Falls back to the full device name when no printer record exists for this device ID.
     */
    private String getDisplayName() {
        Printer p = getPrinterManager().getPrinterById(getDeviceId());
        if (p != null) {
            return p.getDisplayName();
        }
        return getFullDeviceName();
    }

    /**
     * These service getters look up a named service on each call and cast it to the expected type.
     */
    private ApplicationLogManager getApplicationLogManager() {
        return (ApplicationLogManager) getDeviceAPI().getService("applicationLogManager");
    }

    private TransactionHelper getTransactionHelper() {
        return (TransactionHelper) getDeviceAPI().getService("transactionHelper");
    }

    private PrinterManager getPrinterManager() {
        return (PrinterManager) getDeviceAPI().getService("printerManager");
    }
}
