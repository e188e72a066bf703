/*
 * Declares the lookups for scheduled reports: those matching a schedule period, a sorted and paged
 * listing by start index and page size, and a total count.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;

import java.util.List;

public interface ScheduledReportDAO extends DAO {

    public abstract List<ScheduledReport> filteredFind(ReportSchedulePeriod period);
    
    public abstract List<ScheduledReport> findAll(final int startIndex, final int maxResults, String sortField, boolean orderDescending);

    public abstract int count();

}
