/*
 * Declares the contract for tracking each external device's runtime state by device id: starting
 * and stopping devices, licensing and staging flags, online and error status, deployment and
 * upgrade status, reported capabilities, the current user's locale and registration. It also
 * defines two event types: a plain status change holder and a Spring application event carrying a
 * device id.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.ApplicationEvent;

public interface ExtDeviceStateManager {

    void startDevice(ExtDeviceDefinition d, @Nullable final ExtDevice cloneFrom);

    void stopAll();

    void stopDevice(final long deviceId, boolean remove);

    boolean isDeviceLicensed(final long deviceId);

    boolean isDeviceStaged(final long deviceId);

    void setDeviceStaged(final long deviceId, final boolean staged);

    void setDeviceLicensed(final long deviceId, final boolean licensed, @Nullable final String licenseKey, boolean errorIfMismatch);

    void deviceConfigurationChanged(long deviceId);

    void notifyUserLoggedIn(long deviceId, String username);

    void notifyUserLoggedOut(final long deviceId);

    void notifyDeviceRegistered(long deviceId, String info);

    boolean isDeviceSupportsStaging(final long deviceId);

    long getDeviceConfigurationChangedTime(final long deviceId);

    /**
     * Unlike the overload below, which takes one ok flag and a note, this one takes separate
     * online, timeout and credit limit warning flags along with the text.
     */
    void updateDeviceStatus(final long deviceId, final boolean online, final boolean deviceTimeOut, final boolean creditLimitWarning, String txt);

    void updateDeviceStatusActivityTime(final long deviceId);

    void updateDeviceStatus(long deviceId, boolean ok, String note);

    /**
     * Sets a non fatal error for the device.
     */
    void setDeviceWarning(long deviceId, @Nullable String txt);

    /**
     * One overload takes a throwable, which may be null, and the other takes a message text;
     * clearDeviceErrorState is the counterpart that removes the error.
     */
    void setDeviceErrorState(long deviceId, @Nullable Throwable e);

    void setDeviceErrorState(long deviceId, String errorMessage);

    void clearDeviceErrorState(long deviceId);

    void setDeviceDeploymentStatus(long deviceId, DeviceDeploymentStatus deploymentStatus);

    void setDeviceUpgradeStatus(long deviceId, @Nullable ExtDeviceUpgradeStatus upgradeStatus);

    ExtDeviceStatus getDeviceStatus(long deviceId);

    void setDeviceStatus(long deviceId, ExtDeviceStatus status);

    AuthenticationOptions getAuthenticationOptions(long deviceId);

    /**
     * Capabilities map names to lists of commons-lang enum values; null is accepted here, and
     * getDeviceCapabilities may likewise return null.
     */
    void setDeviceCapabilities(long deviceId, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities);

    @Nullable
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> getDeviceCapabilities(long deviceId);

    boolean isSupportsIntegratedScanning(long deviceId);

    boolean isSupportsAuthGuestAccess(long deviceId);

    boolean isSupportsLanguageSelection(long deviceId);

    boolean isSupportsRemoteLogging(long deviceId);

    boolean isSupportsScanActionIconsFromUrl(long deviceId);

    boolean isSupportsPrintReleaseAccountSelection(long deviceId);
    
    void setUserLocale(long deviceId, Locale locale);

    /**
     * May return null, so callers must handle the case of no locale for the device.
     */
    @Nullable
    Locale getUserLocale(long deviceId);

    boolean isDeviceRegistered(long deviceId);

    <T extends Device> Optional<T> findDevice(final long deviceId, final Class<T> deviceClass);

    /**
     * A plain value object rather than a Spring event; its constructor is package-private, so only
     * code in this package can create one.
     */
    class DeviceStatusChangedEvent {

        private final long _deviceId;
        private final ExtDeviceStatus _status;

        DeviceStatusChangedEvent(final long deviceId, final ExtDeviceStatus status) {
            _deviceId = deviceId;
            _status = status;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        public ExtDeviceStatus getStatus() {
            return _status;
        }

        @Override
        public String toString() {
            // Builds the text with the shared ObjectUtils builder, listing the device id and the
            // status.
            return ObjectUtils.createToStringBuilder(this)
                    .append("deviceId", _deviceId)
                    .append("status", _status)
                    .toString();

        }
    }

    /**
     * Extends Spring's ApplicationEvent, so it carries the publishing source as well as the device
     * id and can go through the application context's event publishing.
     */
    class DeviceLoginEvent extends ApplicationEvent {

        /**
         * ApplicationEvent is serializable through java.util.EventObject, so a fixed version id is
         * declared.
         */
        private static final long serialVersionUID = 3215925141402148034L;
        private final long deviceId;

        public DeviceLoginEvent(final Object source, final long deviceId) {
            super(source);
            this.deviceId = deviceId;
        }

        public long getDeviceId() {
            return deviceId;
        }
    }
}
