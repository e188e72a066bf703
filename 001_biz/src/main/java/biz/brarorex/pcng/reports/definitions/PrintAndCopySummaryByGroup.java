/*
 * Builds the print and copy usage summary per group and job type. getData queries the usage log
 * manager with the standard print log filter, and the CSV converter writes each returned row as an
 * eight-field record. Unlike the other four summaries here, it has no combineData override and
 * reports itself as not central-reports capable. Group names go through helper.groupName before
 * writing.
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

import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintAndCopySummaryByGroup extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Eight header names, matched one to one by the eight writes per row in convert.
                return new String[] {
                        // [1]
                        "group",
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
                // Page columns are cast to Long rather than Number, so a row carrying any other
                // numeric type fails with ClassCastException; only the cost at index 3 is read as
                // Number. Rows put the group name at 0, job type at 1, and total pages, cost,
                // color pages and duplex pages at 2 to 5.
                for (final Object[] row : (List<Object[]>) data) {

                    // [0] NAME
                    w.write(helper.groupName((String) row[0]));

                    // [1] JOB_TYPE
                    w.write(((PrintJobType) row[1]).getName());

                    // [4] SUM_OF_COLOR_PAGES
                    w.writeInteger((Long) row[4]);

                    // [2]-[4] SUM_OF_TOTAL_PAGES - SUM_OF_COLOR_PAGES
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[4], (Long) row[2]));

                    // [2] SUM_OF_TOTAL_PAGES
                    w.writeInteger((Long) row[2]);

                    // [3] SUM_OF_USAGE_COST
                    w.writeCost((Number) row[3]);

                    // [5] SUM_OF_DUPLEX_PAGES
                    w.writeInteger((Long) row[5]);

                    // [2]-[5] SUM_OF_TOTAL_PAGES - SUM_OF_DUPLEX_PAGES
                    w.writeInteger(getSimplexPagesForCSV((Long) row[5], (Long) row[2]));

                    // Each record ends after exactly eight writes, keeping values under their
                    // headers.
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        // Only getData is supplied; nothing here merges rows coming from several result lists.
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Sort column, direction and row cap come from params, and the filter is built the
                // same way as in the department, office and user reports.
                return getUsageLogManager().getPrintAndCopyUsageSummaryByGroup(
                        getPrintLogFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_copy_group_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The parameters omit the user-name, department-list and office-list filters that the
        // other user-based summaries accept.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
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
        return ReportID.PRINT_COPY_SUMMARY_BY_GROUP;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // This is the only one of the five summaries here that returns false, and also the only
        // one without a combineData override.
        return false;
    }
}
