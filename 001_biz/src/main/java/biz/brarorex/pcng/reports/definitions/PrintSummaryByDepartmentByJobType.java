/*
 * Defines a print usage report that totals pages, jobs and cost for each combination of
 * department, paper size and duplex flag. getDataProvider's getData asks the usage log manager for
 * summary rows as Object arrays, using a filter built from the request parameters. combineData
 * merges several such result lists into one by nesting groupings on department, paper size and
 * duplex, then summing the count and cost columns. The CSV converter writes each merged row by
 * fixed array index, so the layout that Column describes must match those indexes. The other
 * overrides supply the report id, the Jasper template name and the accepted parameters.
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByDepartmentByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        // A new converter is built on each call. The names in getFieldNames and the writes in
        // convert must stay in the same order, eight values per record.
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "department",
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
                // Each row follows Column's order: 0 department, 1 paper size, 2 duplex flag, 3
                // total pages, 4 cost, 5 job count, 6 color pages. The CSV order differs from
                // this, so color pages (index 6) are written before total pages (index 3).
                List<Object[]> dataItems = (List<Object[]>) data;
                for (Object[] row : dataItems) {
                    // isNotBlank is false for a null, empty or whitespace-only name. All three
                    // cases write the localized no-department label, which is looked up against
                    // ReportHelper's messages.
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department"));
                    }
                    w.write(((PaperSizeEnum) row[1]).getName());
                    w.write((Boolean) row[2]);
                    w.writeInteger((Long) row[6]); //COLOR PAGES
                    // Grayscale pages are not stored in the row. They come from
                    // getGrayScalePagesForCSV, which is given color pages first and total pages
                    // second.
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
     * The ordinals mirror the Object[] row layout that convert reads, for example
     * sumOfTotalColorPages is ordinal 6 and convert reads color pages from row[6]. Inserting or
     * reordering constants breaks that match.
     */
    enum Column {
        fieldValue,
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
                // Only the filter is derived from params. The sort column, sort direction and row
                // limit are passed straight through to the manager query.
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                return getUsageLogManager().
                        getPrintUsageSummaryByDepartmentByJobType(f, params.getSortCol(), params.getSortDescending(),
                                -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Lists.transform views each entry of results as a row list, and Iterables.concat
                // chains those views lazily. Rows from every result therefore reach one pipeline
                // without being gathered into a new list first.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // The department level is keyed with stringColumn, while paper size and duplex use
                // columnKey. Only the four listed columns are summed, and no average columns are
                // derived, which fits the CSV having no averages.
                return   // -> data
                        groupAndTransform(stringColumn(Column.fieldValue), // -> data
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
        return "print_department_summary_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Filter is the only entry given false as its third argument. This report takes
        // department-list and user-name, where the group summaries take group-name.
        return new ParamDefinition[]{
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("user-name", String.class, true),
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
        return ReportID.PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Declares that this report can be produced as a central report. That is the case in which
        // combineData's merging of several results applies.
        return true;
    }
}
