/*
 * Produces a print summary per shared account. getData fetches rows through the shared-account log
 * filter, combineData merges row lists from several sources, and the CSV converter writes one
 * record per row. Merging groups rows first by parent account name and then by sub-account name,
 * and sums the page, cost, job-count and color-page columns. Only after that does it derive the
 * average columns from those sums. Row arrays are indexed by the Column enum's ordinals
 * throughout, so the query, the merge and the CSV writer all depend on the same column order.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByAccount extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {

                return new String[] {
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object row[] = rows.next();

                    w.write((String) row[Column.parentName.ordinal()]);
                    // When PINs are hidden an empty string is still written, so the code columns
                    // stay aligned with the header names.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");
                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");
                    w.writeInteger((Integer) row[Column.sumOfTotalColorPages.ordinal()]);
                    // Grayscale pages are not a stored column; getGrayScalePagesForCSV derives
                    // them from the color and total page counts.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);
                    // The average is recomputed here from the total pages and the job count. For
                    // example, 30 pages over 4 jobs gives 7.5, which formatDouble writes with one
                    // decimal place.
                    Double avgPages = (((Number) row[Column.sumOfTotalPages.ordinal()]).doubleValue() / ((Number) row[Column.countOfLog.ordinal()]).doubleValue());
                    w.write(helper.formatDouble(avgPages, 1));
                    // Total cost is the summed cost column, while avg-cost is read from the row's
                    // average-cost column.
                    w.writeCost(((Number) row[Column.sumOfUsageCost.ordinal()]));
                    w.writeCost(((Number) row[Column.avgOfUsageCost.ordinal()]));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Ordinals index the row arrays, so this order must match the columns of
     * getPrintUsageSummaryByAccount. Adding a constant in the middle shifts every later index.
     */
    enum Column {

        parentName,
        subName,
        parentPin,
        subPin,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                // This report uses the shared-account variant of the log filter rather than
                // getPrintLogFilter.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccount(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Sums are taken inside the sub-account grouping, and the averages are listed
                // separately from arraySums, so they are derived from the merged totals instead of
                // being summed. If one source holds 10 pages over 2 jobs and another holds 20
                // pages over 3 jobs, the merged row holds 30 pages over 5 jobs. Each arrayAvgs
                // array names an average column followed by the sum and count columns it is
                // computed from.
                return applyAndTransform(
                        groupAndTransform(
                                columnKey(Column.parentName),
                                groupAndAggregate(
                                        columnKey(Column.subName),
                                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages)
                                )
                        ),
                        arrayAvgs(
                                new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                        )
                ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {

        return "print_account_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {

        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("include-user-accounts", Boolean.class, false),
                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {

        return ReportID.PRINT_SUMMARY_BY_ACCOUNT;
    }

    public boolean isCentralReportsCapable() {

        return true;
    }
}
