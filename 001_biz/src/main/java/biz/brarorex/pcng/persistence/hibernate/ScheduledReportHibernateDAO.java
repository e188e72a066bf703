/*
 * Queries scheduled reports through Hibernate, with an optional filter on centralized mode and
 * schedule period. filteredFind and findAll each build a filter holding one of the two criteria
 * and pass it to doFilteredQuery. That method assembles the HQL, picks an ordering and hands the
 * query and its parameters to findQuery. No deleted flag is checked, so every stored scheduled
 * report can match.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.ScheduledReportFilter;
import biz.brarorex.pcng.persistence.ScheduledReportDAO;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("scheduledReportDAO")
public class ScheduledReportHibernateDAO extends FilterableHibernateDAOBase<ScheduledReport, ScheduledReportFilter> implements ScheduledReportDAO {

    public ScheduledReportHibernateDAO() {
        super(ScheduledReport.class);
    }

    @Override
    public List<ScheduledReport> filteredFind(final ReportSchedulePeriod schedulePeriod) {

        // The null first argument leaves centralized mode open, so reports of both modes for this
        // period are returned.
        final ScheduledReportFilter filter = new ScheduledReportFilter(null, schedulePeriod);
        return this.doFilteredQuery(ScheduledReport.class, "select sr", filter, null, false, -1, -1, null);
    }

    @Override
    public List<ScheduledReport> findAll(final int startIndex, final int maxResults, @Nullable final String sortField, final boolean sortDescending,
                                         final boolean isCentralizedReportsMode) {
        // Only centralized mode is constrained; the schedule period is left open.
        return this.doFilteredQuery(ScheduledReport.class, "select sr", new ScheduledReportFilter(isCentralizedReportsMode, null), sortField,
                sortDescending, startIndex, maxResults, null);
    }

    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz, final String selectClause, @Nullable final ScheduledReportFilter filter,
                                          @Nullable String sortField, final boolean sortDescending, final int startIndex, final int maxResults,
                                          @Nullable final String hqlExtra) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();
        hql.append(selectClause);
        hql.append(" from ").append(domainClass.getName()).append(" sr");

        if (filter != null) {
            // "1=1" lets each optional condition begin with "and" whichever ones are present. With
            // a null filter, no where clause is added at all.
            hql.append(" where 1=1");
            if (filter.isCentralizedReportsMode() != null) {
                hql.append(" and sr.centralized = :centralizedMode");
                params.put("centralizedMode", filter.isCentralizedReportsMode());
            }

            if (filter.getSchedulePeriod() != null) {
                hql.append(" and sr.schedulePeriod = :schedulePeriod");
                params.put("schedulePeriod", filter.getSchedulePeriod());
            }

        }

        // Ordering is skipped only for the exact select clause "select count(*)", ignoring case;
        // any other clause gets an ORDER BY. A blank sort field falls back to schedule period
        // order. sr.id goes last, so rows that tie on every other sort column still come back in a
        // fixed order for paging.
        if (!"select count(*)".equalsIgnoreCase(selectClause)) {
            if (StringUtils.isBlank(sortField)) {
                sortField = "reportSchedulePeriod";
            }
            hql.append(" order by ").append(translateColAlias(sortField, sortDescending));
            // secondary sort on id
            hql.append(", sr.id");
        }
        return this.findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Maps a column alias to ORDER BY terms. Only the leading term takes the direction, except for
     * recipientsLocation, where both rawRecipients and fileName do. For example, "reportTitle"
     * descending gives "lower(sr.title) desc, sr.schedulePeriod". Unknown aliases sort like
     * reportSchedulePeriod.
     */
    private String translateColAlias(final String columnAlias, final boolean sortDescending) {
        String fields = "";
        final String order = sortDescending ? " desc" : " asc";
        if (columnAlias.equalsIgnoreCase("reportTitle")) {
            fields = "lower(sr.title)" + order + ", sr.schedulePeriod";
        } else if (columnAlias.equalsIgnoreCase("reportExportType")) {
            fields = "sr.exportType" + order + ", sr.schedulePeriod, lower(sr.title)";
        } else if (columnAlias.equalsIgnoreCase("reportSchedulePeriod")) {
            fields = "sr.schedulePeriod" + order + ", sr.title";
        } else if (columnAlias.equalsIgnoreCase("recipientsLocation")) {
            fields = "sr.rawRecipients " + order + ", sr.fileName" + order + ", sr.schedulePeriod, sr.title";
        } else {
            fields = "sr.schedulePeriod" + order + ", sr.title";
        }

        return fields;
    }

}
