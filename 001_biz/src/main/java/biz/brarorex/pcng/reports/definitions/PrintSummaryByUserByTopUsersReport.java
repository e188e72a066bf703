/*
 * Limits the per-user print summary to the users with the most pages, inheriting the parent
 * report's parameters and CSV output. getData fetches every user's totals ordered on total pages,
 * and postProcess keeps only the first rows, up to the count in the configuration key
 * reports.top-x-rows. combineData merges lists from several sources by user name and re-sorts the
 * merged rows by their summed page count.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByUserByTopUsersReport extends PrintSummaryByUserReport {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_user_summary_by_top_users";
    }

    /**
     * Names the summary row fields that combineData sums and averages; avgOfTotalPages and
     * avgOfUsageCost are not summed but rebuilt from the summed totals and job count.
     */
    enum Column {
        userName,
        fullName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalSheets,

        sumOfTotalColorPages,
        department,
        office,
        cardNumber,
        sumOfTotalDuplexPages;
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            // No row limit is applied in the query; the rows are ordered on totalPages, with true
            // in the direction slot, so that postProcess can cut the ordered list.
            @Override
            public Object getData(final DataParams params) {
                // include all data; the top X limit is applied in postProcess
                return getUsageLogManager().getPrintUsageSummaryByUser(getPrintLogFilter(params), "totalPages", true,
                        -1, -1);
            }

            @Override
            protected Object postProcess(Object data, DataParams dataParams) {
                // Iterables.limit throws IllegalArgumentException for a negative configured value,
                // and a value of 0 yields an empty list; copying into a new ArrayList keeps the
                // result a List like the other data this provider returns.
                int maxRows = getConfigManager().getInteger("reports.top-x-rows");
                return Lists.newArrayList(Iterables.limit((List<Object[]>) data, maxRows));
            }

            @Override
            public Object combineData(List<Object> results) {
                // Lists are concatenated, grouped by lower-cased user name, and their pages, cost,
                // jobs, sheets, color and duplex counts summed. The two averages are recomputed
                // from those sums, e.g. 40 pages over 5 jobs gives 8, and the rows are then sorted
                // again on sumOfTotalPages because merging does not keep the order.
                Iterable<Object[]> resultLists = Iterables
                        .concat(results.stream().map(castToList()).collect(Collectors.toList()));
                // @formatter:off
                Iterable<Object[]> aggregated = (Iterable<Object[]>) applyAndTransform(
                        (groupAndAggregate(columnLowerCase(Column.userName),
                                arraySums(
                                        Column.sumOfTotalPages,
                                        Column.sumOfUsageCost,
                                        Column.countOfLog,
                                        Column.sumOfTotalSheets,
                                        Column.sumOfTotalColorPages,
                                        Column.sumOfTotalDuplexPages
                                ))),
                        arrayAvgs(//
                                new Column[] { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                new Column[] { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog })
                ).apply(resultLists);
                // @formatter:on
                return orderingByColumn(Column.sumOfTotalPages, false).sortedCopy(aggregated);
            }
        };
    }
}
