package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;

import com.papercut.server.lang.service.ApplicationLog;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Adds searching on top of ApplicationLog. Every filter may be null. Offset and limit select one
 * slice of the sorted result, so paging callers must keep the filters and sort order the same
 * between calls.
 */
public interface ApplicationLogManager extends ApplicationLog {

    /**
     * Returns a list of application log entries.
     *
     * @param text      the text to search for (optional; or <code>null</code>)
     * @param level     the log level (optional; or <code>null</code>)
     * @param startDate the start date of the search range (optional; or <code>null</code>)
     * @param endDate   the end date of the search range (optional; or <code>null</code>)
     * @param source    the source (optional; or <code>null</code>)
     * @param thread    the thread (optional; or <code>null</code>)
     * @param ascending whether the sort order should be ascending
     * @param offset    the subset offset
     * @param limit     the subset limit
     * @return a list of application log entries
     */
    List<ApplicationLogEntry> findLogEntries(@Nullable String text,
                                             @Nullable ApplicationLogLevelEnum level,
                                             @Nullable Date startDate,
                                             @Nullable Date endDate,
                                             @Nullable String source,
                                             @Nullable String thread,
                                             boolean ascending,
                                             int offset,
                                             int limit);
}
