/*
 * Produces the by-printer summary limited to the printers with the most pages, reusing its
 * parent's report definition except for the report id and the data provider. getData asks each
 * source for its top rows by total pages, using a configured row limit instead of the caller's
 * sort and limit. combineData merges those lists, sums the per-printer figures, recomputes the
 * averages, re-sorts by total pages and trims to the same limit.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Identical in data output to the standard print summary by printer.
 *
 * This is intended to be used to show the top performing printers
 * as ranked by total number of pages printed.
 */
public class PrintSummaryByPrinterByTopPrintersReport extends PrintSummaryByPrinterReport {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X;
    }

    /**
     * Ordinals index the summary rows from getPrintUsageSummaryByPrinter, so the order must match
     * that query's column layout.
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
        sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The caller's sort and max-row parameters are ignored; the query always sorts by
                // totalPages with the descending flag set and caps the rows at the configured
                // top-x count.
                int maxRows = getConfigManager().getInteger("reports.top-x-rows");

                return getUsageLogManager().getPrintUsageSummaryByPrinter(
                        getPrintLogFilter(params),
                        "totalPages", true, -1, maxRows);
            }

            @Override
            public Object combineData(List<Object> results) {
                int maxRows = getConfigManager().getInteger("reports.top-x-rows");

                Iterable<Object[]> resultLists =
                        Iterables.concat(Lists.transform(results,
                        castToList()));
                // Rows are grouped case-insensitively by display name and summed. The averages are
                // then rebuilt from the merged sums and counts, because per-source averages cannot
                // simply be added.
                Iterable<Object[]> aggregated = (Iterable<Object[]>) applyAndTransform(
                        groupAndAggregate(
                        columnLowerCase(Column.displayName),
                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost,
                        Column.countOfLog, Column.sumOfTotalSheets, Column.sumOfTotalColorPages)),
                        arrayAvgs(
                        new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                        new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                        )).apply(resultLists);

                // Re-sorting and limiting are needed because each source returned its own top X.
                // With X = 10 and three sources, up to 30 merged printers can remain, and only the
                // first 10 in this order are kept.
                List<Object[]> sorted = orderingByColumn(Column.sumOfTotalPages, false).sortedCopy(aggregated);

                return Lists.newArrayList(Iterables.limit(sorted, maxRows));
            }
        };
    }

}
