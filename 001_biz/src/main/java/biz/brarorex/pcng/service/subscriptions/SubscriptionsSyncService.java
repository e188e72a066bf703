/*
 * Decides when and how entitlements are synchronised, both at system start (skipped on site
 * servers) and on explicit requests. The state manager's operation mode picks one of three paths:
 * online runs a delayed asynchronous chain, offline-activated restores stored state, and an
 * unknown mode either switches online or restores stored state. The online path is attempted only
 * while the retry counter is below its limit; the completion handler increments the counter,
 * resets it or handles the failure by type. After explicit syncs, device entitlement availability
 * is compared with the last snapshot, and external devices are reinitialised only when something
 * changed.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.subscriptions.AvailableEntitlement;
import biz.brarorex.pcng.domain.subscriptions.DeactivatedInstallationException;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.util.ApplicationInfo;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionsSyncService {

    /**
     * Online sync is attempted only while syncRetryAttempts is below 3. After three failed runs in
     * a row, calls fall through to the offline-state check until something resets the counter: a
     * success, an InternalSyncException, or the offline-activated or unknown-mode paths.
     */
    final static int MAX_SYNC_RETRY_ATTEMPTS = 3;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The ten entitlements whose availability decides whether external devices are reinitialised
     * after an explicit sync.
     */
    private final List<Entitlement> DEVICE_ENTITLEMENTS = List.of(
            Entitlement.FULL_EMBEDDED_APP,
            Entitlement.LITE_RELEASE_APP,
            Entitlement.EXT_DEVICES_CARTADIS_CPAD,
            Entitlement.EXT_DEVICES_COPICODE_IP,
            Entitlement.EXT_DEVICES_JAMEX_NETPAD,
            Entitlement.EXT_DEVICES_PRINT_RELEASE_CARD,
            Entitlement.EXT_DEVICES_SELECTEC,
            Entitlement.EXT_DEVICES_VCC,
            Entitlement.EXT_DEVICES_BIOSTORE,
            Entitlement.EXT_DEVICES_ITC_COPIER_TERM
    );

    private final SubscriptionsService subscriptionsService;
    private final SubscriptionsConfig subscriptionsConfig;
    private final SubscriptionsStateManager subscriptionsStateManager;
    private final SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    private final ExtDeviceManager extDeviceManager;
    /**
     * Written from the asynchronous completion thread and read by callers. The increment is
     * wrapped in synchronized(this) because ++ on a volatile is not atomic, and the reset method
     * holds the same monitor.
     */
    private volatile int syncRetryAttempts;
    private volatile boolean isRunning;

    /**
     * Snapshot of device entitlement values from the last comparison, seeded by
     * prepareForInitialSync.
     */
    private final Map<Entitlement, CheckedEntitlementValue> availableDeviceEntitlements = new EnumMap<>(Entitlement.class);

    /**
     * Value pair compared by content, so a snapshot entry and a freshly computed entry are equal
     * when both the count and the licensed flag match.
     */
    private static class CheckedEntitlementValue {

        Integer available;
        boolean licensed;

        public CheckedEntitlementValue(Integer available, boolean licensed) {
            this.available = available;
            this.licensed = licensed;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CheckedEntitlementValue compared = (CheckedEntitlementValue) obj;
            return licensed == compared.licensed
                    && Objects.equals(available, compared.available);
        }

        @Override
        public int hashCode() {
            return Objects.hash(available, licensed);
        }
    }

    public SubscriptionsSyncService(SubscriptionsService subscriptionsService,
                                    SubscriptionsConfig subscriptionsConfig,
                                    SubscriptionsStateManager subscriptionsStateManager,
                                    SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor,
                                    ApplicationLogManager applicationLogManager,
                                    ConfigManager configManager,
                                    ExtDeviceManager extDeviceManager) {
        this.subscriptionsService = subscriptionsService;
        this.subscriptionsConfig = subscriptionsConfig;
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.subscriptionsGatewayConnectivityMonitor = subscriptionsGatewayConnectivityMonitor;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
        this.extDeviceManager = extDeviceManager;
        // Seeds the snapshot before any sync can run.
        prepareForInitialSync();
    }

    @PostConstruct
    private void initialise() {
        // Registers external-device reinitialisation as the observer that subscriptions config
        // uses for the SFP entitlement consumption setting.
        subscriptionsConfig.setSfpEntitlementConsumptionConfigObserver(extDeviceManager::reinitialiseAll);
    }

    @EventListener
    public void onServerStart(Events.SystemStarted event) {
        // Site servers skip the startup sync. Other servers sync without the device
        // reinitialisation that explicit requests perform.
        if (ServerConfig.getInstance().getServerType().isSite()) {
            logger.debug("Skipping startup entitlement sync as this is a site server.");
            return;
        }
        logger.info("Running subscriptions startup task");
        performSyncEntitlements();
    }

    public void syncEntitlements() {
        // The online path only schedules work and returns, so the device comparison that follows
        // reads the state as it is when the call is made, not the result of the scheduled run.
        performSyncEntitlements();
        reinitialiseDevices();
    }

    private void performSyncEntitlements() {
        if (this.subscriptionsStateManager.isOperationModeOnline()) {
            performOnlineSyncEntitlements();
        } else if (this.subscriptionsStateManager.isOperationModeOfflineActivated()) {
            // An offline-activated server always uses the offline sync.
            resetSyncRetryAttempts();
            performOfflineSyncEntitlements();
        } else {
            // Unknown state: go online if the gateway is reachable, otherwise restore the last stored state
            resetSyncRetryAttempts();
            if (this.subscriptionsGatewayConnectivityMonitor.isGatewayReachable()) {
                // Only switches the mode; no sync runs in this call, and the next call takes the
                // online path.
                this.subscriptionsStateManager.setOnline();
            } else {
                performOfflineSyncEntitlements();
            }
        }
    }

    private void performOnlineSyncEntitlements() {
        // Four outcomes, in this order: no API URL gives only a warning; activated and under the
        // retry limit schedules a sync; a failed last sync with current subscriptions switches
        // offline; anything else does nothing.
        if (!subscriptionsConfig.isSubscriptionsApiUrlConfigured()) {
            applicationLogManager.logWarn(getClass(), getClass().getSimpleName() + ".apiNotConfigured", new String[0]);
        } else if (subscriptionsConfig.isSubscriptionsActivated() && syncRetryAttempts < MAX_SYNC_RETRY_ATTEMPTS) {
            logger.info("Synchronising entitlements");
            isRunning = true;
            // Because runAsync uses the delayed executor, even the refresh-token check waits for
            // the delay. Each thenRun step runs only if the previous one completed normally, so
            // the first exception skips the rest. whenComplete then receives it wrapped in a
            // CompletionException, which is why getCause() is passed on.
            CompletableFuture.runAsync(this::validateRefreshToken, createExecutor())
                    .thenRun(this::validateOperationMode)
                    .thenRun(subscriptionsService::loadSavedState).thenRun(subscriptionsService::syncEntitlements)
                    .whenComplete((response, throwable) -> {
                        isRunning = false;
                        if (throwable != null) {
                            synchronized (this) {
                                syncRetryAttempts++;
                            }
                            handleSyncException(throwable.getCause());
                        } else {
                            // Success resets the retry counter and clears the service's failure
                            // flag.
                            resetSyncRetryAttempts();
                            subscriptionsService.setLastSyncSuccessful();
                            applicationLogManager.logInfo(getClass(), getClass().getSimpleName() + ".entitlementsSyncCompleted",
                                    new String[0]);
                        }
                    });
        } else if (requiresOfflineStateChange()) {
            applicationLogManager.logWarn(getClass(), getClass().getSimpleName() + ".offline", new String[0]);
            // Clear any previous failure so that a re-activation repeats the sequence
            subscriptionsService.setLastSyncSuccessful();
            subscriptionsStateManager.setOffline();
        } else {
            logger.debug("Nothing to sync");
        }
    }

    /**
     * The InternalSyncException thrown here makes the completion handler reset the retry counter
     * instead of restoring stored state.
     */
    protected void validateOperationMode() {
        if (!this.subscriptionsStateManager.isOperationModeOnline()) {
            throw new InternalSyncException("Invalid operation mode: Server is offline");
        }
    }

    private void validateRefreshToken() {
        if (!subscriptionsConfig.hasRefreshToken()) {
            // Clear activation date to restart the entitlement sync process.
            subscriptionsConfig.clearActivationDate();
            // Fail fast, as there is no point running more steps on a broken state.
            throw new InternalSyncException("Invalid subscriptions state: No refresh token stored.");
        }
    }

    private Executor createExecutor() {
        // A custom schedule means no delay; otherwise RandomSyncDelayScheduler picks a delay from
        // the current time. The log message is chosen by the delay value, so a random delay of
        // zero also logs the custom-schedule message.
        long scheduledDelayInSeconds = subscriptionsConfig.isCustomSchedule() ? 0 : scheduleRandomDelayInSeconds();
        if (scheduledDelayInSeconds != 0) {
            logger.info("Sync will run at {}", LocalDateTime.now().plus(Duration.ofSeconds(scheduledDelayInSeconds)));
        } else {
            logger.info("Sync schedule is set to a custom value and will run as scheduled");
        }
        return CompletableFuture.delayedExecutor(scheduledDelayInSeconds, TimeUnit.SECONDS);
    }

    private long scheduleRandomDelayInSeconds() {
        return new RandomSyncDelayScheduler().scheduleDelayFrom(LocalDateTime.now());
    }

    private boolean requiresOfflineStateChange() {
        // True only when the service recorded a failed last sync and the state manager still holds
        // current subscriptions.
        return this.subscriptionsService.hasFailedLastSync() && this.subscriptionsStateManager.hasCurrentSubscriptions();
    }

    private void handleSyncException(Throwable cause) {
        // A deactivated installation clears its entitlements, resets the failure flag, logs with
        // the application name and reinitialises devices; the retry counter keeps its increment.
        if (cause instanceof DeactivatedInstallationException) {
            subscriptionsService.clearEntitlements();
            subscriptionsService.setLastSyncSuccessful();
            applicationLogManager.logWarn(SubscriptionsSyncService.class,
                    "SubscriptionsSyncService.deactivated-server-sync-failure",
                    new String[]{ApplicationInfo.getInstance().getApplicationName()});
            reinitialiseDevices();
        } else if (cause instanceof InternalSyncException) {
            logger.info("Do nothing when dealing with an internal sync exception. {}", cause.getMessage());
            resetSyncRetryAttempts();
        } else {
            // Log the failure, mark the last sync as failed and restore the previous entitlement state.
            logger.warn("Sync failed after {} attempt(s). The application will try again.", syncRetryAttempts);
            // IllegalStateException failures stay out of the application log but still mark the
            // sync failed. The logged text is the root cause message after its first colon,
            // trimmed, e.g. "GatewayServiceException: timeout" gives "timeout".
            if (!(cause instanceof IllegalStateException)) {
                applicationLogManager.logWarn(getClass(),
                        getClass().getSimpleName() + ".entitlementsSyncFailed",
                        new String[]{StringUtils.substringAfter(ExceptionUtils.getRootCauseMessage(cause), ":").trim()});
            }
            // Failures wrapped by the service as EntitlementSyncException land here too, so stored
            // state is restored again after the service's own restore.
            subscriptionsService.setLastSyncFailed();
            subscriptionsService.syncEntitlementsFromLastStoredState();
        }
    }

    private void performOfflineSyncEntitlements() {
        this.subscriptionsStateManager.restoreLastStoredState();
    }

    private synchronized void resetSyncRetryAttempts() {
        this.syncRetryAttempts = 0;
    }

    private void reinitialiseDevices() {
        // The current map is always computed, but it is compared and stored only when the
        // "ext-device.integration-enabled" setting is true; otherwise the snapshot keeps its
        // earlier values.
        Map<Entitlement, CheckedEntitlementValue> currentAvailableDeviceEntitlementsMap = getCurrentAvailableDeviceEntitlementMap();
        if (configManager.getBoolean("ext-device.integration-enabled")) {
            if (hasAnyAvailableDeviceEntitlementChanged(currentAvailableDeviceEntitlementsMap)) {
                logger.debug("Re-initialising all devices after a successful sync");
                extDeviceManager.reinitialiseAll(true);
            } else {
                logger.debug("No entitlement availability update. Skipping re-initialising all devices");
            }
            // The snapshot is updated whether or not anything changed, so the next comparison is
            // against these values.
            availableDeviceEntitlements.putAll(currentAvailableDeviceEntitlementsMap);
        }
    }

    private boolean hasAnyAvailableDeviceEntitlementChanged(
            Map<Entitlement, CheckedEntitlementValue> currentValues) {
        // Objects.equals handles a missing entry on either side; one differing entitlement is
        // enough to trigger reinitialisation.
        return DEVICE_ENTITLEMENTS.stream()
                .anyMatch(entitlement -> !Objects.equals(availableDeviceEntitlements.get(entitlement),
                        currentValues.get(entitlement)));
    }

    private Map<Entitlement, CheckedEntitlementValue> getCurrentAvailableDeviceEntitlementMap() {
        List<AvailableEntitlement> availableEntitlements = subscriptionsStateManager.getState().getAvailableEntitlementList();
        // Holds one entry for each of the ten device entitlements, even those absent from the
        // state.
        HashMap<Entitlement, CheckedEntitlementValue> map = new HashMap<>();
        DEVICE_ENTITLEMENTS.forEach(
                entitlement -> map.put(entitlement,
                        getAvailableDeviceEntitlement(entitlement, availableEntitlements)));
        return map;
    }

    private CheckedEntitlementValue getAvailableDeviceEntitlement(Entitlement entitlement,
                                                                  List<AvailableEntitlement> availableEntitlements) {
        // Sums every matching entry, so duplicates add up: two entries with 2 and 3 give 5. No
        // match gives 0.
        int available = availableEntitlements.stream()
                .filter(availableEntitlement -> entitlement.id().equals(availableEntitlement.getId()))
                .mapToInt(AvailableEntitlement::getAvailableUsageEntitlement)
                .sum();
        // Taken from the first matching entry only. No match, or a null flag (Optional.map yields
        // empty), gives false.
        Boolean isLicensed = availableEntitlements.stream()
                .filter(availableEntitlement -> entitlement.id().equals(availableEntitlement.getId()))
                .findFirst()
                .map(AvailableEntitlement::getIsLicensed)
                .orElse(false);

        return new CheckedEntitlementValue(available, isLicensed);
    }

    public void prepareForInitialSync() {
        // The seed (Integer.MAX_VALUE, true) differs from every computed value unless a summed
        // count is exactly Integer.MAX_VALUE, so the next comparison with integration enabled
        // normally reports a change and reinitialises devices.
        this.DEVICE_ENTITLEMENTS.forEach(entitlement ->
                this.availableDeviceEntitlements.put(entitlement, new CheckedEntitlementValue(Integer.MAX_VALUE, true)));
    }

    public boolean isGatewayReachable() {
        return this.subscriptionsGatewayConnectivityMonitor.isGatewayReachable();
    }

    boolean isRunning() {
        return this.isRunning;
    }

    int getSyncRetryAttempts() {
        return this.syncRetryAttempts;
    }

    /**
     * Marks sync steps that failed on local state; the private constructor means instances are
     * created only inside this class.
     */
    final static class InternalSyncException extends RuntimeException {

        private static final long serialVersionUID = 755208698550242969L;

        private InternalSyncException(String message) {
            super(message);
        }
    }
}
