/*
 * Carries the device id, site server UUID and locale of a deployment request that a primary
 * forwards to a site server, and is serialized by Jackson with its type name in a "type" property.
 */
package biz.brarorex.pcng.service.device.deploy;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotNull;

import java.util.Locale;
import java.util.StringJoiner;

/**
 * Jackson reads and writes the private final fields directly and ignores getters and setters, so
 * siteServerUuid, which has no getter, is still serialized.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public class DeviceDeploymentRequestParams {

    @NotNull
    private final Long deviceId;

    @NotNull
    private final String siteServerUuid;

    @NotNull
    private final Locale locale;

    public DeviceDeploymentRequestParams() {
        this(null, null, null);
    }

    /**
     * A null locale is replaced with the JVM default, so the no-argument constructor yields the
     * default locale together with a null id and UUID.
     */
    public DeviceDeploymentRequestParams(final Long deviceId, final String siteServerUuid, final Locale locale) {
        this.deviceId = deviceId;
        this.siteServerUuid = siteServerUuid;
        if (locale == null) {
            this.locale = Locale.getDefault();
        } else {
            this.locale = locale;
        }
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // Example: id 7, UUID u1 and locale en_US give [7,u1,en_US].
        return new StringJoiner(",", "[", "]")
            .add(String.valueOf(deviceId))
            .add(siteServerUuid)
            .add(locale.toString())
            .toString();
    }
}
