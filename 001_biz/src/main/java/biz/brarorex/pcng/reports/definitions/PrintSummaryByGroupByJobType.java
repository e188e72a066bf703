/*
 * Defines a print usage report that totals pages, jobs and cost for each combination of user
 * group, paper size and duplex flag. getData fetches summary rows for the group-by-job-type query
 * through a filter built from the parameters. combineData concatenates several result lists and
 * nests groupings on group, paper size and duplex, summing four columns with no averages. The CSV
 * converter writes each row by index following Column's order, passing the group through
 * helper.groupName and deriving grayscale pages.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByGroupByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "group",
                        "paper-size",
                        "duplex",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost",
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Row layout per Column: 0 group, 1 paper size, 2 duplex flag, 3 total pages, 4
                // cost, 5 job count, 6 color pages. Color is written before total pages even
                // though it sits later in the row.
                List<Object[]> dataItems = (List<Object[]>) data;
                for (Object[] row : dataItems) {
                    // The group column goes through helper.groupName. There is no blank-name
                    // substitution, unlike the department report.
                    w.write(helper.groupName((String) row[0]));
                    // Paper size is cast to PaperSizeEnum and written by getName, and the duplex
                    // flag is written as a Boolean.
                    w.write(((PaperSizeEnum) row[1]).getName());
                    w.write((Boolean) row[2]);
                    w.writeInteger((Long) row[6]); //COLOR PAGES
                    // Grayscale is not part of the row. It is derived from color pages (row[6])
                    // and total pages (row[3]).
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[6], (Long) row[3])); //GRAYSCALE PAGES
                    w.writeInteger((Long) row[3]); //TOTAL PAGES
                    w.writeInteger((Long) row[5]); //TOTAL JOBS
                    w.writeCost((Number) row[4]); //TOTAL COST
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Constant order tracks the Object[] layout read by convert, for example countOfLog is ordinal
     * 5 and total jobs are read from row[5].
     */
    enum Column {
        groupName,
        paperSize,
        duplex,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages,
        ;
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter comes from getPrintLogFilter. Sort settings and the maximum row count
                // pass through unchanged.
                return getUsageLogManager().
                        getPrintUsageSummaryByGroupByJobType(getPrintLogFilter(params),
                                params.getSortCol(), params.getSortDescending(),
                                -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each result is cast to a list of rows, and all lists are joined lazily into one
                // iterable.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Every level is keyed with columnKey, so rows merge only when group, paper size
                // and duplex all match. Just the four listed totals are summed.
                return   // -> data
                        groupAndTransform(columnKey(Column.groupName), // -> data
                                groupAndTransform(columnKey(Column.paperSize), // -> data
                                        groupAndAggregate(columnKey(Column.duplex), // -> list
                                                arraySums(new Column[]{
                                                        Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages
                                                })
                                        )
                                )
                        ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Same entries and order as the plain group summary's parameter list.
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
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
