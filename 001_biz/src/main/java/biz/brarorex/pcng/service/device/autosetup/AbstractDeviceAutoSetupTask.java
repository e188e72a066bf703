package biz.brarorex.pcng.service.device.autosetup;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Stopwatch;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for device auto-setup tasks. Subclasses put their steps in pushPaperCutToDevice(), and
 * start() runs them on the calling thread. Every failure is recorded as an AutoSetupError and
 * never propagated.
 */
public abstract class AbstractDeviceAutoSetupTask implements DeviceAutoSetupTask {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDeviceAutoSetupTask.class);

    protected final ExtDeviceAPI extDeviceAPI;
    protected final PrinterManager printerManager;
    protected final UserLocaleManager userLocaleManager;

    private final String id;
    private final AutoSetupParams params;

    /**
     * Volatile so that a status query on another thread sees the latest error. Once it is set,
     * executeIfNotInError skips every later step.
     */
    private volatile AutoSetupError error = null;
    private Thread taskRunningThread = null;

    public AbstractDeviceAutoSetupTask(final String id,
                                       final AutoSetupParams params,
                                       final ExtDeviceAPI extDeviceAPI,
                                       final PrinterManager printerManager,
                                       final UserLocaleManager userLocaleManager) {
        this.id = id;
        this.params = params;
        this.extDeviceAPI = extDeviceAPI;
        this.printerManager = printerManager;
        this.userLocaleManager = userLocaleManager;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public AutoSetupParams getParams() {
        return params;
    }

    protected AutoSetupError getError() {
        return error;
    }

    /**
     * Besides storing the error, this mirrors it onto the matching "device" record: null clears
     * the device error state, and a non-null value sets its localized message. If no such device
     * exists yet, only the field changes.
     */
    protected void setError(final AutoSetupError error) {
        this.error = error;
        Printer p = printerManager.findPrinter("device", params.getDeviceName());
        if (p != null) {
            if (error == null) {
                logger.debug("Clearing error state of device {}", p.getId());
                extDeviceAPI.clearDeviceErrorState(p.getId());
            } else {
                logger.debug("Setting error state of device {}", p.getId());
                extDeviceAPI.setDeviceErrorState(p.getId(), error.getErrorMessage(AbstractDeviceAutoSetupTask.class,
                        userLocaleManager.getUserLocale()));
            }
        }
    }

    protected Thread getTaskRunningThread() {
        return taskRunningThread;
    }

    @Override
    public void start() {
        // Records the worker thread, so an interrupt sent to it can wake waitUntilTrue early.
        taskRunningThread = Thread.currentThread();
        Stopwatch stopWatch = Stopwatch.createStarted();
        logger.debug("Beginning auto-setup of device: {}, at host: {}",
                getParams().getDeviceName(), getParams().getHostnameOrIp());

        // Any exception from the subclass becomes a generic localized error, so the timing log
        // below is still reached.
        try {
            pushPaperCutToDevice();
        } catch (Exception e) {
            logger.error("Unexpected error occurred running Auto Setup Task", e);
            setError(new AutoSetupError(getMessage("unexpected-error")));
        }

        stopWatch.stop();
        logger.debug("Auto-setup of device: {}, at host: {}, took: {}ms",
                getParams().getDeviceName(), getParams().getHostnameOrIp(), stopWatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Push PaperCut to the target device.
     */
    protected abstract void pushPaperCutToDevice();

    /**
     * Checks if the device was deployed (i.e. not staged).
     *
     * @param onDeployed   consumer which gets invoked when a device is deployed
     * @return {@code true} if the device has been deployed, {@code false} if it is not found, has a different
     * device type, has no or a different hostname, or is still in staging status.
     */
    protected boolean checkDeviceDeployed(@Nullable final Consumer<Long> onDeployed) {
        Printer p = printerManager.findDevice(getParams().getDeviceName());

        // Confirm target device has expected name, display name, and hostname/IP address
        if (p == null) {
            return false;
        }
        String deviceTypeDisplayName = extDeviceAPI.getRegisteredDeviceType(p.getId()).getDisplayName();
        if (!deviceTypeDisplayName.equalsIgnoreCase(getParams().getDeviceDisplayName())) {
            logger.error("Device {} has a different device type.", p.getId());
            return false;
        }
        if (p.getNetworkAddress() == null) {
            return false;
        }
        String correspondingHostnameOrIp = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(getParams().getHostnameOrIp());
        if (!p.getNetworkAddress().equalsIgnoreCase(getParams().getHostnameOrIp())
                && !p.getNetworkAddress().equalsIgnoreCase(correspondingHostnameOrIp)) {
            logger.error("Device {} does not have a matching hostname/ip.", p.getId());
            return false;
        }

        // Check that device is no longer in staging
        final boolean isDeviceDeployed = !extDeviceAPI.isDeviceStaged(p.getId());
        if (isDeviceDeployed && onDeployed != null) {
            onDeployed.accept(p.getId());
        }
        return isDeviceDeployed;
    }

    protected boolean checkDeviceDeployed() {
        return checkDeviceDeployed(null);
    }

    /**
     * Use this to chain setup steps. After the first failure, later steps become no-ops, and the
     * exception's message becomes the stored error.
     */
    protected void executeIfNotInError(Runnable taskFunc) {
        if (getError() == null) {
            try {
                taskFunc.run();
            } catch (Exception e) {
                logger.error("An error occurred when running {}, error: {}", taskFunc, e.getMessage());
                setError(new AutoSetupError(e.getMessage()));
            }
        }
    }

    /**
     * Waits until the status returned by {@code truthStatement} is true, or until {@code timeoutMillis} is exceeded.
     *
     * @see #waitUntilTrue(BooleanSupplier, long, long)
     */
    protected void waitUntilTrue(BooleanSupplier truthStatement, long timeoutMillis) {
        // Using the timeout as the period means the condition is checked once at the start and
        // again once the timeout has passed.
        waitUntilTrue(truthStatement, timeoutMillis, timeoutMillis);
    }

    /**
     * Waits until the status returned by {@code truthStatement} is true or until {@code timeoutMillis} is exceeded.
     *
     * @param truthStatement            a boolean supplier
     * @param truthCheckPeriodMillis    wait period between checking truthStatement value
     * @param timeoutMillis             max time in milliseconds to spend running
     */
    protected void waitUntilTrue(BooleanSupplier truthStatement, long truthCheckPeriodMillis, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while(!truthStatement.getAsBoolean()) {

            // Timeout waiting for event if current time exceeds max time
            long currentTime = System.currentTimeMillis();
            if (System.currentTimeMillis() > end) {
                setError(new AutoSetupError(getMessage("operation-timed-out")));
                break;
            }
            try {
                // The sleep is never negative, because this point is reached only when the check
                // time is at or before end.
                TimeUnit.MILLISECONDS.sleep(Math.min(truthCheckPeriodMillis, end - currentTime));
            } catch (InterruptedException e) {
                // An interrupt only ends the current sleep. The loop then re-checks the condition
                // and the deadline.
                logger.debug("AutoSetupTask woken by: {}", e.getMessage());
            }
        }
    }

    private String getMessage(String key, String... args) {
        return Messages.getString(AbstractDeviceAutoSetupTask.class, userLocaleManager.getUserLocale(), key, args);
    }


}
