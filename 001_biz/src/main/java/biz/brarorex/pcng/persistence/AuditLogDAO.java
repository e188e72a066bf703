package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The interface specifies and documents how to access AuditLog data. The access methods are tailored
 * to PaperCut specific data access and do not relate to generic data access (e.g. findById). The
 * underlying implementation should include some form of data caching mechanism to minimise load on
 * the database, but still make the data changes effective instantaneously.
 */
public interface AuditLogDAO extends FilterableDAO<AuditLogEntry, AuditLogFilter> {
  /** Find all entries. */
  List<AuditLogEntry> find();

  /**
   * Perform the audit log query using the entity and entity operations and the constraints
   * specified.
   *
   * @param filter The filter to apply.
   * @param orderBy The field to order the result by.
   * @param ascending True if should be in ascending order otherwise false for descending order.
   * @param firstResult The index of the first page.
   * @param maxResults The number of results to return.
   * @return The results of the audit log query.
   */
  List<AuditLogEntry> doFilteredQuery(
      AuditLogFilter filter,
      @Nullable String orderBy,
      boolean ascending,
      int firstResult,
      int maxResults);
}
