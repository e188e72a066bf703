/*
 * Declares the server registry service: keepalive tracking, creating, updating, finding, listing,
 * saving and deleting server records, and building the response a server gets when it registers.
 * The nested types model that response: a status, an optional tick range for sync, a list of
 * events and the UUIDs of related servers. Jackson serializes events with a "type" property that
 * names the concrete subclass. Five event classes carry only device ids, the deployment event adds
 * deployment requests, and the auto setup and upgrade events carry only their request sets.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTaskRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequest;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequest;
import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface ServerManager {

    public void keepalive(String serverUuid);

    /**
     * May return null, so callers must handle the case where no value comes back.
     */
    @Nullable
    public Long getLastKeepalive(String serverUuid);

    public Server createServerRegistration(
            String uuid, String name, String version,
            ServerTypeEnum type, ServerStateEnum state, int syncVersion, int protocolVersion,
            @Nullable Integer locationId, String description
    );

    /**
     * Unlike create, this may return null, so callers must check the result before using it.
     */
    @Nullable
    public Server updateServerRegistration(
            String uuid, String name, ServerTypeEnum type, ServerStateEnum state, int syncVersion, int protocolVersion,
            @Nullable Integer locationId, String description
    );

    public boolean isServerEnabled(String uuid);

    /**
     * Both lookups by UUID and by id may return null.
     */
    @Nullable
    public Server getServerByUuid(String uuid);

    @Nullable
    public Server getServerById(long id);

    /**
     * The type filter may be null.
     */
    public List<Server> listServers(@Nullable ServerTypeEnum type, boolean includeRemote, boolean includeDisabled);

    public boolean isSiteServers();

    public void saveServer(Server server);

    public void deleteServer(Server server);

    public RegisterResponse getRegisterResponse(Server server, long position);

    public void notifyConfigChangeOrSyncPacketError();

    public void prepareForOfflineOperation();

    public void requestFullSyncPacket();

    public List<String> findRelatedServers(Server server);

    /**
     * Holds a from and to tick range as a JAXB root element. The public no-arg constructor and the
     * getter and setter pairs let JAXB build and fill it.
     */
    @XmlRootElement
    class SyncParameters {

        private long _fromTicks;

        private long _toTicks;

        public SyncParameters() {
        }

        public SyncParameters(long fromTicks, long toTicks) {
            _fromTicks = fromTicks;
            _toTicks = toTicks;
        }

        public long getFromTicks() { return _fromTicks; }

        public void setFromTicks(long ticks) { _fromTicks = ticks; }

        public long getToTicks() { return _toTicks; }

        public void setToTicks(long ticks) { _toTicks = ticks; }

        /**
         * For example, new SyncParameters(5, 9) prints "from: 5 to: 9".
         */
        @Override public String toString() { return "from: " + _fromTicks + " to: " + _toTicks; }
    }

    /**
     * INITIAL is the only status without a prebuilt RegisterResponse constant below.
     */
    public enum RegisterStatus { AUTHORIZED, UNREGISTERED, INITIAL, DISABLED, INVALID_SYNC, INVALID_VERSION }

    /**
     * Jackson reads and writes a "type" property holding one of the names below. For example,
     * {"type":"PrimaryDevicesStoppedEvent","devices":[1,2]} becomes that subclass. A new event
     * class needs an entry here before Jackson can map its name.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = PrimaryConfigChangedEvent.class, name = "PrimaryConfigChangedEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesDeletedEvent.class, name = "PrimaryDevicesDeletedEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesRestartedEvent.class, name = "PrimaryDevicesRestartedEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesStartedEvent.class, name = "PrimaryDevicesStartedEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesStoppedEvent.class, name = "PrimaryDevicesStoppedEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesDeploymentEvent.class, name = "PrimaryDevicesDeploymentEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesAutoSetupEvent.class, name = "PrimaryDevicesAutoSetupEvent"),
            @JsonSubTypes.Type(value = PrimaryDevicesUpgradeEvent.class, name = "PrimaryDevicesUpgradeEvent")
    })
    public static class RegisterResponseEvent {

    }

    public static class RegisterResponse {

        /**
         * Defaults to DISABLED, so a response made with the no-arg constructor reports disabled
         * until a status is set.
         */
        private RegisterStatus _status = RegisterStatus.DISABLED;

        /**
         * Stays null unless a constructor or setter supplies a tick range.
         */
        @Nullable
        private SyncParameters _sync;

        /**
         * The default is an immutable empty list, so add calls on it throw
         * UnsupportedOperationException. Replace the list through the setter instead.
         */
        private List<RegisterResponseEvent> _events = Collections.emptyList();

        private List<String> _relatedServerUuids = Collections.emptyList();

        public RegisterResponse() {
        }

        /**
         * Stores the given lists as the same references; it does not copy them.
         */
        public RegisterResponse(RegisterStatus status, @Nullable SyncParameters sync, List<RegisterResponseEvent> events, List<String> relatedServerUuids) {
            _status = status;
            _sync = sync;
            _events = events;
            setRelatedServerUuids(relatedServerUuids);
        }

        /**
         * Builds a response with no sync range and no events, leaving only status and related
         * servers.
         */
        public RegisterResponse(RegisterStatus status, List<String> relatedServerUuids) {
            this(status, null, Collections.emptyList(), relatedServerUuids);
        }

        /**
         * Sets only the status; sync stays null and both lists keep their immutable empty
         * defaults.
         */
        public RegisterResponse(RegisterStatus status) {
            _status = status;
        }

        public RegisterStatus getStatus() { return _status; }

        public void setStatus(RegisterStatus status) { _status = status; }

        @Nullable
        public SyncParameters getSyncParameters() { return _sync; };

        public void setSyncParameters(@Nullable SyncParameters sync) { _sync = sync; }

        public List<RegisterResponseEvent> getEvents() { return _events; }

        public void setEvents(List<RegisterResponseEvent> events) { _events = events; }

        public List<String> getRelatedServerUuids() { return _relatedServerUuids; }

        public void setRelatedServerUuids(List<String> relatedServerUuids) { _relatedServerUuids = relatedServerUuids; }

        @Override public String toString() { return ObjectUtils.createToStringBuilder(this).append("status", _status).append("sync", _sync).append("events", _events).append("relatedServerUuid", _relatedServerUuids).toString(); }

        /**
         * Each constant is one shared instance with null sync and empty lists. A setter call on it
         * is seen by every holder of that constant.
         */
        public static final RegisterResponse AUTHORIZED = new RegisterResponse(RegisterStatus.AUTHORIZED);

        public static final RegisterResponse UNREGISTERED = new RegisterResponse(RegisterStatus.UNREGISTERED);

        public static final RegisterResponse DISABLED = new RegisterResponse(RegisterStatus.DISABLED);

        public static final RegisterResponse INVALID_SYNC = new RegisterResponse(RegisterStatus.INVALID_SYNC);

        public static final RegisterResponse INVALID_VERSION = new RegisterResponse(RegisterStatus.INVALID_VERSION);
    }

    /**
     * Base for events aimed at a set of device ids. The no-arg constructor gives Jackson something
     * to call and starts with an immutable empty set.
     */
    public static class RegisterResponseDevicesEvent extends RegisterResponseEvent {

        private Set<Long> _devices = Collections.emptySet();

        public RegisterResponseDevicesEvent() {
            this(Collections.emptySet());
        }

        public RegisterResponseDevicesEvent(Set<Long> devices) {
            _devices = devices;
        }

        public Set<Long> getDevices() {
            return _devices;
        }

        public void setDevices(Set<Long> devices) {
            _devices = devices;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("devices", _devices).toString();
        }
    }

    /**
     * This and the next four classes add no fields; the subclass, through its type name, is what
     * tells the receiver what happened to the listed devices.
     */
    public static class PrimaryConfigChangedEvent extends ServerManager.RegisterResponseDevicesEvent {

        public PrimaryConfigChangedEvent() {
            this(Collections.emptySet());
        }

        public PrimaryConfigChangedEvent(Set<Long> devices) {
            super(devices);
        }
    }

    public static class PrimaryDevicesDeletedEvent extends ServerManager.RegisterResponseDevicesEvent {

        public PrimaryDevicesDeletedEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesDeletedEvent(Set<Long> devices) {
            super(devices);
        }
    }

    public static class PrimaryDevicesStartedEvent extends ServerManager.RegisterResponseDevicesEvent {

        public PrimaryDevicesStartedEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesStartedEvent(Set<Long> devices) {
            super(devices);
        }
    }

    public static class PrimaryDevicesRestartedEvent extends ServerManager.RegisterResponseDevicesEvent {

        public PrimaryDevicesRestartedEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesRestartedEvent(Set<Long> devices) {
            super(devices);
        }
    }

    public static class PrimaryDevicesStoppedEvent extends ServerManager.RegisterResponseDevicesEvent {

        public PrimaryDevicesStoppedEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesStoppedEvent(Set<Long> devices) {
            super(devices);
        }
    }

    /**
     * Its constructors never pass devices upward, so the implicit super() call leaves the
     * inherited device set empty. The deployment targets travel in the request set instead.
     */
    public static class PrimaryDevicesDeploymentEvent extends ServerManager.RegisterResponseDevicesEvent {

        private Set<DeviceDeploymentRequest> requests;

        public PrimaryDevicesDeploymentEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesDeploymentEvent(Set<DeviceDeploymentRequest> requests) {
            this.requests = requests;
        }

        public Set<DeviceDeploymentRequest> getRequests() {
            return requests;
        }

        public void setTaskRequests(Set<DeviceDeploymentRequest> requests) {
            this.requests = requests;
        }
    }

    /**
     * Extends the base event directly, so it has no device set and carries only auto setup task
     * requests.
     */
    public static class PrimaryDevicesAutoSetupEvent extends ServerManager.RegisterResponseEvent {
        private Set<DeviceAutoSetupTaskRequest> taskRequests;

        public PrimaryDevicesAutoSetupEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesAutoSetupEvent(Set<DeviceAutoSetupTaskRequest> taskRequests) {
            this.taskRequests = taskRequests;
        }

        public Set<DeviceAutoSetupTaskRequest> getTaskRequests() {
            return taskRequests;
        }

        public void setTaskRequests(Set<DeviceAutoSetupTaskRequest> taskRequests) {
            this.taskRequests = taskRequests;
        }
    }

    /**
     * Like the auto setup event, it has no device set and carries only upgrade requests.
     */
    public static class PrimaryDevicesUpgradeEvent extends ServerManager.RegisterResponseEvent {
        private Set<DeviceUpgradeRequest> requests;

        public PrimaryDevicesUpgradeEvent() {
            this(Collections.emptySet());
        }

        public PrimaryDevicesUpgradeEvent(Set<DeviceUpgradeRequest> requests) {
            this.requests = requests;
        }

        public Set<DeviceUpgradeRequest> getRequests() {
            return requests;
        }

        public void setRequests(Set<DeviceUpgradeRequest> requests) {
            this.requests = requests;
        }
    }
}
