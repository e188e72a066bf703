/*
 * Variant of the per-printer summary that keeps only the printers with the most pages, up to the
 * "reports.top-x-rows" setting. It reuses everything from PrintSummaryByPrinterReport except the
 * report id, the template name and the data provider. Both getData and combineData read the same
 * setting, so each source query is capped and the merged result is capped again.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class PrintSummaryByPrinterByTopPrintersReport extends PrintSummaryByPrinterReport {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary_by_top_printers";
    }

    /**
     * The ordinals give the positions in each result row that the grouping, sum and average
     * helpers address.
     */
    enum Column {
        displayName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        serverName,
        printerName,
        physicalPrinterId,
        printerType,
        location,
        sumOfTotalSheets,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("unchecked")
            @Override
            public Object getData(DataParams params) {
                // sorted by totalPages for 'top x', limited to the configured number of rows
                int maxRows = getConfigManager().getInteger("reports.top-x-rows");
                return getUsageLogManager().getPrintUsageSummaryByPrinter(getPrintLogFilter(params), "totalPages", true, -1, maxRows);
            }

            @Override
            public Object combineData(List<Object> results) {

                final int maxRows = getConfigManager().getInteger("reports.top-x-rows");

                // Flattens the result lists from each source into one iterable.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Printers are matched by display name regardless of case, and their counts,
                // costs, sheets, color and duplex pages are summed. Each average is then rebuilt
                // from its sum and count columns, so averages are not added across sources.
                Iterable<Object[]> aggregated = applyAndTransform(
                        groupAndAggregate(columnLowerCase(Column.displayName),
                                arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalSheets, Column.sumOfTotalColorPages, Column.sumOfTotalDuplexPages)),
                        arrayAvgs(new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog}, new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog})
                ).apply(resultLists);

                // Ranking happens after merging, because a printer near the limit in each source
                // can move into the top rows once its totals are combined.
                List<Object[]> sorted = orderingByColumn(Column.sumOfTotalPages, false).sortedCopy(aggregated);

                return Lists.newArrayList(Iterables.limit(sorted, maxRows));
            }
        };
    }

}
