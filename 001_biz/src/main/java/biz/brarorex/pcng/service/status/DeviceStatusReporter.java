/*
 * Builds health reports on printing devices by turning each device found by the printer manager
 * into a name, a type, a state and a hosting server. The device state comes from the external
 * device manager's status for that device, plus two elapsed times: time since last use and time
 * since last login. Login times exist only in an in-memory map that the login event listener
 * fills. getStatus and healthCheck count only devices whose derived status is ERROR, while
 * getDetailedStatus returns every device; all three keep their results in the same Spring cache.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.status.DevicesStatus;
import biz.brarorex.pcng.domain.status.DevicesStatus.DeviceState;
import biz.brarorex.pcng.domain.status.DevicesStatus.DeviceStatus;
import biz.brarorex.pcng.domain.status.Status.StatusType;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;

import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class DeviceStatusReporter implements Reporter<DevicesStatus> {

    /**
     * Returned by getSelector, so callers can pick this reporter by that key.
     */
    public static final String REPORTER_ID = "devices";

    private static final Logger logger = LoggerFactory.getLogger(DeviceStatusReporter.class);

    private final PrinterManager printerManager;
    private final ExtDeviceManager extDeviceManager;
    private final ServerManager serverManager;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;
    /**
     * Keyed by device id and filled only by handleDeviceLogin, so a device with no login since
     * startup has no entry and reports a null last-login time. The map is concurrent because event
     * delivery and status reads need not run on the same thread.
     */
    private final Map<Long, Date> deviceLastLoginTime = new ConcurrentHashMap<>();

    @Autowired
    public DeviceStatusReporter(final PrinterManager printerManager,
                                final ExtDeviceManager extDeviceManager,
                                final ServerManager serverManager,
                                final SystemDefaultLocaleManager systemDefaultLocaleManager) {
        this.printerManager = printerManager;
        this.extDeviceManager = extDeviceManager;
        this.serverManager = serverManager;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public DevicesStatus getStatus() {
        // The device list is fetched once and used for both the total count and the error filter,
        // so the two numbers come from the same snapshot.
        final List<BasicPrinter> devices = findDevices();
        final List<DevicesStatus.DeviceStatus> deviceStatuses =
                filterDevicesWithStatus(devices, StatusType.ERROR).collect(Collectors.toList());
        logger.debug("Got status for {} devices, {} in error", devices.size(), deviceStatuses.size());
        return new DevicesStatus(devices.size(), deviceStatuses.size(), deviceStatuses);
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public DevicesStatus getDetailedStatus() {
        // Unlike getStatus, no filter is applied: devices in OK, WARNING and ERROR states are all
        // included.
        final List<DevicesStatus.DeviceStatus> deviceStatuses = findDevices().stream()
                .map(this::toDeviceStatus).collect(Collectors.toList());
        logger.debug("Got detailed status for {} devices", deviceStatuses.size());
        return new DevicesStatus(deviceStatuses);
    }

    private List<BasicPrinter> findDevices() {
        final PrinterFilter f = new PrinterFilter();
        return printerManager.findBasicDevices(f, null, false, -1, -1);
    }

    /**
     * Each device is mapped to a full DeviceStatus before filtering, so every device causes one
     * status lookup in the external device manager even when most are then dropped.
     */
    private Stream<DevicesStatus.DeviceStatus> filterDevicesWithStatus(final List<BasicPrinter> devices,
                                                                  final StatusType statusType) {
        return devices.stream()
                .map(this::toDeviceStatus)
                .filter(hasStatus(statusType));
    }

    private DeviceStatus toDeviceStatus(final BasicPrinter device) {
        // The unnormalised printer name is used as the reported device name.
        return new DeviceStatus(device.getPrinterNameUnnormalised(),
                getDeviceType(device),
                toDeviceState(device),
                getHostingServer(device));
    }

    private Optional<Long> getLastUsedMillis(final BasicPrinter device) {
        // The time (in milliseconds) since the last device usage, or empty if the device has never been used.
        return device.getLastUsage().flatMap(DeviceStatusReporter::durationSince);
    }

    private Optional<Long> getLastLoginMillis(final BasicPrinter device) {
        // The time (in milliseconds) since the last login (not available after restart).
        return durationSince(deviceLastLoginTime.get(device.getId()));
    }

    private static Optional<Long> durationSince(@Nullable final Date date) {
        // The result is the current time minus the stored time. For example, a date 1500 ms in the
        // past gives 1500, and a null date gives an empty Optional.
        return Optional.ofNullable(date).map(d -> System.currentTimeMillis() - d.getTime());
    }

    private String getHostingServer(final BasicPrinter device) {
        // If the device has no server UUID, or the lookup or display name gives null, Optional.map
        // turns that into an empty Optional and the method returns null.
        return device.getServerUuid()
                .map(serverManager::getServerByUuid)
                .map(Server::getDisplayName)
                .orElse(null);
    }

    private static String getDeviceType(final BasicPrinter device) {
        // Models return type "EXT_<model>" rather than "<model>"
        return StringUtils.removeStart(device.getDeviceType().getName(), "EXT_");
    }

    private DeviceState toDeviceState(final BasicPrinter device) {
        final ExtDeviceStatus status = extDeviceManager.getDeviceStatus(device.getId(), device);
        // The system default locale manager may give null; the JVM default locale is used then, so
        // the display string always gets a locale.
        final Locale defaultLocale = Optional.ofNullable(systemDefaultLocaleManager.getDefaultLocale()).orElse(Locale.getDefault());
        return new DeviceState(getDeviceStatus(status),
                status.getDisplayStringWithDetails(defaultLocale),
                convertToSeconds(getLastLoginMillis(device), TimeUnit.MILLISECONDS).orElse(null),
                convertToSeconds(getLastUsedMillis(device), TimeUnit.MILLISECONDS).orElse(null));
    }

    private Optional<Long> convertToSeconds(final Optional<Long> value, final TimeUnit timeUnit) {
        // TimeUnit.toSeconds truncates toward zero rather than rounding.
        return value.map(timeUnit::toSeconds);
    }

    /**
     * A device that is not started is ERROR whatever its descriptions say. A started device is OK
     * only if both descriptions are blank, WARNING if only a warning is present, and ERROR
     * whenever an error description is present, even with a warning too.
     */
    private static StatusType getDeviceStatus(final ExtDeviceStatus status) {
        if (status.isStarted()) {
            if (StringUtils.isBlank(status.getErrorDescription()) && StringUtils.isBlank(status.getWarningDescription())) {
                return StatusType.OK;
            }
            if (StringUtils.isBlank(status.getErrorDescription())) {
                return StatusType.WARNING;
            }
            return StatusType.ERROR;
        }
        return StatusType.ERROR;
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        return true;
    }

    /**
     * The health check is successful if there are no devices in error.
     */
    @Override
    public HealthCheck healthCheck() {
        // A threshold of zero makes a single device in error enough to fail the check.
        return healthCheck(0);
    }

    /**
     * @param inErrorThreshold the threshold to begin reporting unhealthy
     */
    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #inErrorThreshold")
    public HealthCheck healthCheck(final int inErrorThreshold) {
        // Counting uses the same ERROR filter as getStatus.
        final long inErrorCount = filterDevicesWithStatus(findDevices(), StatusType.ERROR).count();
        logger.debug("{} devices in error, threshold: {}", inErrorCount, inErrorThreshold);
        // The comparison is strict. With threshold 2, two devices in error are still healthy and
        // three are unhealthy. The unhealthy result is not critical and carries no exception.
        return (inErrorCount > inErrorThreshold)
                ? unhealthy(inErrorCount + " device(s) are in error, threshold: " + inErrorThreshold, healthCheckDescription(inErrorThreshold), null, false)
                : healthy(healthCheckDescription(inErrorThreshold));
    }

    private String healthCheckDescription(final int inErrorThreshold) {
        return String.format("This URL returns HTTP status code 200 if the number of devices in error is below or equal to %1$d and HTTP status code 500 if the number of devices in error is above %1$d.", inErrorThreshold);
    }

    private static Predicate<DeviceStatus> hasStatus(final StatusType statusType) {
        // Compares the status type derived by getDeviceStatus, reached through the DeviceStatus
        // state field.
        return  deviceStatus -> deviceStatus.state.status.equals(statusType);
    }

    @EventListener
    public void handleDeviceLogin(final ExtDeviceStateManager.DeviceLoginEvent deviceLoginEvent) {
        logger.debug("Update last login for device '{}'", deviceLoginEvent.getDeviceId());
        // A later login for the same device id replaces the earlier time. The event timestamp is
        // taken as epoch milliseconds.
        deviceLastLoginTime.put(deviceLoginEvent.getDeviceId(), new Date(deviceLoginEvent.getTimestamp()));
    }
}
