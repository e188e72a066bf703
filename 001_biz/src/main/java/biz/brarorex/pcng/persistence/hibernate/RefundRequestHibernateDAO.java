/*
 * Lists refund requests together with the usage logs they belong to. doFilteredQuery builds the
 * HQL step by step: the caller's select clause, an inner join from PrinterUsageLog to its refund
 * request, one WHERE condition with a named parameter for each filter value that is set, and an
 * optional ORDER BY. The text and parameters then go to the base findQuery. getRefundRequests uses
 * it to return rows that pair each log with its refund request.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.persistence.RefundRequestDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("refundRequestDAO")
public class RefundRequestHibernateDAO extends FilterableHibernateDAOBase<RefundRequest, RefundRequestFilter> 
        implements RefundRequestDAO{

    private static final Logger logger = LoggerFactory.getLogger(RefundRequestHibernateDAO.class);
    
    public RefundRequestHibernateDAO() {
        super(RefundRequest.class);
    }
    
    @Override
    public List<Object[]> getRefundRequests(RefundRequestFilter f, String sortField,
            boolean sortDescending, int startIndex, int maxResults) {
        
        // Each Object[] row holds the PrinterUsageLog first and the RefundRequest second, in the
        // order of "select log, rr".
        return doFilteredQuery(Object[].class, "select log, rr", f, sortField, sortDescending, 
                startIndex, maxResults, null);
    }
    
    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz, final String selectClause, 
            final RefundRequestFilter filter, 
            @Nullable final String sortField, final boolean sortDescending, final int startIndex, final int maxResults,
            @Nullable final String hqlExtra) {
        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        
        Map<String, Object> params = new HashMap<>();
        hql.append(selectClause);
        // Because this is an inner join, usage logs without a refund request never appear in the
        // results.
        hql.append(" from PrinterUsageLog log ");
        hql.append(" join log.refundRequest as rr");
        // A null filter adds no conditions, so every log that has a refund request matches. Within
        // a filter, each non-null field adds one condition joined by AND through
        // appendWhereClause.
        if (filter != null) {
            if (filter.getMinRequestDate() != null) {
                appendWhereClause(where, "rr.requestDate >= :minDate");
                params.put("minDate", filter.getMinRequestDate());
            }
            if (filter.getMaxRequestDate() != null) {
                appendWhereClause(where, "rr.requestDate <= :maxDate");
                params.put("maxDate", filter.getMaxRequestDate());
            }
            if (filter.getRefundStatus() != null) {
                appendWhereClause(where, "rr.status = :refundStatus");
                params.put("refundStatus", filter.getRefundStatus());
            }
            if (filter.getPrinterName() != null) {
                appendWhereClause(where, "log.printer.printerName LIKE :printerName");
                // Name values are lowercased and bound into LIKE, so any wildcard characters they
                // contain take effect. The columns themselves are compared without conversion.
                params.put("printerName", filter.getPrinterName().toLowerCase());
            }
            if (filter.getServerName() != null) {
                appendWhereClause(where, "log.printer.serverName LIKE :serverName");
                params.put("serverName", filter.getServerName().toLowerCase());
            }
            if (filter.getRequestUserName() != null) {
                appendWhereClause(where, "rr.requestUser.userName LIKE :requestUser");
                params.put("requestUser", filter.getRequestUserName().toLowerCase());
            }
            if (filter.getResponseUserName() != null) {
                appendWhereClause(where, "rr.responseUsername LIKE :responseUser");
                params.put("responseUser", filter.getResponseUserName().toLowerCase());
            }
        }
        hql.append(where);
        if (StringUtils.isNotBlank(sortField)) {
            // "userName", in any letter case, sorts on the log's usedByUser, so a descending sort
            // gives " order by log.usedByUser.userName desc". Every other field is prefixed with
            // "rr", and buildOrderClause throws IllegalArgumentException for anything that is not
            // a dotted identifier path.
            if ("userName".equalsIgnoreCase(sortField)) {
                hql.append(buildOrderClause("log.usedByUser", sortField, sortDescending));
            } else {
                hql.append(buildOrderClause("rr", sortField, sortDescending));
            }
        }
        logger.debug("HQL: {}", hql);
        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }
    
}
