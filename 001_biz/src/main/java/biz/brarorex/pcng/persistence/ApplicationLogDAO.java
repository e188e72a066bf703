package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.ApplicationLogFilter;
import biz.brarorex.pcng.domain.PersistedApplicationLogEntry;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The interface specifies and documents how to access ApplicationLog data. The access methods are
 * tailored to PaperCut specific data access and do not relate to generic data access (e.g.
 * findById).
 */
public interface ApplicationLogDAO
    extends FilterableDAO<PersistedApplicationLogEntry, ApplicationLogFilter> {

  /**
   * Find all entries that match the given criteria.
   *
   * @param mask The filter name.
   * @param level The entry level to filter by.
   * @param startTime The entries on or after this date.
   * @param endTime The entries on or before this date.
   * @param source The entry source to filter by.
   * @param message The entry message to filter by.
   * @param ascending True if should be in ascending order otherwise false for descending order.
   * @param firstResult The index of the first page.
   * @param maxResult The number of results to return.
   * @return The filtered list of log entries.
   */
  List<PersistedApplicationLogEntry> filteredFind(
      @Nullable String mask,
      @Nullable ApplicationLogLevelEnum level,
      @Nullable Date startTime,
      @Nullable Date endTime,
      @Nullable String source,
      @Nullable String message,
      boolean ascending,
      int firstResult,
      int maxResult);
}
