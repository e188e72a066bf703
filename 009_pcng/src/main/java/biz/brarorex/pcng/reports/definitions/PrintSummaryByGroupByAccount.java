/*
 * Builds the print summary for shared accounts within each user group, listing parent and sub
 * account names and codes alongside colour, grayscale and total pages, jobs, cost and averages.
 * getData builds its filter with getPrintLogFilterForSharedAccounts rather than the plain print
 * log filter the other summaries use. combineData merges several row lists by group and parent
 * account before recalculating the averages. The CSV converter writes account codes only when the
 * report helper allows PINs to be shown. Row positions follow the Column enum.
 */
package biz.brarorex.pcng.reports.definitions;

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

public class PrintSummaryByGroupByAccount extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_account";
    }

    /**
     * Returns false, whereas the group, group-by-job-type, group-by-printer and department
     * summaries return true.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Unlike the other summaries alongside it, there is no allocated-account-type parameter.
        // The remaining entries match theirs, with filter the only one passed false as its third
        // argument.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    /**
     * Ordinals match the row indexes convert reads. Names and PINs sit at s[0] to s[4], then total
     * pages at s[5], cost at s[7], average cost at s[8], jobs at s[9] and colour pages at s[10].
     * avgOfTotalPages at s[6] is not read, because average pages is recomputed in convert.
     */
    enum Column {
        groupName, parentName, subName, parentPin, subPin,
        sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog,
        sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                // The shared-accounts variant of the filter builder is used here; it takes the
                // same params as getPrintLogFilter does elsewhere.
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                // Sort column, direction and maxRows go to the manager unchanged, so it decides
                // ordering and the row cap.
                return getUsageLogManager().getPrintUsageSummaryByGroupByAccount(f,
                        params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // Each results entry is cast to a row list by castToList, and the lists are
                // chained lazily with Iterables.concat.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // The nested groupings are keyed on groupName, then parentName, then parentName
                // again at the innermost aggregation. arraySums covers pages, cost, job count and
                // colour pages. The arrayAvgs triples then name each average column with its sum
                // and count sources. Averages must be rebuilt from the merged totals: 10 pages
                // over 2 jobs plus 30 pages over 3 jobs gives 40/5 = 8, not the 7.5 obtained by
                // averaging 5 and 10.
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.groupName),
                                groupAndTransform(columnKey(Column.parentName),
                                        groupAndAggregate(columnKey(Column.parentName),
                                                arraySums(
                                                        Column.sumOfTotalPages, Column.sumOfUsageCost,
                                                        Column.countOfLog, Column.sumOfTotalColorPages)))),
                        arrayAvgs(
                                new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The code columns receive account PINs, or empty strings when PINs are hidden.
                // Their positions must stay matched to the five name and code writes in convert.
                return new String[] {
                        "group",
                        "shared-account-parent-name", "shared-account-parent-code",
                        "shared-account-sub-name", "shared-account-sub-code",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "avg-pages",
                        "total-jobs",
                        "total-cost",
                        "avg-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper reportHelper) throws IOException {
                // The unchecked cast expects a List of Object[] rows; any other data type fails
                // here with ClassCastException.
                final Iterator<Object[]> i = ((List<Object[]>) data).iterator();
                while (i.hasNext()) {
                    final Object[] s = i.next();
                    w.write(reportHelper.groupName((String) s[0]));   // group name
                    w.write((String) s[1]);                           // Parent account name
                    // When PINs are hidden an empty string is still written, so each record keeps
                    // the same number of fields as the header.
                    w.write(reportHelper.isPinVisible() ? (String) s[3] : ""); // parent account pin
                    w.write((String) s[2]);                // sub account name
                    w.write(reportHelper.isPinVisible() ? (String) s[4] : ""); // sub account pin
                    w.writeInteger((Integer) s[10]);       // color page count
                    // Grayscale comes from the inherited getGrayScalePagesForCSV, using colour
                    // pages in s[10] and total pages in s[5].
                    w.writeInteger(getGrayScalePagesForCSV((Integer) s[10], (Integer) s[5])); // grayscale pages
                    w.writeInteger((Integer) s[5]);        // total pages
                    // For example, 12 pages over 8 jobs gives 1.5, which formatDouble renders to
                    // one decimal place. Double division means a zero job count produces NaN or
                    // Infinity instead of throwing.
                    final Double avgPages = ((Number) s[5]).doubleValue() / ((Number) s[9]).doubleValue();
                    w.write(reportHelper.formatDouble(avgPages, 1));// avg pages
                    w.writeInteger((Integer) s[9]);        // total jobs
                    w.writeCost((Number) s[7]);            // cost
                    // Average cost is read from s[8] as stored, not recomputed here.
                    w.writeCost((Number) s[8]);            // avg cost
                    w.newRecord();
                }
            }
        };
    }

}
