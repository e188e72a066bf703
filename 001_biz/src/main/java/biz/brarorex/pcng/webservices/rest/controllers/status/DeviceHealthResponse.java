package biz.brarorex.pcng.webservices.rest.controllers.status;

import com.google.common.base.CaseFormat;

/**
 * Response bodies for per-device health URLs, all sharing one marker interface so a controller
 * method can return any of them. Their public final fields form the serialized body. Each
 * constructor derives a fixed explanatory comment from the device type. The usage subclasses
 * differ only in the status string and in whether a last-used age is present.
 */
public interface DeviceHealthResponse {
    class DeviceNotFound implements DeviceHealthResponse {
        public final String status;
        public final String comment;

        DeviceNotFound(final Long id, final String csvUrl, final String deviceType) {
            // CaseFormat turns "device" into "Device", giving for example "Device with id:7 does
            // not exist".
            this.status = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, deviceType) + " with id:" + id + " does not exist";
            // Points the caller to the URL that lists every valid device status URL.
            this.comment = "Download '" + csvUrl + "' to get the list of all " + deviceType + " status URLs";
        }
    }

    class DeviceStatusResponse implements DeviceHealthResponse {
        public final String status;
        public final String name;
        public final String comment;

        DeviceStatusResponse(final String name, final String status, final String deviceType) {
            this.name = name;
            this.status = status;
            this.comment = "This URL returns HTTP status code 200 if the " + deviceType + " has no issues and HTTP status code 500 if it is in error";
        }
    }

    class DeviceUsageResponse implements DeviceHealthResponse {
        public final String status;
        public final String name;
        /**
         * Minutes since last use; null when the device has never been used.
         */
        public final Long lastUsedMinutes;
        public final String comment;

        DeviceUsageResponse(final String name, final Integer minutes, final Long lastUsedMinutes, final String status, final String deviceType) {
            this.name = name;
            // Embeds the requested window, e.g. minutes 60 gives "used in the past 60 minutes".
            this.comment = "This URL returns HTTP status code 200 if the " + deviceType + " is used in the past " + minutes + " minutes and HTTP status code 500 if not used";
            this.status = status;
            this.lastUsedMinutes = lastUsedMinutes;
        }
    }

    /**
     * Passes no last-used age and reports status "IDLE".
     */
    class DeviceNeverUsed extends DeviceUsageResponse {

        DeviceNeverUsed(String name, Integer minutes, final String deviceType) {
            super(name, minutes, null, "IDLE", deviceType);
        }

    }

    /**
     * Used but outside the window: status "IDLE" together with the age in minutes.
     */
    class DeviceNotRecentlyUsed extends DeviceUsageResponse {

        DeviceNotRecentlyUsed(String name, Integer minutes, Long lastUsedMinutes, final String deviceType) {
            super(name, minutes, lastUsedMinutes, "IDLE", deviceType);
        }
    }

    /**
     * Used within the window: status "OK".
     */
    class DeviceRecentlyUsed extends DeviceUsageResponse {

        DeviceRecentlyUsed(String name, Integer minutes, Long lastUsedMinutes, final String deviceType) {
            super(name, minutes, lastUsedMinutes, "OK", deviceType);
        }
    }
}
