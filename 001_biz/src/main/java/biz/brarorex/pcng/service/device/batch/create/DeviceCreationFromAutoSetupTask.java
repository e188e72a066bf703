/*
 * Adds asynchronous auto setup on top of the parent's device creation. create runs the parent's
 * creation and then starts the auto setup task with a completion callback. The callback records
 * the final status and removes the device by name when that status is not SUCCESS. Status, running
 * and error queries prefer that recorded final status, then the live status looked up by task id,
 * and fall back to the parent's answers while neither exists. create and the callback lock the
 * same task instance, and the volatile fields let readers on other threads see their updates.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;

import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

// Creates the device as a staged device, then runs auto setup on it; the device is deleted again if auto setup fails.
public class DeviceCreationFromAutoSetupTask extends DeviceCreationFromPaperCutTask {
    private static final Logger logger = LoggerFactory.getLogger(DeviceCreationFromAutoSetupTask.class);

    private final AutoSetupParams params;

    private DeviceAutoSetupManager deviceAutoSetupManager;

    /**
     * Set once the auto setup task has started. Until then it is null, and getAutoSetupTaskStatus
     * reports no status.
     */
    private volatile String autoSetupTaskId;

    /**
     * Final status delivered by the completion callback; once set, it takes precedence over asking
     * the manager.
     */
    private volatile Status finalAutoSetupStatus;
    private volatile boolean autoSetupStarted;
    /**
     * Set by the callback, or by create when creation or starting auto setup throws, so a failed
     * task still reports complete.
     */
    private volatile boolean autoSetupComplete;

    public DeviceCreationFromAutoSetupTask(
            final ExtDeviceType deviceType,
            final List<PrintQueue> printQueues,
            final List<PrintQueue> findMeSourceQueues,
            final List<PrintQueue> findMeTargetQueues,
            final AutoSetupParams params,
            final List<String> groupNames,
            final String location) {
        // Passes true as the staged flag, so the parent creates a staged device and its license
        // check returns without checking limits.
        super(deviceType, params.getDeviceName(), params.getHostnameOrIp(), params.getAdminUsername(), params.getAdminPassword(),
                params.getSiteServerUuid(), printQueues, findMeSourceQueues, findMeTargetQueues, true,
                groupNames, location);
        this.params = params;
    }

    @Override
    protected void create() {
        // Runs when auto setup finishes. It locks this task, the same monitor create holds, so a
        // callback on another thread waits until the task id and started flag are recorded. The
        // device is looked up by name from the task's params.
        final Consumer<DeviceAutoSetupTask> onComplete = (final DeviceAutoSetupTask task) -> {
            synchronized (this) {
                finalAutoSetupStatus = task.getStatus();
                if (!StatusEnum.SUCCESS.equals(finalAutoSetupStatus.getValue())) {
                    final String deviceName = task.getParams().getDeviceName();
                    final Printer p = printerManager.findPrinter("device", deviceName);
                    if (p == null) {
                        logger.error("Cannot find printer using device name {}.", deviceName);
                    } else {
                        logger.debug("Failed to auto setup device {}, auto deleting it.", deviceName);
                        printerManager.deletePrinter(p);
                    }
                }
                autoSetupComplete = true;
            }
        };

        synchronized (this) {
            // Tracks how far creation got. If the parent's create throws, no device exists and
            // nothing is deleted. If beginAutoSetupTask throws, the device just saved is removed
            // again.
            boolean deviceCreated = false;
            try {
                // Create the device within the database
                super.create();
                deviceCreated = true;
                // Start the autosetup task
                autoSetupTaskId = deviceAutoSetupManager.beginAutoSetupTask(params, onComplete);
                autoSetupStarted = true;
            } catch (Exception e) {
                if (deviceCreated) {
                    final Printer p = printerManager.findPrinter("device", params.getDeviceName());
                    if (p != null) {
                        printerManager.deletePrinter(p);
                    }
                }
                // Marks the task complete before rethrowing, so isComplete is true even though
                // auto setup never ran.
                autoSetupComplete = true;
                throw e;
            }
        }
    }

    @Override
    public String getStatus() {
        // Example: a started task whose manager reports INITIALIZING with message M gives
        // "RUNNING: M". Any value other than SUCCESS, INITIALIZING or ERROR gives "WAITING".
        // Before a task id exists, or while the manager reports UNKNOWN, the parent's status is
        // used.
        final Optional<Status> statusOptional = getAutoSetupTaskStatus();
        if (statusOptional.isEmpty()) {
            return super.getStatus();
        }

        final Status status = statusOptional.get();
        if (status.getValue().equals(StatusEnum.SUCCESS)) {
            return "SUCCESS: " + status.getLatestMessage();
        } else if (status.getValue().equals(StatusEnum.INITIALIZING)) {
            return "RUNNING: " + status.getLatestMessage();
        } else if (status.getValue().equals(StatusEnum.ERROR)) {
            return "ERROR: " + status.getLocalizedError(null);
        }
        return "WAITING";
    }

    @Override
    public boolean isRunning() {
        // False before auto setup starts and after it completes, including when create fails
        // before starting it.
        return autoSetupStarted && !autoSetupComplete;
    }

    @Override
    public boolean isComplete() {
        return autoSetupComplete;
    }

    @Override
    protected boolean hadError() {
        // Once an auto setup status exists, only ERROR counts as an error; before that the parent
        // decides.
        final Optional<Status> statusOptional = getAutoSetupTaskStatus();
        if (statusOptional.isEmpty()) {
            return super.hadError();
        }

        final Status status = statusOptional.get();
        return status.getValue().equals(StatusEnum.ERROR);
    }

    /**
     * The recorded final status wins. Otherwise the manager is queried by task id, and UNKNOWN is
     * treated as no status so callers fall back to the parent.
     */
    private Optional<Status> getAutoSetupTaskStatus() {
        if (finalAutoSetupStatus != null) {
            return Optional.of(finalAutoSetupStatus);
        }
        if (autoSetupTaskId == null) {
            return Optional.empty();
        }

        final Status status = deviceAutoSetupManager.getStatus(autoSetupTaskId);
        if (status.getValue().equals(StatusEnum.UNKNOWN)) {
            return Optional.empty();
        }
        return Optional.of(status);
    }

    @Autowired
    public void setDeviceAutoSetupManager(DeviceAutoSetupManager deviceAutoSetupManager) {
        this.deviceAutoSetupManager = deviceAutoSetupManager;
    }
}
