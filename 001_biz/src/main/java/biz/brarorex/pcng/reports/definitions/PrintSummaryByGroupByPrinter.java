/*
 * Defines a print usage report that totals pages, jobs and cost for each user group on each
 * printer, with color, duplex and average figures. getData runs the group-by-printer query with a
 * filter built from the request parameters. combineData concatenates several result lists, groups
 * rows by group and then by printer display name, sums five columns and then fills the two average
 * columns from those sums. The CSV converter reads the merged rows by index in Column's order,
 * writing the serial number and deriving grayscale, simplex and average-pages values.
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

public class PrintSummaryByGroupByPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "group",
                        "printer-name",
                        "serial-number",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost",
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // CSV order differs from row order: group row[0], printer row[1], serial row[8],
                // color row[7], total pages row[2], duplex row[9], jobs row[6], cost row[4],
                // average cost row[5].
                List<Object[]> dataItems = (List<Object[]>) data;
                for (Object[] row : dataItems) {
                    w.write(helper.groupName((String) row[0]));
                    w.write((String) row[1]); //PRINTER NAME
                    // The serial number is read from row[8]. In combineData it is neither a
                    // grouping key nor a summed column.
                    w.write((String) row[8]); //SERIAL NUMBER
                    w.writeInteger((Long) row[7]); //COLOR PAGES
                    // Grayscale is computed from color pages and total pages, and simplex two
                    // lines below from duplex pages and the same total.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[7], (Long) row[2])); //GRAY SCALE PAGES
                    w.writeInteger((Long) row[9]); //DUPLEX PAGES
                    w.writeInteger(getSimplexPagesForCSV((Long) row[9], (Long) row[2])); //SIMPLEX PAGES
                    w.writeInteger((Long) row[2]); //TOTAL PAGES
                    w.writeInteger((Long) row[6]); //TOTAL JOBS
                    // Average pages is derived from total pages over job count, so 90 pages over
                    // 12 jobs writes 7.5. A zero job count gives NaN or Infinity from the double
                    // division rather than an exception.
                    Double avgPages = (((Number) row[2]).doubleValue() / ((Number) row[6]).doubleValue());
                    w.write(helper.formatDouble(avgPages, 1));
                    w.writeCost((Number) row[4]); //TOTAL COST
                    // Average cost is read from avgOfUsageCost at row[5], which arrayAvgs fills
                    // after merging.
                    w.writeCost((Number) row[5]); //AVG COST
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The ordinals match the indexes used in convert: groupName 0, displayName 1, sumOfTotalPages
     * 2, avgOfTotalPages 3, sumOfUsageCost 4, avgOfUsageCost 5, countOfLog 6, sumOfTotalColorPages
     * 7, serialNumber 8, sumOfTotalDuplexPages 9.
     */
    enum Column {
        groupName,
        displayName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalColorPages,
        serialNumber,
        sumOfTotalDuplexPages,
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter comes from getPrintLogFilter(params). Sort column, direction and row
                // limit are handed straight to the manager.
                return getUsageLogManager().getPrintUsageSummaryByGroupByPrinter(getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Results are cast to row lists and chained lazily, so grouping sees every row
                // from every result in one pass.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Rows merge when group and display name both match, and the five listed totals
                // are summed. Each arrayAvgs triple then names an average column with the sum and
                // count it is taken from. For example, 40 pages over 4 jobs gives avgOfTotalPages
                // 10, even if the separate results had averages of 5 and 15.
                return // -> data
                        applyAndTransform(
                                groupAndTransform(columnKey(Column.groupName), // -> data
                                        groupAndAggregate(columnKey(Column.displayName), // -> List
                                                arraySums(new Column[]{
                                                        Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages,
                                                        Column.sumOfTotalDuplexPages
                                                }) // -> list
                                        ) // -> data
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
    public String getJasperTemplateName() {
        return "print_group_summary_by_printer";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The list has the same entries and order as the plain group summary, including
        // allocated-account-type.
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

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
