package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The count takes the same filter as the detail query, so offset and limit pages can be sized for
 * one filter.
 */
public interface AuditLogManager {

    /**
     * Returns a list of audit event details.
     *
     * @param filter         the filter for the query
     * @param sortField      the sort field (optional; or <code>null</code>)
     * @param ascendingOrder whether the sort order should be ascending
     * @param offset         the subset offset
     * @param limit          the subset limit
     * @return a list of audit event details
     */
    public List<AuditLogEntry> getAuditLogDetails(AuditLogFilter filter,
                                                  @Nullable String sortField,
                                                  boolean ascendingOrder,
                                                  int offset,
                                                  int limit);

    /**
     * Returns the number of audit log entries matching the filter.
     *
     * @param filter the filter for the query
     * @return the number of matching audit log entries
     */
    public int getAuditLogResultRowCount(AuditLogFilter filter);
}
