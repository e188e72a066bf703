/*
 * Holds device health for reporting in one of two forms: a full list of every device's status, or
 * a summary with a total, an error count, an integer error percentage and the list of devices in
 * error. Each constructor fills only its own form's fields and leaves the other form's fields
 * null. The nested types carry each device's name, type, optional hosting server and a state made
 * of a status type, an optional description and optional last login and last job times in seconds.
 */
package biz.brarorex.pcng.domain.status;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public class DevicesStatus implements Status {
    public final List<DeviceStatus> devices;
    public final Integer count;
    public final Integer inErrorCount;
    public final Integer inErrorPercentage;
    public final List<DeviceStatus> inError;

    /**
     * Full-list form: copies the input into an immutable list, so a null list or a null element
     * throws, and all summary fields stay null.
     */
    public DevicesStatus(final List<DeviceStatus> devices) {
        this.devices = ImmutableList.copyOf(devices);
        this.count = null;
        this.inError = null;
        this.inErrorPercentage = null;
        this.inErrorCount = null;
    }

    /**
     * Summary form: the in-error list is copied immutably, and the total list stays null.
     */
    public DevicesStatus(final int count, final int inErrorCount, final List<DeviceStatus> inError) {
        this.devices = null;
        this.inError = ImmutableList.copyOf(inError);
        this.count = count;
        // Integer division truncates, so 3 in error of 8 gives 300 / 8 = 37; a count of zero or
        // less gives 0 instead of dividing by zero.
        this.inErrorPercentage = count > 0 ? (100 * inErrorCount) / count : 0;
        this.inErrorCount = inErrorCount;
    }

    public static class DeviceStatus implements Status {
        public final String name;
        public final String type;
        public final DeviceState state;
        @Nullable
        public final String hostingServer;

        public DeviceStatus(
                final String name,
                final String type,
                final DeviceState state,
                @Nullable final String hostingServer) {
            this.name = name;
            this.type = type;
            this.hostingServer = hostingServer;
            this.state = state;
        }
    }

    public static class DeviceState implements Status {
        public final StatusType status;
        @Nullable
        public final String statusDescription;
        @Nullable
        public final Long lastJobSeconds;
        @Nullable
        public final Long lastLoginSeconds;

        public DeviceState(
                final StatusType status,
                @Nullable final String statusDescription,
                @Nullable final Long lastLoginSeconds,
                @Nullable final Long lastJobSeconds) {
            this.status = status;
            this.statusDescription = statusDescription;
            this.lastLoginSeconds = lastLoginSeconds;
            this.lastJobSeconds = lastJobSeconds;
        }
    }

}
