/*
 * Per-user print summary that keeps only the heaviest users. Every matching user is fetched sorted
 * by total pages, and postProcess trims each result to the configured top-X count. combineData
 * then merges rows from several results by user name and puts them back in total-pages order.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class PrintSummaryByUserByTopUsersReport extends PrintSummaryByUserReport {
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X;
    }

    /**
     * Constants follow the row's index order, e.g. userName 0, sumOfTotalPages 2, sumOfUsageCost
     * 4, countOfLog 6, sumOfTotalSheets 7.
     */
    enum Column {
        userName, fullName,
        sumOfTotalPages, avgOfTotalPages,
        sumOfUsageCost, avgOfUsageCost,
        countOfLog, sumOfTotalSheets, sumOfTotalColorPages,
        department, office, cardNumber
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // Fetch all users ordered by total pages, highest first;
                // postProcess() then keeps only the top X of them
                return getUsageLogManager().getPrintUsageSummaryByUser(getPrintLogFilter(params), "totalPages", true, -1, -1);
            }

            @Override
            protected Object postProcess(final Object data, DataParams dataParams) {
                // This will cut off the results after the configured value
                // of reports.top-x-rows
                final int maxRows = getConfigManager().getInteger("reports.top-x-rows");
                // Iterables.limit yields every row when the list is shorter than maxRows, and a
                // negative setting makes it throw IllegalArgumentException.
                return Lists.newArrayList(Iterables.limit(((List<Object[]>) data), maxRows));
            }

            @Override
            public Object combineData(List<Object> results) {
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are keyed by lower-cased user name only, so one user's rows from different
                // results have the five listed columns summed. Both averages are rebuilt from the
                // summed totals and job count.
                final Iterable<Object[]> aggregated = (Iterable<Object[]>) applyAndTransform(
                		groupAndAggregate(columnLowerCase(Column.userName),
                                arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                                		Column.sumOfTotalSheets, Column.sumOfTotalColorPages)),
                        arrayAvgs(new Column[][] {
                                { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }
                        })
                ).apply(resultLists);

                // sortedCopy returns a new list and leaves the aggregated iterable unchanged; no
                // top-X limit is applied again here.
                return orderingByColumn(Column.sumOfTotalPages, false).sortedCopy(aggregated);
            }
        };
    }
}
