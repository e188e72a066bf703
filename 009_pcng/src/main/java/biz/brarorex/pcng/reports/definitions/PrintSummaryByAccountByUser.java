/*
 * Builds a report of printing per user within each shared sub-account and its parent account.
 * getData asks the usage log manager for summary rows that match a shared-account filter, the sort
 * settings and a row limit. When several result lists arrive, combineData merges them by parent,
 * sub-account and user, adds up the totals and recomputes the averages. The CSV converter then
 * walks the merged List of Object[] rows, laid out in the order of the Column enum, and writes
 * thirteen fields per row, leaving account codes blank unless PINs are visible.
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

public class PrintSummaryByAccountByUser extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        // Each row gets thirteen write calls, one per name in getFieldNames and in the same order,
        // so adding or moving a column means changing both lists together.
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[]{
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "username",
                        "full-name",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"
                };
            }

            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                //data -> List<Object[]> {parentName, subName, parentPin, subPin, userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalColorPages }
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    // CSV order differs from row order: the parent name (row[0]) is followed by
                    // its code (row[2]), then the sub-account name (row[1]) and its code (row[3]).
                    w.write((String) row[0]);
                    //Hide PIN when printer usage log filter is set to not to this info visible
                    w.write(helper.isPinVisible() ? (String) row[2] : "");
                    w.write((String) row[1]);
                    w.write(helper.isPinVisible() ? (String) row[3] : "");
                    w.write((String) row[4]);
                    w.write((String) row[5]);
                    w.writeInteger((Integer) row[11]);     //Color
                    // Grayscale pages are derived from the color count (row[11]) and the total
                    // page count (row[6]) rather than read from the row.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[11], (Integer) row[6])); //        Grayscale
                    w.writeInteger((Integer) row[6]);      //total-pages
                    w.writeInteger((Integer) row[10]);      //total-jobs
                    // Both operands are widened to double so the ratio keeps its fraction: 45
                    // pages over 10 jobs gives 4.5, where integer division would give 4. The
                    // result is then passed to formatDouble with 1 as the precision argument.
                    Double avgPages = ((Number) row[6]).doubleValue() / ((Number) row[10]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));    //          avg-pages
                    w.writeCost((Number) row[8]);          // total cost
                    w.writeCost((Number) row[9]);           //avg-cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Constants are listed in the same order as the row array, so each constant's ordinal equals
     * its index in a row: userName is 4, countOfLog is 10 and sumOfTotalColorPages is 11, matching
     * the indexes read in convert.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        userName,
        fullName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    /**
     * getData returns one list of rows per call. combineData takes several such lists and merges
     * rows that share a parent name, a sub-account name and a user name.
     */
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter is built from the request parameters; the sort column, the sort
                // direction and maxRows are passed through unchanged.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccountByUser(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            // Lists.transform casts each result lazily and Iterables.concat chains the lists
            // without copying them. Averages are rebuilt from the summed columns rather than
            // combined directly: 30 pages over 5 jobs plus 15 pages over 10 jobs sums to 45 pages
            // over 15 jobs, an average of 3, whereas the mean of the two averages (6 and 1.5)
            // would be 3.75. Each triple names the average column, then the sum and count it is
            // recomputed from.
            public Object combineData(List<Object> results) {
                // Each result will be a List<Object[]> of
                // {parentName, subName, parentPin, subPin, userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalColorPages }
                // We don't know their size in advance, so we must use an Iterable
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Sum per user within each sub account and parent, then recompute the averages from the sums
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.parentName),
                                groupAndTransform(columnKey(Column.subName),
                                        groupAndAggregate(columnKey(Column.userName),
                                                arraySums(new Column[]{Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages
                                                })
                                        )
                                )
                        ),
                        arrayAvgs(new Column[][]{
                                {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                        })
                ).apply(resultLists);
            }
        };
    }

    /**
     * Names the Jasper template used to render this report.
     */
    public String getJasperTemplateName() {
        return "print_account_summary_by_user";
    }

    /**
     * Takes a date range, the usage log filter, and optional account, user, group, server, printer
     * and job filters. show-filters-in-header defaults to TRUE. The list includes user-name, which
     * the job-type variant does not accept.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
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

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER;
    }

    // Do we support running this report via the Central-Reports server? (or just the web server)
    public boolean isCentralReportsCapable() {
        return true;
    }

}
