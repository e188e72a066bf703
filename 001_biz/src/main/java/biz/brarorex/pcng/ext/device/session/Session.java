/*
 * Holds the state of one session: its ID, vendor, creation and last-activity times, and the device
 * IDs attached to it. The fields that can change use a volatile timestamp and a synchronized set
 * so that updates from one thread are seen by others.
 */
package biz.brarorex.pcng.ext.device.session;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Module scoped session state.
 */
public class Session {

    private final String id;
    private final String vendorId;

    private final long started = System.currentTimeMillis();
    private volatile long lastActivity = System.currentTimeMillis();

    private final Set<Long> deviceIds = Collections.synchronizedSet(new HashSet<>());

    Session(String id, String vendorId) {
        // A blank ID is rejected, so every Session has a usable repository key.
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("ID cannot be blank");
        }
        this.id = id;
        this.vendorId = vendorId;
    }

    String id() {
        return id;
    }

    String vendorId() {
        return vendorId;
    }

    void updateActivityTime() {
        lastActivity = System.currentTimeMillis();
    }

    void addDeviceId(long deviceId) {
        deviceIds.add(deviceId);
    }

    /**
     * Returns the live synchronized set, not a copy; a caller iterating it must synchronize on the
     * set itself.
     */
    public Set<Long> getDeviceIds() {
        return deviceIds;
    }

    @Override
    public String toString() {
        // The text leaves out vendorId, and shows lastActivity as a date but started as raw
        // milliseconds.
        return ObjectUtils.createToStringBuilder(this)
                .append("id", id)
                .append("deviceIds", deviceIds)
                .append("lastActivity", new Date(lastActivity))
                .append("started", started)
                .toString();
    }

    public boolean hasDeviceId(long deviceId) {
        return deviceIds.contains(deviceId);
    }
}
