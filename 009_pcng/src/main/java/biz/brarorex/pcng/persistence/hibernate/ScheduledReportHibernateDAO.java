/*
 * Loads and counts scheduled reports through HQL built on the persistent class's fully qualified
 * name. filteredFind returns every report for one schedule period, and findAll returns a page
 * filtered by the centralized flag. The order for findAll comes from translateColAlias, and sr.id
 * is appended last, so rows that tie on every sort key still come back in a fixed order. count
 * covers all reports, and countCentralReports only those flagged 'Y'.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.persistence.ScheduledReportDAO;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScheduledReportHibernateDAO extends HibernateDAOBase implements
		ScheduledReportDAO
{
	@Override
	public List<ScheduledReport> filteredFind(final ReportSchedulePeriod schedulePeriod)
	{
		final StringBuilder hql = new StringBuilder();
		final Map<String, Object> params = new HashMap<>();

		hql.append("select sr");
		hql.append(" from " + getPersistentClassName() + " sr");
		hql.append(" where sr.schedulePeriod = :schedulePeriod");

		params.put("schedulePeriod", schedulePeriod);

		final List<ScheduledReport> result = findQuery(hql.toString(), params, -1, -1);
		return result;
	}

	@Override
	public List<ScheduledReport> findAll(final int startIndex,
			final int maxResults, @Nullable final String sortField,
			final boolean sortDescending, boolean isCentralizedReportsMode)
	{
		return doFilteredQuery(startIndex, maxResults, sortField, sortDescending, isCentralizedReportsMode);
	}

	@Override
	public int count()
	{
		final int count = getCountResultFromList(findQuery(
			"select count(*) from " + getPersistentClassName()));
		return count;
	}

	@Override
	public int countCentralReports()
	{
		final StringBuilder hql = new StringBuilder();

		hql.append("select count(*)");
		hql.append(" from ").append(getPersistentClassName()).append(" sr");
		hql.append(" where sr.centralized = 'Y'");

		final int count = getCountResultFromList(findQuery(
			hql.toString()));
		return count;
	}

	private List<ScheduledReport> doFilteredQuery(final int startIndex,
			final int maxResults, @Nullable String sortField,
			final boolean sortDescending, final boolean isCentralizedReportsMode)
	{
		final StringBuilder hql = new StringBuilder();
		final Map<String, Object> params = new HashMap<>();

		hql.append("select sr");
		hql.append(" from " + getPersistentClassName() + " sr");
		// The boolean mode is bound as a parameter here, while countCentralReports compares
		// against the literal 'Y'.
		hql.append(" where sr.centralized = :centralizedMode");
		params.put("centralizedMode", isCentralizedReportsMode);
		// A blank or null sort field falls back to the schedule period order.
		if (StringUtils.isBlank(sortField))
		{
			sortField = "reportSchedulePeriod";
		}
		hql.append(" order by " + translateColAlias(sortField, sortDescending));
		hql.append(", sr.id");

		final List<ScheduledReport> result = findQuery(hql.toString(), params,
			startIndex, maxResults);
		return result;
	}

	/**
	 * Turns a sort column alias into an order list in which the direction applies only to the
	 * first key, and to fileName for recipientsLocation. The later keys break ties. For example,
	 * "reportTitle" descending gives "lower(sr.title) desc, sr.schedulePeriod". An unknown alias
	 * sorts like reportSchedulePeriod. Alias matching ignores case.
	 */
	private String translateColAlias(final String columnAlias,
			final boolean sortDescending)
	{
		String fields = "";
		final String order = sortDescending ? " desc" : " asc";

		if (columnAlias.equalsIgnoreCase("reportTitle"))
		{
			fields = "lower(sr.title)" + order + ", sr.schedulePeriod";
		}
		else if (columnAlias.equalsIgnoreCase("reportExportType"))
		{
			fields = "sr.exportType" + order
				+ ", sr.schedulePeriod, lower(sr.title)";
		}
		else if (columnAlias.equalsIgnoreCase("reportSchedulePeriod"))
		{
			fields = "sr.schedulePeriod" + order + ", sr.title";
		}
		else if (columnAlias.equalsIgnoreCase("recipientsLocation"))
		{
			fields = "sr.rawRecipients " + order + ", sr.fileName" + order
				+ ", sr.schedulePeriod, sr.title";
		}
		else
		{
			fields = "sr.schedulePeriod" + order + ", sr.title";
		}

		return fields;
	}

	@Override
	public Class<ScheduledReport> getPersistentClass()
	{
		return ScheduledReport.class;
	}

	@Override
	protected String getPersistentClassName()
	{
		return getPersistentClass().getName();
	}


}
