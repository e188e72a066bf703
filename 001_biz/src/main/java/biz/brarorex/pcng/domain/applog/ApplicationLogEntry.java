/*
 * Immutable value object for one application log record: id, timestamp, server name, level and
 * message. The four-argument constructor sets the id to 0. Equality and hashing leave the id out,
 * so an entry built for saving equals a stored entry with the same content. The Date is kept and
 * returned as the same object it was given.
 */
package biz.brarorex.pcng.domain.applog;

import com.google.common.base.MoreObjects;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.Objects;

public class ApplicationLogEntry {
    private final long id;
    private final Date logDate;
    private final String serverName;
    private final ApplicationLogLevelEnum logLevel;
    private final String message;

    public ApplicationLogEntry(final Date logDate, final String serverName, final ApplicationLogLevelEnum logLevel, final String message) {
        this(0L, logDate, serverName, logLevel, message);
    }

    public ApplicationLogEntry(final long id, final Date logDate, final String serverName, final ApplicationLogLevelEnum logLevel, final String message) {
        this.id = id;
        this.logDate = logDate;
        this.serverName = serverName;
        this.logLevel = logLevel;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public Date getLogDate() {
        return logDate;
    }

    public String getServerName() {
        return serverName;
    }

    public ApplicationLogLevelEnum getLogLevel() {
        return logLevel;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationLogEntry that)) {
            return false;
        }

        // The id is not compared, which keeps equals consistent with hashCode below, since
        // hashCode also omits it. Two rows with different ids but identical content are equal.
        return Objects.equals(this.logDate, that.logDate) &&
                Objects.equals(this.serverName, that.serverName) &&
                Objects.equals(this.logLevel, that.logLevel) &&
                Objects.equals(this.message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(logDate, serverName, logLevel, message);
    }

    @Override
    public String toString() {
        // Includes the id although equals ignores it, so two equal entries can print differently.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("logDate", logDate)
                .add("serverName", serverName)
                .add("logLevel", logLevel)
                .add("message", message)
                .toString();
    }
}
