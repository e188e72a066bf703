/*
 * Journaled update of a device's capability map, applied during preProcess straight to the
 * external device state manager. preProcess returns false, unlike the base default of true, and
 * process is the inherited no-op. Unlike the other events, it is rebuilt from JSON through
 * DomainDtoMarshaller rather than DomainMarshaller.
 */
package biz.brarorex.pcng.domain.journaledevent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class DeviceCapabilitiesUpdateEvent extends JournaledEvent implements Serializable {
    private static final long serialVersionUID = 2153020438224918046L;

    public long deviceId;
    /**
     * Maps a capability name to a list of commons-lang Enum values; the whole map may be null.
     */
    @Nullable public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities;

    public DeviceCapabilitiesUpdateEvent(long deviceId, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        this.deviceId = deviceId;
        this.capabilities = capabilities;
    }

    public DeviceCapabilitiesUpdateEvent() { }

    @Override
    public boolean preProcess(final String method, boolean offline, final ManagerPackage managers) {
        managers.extDeviceStateManager.setDeviceCapabilities(deviceId, capabilities);
        // The capability update has already been applied by this point; returning false does not
        // undo it.
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceCapabilitiesUpdateEvent e = (DeviceCapabilitiesUpdateEvent) o;

        // Map equality compares keys and list contents, so two events with equal but separately
        // built maps are equal.
        return new EqualsBuilder()
                .append(deviceId, e.deviceId)
                .append(capabilities, e.capabilities)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(deviceId)
                .append(capabilities)
                .toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
