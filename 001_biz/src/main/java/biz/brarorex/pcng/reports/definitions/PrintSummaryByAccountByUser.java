/*
 * Builds a shared-account print summary broken down by parent account, sub-account and user, for
 * both CSV export and a Jasper template. The data provider fetches summary rows from the usage log
 * manager using a shared-account filter built from the report parameters. When several result sets
 * arrive, combineData merges them into one list with one row per user per account, summing counts
 * and costs. The CSV converter then writes each row as fifteen fields, reading values by Column
 * ordinal, so the enum order must match the row layout.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByAccountByUser extends BaseReportDefinition {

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
                        "username",
                        "full-name",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is an Object array indexed by Column ordinal; the casts assume Long
                // counts, String names and Number costs in those slots.
                for (final Object[] row : (List<Object[]>) data) {
                    w.write((String) row[Column.parentName.ordinal()]);
                    // Code columns are written as empty strings when PINs are hidden rather than
                    // skipped, so every record keeps all fifteen fields in step with
                    // getFieldNames.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");
                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");
                    w.write((String) row[Column.userName.ordinal()]);
                    w.write((String) row[Column.fullName.ordinal()]);
                    w.writeInteger((Long) row[Column.sumOfTotalColorPages.ordinal()]);
                    // Grayscale pages are derived by the inherited helper from the color and total
                    // page sums, since rows carry no grayscale column of their own.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[Column.sumOfTotalColorPages.ordinal()],
                            (Long) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Long) row[Column.sumOfTotalDuplexPages.ordinal()]);
                    // Simplex pages are likewise derived from the duplex and total page sums.
                    w.writeInteger(getSimplexPagesForCSV((Long) row[Column.sumOfTotalDuplexPages.ordinal()],
                            (Long) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Long) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Long) row[Column.countOfLog.ordinal()]);
                    // The average is worked out here from the summed pages and job count, not read
                    // from avgOfTotalPages; for example, 25 pages over 4 jobs gives 6.25, then
                    // formatted to one decimal. A job count of zero gives a non-finite double
                    // rather than an exception.
                    final Double avgPages = ((Number) row[Column.sumOfTotalPages.ordinal()]).doubleValue() / ((Number) row[Column.countOfLog.ordinal()]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));

                    // Both cost fields go through writeCost as Number, so the row may hold any
                    // numeric type for them.
                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    w.writeCost((Number) row[Column.avgOfUsageCost.ordinal()]);
                    
                    // Ends the CSV line; without it the next row's fields would run on in the same
                    // record.
                    w.newRecord();
                }

            }
        };
    }

    /**
     * Ordinals double as array indexes into both query rows and combined rows, so adding or
     * reordering constants shifts every lookup in convert and combineData.
     */
    enum Column {parentName, subName, parentPin, subPin, userName, fullName,
        sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog,
        sumOfTotalColorPages,sumOfTotalDuplexPages}

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Builds the usage log filter restricted to shared accounts from the report's
                // parameters.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);

                // Passes the requested sort column and direction, a fixed -1, and the row limit
                // straight through to the manager query.
                return getUsageLogManager().getPrintUsageSummaryByAccountByUser(f,
                      params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

            }

            // Merges several result lists into one, for example when the report draws on more than
            // one data set.
            @Override
            public Object combineData(List<Object> results) {

                // Each result is cast to a list of rows and the lists are chained into one
                // iterable. The nested grouping then keys on parent name, sub-account name and
                // user name, and sums pages, cost, job count, color and duplex pages. A user seen
                // with 10 pages in 2 jobs and 30 pages in 3 jobs ends as 40 pages in 5 jobs,
                // averaging 8 rather than 7.5.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Sum per user, then recompute the averages from the combined sums and counts
                return applyAndTransform(groupAndTransform(columnKey(Column.parentName),
                                groupAndTransform(columnKey(Column.subName),
                                groupAndAggregate(columnKey(Column.userName),
                                arraySums(Column.sumOfTotalPages,
                                          Column.sumOfUsageCost,
                                          Column.countOfLog,
                                          Column.sumOfTotalColorPages,
                                          Column.sumOfTotalDuplexPages)))),
                                arrayAvgs(new Column[][] {
                                        {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                        {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}}))
                            .apply(resultLists);

            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        // Names the Jasper template used to render this report.
        return "print_account_summary_by_user";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares the accepted parameters, the date range first, then the filter object and the
        // optional account, user, printer and group narrowing values.
        return new ParamDefinition[]{ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true)
        };
    }

    @Override
    public ReportID getReportID() {
        // Identifier linking this definition to its report entry.
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Allows this report to run as a central report.
        return true;
    }
}
