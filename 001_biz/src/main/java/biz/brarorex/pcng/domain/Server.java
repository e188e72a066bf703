/*
 * Maps a server record as a JPA entity with its UUID, names, type and state, enable and delete
 * flags, version numbers, requested sync ticks and free-text location and notes. Mapping
 * annotations sit on the getters, and the class-level NonModificationAuditable attribute lists
 * serverState, requestedSyncTicks and modifiedDate. The constructor fills identity and version
 * fields and stamps the modified date. Static helpers fold a major version, a minor version and a
 * numeric build id into one integer API version, and isRelatedServer pairs records that share a
 * name but not a UUID.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.ServerStateUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ServerTypeUserType;
import biz.brarorex.pcng.service.attributes.NonModificationAuditable;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

@Entity
@Table(name="tbl_server", indexes = @Index(name="ix_server_modified", columnList = "modified_ticks"))
@NonModificationAuditable(fields={"serverState", "requestedSyncTicks", "modifiedDate"})
public class Server extends AuditableBase {

    // These limits are enforced by truncation in setLocation and setNotes and also size their
    // columns.
    private static final int MAX_LOCATION_LENGTH = 200;
    private static final int MAX_NOTES_LENGTH = 2000;
    private static final long serialVersionUID = -5896036553356758750L;

    private String _uuid;
    private boolean _enabled;
    private boolean _deleted;
    private Date _deletedDate;
    private String _serverName;
    private ServerTypeEnum _serverType;
	private ServerStateEnum _serverState;
	// Location, notes, display name and network address start as empty strings, so an unset value
	// reads as "" rather than null.
	private	String	_location = "";
    private String _notes = "";
	private	int	_majorVersion;
    private int _minorVersion;

    // The only nullable version part; its getter has no column annotation, so it gets the default
    // mapping.
    @Nullable
    private Integer _patchVersion;

    private String _buildId;
    private long _requestedSyncTicks;
	private String _displayName = "";
    // Its getter has no annotations, so under property access it is mapped with default column
    // settings.
    private String _networkAddress = "";

	/** Constructor for use with Hibernate */
    @SuppressWarnings("unused")
    public Server() {
    }

    /** Constructor for creating a new instance */
    public Server(String uuid, String serverName, String displayName,
                  ServerTypeEnum serverType, ServerStateEnum serverState,
                  int majorVer, int minorVer, @Nullable Integer patchVersion, String buildId) {
        // Enabled and deleted are not set here, so a new server starts with both false.
        setUuid(uuid);
        setServerName(serverName);
        setDisplayName(displayName);
        setServerType(serverType);
        setServerState(serverState);
        setMajorVersion(majorVer);
        setMinorVersion(minorVer);
        setPatchVersion(patchVersion);
        setBuildId(buildId);
        // Stamps the modified date last, after every other field has been set.
        updateModified();
    }

    // Ids come from the tbl_sequences row keyed "tbl_server", starting at 1000 with 1000 ids
    // reserved per allocation.
    @Override
    @Id
    @Column(name = "server_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName="sequence_name", pkColumnValue="tbl_server", valueColumnName="sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    @Column(nullable = false)
    public String getUuid() {
        return _uuid;
    }

    public void setUuid(String uuid) {
        _uuid = uuid;
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    // The only date column without a non-null constraint, so it may be null.
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletedDate() {
        return _deletedDate;
    }
    
    public void setDeletedDate(Date deletedDate) {
        _deletedDate = deletedDate;
    }

    @Column(nullable = false)
    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String serverName) {
        _serverName = serverName;
    }

    @Column(nullable = false, length = 10)
    @Type(ServerTypeUserType.class)
    public ServerTypeEnum getServerType() {
        return _serverType;
    }

    public void setServerType(ServerTypeEnum serverType) {
        _serverType = serverType;
    }

    @Column(nullable = false, length = 20)
    @Type(ServerStateUserType.class)
    public ServerStateEnum getServerState() {
        return _serverState;
    }

    public void setServerState(ServerStateEnum serverState) {
        _serverState = serverState;
    }

    @Column(length = MAX_LOCATION_LENGTH)
    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        // A 250-character location keeps its first 200 characters; null stays null.
        _location = StringUtils.left(location, MAX_LOCATION_LENGTH);
    }

    @Column(length = MAX_NOTES_LENGTH)
    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = StringUtils.left(notes, MAX_NOTES_LENGTH);
    }

    @Column(nullable = false)
    public int getMajorVersion() {
    	return _majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
    	_majorVersion = majorVersion;
    }

    @Column(nullable = false)
    public int getMinorVersion() {
    	return _minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
    	_minorVersion = minorVersion;
    }

    @Nullable
    public Integer getPatchVersion() {
        return _patchVersion;
    }

    public void setPatchVersion(@Nullable Integer patchVersion) {
        _patchVersion = patchVersion;
    }

    @Column(nullable = false, length = 20)
    public String getBuildId() {
    	return _buildId;
    }

    public void setBuildId(String buildId) {
    	_buildId = buildId;
    }

    /**
     * Updates the modified-date to the current time.
     */
    public void updateModified() {
        // Uses the system time at the moment of the call, through the base class setter.
        super.setModifiedDate(new Date());
    }

    @Column(name="sync_ticks", nullable = false)
    public long getRequestedSyncTicks() {
        return _requestedSyncTicks;
    }

    public void setRequestedSyncTicks(long syncTicks) {
        _requestedSyncTicks = syncTicks;
    }

    @Column(nullable = false)
    public String getDisplayName() {
    	return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    @Transient
    public String getVerboseName() {
        // The comparison is case-sensitive, so for a display name "Main" and a server name "srv1"
        // the result is "\"Main\" (srv1)".
        if (getServerName().equals(getDisplayName())) {
            return getServerName();
        } else {
            return "\"" + getDisplayName() + "\" (" + getServerName() + ")";
        }
    }

    public String getNetworkAddress() {
        return _networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        _networkAddress = networkAddress;
    }

    /**
     * For debugging/logging
     */
    @Override
    public String toString() {
        // Reflection includes every field in the output, so the result is long.
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    /**
     * Returns the server API version derived from the running application's version.
     */
    public static int getServerAPIVersion() {
        // Reads the running application's version from the ApplicationInfo singleton and applies
        // the same formula as the overload below.
        ApplicationInfo ai = ApplicationInfo.getInstance();
        return getServerAPIVersion(ai.getMajorVersion(), ai.getMinorVersion(), ai.getBuildID());
    }

    public static int getServerAPIVersion(int majv, int minv, String buildId) {
        int buildIdInt = 0;
        try {
            // A non-numeric build id leaves buildIdInt at 0, which gives micro 0.
            buildIdInt = Integer.parseInt(buildId);
        } catch (NumberFormatException e) {}

        int micro = 0;
        // Only version 15.0 gets a nonzero micro value, chosen by checking build thresholds from
        // highest to lowest; for example, build 31890 passes the 31889 check and gets micro 2.
        if (majv == 15 && minv == 0) {
            if (buildIdInt > 31891) {
                micro = 3;
            } else if (buildIdInt > 31889) {
                micro = 2;
            } else if (buildIdInt > 31783) {
                micro = 1;
            }
        }

        // For 15, 0 and build "31890", the result is 150000 + 0 + 2 = 150002; a minor version of
        // 100 or more would run into the major part.
        return majv * 10000 +
               minv * 100 +
               micro;
    }

    @Transient
    public boolean isRelatedServer(final Server server) {
        // Case-insensitive name match but different UUIDs; a record compared with itself or a copy
        // with the same UUID gives false, and a null argument throws a NullPointerException.
        return StringUtils.equalsIgnoreCase(this.getServerName(), server.getServerName()) && // Server name matches
               !StringUtils.equals(this.getUuid(), server.getUuid());                       // UUIDs do not match
    }
}
