/*
 * Builds a print summary per user and printer. The data provider runs one summary query with the
 * request's filter, sort and row cap, and combineData merges row lists from several results into
 * one. The CSV converter writes each Object[] row as twelve fields. The query rows, convert and
 * the Column enum all share one index layout, so a change to the column order must be matched in
 * each of them.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

public class PrintSummaryByUserByPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "full-name",
                        "printer-server",
                        "printer-name",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost",
                        "department"
                };
            }

            // Each row is read by fixed index: 1 user name, 2 full name, 8 server, 9 printer, 11
            // color pages, 3 total pages, 7 job count, 5 and 6 total and average cost, 10
            // department. The writes follow getFieldNames, so adding a field means changing both.
            public void convert(Object data, final FieldWriter writer, ReportHelper report) throws IOException {
                for (final Iterator<Object[]> results = ((List<Object[]>)data).iterator(); results.hasNext(); ) {
                    final Object[] values = results.next();
                    writer.write((String) values[1]);
                    writer.write((String) values[2]);
                    writer.write((String) values[8]);
                    writer.write((String) values[9]);
                    writer.write(((Integer) values[11]).intValue());
                    // Grayscale pages are not a stored column; they are derived from the row's
                    // color pages and total pages.
                    writer.writeInteger(getGrayScalePagesForCSV((Integer) values[11], (Integer) values[3]));
                    writer.writeInteger((Integer)values[3]);
                    writer.writeInteger((Integer)values[7]);

                    // The average is recomputed from total pages over job count rather than read
                    // from index 4, e.g. 45 pages over 6 jobs gives 7.5. Because this is double
                    // division, a job count of zero yields Infinity or NaN instead of throwing.
                    final Double avgPages = ((Number) values[3]).doubleValue() / ((Number)values[7]).doubleValue();
                    writer.write(report.formatDouble(avgPages, 1));
                    writer.writeCost((Number) values[5]);
                    writer.writeCost((Number) values[6]);
                    writer.write((String) values[10]);
                    writer.newRecord();
                }
            }
        };
    }

    /**
     * Constants are declared in the row's index order (displayName 0, userName 1, countOfLog 7,
     * sumOfTotalColorPages 11), matching the indices convert reads.
     */
    enum Column {
        displayName, userName, fullName,
        sumOfTotalPages, avgOfTotalPages,
        sumOfUsageCost, avgOfUsageCost,
        countOfLog, serverName, printerName,
        department, sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = getPrintLogFilter(params);
                return getUsageLogManager().getPrintUsageSummaryByUserByPrinter(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each entry of results is cast to a list of rows by castToList, and the lists are
                // chained lazily into one iterable without copying.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are keyed by lower-cased userName and, inside that, by lower-cased
                // displayName, so case differences do not split a user or printer. The four listed
                // sum columns are added. Each arrayAvgs triple names an average column with the
                // sum and count it is built from, e.g. 30 pages over 3 jobs plus 15 over 3 gives
                // 45 over 6, an average of 7.5.
                return applyAndTransform(
                    groupAndTransform(columnLowerCase(Column.userName),
                            groupAndAggregate(columnLowerCase(Column.displayName),
                                    arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages))
                    ),
                    arrayAvgs(new Column[][] {
                            { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                            { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }
                    })
                ).apply(resultLists);
            }
        };
    }

    public String getJasperTemplateName() {
        return "print_user_summary_by_printer";
    }

    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_BY_PRINTER;
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
