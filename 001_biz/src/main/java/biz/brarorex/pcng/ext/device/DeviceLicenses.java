/*
 * Records, for each device, the license state it was last given, and groups devices by license key
 * into those within their license and those over its limit. updateLicenseState fills these
 * structures, reset empties all three, and the read methods answer from them. Every method is
 * synchronized on the instance as well as using synchronized collections.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.LicenseManager;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DeviceLicenses {

    private final Multimap<String, ExtDeviceDefinition> activeDevicesByLicenseKey = Multimaps.synchronizedMultimap(ArrayListMultimap.create()); // Devices with a valid license
    private final Multimap<String, ExtDeviceDefinition> exceededDevicesByLicenseKey = Multimaps.synchronizedMultimap(ArrayListMultimap.create());
    private final Map<Long, LicenseManager.LicenseState> deviceLicenseState = Collections.synchronizedMap(new HashMap<>());

    synchronized void reset() {
        activeDevicesByLicenseKey.clear();
        exceededDevicesByLicenseKey.clear();
        deviceLicenseState.clear();
    }

    /**
     * Only ever adds to the groups: ArrayListMultimap keeps duplicates, so a device updated twice
     * lands in a group twice unless reset runs in between. An unlicensed state with an allowance
     * of zero goes into neither group but is still recorded for the device.
     */
    public synchronized void updateLicenseState(final ExtDeviceDefinition deviceDefinition, final LicenseManager.LicenseState licenseState) {
        deviceLicenseState.put(deviceDefinition.getDeviceId(), licenseState);
        if (licenseState.isLicensed()) {
            activeDevicesByLicenseKey.put(licenseState.getKey(), deviceDefinition);
        } else if (licenseState.getAllowed() > 0) {
            exceededDevicesByLicenseKey.put(licenseState.getKey(), deviceDefinition);
        }
    }

    public synchronized Collection<ExtDeviceDefinition> licensedDevices(final String licenseKey) {
        // Returns a copy so callers can iterate it without holding the lock.
        return new ArrayList<>(activeDevicesByLicenseKey.get(licenseKey));
    }

    synchronized int totalExceededDevices() {
        // Counts entries across all keys, so a device recorded twice is counted twice.
        return exceededDevicesByLicenseKey.size();
    }

    public synchronized Optional<String> licenseKeyForDevice(final long deviceId) {
        return Optional.ofNullable(deviceLicenseState.get(deviceId)).map(LicenseManager.LicenseState::getKey);
    }

}
