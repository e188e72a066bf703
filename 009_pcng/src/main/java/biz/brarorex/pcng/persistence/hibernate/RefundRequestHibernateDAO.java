/*
 * Queries refund requests by joining each printer usage log to its refund request and filtering on
 * request dates, status, printer, server and user names. Both the count and the paged list go
 * through doFilteredQuery, which builds the where clause and parameter map, adds an optional order
 * clause, and runs the HQL. Each list row pairs the usage log with its refund request. Saving and
 * loading by id go straight to the base DAO.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.persistence.RefundRequestDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefundRequestHibernateDAO extends HibernateDAOBase implements RefundRequestDAO
{
	private static final Log logger = LogFactory.getLog(RefundRequestHibernateDAO.class);

	@Override
	public Class<? extends Domain> getPersistentClass()
	{
		return RefundRequest.class;
	}

	@Override
	public RefundRequest getRefundRequestById(final long requestId)
	{
		return (RefundRequest) getObjectById(requestId);
	}

	@Override
	public int countRefundRequests(final RefundRequestFilter filter)
	{
		// Passes no sort field, so the count query gets no order clause.
		final List result = doFilteredQuery("select count(*)", filter, null, true,
			0, 0);
		return getCountResultFromList(result);
	}

	@Override
	public List<Object[]> getRefundRequests(final RefundRequestFilter f,
			final String sortField, final boolean sortDescending,
			final int startIndex, final int maxResults)
	{
		// Each element is an Object[] whose index 0 is the usage log and index 1 is the refund
		// request, following the select clause.
		return doFilteredQuery("select log, rr", f, sortField, sortDescending,
			startIndex, maxResults);
	}

	private List doFilteredQuery(final String selectClause,
			final RefundRequestFilter filter, final String sortFieldName,
			final boolean sortDescending, final int startIndex, final int maxResults)
	{
		final StringBuilder hql = new StringBuilder();
		final StringBuilder where = new StringBuilder();
		final Map<String, Object> params = new HashMap<>();

		hql.append(selectClause);
		hql.append(" from ");
		hql.append("PrinterUsageLog log ");
		// The inner join means only usage logs that have a refund request are returned or counted.
		hql.append(" join log.refundRequest as rr");

		// A null filter leaves the where clause empty, so every refund request matches. Each
		// filter field is applied only when it is non-null, and the name values are lowercased
		// before binding.
		if (filter != null)
		{
			if (filter.getMinRequestDate() != null)
			{
				appendWhereClause(where, "rr.requestDate >= :minDate");
				params.put("minDate", filter.getMinRequestDate());
			}
			if (filter.getMaxRequestDate() != null)
			{
				appendWhereClause(where, "rr.requestDate <= :maxDate");
				params.put("maxDate", filter.getMaxRequestDate());
			}

			if (filter.getRefundStatus() != null)
			{
				appendWhereClause(where, "rr.status = :refundStatus");
				params.put("refundStatus", filter.getRefundStatus());
			}
			if (filter.getPrinterName() != null)
			{
				appendWhereClause(where, "log.printer.printerName LIKE :printerName");
				params.put("printerName", filter.getPrinterName().toLowerCase());
			}
			if (filter.getServerName() != null)
			{
				appendWhereClause(where, "log.printer.serverName LIKE :serverName");
				params.put("serverName", filter.getServerName().toLowerCase());
			}

			if (filter.getRequestUserName() != null)
			{
				appendWhereClause(where, "rr.requestUser.userName LIKE :requestUser");
				params.put("requestUser", filter.getRequestUserName().toLowerCase());
			}

			if (filter.getResponseUserName() != null)
			{
				appendWhereClause(where, "rr.responseUsername LIKE :responseUser");
				params.put("responseUser", filter.getResponseUserName().toLowerCase());
			}
		}

		hql.append(where.toString());

		// A blank sort field adds no order clause. Sorting by userName orders on the usage log's
		// user, and any other field orders on the refund request.
		if (StringUtils.isNotBlank(sortFieldName))
		{
			if (sortFieldName.equalsIgnoreCase("userName"))
			{
				hql.append(buildOrderClause("log.usedByUser", sortFieldName,
					sortDescending));
			}
			else
			{
				hql.append(buildOrderClause("rr", sortFieldName, sortDescending));
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("HQL: " + hql.toString());
		}

		return findQuery(hql.toString(), params, startIndex, maxResults);
	}

	@Override
	public void saveRefundRequest(final RefundRequest request)
	{
		saveObject(request);
	}
}
