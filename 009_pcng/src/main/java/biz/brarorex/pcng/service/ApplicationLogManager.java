package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationLogEntry;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Manager interface for the Application Log:
 *
 * Manages the logging and retrieving of log messages produced by application code.
 * <ul>
 * <li>Allows callers to log messages.
 * <li>Allows the caller to view and search for log entries.
 * </ul>
 */

public interface ApplicationLogManager {

    /**
     * Log a raw entry.
     *
     * @param trackName
     * @param level
     * @param message
     */
    public void logRaw(@Nullable final String trackName, final ApplicationLogLevelEnum level, final String message);

    /**
     * Convenience method.
     */
    public void log(final Class<? extends Object> classObj, final ApplicationLogLevelEnum level, final String message, final String... detailsArr);

    /**
     * Convenience method.
     */
    public void logInfo(final Class<? extends Object> classObj, final String message, final String... detailsArr);

    /**
     * Convenience method.
     */
    public void logWarn(final Class<? extends Object> classObj, final String message, final String... detailsArr);

    /**
     * Convenience method.
     */
    public void logError(final Class<? extends Object> classObj, final String message, final String... detailsArr);

    /**
     * Retrieves application log entries filtered and paged as required.
     *
     * @see #log(Class, ApplicationLogLevelEnum, String, String...)
     */
    public List<ApplicationLogEntry> findLogEntries(final String classCriterion, final ApplicationLogLevelEnum levelCriterion, final Date startTimeCriterion, final
    Date endTimeCriterion, final String messageCriterion, final String detailsCriterion, final boolean isAscending, final int startRow, final int maxRows);

    /*
     * Counts application log entries filtered as required.
     */
    public int countLogEntries(final String classCriterion, final ApplicationLogLevelEnum levelCriterion, final Date startTimeCriterion, final Date
            endTimeCriterion, final String messageCriterion);
}
