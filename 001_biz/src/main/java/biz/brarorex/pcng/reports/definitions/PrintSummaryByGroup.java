/*
 * Defines a print usage report that summarises pages, jobs and cost per user group, including
 * color, duplex and average figures. getData runs the group summary query with a filter built from
 * the request parameters. combineData concatenates several result lists, groups their rows on the
 * group-name column, sums six count and cost columns, and then fills the two average columns from
 * those sums. The CSV converter reads the merged rows by array index in Column's order and derives
 * grayscale, simplex and average-pages values while writing.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

public class PrintSummaryByGroup extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The date range comes first here and the filter entry follows it. Order within this array
        // is the only difference from the job-type variant's list.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true),
        };
    }

    /**
     * The ordinals give the Object[] positions that convert reads: groupName 0, sumOfUsageCost 1,
     * sumOfTotalPages 2, countOfLog 3, avgOfUsageCost 5, sumOfTotalColorPages 7,
     * sumOfTotalDuplexPages 8. Keep them in step with the indexes used there.
     */
    enum Column {
        groupName,
        sumOfUsageCost,
        sumOfTotalPages,
        countOfLog,
        avgOfTotalPages,
        avgOfUsageCost,
        sumOfTotalSheets,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter comes from getPrintLogFilter(params). Sort column, direction and
                // maximum rows are forwarded unchanged.
                return getUsageLogManager().
                        getPrintUsageSummaryByGroup(getPrintLogFilter(params),
                                params.getSortCol(), params.getSortDescending(),
                                -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each element of results is viewed as a list of rows, and the lists are chained
                // lazily into a single iterable of Object[] rows.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Groups are keyed with columnLowerCase, not the columnKey used by the other group
                // summaries. Each arrayAvgs triple names the average column, then the sum and
                // count it is taken from. Averages are worked out after summing because per-result
                // averages cannot be added: 10 pages over 2 jobs plus 30 pages over 2 jobs becomes
                // 40 pages over 4 jobs, for an average of 10.
                return applyAndTransform(
                        groupAndAggregate(columnLowerCase(Column.groupName), // -> List
                                arraySums(new Column[]{
                                        Column.sumOfTotalPages,
                                        Column.sumOfUsageCost,
                                        Column.countOfLog,
                                        Column.sumOfTotalSheets,
                                        Column.sumOfTotalColorPages,
                                        Column.sumOfTotalDuplexPages
                                })
                        ),
                        arrayAvgs(new Column[][]{
                                {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog},
                        })
                ).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "group",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost",
                        "avg-pages",
                        "avg-cost",
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // CSV order differs from row order. The group name is row[0], cost row[1], total
                // pages row[2], jobs row[3], average cost row[5], color row[7] and duplex row[8].
                List<Object[]> dataItems = (List<Object[]>) data;
                for (Object[] row : dataItems) {
                    w.write(helper.groupName((String) row[0]));
                    w.writeInteger((Long) row[7]); //COLOR PAGES
                    // Grayscale is derived from color pages (row[7]) and total pages (row[2]).
                    // Simplex on the next lines is derived in the same way from duplex pages
                    // (row[8]) and the same total.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[7], (Long) row[2])); //GRAY SCALE PAGES
                    w.writeInteger((Long) row[8]); //DUPLEX PAGES
                    w.writeInteger(getSimplexPagesForCSV((Long) row[8], (Long) row[2])); //SIMPLEX PAGES
                    w.writeInteger((Long) row[2]); //TOTAL PAGES
                    w.writeInteger((Long) row[3]); //TOTAL JOBS
                    w.writeCost((Number) row[1]); //TOTAL COST

                    //average pages per job
                    Double avgPages = (((Number) row[2]).doubleValue() / ((Number) row[3]).doubleValue());
                    // The value is total pages divided by job count, written to one decimal place,
                    // so 45 pages over 6 jobs writes 7.5. A zero job count makes the double
                    // division yield NaN or Infinity rather than throw, and formatDouble receives
                    // that value.
                    w.write(helper.formatDouble(avgPages, 1));
                    // Average cost is read from row[5] (avgOfUsageCost), whereas average pages is
                    // computed in this method from the totals.
                    w.writeCost((Number) row[5]); //AVG COST
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
