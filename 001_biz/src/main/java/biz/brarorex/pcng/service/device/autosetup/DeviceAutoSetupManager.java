/*
 * Validates auto-setup requests, builds a device-specific task, runs it on its own named thread
 * and tracks it by id so callers can poll its status. The main beginAutoSetupTask is synchronized,
 * so the checks against running tasks and the map insertion act as one step. Requests are rejected
 * for empty name, host or credentials, for a task already INITIALIZING on the same name or host,
 * and for conflicts with registered devices. A finished task stays queryable for five minutes and
 * is then dropped from the map, after which getStatus reports UNKNOWN.
 */
package biz.brarorex.pcng.service.device.autosetup;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.site.SiteServerAutoSetupStatusNotifier;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("deviceAutoSetupManager")
public class DeviceAutoSetupManager {

    private static final String AUTO_SETUP_THREAD_PREFIX = "auto-setup-";

    private static final Logger logger = LoggerFactory.getLogger(DeviceAutoSetupManager.class);

    /**
     * Keyed by task id. It is concurrent because worker threads and the delayed removal change it
     * outside the synchronized begin method, and getStatus reads it without locking.
     */
    private final Map<String, DeviceAutoSetupTask> autoSetupTasks = new ConcurrentHashMap<>();

    private final ExtDeviceAPI extDeviceAPI;
    private final PrinterManager printerManager;
    private final SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier;
    private final UserLocaleManager userLocaleManager;

    @Autowired
    public DeviceAutoSetupManager(ExtDeviceAPI extDeviceAPI, PrinterManager printerManager,
                                  SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier,
                                  UserLocaleManager userLocaleManager) {
        this.extDeviceAPI = extDeviceAPI;
        this.printerManager = printerManager;
        this.siteServerAutoSetupStatusNotifier = siteServerAutoSetupStatusNotifier;
        this.userLocaleManager = userLocaleManager;
    }

    /**
     * No task id and no callback; the builder then generates a random UUID as the id.
     */
    public String beginAutoSetupTask(final AutoSetupParams params) {
        return beginAutoSetupTask(params, null, null);
    }

    public String beginAutoSetupTask(final AutoSetupParams params,
                                     @Nullable final Consumer<DeviceAutoSetupTask> onComplete) {
        return beginAutoSetupTask(params, null, onComplete);
    }

    /**
     * Returns the id of the queued task. It throws IllegalArgumentException on any failed check,
     * before anything is built or queued.
     */
    public synchronized String beginAutoSetupTask(final AutoSetupParams params,
                                     @Nullable final String taskId,
                                     @Nullable final Consumer<DeviceAutoSetupTask> onComplete) {

        // Do some sanity checks
        Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getDeviceName()),
                getMessage("empty-argument", "Device name"));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getHostnameOrIp()),
                getMessage("empty-argument", "Hostname"));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getAdminUsername()),
                getMessage("empty-argument", "Admin username"));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getAdminPassword()),
                getMessage("empty-argument", "Admin password"));

        // Only tasks whose status is INITIALIZING count, and names match case-insensitively, so
        // finished tasks still in the map do not block a new run.
        if (hasRunningTaskMatchingDeviceName(params.getDeviceName())) {
            throw new IllegalArgumentException(getMessage("already-running-with-device-name",
                    params.getDeviceName()));
        }
        if (hasRunningTaskMatchingHostname(params.getHostnameOrIp())) {
            throw new IllegalArgumentException(getMessage("already-running-with-hostname",
                    params.getHostnameOrIp()));
        }

        // May throw IllegalArgumentException. This database check runs only after the cheaper
        // in-memory checks against running tasks.
        checkForMatchingPreExistingDevice(params);

        // Execute the auto-setup task asynchronously
        DeviceAutoSetupTask task = new DeviceAutoSetupTaskBuilder()
                .withParams(params)
                .withTaskId(taskId)
                .withDeviceApi(extDeviceAPI)
                .withPrinterManager(printerManager)
                .withSiteServerAutoSetupStatusNotifier(siteServerAutoSetupStatusNotifier)
                .withUserLocaleManager(userLocaleManager)
                .build();

        // Inserted before the thread starts, so the returned id resolves in getStatus at once and
        // a concurrent begin call sees the task as running.
        autoSetupTasks.put(task.getId(), task);
        executeTask(task, onComplete);
        return task.getId();
    }

    /**
     * Each call creates its own single-thread executor whose thread is named with the prefix plus
     * the task id, for example auto-setup-<uuid>. Removal is scheduled before the callback runs,
     * and it is delayed, so onComplete still finds the task in the map.
     */
    public void executeTask(final DeviceAutoSetupTask task,
                            @Nullable final Consumer<DeviceAutoSetupTask> onComplete) {
        String threadName = AUTO_SETUP_THREAD_PREFIX + task.getId();

        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat(threadName)
                .build());
        executor.execute(() -> {
            task.start();
            flagTaskToRemove(task.getId());
            if (onComplete != null) {
                onComplete.accept(task);
            }
        });
        // The one submitted runnable still runs to completion after shutdown; the thread then
        // ends, so no executor outlives the task.
        executor.shutdown(); // Prevents new tasks from being executed after task completes
    }

    /**
     * Unknown ids, including ids of tasks already removed after completion, yield an UNKNOWN
     * status with a localized message rather than null.
     */
    public Status getStatus(String taskId) {
        DeviceAutoSetupTask task = autoSetupTasks.get(taskId);
        if (task == null) {
            return new Status(StatusEnum.UNKNOWN,
                    getMessage("no-task-found-with-id", taskId),
                    null, null);
        }
        return task.getStatus();
    }

    /**
     * Without reconfiguration, an existing device with the same name or the exact given hostname
     * is a conflict. With reconfiguration, the request must target the registered device itself. A
     * hostname match, direct or through the resolved counterpart, with no name match is rejected.
     * A name match whose device is not among the hostname matches is also rejected. For example,
     * if name X exists as id 7 at host A and the request gives host B with no counterpart, the
     * result is error-config-due-to-hostname.
     */
    private void checkForMatchingPreExistingDevice(final AutoSetupParams params) {
        Printer deviceMatchingName = printerManager.findDevice(params.getDeviceName());
        List<BasicPrinterWithAttributes> devicesMatchingHostname = printerManager.findBasicDevicesByHostname(
                params.getHostnameOrIp()
        );
        final boolean hasMatchingDeviceName = deviceMatchingName != null;
        final boolean hasMatchingHostname = !devicesMatchingHostname.isEmpty();

        if (!params.getAllowsReconfiguration()) {
            if (hasMatchingDeviceName) {
                throw new IllegalArgumentException(getMessage("device-with-name-already-exists",
                        params.getDeviceName()));
            }
            if (hasMatchingHostname) {
                throw new IllegalArgumentException(getMessage("device-with-hostname-already-exists",
                        params.getHostnameOrIp()));
            }

        } else {
            // If devices have the same corresponding IP/hostname then they point to the same device

            String correspondingHostname = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(
                    params.getHostnameOrIp()
            );
            // A null counterpart, when nothing resolves, becomes an empty list, so the
            // corresponding-hostname checks stay false.
            List<BasicPrinterWithAttributes> devicesMatchingCorrespondingHostname =
                    correspondingHostname == null
                    ? Collections.emptyList()
                    : printerManager.findBasicDevicesByHostname(correspondingHostname);
            final boolean hasMatchingCorrespondingHostname = !devicesMatchingCorrespondingHostname.isEmpty();

            if ((hasMatchingHostname || hasMatchingCorrespondingHostname) && !hasMatchingDeviceName) {
                throw new IllegalArgumentException(getMessage("error-config-due-to-device-name",
                        params.getHostnameOrIp())
                );
            }
            if (hasMatchingDeviceName) {
                // Passes only if the named device's id appears in either the direct or the
                // corresponding hostname match list.
                if (devicesMatchingHostname.stream().noneMatch(dev -> dev.getId() == deviceMatchingName.getId())
                        && devicesMatchingCorrespondingHostname.stream().noneMatch(dev -> dev.getId() == deviceMatchingName.getId())) {
                    throw new IllegalArgumentException(getMessage("error-config-due-to-hostname",
                            params.getDeviceName()));
                }
            }
        }
    }

    /**
     * Uses its own scheduled executor for each task. Calling shutdown right after scheduling still
     * lets the delayed removal run, because by default a scheduled executor executes pending
     * delayed tasks after shutdown.
     */
    private void flagTaskToRemove(String taskId) {
        // Remove the task from the task map after 5 minutes
        logger.debug(
                "Auto-setup task complete ({}), scheduling task to be removed in 5 hours",
                taskId);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            logger.debug("Removing auto-setup task: {}", taskId);
            autoSetupTasks.remove(taskId);
        }, 5, TimeUnit.MINUTES);
        executor.shutdown();
    }

    /**
     * Calls getStatus on every tracked task, so its cost grows with the number of tasks kept in
     * the map.
     */
    private boolean hasRunningTaskMatchingDeviceName(String deviceName) {
        return autoSetupTasks.values().stream()
                .filter(task -> task.getStatus().getValue() == StatusEnum.INITIALIZING)
                .anyMatch(task -> task.getParams().getDeviceName().equalsIgnoreCase(deviceName));
    }

    private boolean hasRunningTaskMatchingHostname(String hostname) {
        return autoSetupTasks.values().stream()
                .filter(task -> task.getStatus().getValue() == StatusEnum.INITIALIZING)
                .anyMatch(task -> task.getParams().getHostnameOrIp().equalsIgnoreCase(hostname));
    }

    /**
     * Formats a localized message in the current user's locale; args fill the placeholders of the
     * keyed text.
     */
    private String getMessage(String key, String... args) {
        return Messages.getString(DeviceAutoSetupManager.class, userLocaleManager.getUserLocale(), key, args);
    }

}
