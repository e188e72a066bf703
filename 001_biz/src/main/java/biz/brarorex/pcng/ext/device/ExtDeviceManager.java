/*
 * Declares the service contract for external devices: starting, stopping and restarting them,
 * reporting status, counting licences, describing device definitions and price lines, managing
 * authentication options and password caching, and assigning devices to site servers. It also
 * extends DBSyncObserver. The nested classes are event payloads with final fields, each pairing a
 * site server UUID with a device id, a device list or a request object. Each of them builds its
 * toString through ObjectUtils.createToStringBuilder.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.DBSyncObserver;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTaskRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequestParams;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequest;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequestParams;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

public interface ExtDeviceManager extends DBSyncObserver {
    /**
     * initialiseAll and reinitialiseAll both come with a boolean overload; the no-argument form
     * passes no flag.
     */
    void initialiseAll();

    void initialiseAll(boolean reinitialiseAll);

    void initialiseDevice(Printer printer);

    /**
     * This overload also takes a list of printers from the caller. isAtLicenseLimitForDeviceType
     * and getDeviceLicenseInUse have the same pairing.
     */
    void initialiseDevice(Printer printer, List<Printer> printers);

    /**
     * Any event raised on stop must be built inside this package, because DeviceStoppedEvent's
     * constructor is package-private.
     */
    void stopDevice(Printer printer, boolean isBeingDeleted);

    void stopAll();

    void restartAll();

    void deviceConfigurationChanged(Printer printer);

    /**
     * Upgrades a device to another device type. A device hosted on another server has the request
     * sent to its site server, which reports the outcome in the device's upgrade status later. Any
     * other device is upgraded before this returns, with the outcome left in its upgrade status.
     *
     * @param restartDevice true to start the device again once the upgrade is done; false leaves it
     *                      stopped, for the caller to start, e.g. all at once with reinitialiseAll
     */
    void upgradeDevice(long deviceId, ExtDeviceType upgradeDeviceType, boolean restartDevice);

    ExtDeviceStatus getDeviceStatus(long deviceId);

    ExtDeviceStatus getDeviceStatus(long deviceId, @Nullable BasicPrinter printer);

    /**
     * The fullest status overload: a refresh flag, a nullable site server UUID and a nullable
     * device type. The narrower overloads take just the id, or the id and a nullable printer.
     */
    ExtDeviceStatus getDeviceStatus(
                final long deviceId, boolean refresh, @Nullable final String siteServerUuid,
                @Nullable final ExtDeviceType deviceType);

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    ExtDeviceType getDeviceType(String deviceTypeName);

    boolean isExtDeviceIntegrationEnabled();

    boolean isAtLicenseLimitForDeviceType(ExtDeviceType deviceType);

    boolean isAtLicenseLimitForDeviceType(ExtDeviceType deviceType, List<Printer> printers);

    boolean isDeviceLicenseUseCountInitialising();

    /**
     * Deprecated. An overload with the same name also takes a list of printers.
     */
    @Deprecated
    int getDeviceLicenseInUse(String deviceTypeName);

    List<Printer> getAllDevices();

    int getDeviceLicenseInUse(final String deviceTypeName, final List<Printer> printers);

    boolean refreshLicenseOfDevicesInUse();

    void reinitialiseAll();

    void reinitialiseAll(boolean reinitialiseAll);

    /**
     * The type name may be null.
     */
    List<ExtDeviceDefinition> getExtDeviceDefinitions(@Nullable String deviceTypeName);

    /**
     * Takes a PrinterFilter together with firstResult and maxResults.
     */
    List<ExtDeviceDefinition> findExtDeviceDefinitions(PrinterFilter filter, int firstResult, int maxResults);

    int findNumberOfDocProcDevices();

    int findNumberOfAdvancedFaxDevices();

    /**
     * Lookup by device id; may return null.
     */
    @Nullable
    ExtDeviceDefinition getExtDeviceDefinition(long deviceId);

    /**
     * Lookup by device type name; may also return null.
     */
    @Nullable
    ExtDeviceDefinition getExtDeviceDefinition(String deviceTypeName);

    List<DevicePriceLine> getExtDevicePriceLines(long deviceId);

    AuthenticationOptions getAuthenticationOptions(long deviceId);

    /**
     * Returns a nullable String, and the locale may be null as well.
     */
    @Nullable
    String validateAuthenticationOptions(Printer printer, AuthenticationOptions options,
                                         @Nullable Locale locale);

    void saveAuthenticationOptions(Printer printer, AuthenticationOptions options);

    boolean isPasswordCachingEnabled();

    void setupPasswordCaching();

    /**
     * Takes the set of server UUIDs together with the caching password.
     */
    void saveAndSetupPasswordCaching(Set<String> serverUuids, String cachingPassword);

    /**
     * May return null.
     */
    @Nullable
    String getPasswordCachingSetupTaskID();

    boolean isPasswordCachingSetupInProgress();

    /**
     * The signature allows a null siteServerUuid.
     */
    void setDeviceServer(Printer printer, @Nullable String siteServerUuid);

    List<Long> getDevicesForServer(final String siteServerUuid);

    boolean isLicensedDevice(long deviceId);

    /**
     * The jakarta NotNull mark on printer is checked only where method validation is active. The
     * interface itself enforces nothing.
     */
    boolean isDeviceRequiresLicense(@NotNull Printer printer);

    boolean isScanArchivingDisabled(long deviceId);

    boolean hasEndOfLifeDevices();

    /**
     * Nested in an interface, so it is implicitly public and static. Its constructor is
     * package-private, so only code in this package can create one.
     */
    class DeviceConfigChangedEvent {
        @Nullable
        private final String _siteServerUuid;
        private final long _deviceId;

        DeviceConfigChangedEvent(@Nullable String siteServerUuid, long deviceId) {
            _siteServerUuid = siteServerUuid;
            _deviceId = deviceId;
        }

        @Nullable
        public String getSiteServerUuid() {
            return _siteServerUuid;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        /**
         * The output labels drop the underscore prefix of the field names.
         */
        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", _siteServerUuid)
                    .append("deviceId", _deviceId)
                    .toString();
        }
    }

    /**
     * Same shape as DeviceConfigChangedEvent, also with a package-private constructor.
     */
    class DeviceStartedEvent {
        @Nullable
        private final String _siteServerUuid;
        private final long _deviceId;

        DeviceStartedEvent(@Nullable String siteServerUuid, long deviceId) {
            _siteServerUuid = siteServerUuid;
            _deviceId = deviceId;
        }

        @Nullable
        public String getSiteServerUuid() {
            return _siteServerUuid;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", _siteServerUuid)
                    .append("deviceId", _deviceId)
                    .toString();
        }
    }

    /**
     * Adds the isBeingDeleted flag to the site server UUID and device id. Like the two events
     * above, it can only be built inside this package.
     */
    class DeviceStoppedEvent {
        @Nullable
        private final String _siteServerUuid;
        private final long _deviceId;
        private final boolean _isBeingDeleted;

        DeviceStoppedEvent(@Nullable String siteServerUuid, long deviceId, boolean isBeingDeleted) {
            _siteServerUuid = siteServerUuid;
            _deviceId = deviceId;
            _isBeingDeleted = isBeingDeleted;
        }

        @Nullable
        public String getSiteServerUuid() {
            return _siteServerUuid;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        public boolean isBeingDeleted() {
            return _isBeingDeleted;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", _siteServerUuid)
                    .append("deviceId", _deviceId)
                    .append("isBeingDeleted", _isBeingDeleted)
                    .toString();
        }
    }

    /**
     * The constructor is public and builds the DeviceDeploymentRequest once, so getRequest returns
     * the same request object on each call.
     */
    class DeviceDeploymentEvent {
        @Nullable
        private final String siteServerUuid;
        private final DeviceDeploymentRequest request;

        public DeviceDeploymentEvent(@Nullable String siteServerUuid, DeviceDeploymentRequestParams requestParams) {
            this.siteServerUuid = siteServerUuid;
            this.request = new DeviceDeploymentRequest(requestParams);
        }

        @Nullable
        public String getSiteServerUuid() {
            return siteServerUuid;
        }

        public DeviceDeploymentRequest getRequest() {
            return request;
        }

        @Override
        public String toString() {
            // Prints the whole request, while DeviceUpgradeEvent prints only its request's
            // parameters.
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", siteServerUuid)
                    .append("deploymentRequest", request)
                    .toString();
        }
    }

    /**
     * Unlike the deployment event, siteServerUuid here carries no Nullable mark.
     */
    class DeviceUpgradeEvent {
        private final String siteServerUuid;
        private final DeviceUpgradeRequest request;

        /**
         * Like DeviceDeploymentEvent, the request is built once from the parameters.
         */
        public DeviceUpgradeEvent(String siteServerUuid, DeviceUpgradeRequestParams requestParams) {
            this.siteServerUuid = siteServerUuid;
            this.request = new DeviceUpgradeRequest(requestParams);
        }

        public String getSiteServerUuid() {
            return siteServerUuid;
        }

        public DeviceUpgradeRequest getRequest() {
            return request;
        }

        @Override
        public String toString() {
            // request.getParams() can be called without a null check because the constructor
            // always sets request.
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", siteServerUuid)
                    .append("upgradeRequest", request.getParams())
                    .toString();
        }
    }

    /**
     * The constructor stores the caller's list reference as given, so later changes to that list
     * show through getDevices.
     */
    class SiteDevicesStartRequestedEvent {
        private final String _siteServerUuid;
        private final List<Long> _devices;

        public SiteDevicesStartRequestedEvent(String siteServerUuid, List<Long> devices) {
            _siteServerUuid = siteServerUuid;
            _devices = devices;
        }

        public String getSiteServerUuid() {
            return _siteServerUuid;
        }

        public List<Long> getDevices() {
            return _devices;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", _siteServerUuid)
                    .append("devices", _devices)
                    .toString();
        }
    }

    /**
     * The task id and setup params are wrapped into one DeviceAutoSetupTaskRequest at
     * construction. getRequestParams returns that wrapper, not the raw AutoSetupParams.
     */
    class DeviceAutoSetupRequestEvent {
        private final String siteServerUuid;
        private final DeviceAutoSetupTaskRequest requestParams;

        public DeviceAutoSetupRequestEvent(String siteServerUuid, String taskId, AutoSetupParams params) {
            this.siteServerUuid = siteServerUuid;
            this.requestParams = new DeviceAutoSetupTaskRequest(taskId, params);
        }

        public String getSiteServerUuid() {
            return siteServerUuid;
        }

        public DeviceAutoSetupTaskRequest getRequestParams() {
            return requestParams;
        }

        @Override
        public String toString() {
            // Reads the task id and params back out of the wrapper.
            return ObjectUtils.createToStringBuilder(this)
                    .append("siteServerUuid", siteServerUuid)
                    .append("taskId", requestParams.getTaskId())
                    .append("taskParams", requestParams.getParams())
                    .toString();
        }
    }
}
