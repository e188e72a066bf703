/*
 * Builds the print and copy usage summary per office and job type. getData queries the usage log
 * manager with the standard print log filter. combineData joins several row lists and merges rows
 * whose office key, taken through columnLowerCase, matches within each job type. The CSV converter
 * writes one eight-field record per row and uses a localized label when the office is blank. Rows
 * are positional: office at 0, job type at 1, and total pages, cost, color pages and duplex pages
 * at 2 to 5.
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintAndCopySummaryByOffice extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Eight header names; convert writes exactly one value for each, in the same
                // order.
                return new String[] {
                        // [1]
                        "office",
                        // [2]
                        "job-type",
                        // [3]
                        "color-pages",
                        // [4]
                        "grayscale-pages",
                        // [5]
                        "total-pages",
                        // [6]
                        "total-cost",
                        // [7]
                        "duplex-pages",
                        // [8]
                        "simplex-pages" };
            }

            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                // data is cast unchecked to a list of row arrays, so a value of any other type
                // fails here with ClassCastException.
                for (final Object[] row : (List<Object[]>) data) {
                    // [0] OFFICE
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]);
                    } else {
                        // Null, empty and whitespace-only office names all take this branch and
                        // print the "no-office" message, looked up against ReportHelper with no
                        // arguments.
                        w.write(Messages.getString(ReportHelper.class, "no-office", new String[0]));
                    }

                    // [1] JOB_TYPE
                    w.write(((PrintJobType) row[1]).getName());

                    // [4] SUM_OF_COLOR_PAGES
                    w.writeInteger((Number) row[4]);

                    // [2]-[4] SUM_OF_TOTAL_PAGES - SUM_OF_COLOR_PAGES
                    w.writeInteger(getGrayScalePagesForCSV((Number) row[4], (Number) row[2]));

                    // [2] SUM_OF_TOTAL_PAGES
                    w.writeInteger((Number) row[2]);

                    // [3] SUM_OF_USAGE_COST
                    w.writeCost((Number) row[3]);

                    // [5] SUM_OF_DUPLEX_PAGES
                    w.writeInteger((Number) row[5]);

                    // [2]-[5] SUM_OF_TOTAL_PAGES - SUM_OF_DUPLEX_PAGES
                    w.writeInteger(getSimplexPagesForCSV((Number) row[5], (Number) row[2]));

                    // Each record ends after exactly eight writes, matching the header count.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Constant positions follow the row layout convert reads, fieldValue 0, jobType 1 and the four
     * sums at 2 to 5, so keep them in step with those indices.
     */
    enum Column {
        fieldValue,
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
                // The filter goes to the manager as built, with no invoiced-only default like the
                // one in the shared-account report.
                return getUsageLogManager().getPrintAndCopyUsageSummaryByOffice(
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
                // The lists in results are cast and joined lazily into one iterable; with no
                // results there is nothing to group.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Two-level grouping: the office through columnLowerCase, then the job type, with
                // arraySums aggregating the four listed columns. For example, copy rows for
                // "North" with 8 total pages and "north" with 4 share one lowercased key and end
                // as a single row with 12; cost, color and duplex pages combine alike.
                return groupAndTransform(
                                columnLowerCase(Column.fieldValue),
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
        return "print_copy_office_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // office-list is declared as a single String, while printer-list and job-type-all take
        // ArrayList values.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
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
        return ReportID.PRINT_COPY_SUMMARY_BY_OFFICE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Like the other reports here that return true, this one overrides combineData to merge
        // row lists.
        return true;
    }
}
