/*
 * Sets up a device through a site server: the task registers with the status notifier, posts a
 * request event carrying the site server uuid, this task's id and its parameters, and then polls
 * until the device shows as deployed or an error is recorded. Site updates arrive on another
 * thread through handleStatusUpdateFromSite, which records an error or a device id and interrupts
 * the thread running the task. The volatile state and deviceId fields are shared between those
 * threads and are what getStatus reports from.
 */
package biz.brarorex.pcng.service.device.autosetup.site;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.AbstractDeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteServerAutoSetupTask extends AbstractDeviceAutoSetupTask {

    private static final Logger logger = LoggerFactory.getLogger(SiteServerAutoSetupTask.class);

    /**
     * 300 s is 300000 ms; the wait step also uses five times the one-second sleep constant, which
     * is 5000 ms.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = Duration.ofSeconds(300).toMillis();
    private static final long DEFAULT_SLEEP_MILLIS = Duration.ofSeconds(1).toMillis();

    private enum State {
        NOT_STARTED,
        POSTING_JOB_TO_SITE_SERVER,
        RUNNING_ON_SITE_SERVER,
        SUCCESS,
    }

    private volatile State state = State.NOT_STARTED;
    /**
     * Stays -1 until a deployed device id is found, and is only shown to callers in the SUCCESS
     * status.
     */
    private volatile long deviceId = -1L;
    private final SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier;

    public SiteServerAutoSetupTask(String id, AutoSetupParams params,
                                   ExtDeviceAPI extDeviceAPI, PrinterManager printerManager,
                                   UserLocaleManager userLocaleManager, SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier) {
        super(id, params, extDeviceAPI, printerManager, userLocaleManager);
        this.siteServerAutoSetupStatusNotifier = siteServerAutoSetupStatusNotifier;
    }

    @Override
    protected void pushPaperCutToDevice() {
        logger.debug("Pushing Papercut to device {}.", getParams().getDeviceName());
        try {
            // Registering before the request is posted means an update that comes back quickly
            // from the site server still finds this task.
            siteServerAutoSetupStatusNotifier.addListener(this);

            executeIfNotInError(this::postAutoSetupRequestToTheSiteServer);
            executeIfNotInError(this::waitForDeviceToCallInToPaperCut);
        } finally {
            // Removal sits in finally so the notifier stops holding this task even when a step
            // throws.
            siteServerAutoSetupStatusNotifier.removeListener(this);

            // The outcome comes from one last deployment check, however the wait ended: a found
            // device clears any recorded error, and otherwise a generic failure is set only if no
            // more specific error was already recorded.
            if (checkDeviceDeployed(deviceId -> this.deviceId = deviceId)) {
                state = State.SUCCESS;
                setError(null);
            } else if (getError() == null) {
                setError(new AutoSetupError(getMessage("failed-to-create-on-site")));
            }
        }
    }

    @SuppressWarnings("java:S2143")
    private void postAutoSetupRequestToTheSiteServer() {
        logger.debug("Posting an Auto Setup request to site server {}.", getParams().getSiteServerUuid());
        state = State.POSTING_JOB_TO_SITE_SERVER;

        // Throws NullPointerException before anything is posted when no site server uuid was
        // given.
        Preconditions.checkNotNull(getParams().getSiteServerUuid());
        EventBusImpl.getInstance().post(
                new ExtDeviceManager.DeviceAutoSetupRequestEvent(getParams().getSiteServerUuid(), getId(), getParams()));
    }

    @SuppressWarnings("java:S2143")
    private void waitForDeviceToCallInToPaperCut() {
        logger.debug("Waiting for device {} call in.", getParams().getDeviceName());

        state = State.RUNNING_ON_SITE_SERVER;
        // Stops once the device is found deployed or an error has been recorded, passing 5000 ms
        // from the sleep constant and 300000 ms from the timeout constant.
        waitUntilTrue(
                () -> checkDeviceDeployed(deviceId -> this.deviceId = deviceId) || getError() != null,
                SiteServerAutoSetupTask.DEFAULT_SLEEP_MILLIS * 5, SiteServerAutoSetupTask.DEFAULT_TIMEOUT_MILLIS);
    }

    @Override
    public Status getStatus() {
        // An error wins over the state, so a task that failed while posting reports ERROR and not
        // its last state.
        if (getError() != null) {
            return new Status(StatusEnum.ERROR, getMessage("failed-to-create"), null, getError());
        }

        // The switch covers all four states, so it needs no default; only SUCCESS carries the
        // device id, as a decimal string.
        return switch (state) {
            case NOT_STARTED ->
                    new Status(StatusEnum.INITIALIZING, getMessage("not-started"), null, null);
            case POSTING_JOB_TO_SITE_SERVER ->
                    new Status(StatusEnum.INITIALIZING, getMessage("submitting-to-site"), null, null);
            case RUNNING_ON_SITE_SERVER ->
                    new Status(StatusEnum.INITIALIZING, getMessage("running-on-site"), null, null);
            case SUCCESS ->
                    new Status(StatusEnum.SUCCESS, getMessage("device-created"), Long.toString(deviceId), null);
        };
    }

    @SuppressWarnings("java:S2272")
    public void handleStatusUpdateFromSite(Status status) {
        logger.debug("Status update for device {}, status: {}.", status.getDeviceId(), status);

        switch (status.getValue()) {
            case ERROR -> {
                // With no localized message in the update, the localized unknown-error text is
                // used instead.
                final String errMsg = status.getLocalizedError(null);
                setError(new AutoSetupError(errMsg != null ? errMsg : getMessage("unknown-error")));
            }
            case SUCCESS -> {
                // The id is stored only when present and valid; a numeric but invalid id leaves
                // deviceId unchanged, while a non-numeric string makes Long.valueOf throw
                // NumberFormatException.
                if (status.getDeviceId() != null && Device.isValidDeviceId(Long.valueOf(status.getDeviceId()))) {
                    this.deviceId = Long.parseLong(status.getDeviceId());
                }
            }
        }
        // Every update interrupts the task's running thread, including values other than ERROR and
        // SUCCESS, which change nothing else.
        getTaskRunningThread().interrupt();
    }

    /**
     * Looks up messages stored under this class's key space in the current user's locale.
     */
    private String getMessage(final String key, final String... args) {
        return Messages.getString(SiteServerAutoSetupTask.class, userLocaleManager.getUserLocale(), key, args);
    }
}
