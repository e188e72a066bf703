/*
 * Runs the background loop for an external device that is set up through auto-setup rather than
 * configured by hand. A cached staged flag decides whether the loop periodically reports
 * deployment status or just idles, and each pass sleeps for four to five hours. When a staged
 * device registers, the flag is cleared, the device's error state is reset and the loop is woken
 * through interruptSleep. deploy starts an auto-setup task and records its id or the error in a
 * status manager exposed by getDeploymentStatusManager. Subclasses supply the parameters through
 * getAutoSetupParams.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.deploy.AutoSetupDeploymentStatusManager;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusManager;

import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for device types that use auto-setup. These devices reside in a pending state until
 * they are registered.
 */
public abstract class AutoSetupExtDevice extends ExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(AutoSetupExtDevice.class);
    private static final long FATAL_ERROR_WAIT_TIME_SECS = 60;
    /**
     * Holds the latest auto-setup task id or creation error; deploy writes it and
     * getDeploymentStatusManager hands it out.
     */
    private final AutoSetupDeploymentStatusManager autoSetupDeploymentStatusManager = new AutoSetupDeploymentStatusManager();
    /**
     * Cached copy of isDeviceStaged that the execute loop reads on every pass; it is seeded once
     * at the start of execute, and after that it is only ever set to false, in deviceRegistered.
     */
    private final AtomicBoolean isDeviceStagedCache = new AtomicBoolean(false);

    @Override
    public void readAndVerifyConfiguration() {
        // Nothing to verify for auto-setup devices.
    }

    @Override
    public void execute() {
        isDeviceStagedCache.set(isDeviceStaged());

        while (!isStopRequested()) {
            try {
                // While the device is staged, status is reported again after each sleep.
                while (!isStopRequested() && isDeviceStagedCache.get()) {
                    notifyDeploymentStatus();

                    logger.debug("Device {} is being staged, sleeping.", getDeviceId());

                    sleepBetween(Duration.ofHours(4L), Duration.ofHours(5L));
                }
                // Once the flag is false the device idles here; nothing in this class sets the
                // flag back to true, so only a stop request or a thrown exception leaves this
                // loop.
                while (!isStopRequested() && !isDeviceStagedCache.get()) {
                    // Do nothing. Wait for the device to be deployed or stop.
                    sleepBetween(Duration.ofHours(4L), Duration.ofHours(5L));
                }
                logger.debug("Device {} stage status {}.", getDeviceId(), isDeviceStagedCache.get());
            } catch (ExtDeviceStopRequestedException e) {
                // A stop request falls through to the outer loop condition, which ends execute
                // once isStopRequested reports true.
                logger.debug("Device {} requested to stop.",  getDeviceId());
            } catch (Throwable t) {
                // Any other failure is logged and followed by a 60 second pause, so a repeating
                // error does not spin the loop.
                logger.error("Unexpected error: {}", t.getMessage(), t);
                sleep(Duration.ofSeconds(FATAL_ERROR_WAIT_TIME_SECS));
            }
        }
    }

    public void requestStop(boolean isBeingDeleted) {
        // Wakes the loop so it can notice the stop request without waiting out a multi-hour sleep.
        interruptSleep();
    }

    @Override
    public void deviceConfigurationChanged() {
        interruptSleep();
    }

    @Override
    public void deviceRegistered(String ipAddress) {
        super.deviceRegistered(ipAddress);

        // Only acts on a device still marked staged. The cache is cleared along with the persisted
        // flag so the loop drops into the idle branch, then the error state is reset, status is
        // reported and the loop is woken through deviceConfigurationChanged.
        if (isDeviceStaged()) {
            isDeviceStagedCache.set(false);
            setDeviceStaged(false);
            getDeviceAPI().clearDeviceErrorState(getDeviceId());
            notifyDeploymentStatus();
            logger.debug("Device {} has been deployed.", getDeviceId());
            deviceConfigurationChanged();
        }
    }

    @NotNull
    protected abstract AutoSetupParams getAutoSetupParams();

    @Override
    public boolean isDeployable() {
        return true;
    }

    @Override
    public synchronized void deploy() {
        super.deploy();
        try {
            // The error is cleared before the call so that a successful deploy does not keep a
            // stale message from an earlier failure.
            autoSetupDeploymentStatusManager.setAutoSetupCreationError(null);
            // The callback lets the device API report progress through notifyDeploymentStatus
            // while the task runs.
            autoSetupDeploymentStatusManager.setLatestAutoSetupTaskId(
                    getDeviceAPI().deployDeviceByAutoSetup(getAutoSetupParams(), this::notifyDeploymentStatus));
        } catch (Exception e) {
            logger.error("Failed to begin deploying device via autosetup", e);
            autoSetupDeploymentStatusManager.setAutoSetupCreationError(e.getLocalizedMessage());
        } finally {
            // Notify when there is any state changes.
            notifyDeploymentStatus();
        }
    }

    public DeploymentStatusManager getDeploymentStatusManager() {
        return autoSetupDeploymentStatusManager;
    }

}
