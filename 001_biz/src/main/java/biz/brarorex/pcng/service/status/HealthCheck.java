/*
 * Holds the outcome of one health check: an id, a description shown as the comment, a healthy
 * flag, a critical flag, and an optional message and exception. Instances are made only through
 * the static healthy and unhealthy factories, which log the result at debug level. The status
 * string is always derived from the healthy flag, and JSON output omits null fields and the two
 * boolean flags.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.Status;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the result of a health check.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HealthCheck implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheck.class);
    private static final long serialVersionUID = -9189290212540213043L;
    private final String id;
    private final String status;
    private final String comment;
    private final boolean healthy;
    private final boolean critical;
    @Nullable
    private final String message;
    @Nullable
    private final Throwable exception;

    private HealthCheck(final String id, final String description, final boolean healthy) {
        this.id = id;
        this.comment = description;
        // A status string is derived here, not passed in, so it cannot disagree with the healthy
        // flag: true gives "OK" and false gives "ERROR".
        this.status = healthStatus(healthy);
        this.healthy = healthy;
        // A healthy result is never critical and has no message or exception.
        this.critical = false;
        this.message = null;
        this.exception = null;
    }

    private HealthCheck(final String id, final String description, final boolean healthy, final boolean critical, @Nullable final String message, @Nullable final Throwable exception) {
        this.id = id;
        this.comment = description;
        this.status = healthStatus(healthy);
        this.healthy = healthy;
        this.critical = critical;
        this.message = message;
        this.exception = exception;
    }

    private static String healthStatus(final boolean healthy) {
        return healthy ? Status.StatusType.OK.name() : Status.StatusType.ERROR.name();
    }

    public static HealthCheck healthy(final String id, final String description) {
        logger.debug("Health check of '{}' => HEALTHY", id);
        return new HealthCheck(id, description, true);
    }

    public static HealthCheck unhealthy(final String id, final String description, final Throwable exception, final boolean critical) {
        // Supplies a default message made from the id. For example, id "license" gives "license
        // health check failed".
        return unhealthy(id, description, id + " health check failed", exception, critical);
    }

    public static HealthCheck unhealthy(final String id, final String description, final String message, final Throwable exception, final boolean critical) {
        // String.valueOf makes a null exception log as "null" instead of failing.
        logger.debug("Health check of '{}' => UNHEALTHY: {} - {}", id, message, String.valueOf(exception));
        return new HealthCheck(id, description, false, critical, message, exception);
    }

    public String getStatus() {
        return this.status;
    }

    @JsonIgnore
    public boolean isHealthy() {
        return this.healthy;
    }

    @JsonIgnore
    public boolean isCritical() {
        return this.critical;
    }

    @Nullable
    public String getMessage() {
        return this.message;
    }

    @Nullable
    public Throwable getException() {
        return this.exception;
    }

    public String getComment() {
        return this.comment;
    }

    @Override
    public String toString() {
        // Null message and exception are left out. For example, a healthy check with id "devices"
        // prints as HealthCheck{devices:OK}.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .addValue(String.format("%s:%s", this.id, getStatus()))
                .add("message", this.message)
                .add("exception", this.exception)
                .toString();
    }

}
