/*
 * Adds to the filterable DAO one refund query returning Object[] rows; unlike similar queries, no
 * argument here is @Nullable.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;

import java.util.List;

public interface RefundRequestDAO extends FilterableDAO<RefundRequest, RefundRequestFilter> {

    List<Object[]> getRefundRequests(RefundRequestFilter filter, String orderBy, boolean ascending, int firstResult, int maxResults);

}
