package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.Status;

/**
 * An interface for objects that report internal health and status of this application.
 * Implementations should take care to limit the time they take to complete as they may be queried
 * by an external system concerned with uptime.
 *
 * @param <T> the type of structure to serialize and send in response.
 */
public interface Reporter<T extends Status> {

    /**
     * Get a report from this Reporter.
     *
     * @return a value object that will be serialised to JSON and included in an HTTP response.
     */
    T getStatus();

    /**
     * Get the selector for this reporter. The selector should be a url-friendly string identifying
     * this reporter.
     *
     * @return an url-friendly string.
     */
    String getSelector();

    /**
     * Get a more detailed report from this Reporter. Defaults to getStatus.
     *
     * @return a value object that will be serialised to JSON and included in an HTTP response.
     */
    default T getDetailedStatus() {
        // A reporter that overrides only getStatus serves the same object for both endpoints.
        return getStatus();
    }

    /**
     * Does this reporter require a connection to the database? Return false if connecting to the
     * database would make this reporter report health incorrectly. Otherwise, return true.
     *
     * @return true if this reporter needs a database connection, false otherwise.
     */
    boolean requiresDatabaseConnection();

    /**
     * Get a {@link HealthCheck} report from this Reporter. Implementations should use one of the
     * factory methods, {@link HealthCheck#healthy} and {@link HealthCheck#unhealthy} to create the
     * report (prioritising {@link HealthCheck#unhealthy} over {@link HealthCheck#healthy} where the
     * result is ambiguous).
     *
     * @return a value object that will be serialised to JSON and included in an HTTP response.
     */
    HealthCheck healthCheck();

    /**
     * Create a healthy {@link HealthCheck} object with this reporter's selector and the
     * supplied description.
     *
     * @param description the description of this health check.
     *
     * @return a HealthCheck object, see {@link HealthCheck#healthy}.
     */
    default HealthCheck healthy(String description) {
        // The selector always comes from getSelector, so every check is tagged with the reporter's
        // URL selector.
        return HealthCheck.healthy(getSelector(), description);
    }

    /**
     * Create an unhealthy {@link HealthCheck} object with this reporter's selector and the
     * supplied description. Implementations may provide a description without
     * providing the exception that might have caused the failure.
     *
     * @param description the description of this health check.
     * @param exception the exception that caused the failure, may be null.
     * @param critical if true this health check is deemed critical to the operation of the application server.
     *
     * @return a HealthCheck object, see {@link HealthCheck#unhealthy}.
     */
    default HealthCheck unhealthy(String description, Exception exception, boolean critical) {
        // Same as the four-argument form, but with no explanatory message.
        return HealthCheck.unhealthy(getSelector(), description, exception, critical);
    }

    /**
     * Create an unhealthy {@link HealthCheck} object with this reporter's selector, the
     * supplied description and explanatory message. Implementations may provide details without
     * providing the exception that might have caused the failure.
     *
     * @param message an explanation of why this HealthCheck is unhealthy.
     * @param description the description of this health check.
     * @param exception the exception that caused the failure, may be null.
     * @param critical if true this health check is deemed critical to the operation of the application server.
     *
     * @return a HealthCheck object, see {@link HealthCheck#unhealthy}.
     */
    default HealthCheck unhealthy(String message, String description, Exception exception, boolean critical) {
        // The message comes first here but is passed after the description to
        // HealthCheck.unhealthy. Keep this order when calling it, because both parameters are
        // strings and a swap would not be caught by the compiler.
        return HealthCheck.unhealthy(getSelector(), description, message, exception, critical);
    }

}
