/*
 * Builds the print summary that breaks usage down by department, paper size and duplex setting,
 * with colour pages, grayscale pages, total pages, jobs and cost for each combination. getData
 * asks the usage log manager for summary rows under the filter built from the request parameters.
 * combineData merges several such row lists into one. The CSV converter then writes each row in
 * the column order that getFieldNames declares. Each row is an Object[] whose positions follow the
 * Column enum order, and both combineData and convert rely on that layout.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByDepartmentByJobType extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_department_summary_by_job_type";
    }

    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares each accepted parameter name with the type it is expected to carry. The filter
        // entry is typed as PrinterUsageLogFilter and the printer list as ArrayList. Filter is the
        // only entry given false as its third argument.
        return new ParamDefinition[] {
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = PrintSummaryByDepartmentByJobType.this.getPrintLogFilter(params);
                // Sort column, sort direction and maxRows pass straight through from params, so
                // row order and the row cap come from the manager query rather than from this
                // class.
                return getUsageLogManager().getPrintUsageSummaryByDepartmentByJobType(f, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each element of results is turned into a row list by castToList. Lists.transform
                // and Iterables.concat chain those lists lazily into one iterable without copying
                // the rows.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Nests three groupings: department through stringColumn, then paper size and
                // duplex through columnKey. Rows sharing all three keys collapse into one. That
                // row's total pages, cost, job count and colour pages are combined by arraySums,
                // so the merged rows keep the same Column layout that convert reads.
                return groupAndTransform(stringColumn(Column.fieldValue),
                        groupAndTransform(columnKey(Column.paperSize),
                                groupAndAggregate(columnKey(Column.duplex), arraySums(
                                        Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                                        Column.sumOfTotalColorPages)))).apply(resultLists);

            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The header order must match the write order in convert: department, paper size,
                // duplex, colour, grayscale, total pages, jobs, cost.
                return new String[] {
                        "department", "paper-size", "duplex",
                        "color-pages", "grayscale-pages",
                        "total-pages", "total-jobs", "total-cost" };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper reportHelper) throws IOException {

                // The unchecked cast assumes combineData or getData produced a List of Object[]
                // rows; any other type fails here with ClassCastException.
                final Iterator<Object[]> i = ((List<Object[]>) data).iterator();
                while (i.hasNext()) {
                    final Object[] s = i.next();

                    // StringUtils.isNotBlank treats null, empty and whitespace-only names alike.
                    // Each of these gets the localized no-department label, so the department
                    // column is never left blank.
                    if (StringUtils.isNotBlank((String) s[0])) {
                        w.write((String) s[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department", new String[0]));
                    }
                    w.write(((PaperSizeEnum) s[1]).getName());
                    w.write((Boolean) s [2]);
                    // Colour pages come from s[6] (sumOfTotalColorPages), written before the
                    // derived grayscale count and the total from s[3].
                    w.writeInteger((Integer) s[6]);
                    // The inherited getGrayScalePagesForCSV derives the grayscale figure from the
                    // colour count and the total page count.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) s[6], (Integer) s[3]));
                    w.writeInteger((Integer) s[3]);
                    w.writeInteger((Integer) s[5]);
                    // Cost is read as Number rather than a fixed boxed type, so whichever numeric
                    // type the query or merge produced is accepted.
                    w.writeCost((Number) s[4]);
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The constant order lines up with the row indexes convert reads: paperSize is s[1], duplex
     * s[2], sumOfTotalPages s[3], sumOfUsageCost s[4], countOfLog s[5] and sumOfTotalColorPages
     * s[6]. Keep the two in step when changing either.
     */
    enum Column {
        fieldValue, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages
    }

}
