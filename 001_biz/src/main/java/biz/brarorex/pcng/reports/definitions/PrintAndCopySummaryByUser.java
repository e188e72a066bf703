/*
 * Builds the print and copy usage summary per user and job type. getData queries the usage log
 * manager with the standard print log filter. combineData joins several row lists and merges them
 * by lowercased username and then job type. The CSV converter writes each row as a nine-field
 * record. Rows are positional: username 0, full name 1, job type 2, and total pages, cost, color
 * pages and duplex pages at 3 to 6.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintedEnum;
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

public class PrintAndCopySummaryByUser extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Nine header names, matched one to one by the nine writes per row in convert.
                return new String[] {
                        // [1]
                        "username",
                        // [2]
                        "full-name",
                        // [3]
                        "job-type",
                        // [4]
                        "color-pages",
                        // [5]
                        "grayscale-pages",
                        // [6]
                        "total-pages",
                        // [7]
                        "total-cost",
                        // [8]
                        "duplex-pages",
                        // [9]
                        "simplex-pages" };
            }

            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper helper)
                    throws IOException {
                // Page columns are cast to Long, so a row with another numeric type fails with
                // ClassCastException; only the cost at index 4 is read as Number.
                for (final Object[] row : (List<Object[]>) data) {
                    // Username and full name are written as stored; unlike the department and
                    // office reports, no label replaces a blank value.
                    w.write((String) row[0]);
                    w.write((String) row[1]);

                    w.write(((PrintJobType) row[2]).getName());

                    // [5] SUM_OF_COLOR_PAGES
                    w.writeInteger((Long) row[5]);

                    // [3]-[5] SUM_OF_TOTAL_PAGES - SUM_OF_COLOR_PAGES
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[5], (Long) row[3]));

                    // [3] SUM_OF_TOTAL_PAGES
                    w.writeInteger((Long) row[3]);

                    // [4] SUM_OF_USAGE_COST
                    w.writeCost((Number) row[4]);

                    // [6] SUM_OF_DUPLEX_PAGES
                    w.writeInteger((Long) row[6]);

                    // [3]-[6] SUM_OF_TOTAL_PAGES - SUM_OF_DUPLEX_PAGES
                    w.writeInteger(getSimplexPagesForCSV((Long) row[6], (Long) row[3]));

                    // Each record ends after exactly nine writes, keeping values aligned with the
                    // header names.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Constant positions follow the row layout convert reads: userName 0, fullName 1, jobType 2,
     * and the four sums at 3 to 6.
     */
    enum Column {
        userName,
        fullName,
        jobType,
        sumOfTotalPages,
        sumOfUsageCost,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter goes to the manager as built; no invoiced-only default is applied
                // here.
                return getUsageLogManager().getPrintAndCopyUsageSummaryByUser(
                        getPrintLogFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            /*
             * Squash the list of lists returned by getData(..) into a single list and group the elements
             */
            @Override
            public Object combineData(List<Object> results) {
                // Each result is cast to a list of rows and the lists are joined lazily; an empty
                // results list leaves nothing to group.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Grouping uses only the lowercased username and then the job type; fullName is
                // not part of any key. For example, rows for "UserA" and "usera" with print totals
                // of 6 and 9 pages fall under one key and end as one row with 15, with cost, color
                // and duplex pages combined alike by arraySums.
                return groupAndTransform(
                        columnLowerCase(Column.userName),
                        groupAndAggregate(
                                columnKey(Column.jobType),
                                arraySums(new Column[] {
                                        Column.sumOfTotalPages,
                                        Column.sumOfUsageCost,
                                        Column.sumOfTotalColorPages,
                                        Column.sumOfTotalDuplexPages })))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_copy_user_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // This parameter list is the widest of the five summaries here, accepting department-list
        // and office-list as well as the user, group, printer and job-type filters.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type-all", ArrayList.class, true),
                new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false),
                new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false)
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_COPY_SUMMARY_BY_USER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Like the other reports here that return true, this one supplies combineData to merge row
        // lists.
        return true;
    }
}
