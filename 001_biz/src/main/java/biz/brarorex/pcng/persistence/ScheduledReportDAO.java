/*
 * Scheduled report persistence on the filterable DAO, with lookup by schedule period and a sorted,
 * paged listing.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.ScheduledReportFilter;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;

import java.util.List;

import javax.annotation.Nullable;

public interface ScheduledReportDAO extends FilterableDAO<ScheduledReport, ScheduledReportFilter> {

	List<ScheduledReport> filteredFind(ReportSchedulePeriod period);
	/**
	 * Only sortParam may be null; includeDeleted decides whether deleted reports join the page.
	 */
	List<ScheduledReport> findAll(int rowStart, int rowsPerPage,
			@Nullable String sortParam, boolean ascending, boolean includeDeleted);

}
