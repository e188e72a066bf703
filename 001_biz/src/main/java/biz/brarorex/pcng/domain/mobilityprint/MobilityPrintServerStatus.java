/*
 * Holds an immutable snapshot of one MobilityPrint server's reported state: its status, name,
 * version, admin link, printer and job counts, and an optional last-used time. The constructor
 * checks the four reference fields before assigning anything. The only way to change the status is
 * `withStatus`, which builds a new copy, while equality, hashing and string output all cover the
 * same seven fields.
 */
package biz.brarorex.pcng.domain.mobilityprint;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A class to store some arbitrary information we want to keep track of for each MobilityPrint server.
 */
public final class MobilityPrintServerStatus {

    private final Status status;

    private final String serverName;

    private final String version;

    private final String adminLink;

    /**
     * The two counts are boxed into `Long` from `long` constructor parameters, so they are never
     * null and their getters can unbox them without a null check.
     */
    private final Long publishedPrinters;

    private final Long jobsProcessed;

    /**
     * This is the only field allowed to be null; `getLastUsed` exposes it as an `Optional` instead
     * of returning null.
     */
    private final Instant lastUsed;

    /**
     * An enum for capturing the current status of the MobilityPrint server.
     */
    public enum Status {
        OK,
        ERROR,
        WARNING,
        OFFLINE
    }

    public MobilityPrintServerStatus(String serverName, Status status, String version, String adminLink,
                                     long publishedPrinters, long jobsProcessed, @Nullable Instant lastUsed) {
        // Validation runs before any field is set, so a null among the four checked arguments
        // throws `IllegalArgumentException` and no object is created.
        validate(serverName, status, version, adminLink);
        this.serverName = serverName;
        this.status = status;
        this.version = version;
        this.adminLink = adminLink;
        this.publishedPrinters = publishedPrinters;
        this.jobsProcessed = jobsProcessed;
        this.lastUsed = lastUsed;
    }

    /**
     * Every other field is copied unchanged, and the new object passes through the same
     * constructor check, so `withStatus(null)` throws instead of returning a copy with no status.
     */
    public MobilityPrintServerStatus withStatus(Status newStatus) {
        return new MobilityPrintServerStatus(this.serverName, newStatus, this.version, this.adminLink,
                this.publishedPrinters, this.jobsProcessed, this.lastUsed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobilityPrintServerStatus that = (MobilityPrintServerStatus) o;

        // All seven fields take part here and in `hashCode`, so two snapshots that differ only in
        // `lastUsed` are not equal.
        return new EqualsBuilder()
                .append(publishedPrinters, that.publishedPrinters)
                .append(jobsProcessed, that.jobsProcessed)
                .append(lastUsed, that.lastUsed)
                .append(status, that.status)
                .append(serverName, that.serverName)
                .append(version, that.version)
                .append(adminLink, that.adminLink)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(status)
                .append(serverName)
                .append(version)
                .append(adminLink)
                .append(publishedPrinters)
                .append(jobsProcessed)
                .append(lastUsed)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("status", status)
                .append("serverName", serverName)
                .append("version", version)
                .append("adminLink", adminLink)
                .append("publishedPrinters", publishedPrinters)
                .append("jobsProcessed", jobsProcessed)
                .append("lastUsed", lastUsed)
                .toString();
    }

    public Status getStatus() {
        return status;
    }

    public String getServerName() {
        return serverName;
    }

    public String getVersion() {
        return version;
    }

    public String getAdminLink() {
        return adminLink;
    }

    public long getPublishedPrinters() {
        return publishedPrinters;
    }

    public long getJobsProcessed() {
        return jobsProcessed;
    }

    public Optional<Instant> getLastUsed() {
        return Optional.ofNullable(lastUsed);
    }

    private void validate(String serverName, Status status, String version, String adminLink) {
        // Only these four are checked; the counts can't be null, and `lastUsed` is deliberately
        // allowed to be null, as its `@Nullable` marks.
        if (serverName != null && status != null && version != null && adminLink != null) {
            return;
        }

        throw new IllegalArgumentException("serverName, status, version, adminLink fields cannot be null");

    }
}
