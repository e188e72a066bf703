/*
 * JPA entity that stores one application log entry per row of tbl_application_log, and converts
 * between that row and the ApplicationLogEntry domain object. of copies a domain entry's date,
 * server name, level, message and id into a new entity. domainObject builds a new domain entry
 * from the entity's fields, so conversion runs in both directions through the Persisted interface.
 * Messages are cut to 2000 characters on every set, matching the column length. The level is
 * stored through a custom Hibernate user type in a 20-character column. The table is indexed on
 * log date and level.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.persistence.hibernate.types.ApplicationLogLevelUserType;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "tbl_application_log", indexes = {
    @Index(name = "ix_application_log_date", columnList = "log_date"),
    @Index(name = "ix_application_log_level", columnList = "log_level")
})
public class PersistedApplicationLogEntry extends DomainBase implements Persisted<ApplicationLogEntry> {

    // Used both as the column length and as the truncation limit in setMessage, so the two values
    // stay in step.
    private static final int MAX_MESSAGE_LENGTH = 2000;
    private static final long serialVersionUID = 8440187334732479780L;

    private Date _logDate;
    // Starts as an empty string rather than null for entities built with the no-argument
    // constructor.
    private String _serverName = "";
    private ApplicationLogLevelEnum _logLevel;
    private String _message;

    // No-argument constructor that JPA needs in order to instantiate rows loaded from the
    // database.
    public PersistedApplicationLogEntry() {
    }

    // Package-private; it routes every value through the setters, so a message passed here is
    // truncated as well.
    PersistedApplicationLogEntry(Date logTime, String serverName, ApplicationLogLevelEnum entryLevel, String message) {
        setLogDate(logTime);
        setServerName(serverName);
        setLogLevel(entryLevel);
        setMessage(message);
    }

    public static PersistedApplicationLogEntry of(final ApplicationLogEntry entry) {
        PersistedApplicationLogEntry persistedApplicationLogEntry = new PersistedApplicationLogEntry(entry.getLogDate(), entry.getServerName(), entry.getLogLevel(), entry.getMessage());
        // The id is set after construction because the constructor has no id parameter; this keeps
        // the entity's identity equal to that of the source entry.
        persistedApplicationLogEntry.setId(entry.getId());
        return persistedApplicationLogEntry;
    }

    // Table generator keyed tbl_application_log in tbl_sequences; allocationSize 1000 reserves ids
    // in blocks of 1000, starting from a counter value of 1000.
    @Override
    @Id
    @Column(name = "application_log_id")
    @GeneratedValue(strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_application_log",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000
    )
    public long getId() {
        return super.getId();
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    public Date getLogDate() {
        return _logDate;
    }

    public void setLogDate(Date entryTime) {
        this._logDate = entryTime;
    }

    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String serverName) {
        this._serverName = serverName;
    }

    // The level enum is converted to and from its column value by ApplicationLogLevelUserType,
    // within a 20-character limit.
    @Column(nullable = false, length = 20)
    @Type(ApplicationLogLevelUserType.class)
    public ApplicationLogLevelEnum getLogLevel() {
        return _logLevel;
    }

    public void setLogLevel(ApplicationLogLevelEnum entryLevel) {
        this._logLevel = entryLevel;
    }

    @Column(nullable = false, length = MAX_MESSAGE_LENGTH)
    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        // StringUtils.left keeps at most the first 2000 characters and returns null for null; e.g.
        // a 2500-character message keeps its first 2000, while shorter text is stored unchanged.
        this._message = StringUtils.left(message, MAX_MESSAGE_LENGTH);
    }

    @Override
    public String toString() {
        // Server name is not included in the string form.
        return createToStringBuilder()
                .append("id", getId())
                .append("entryTime", getLogDate())
                .append("entryLevel", getLogLevel())
                .append("message", getMessage())
                .toString();
    }

    @Override
    public ApplicationLogEntry domainObject() {
        // Builds a new domain entry on each call, carrying the message as already truncated by the
        // setter.
        return new ApplicationLogEntry(getId(), getLogDate(), getServerName(), getLogLevel(), getMessage());
    }
}
