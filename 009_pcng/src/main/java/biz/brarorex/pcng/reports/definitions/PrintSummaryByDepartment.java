/*
 * Produces a print usage summary per department. getData runs one department summary query against
 * the print log filter for the given parameters. combineData merges several such results by
 * department name: it sums the totals and counts, then derives the two average columns again from
 * the summed values. The CSV converter writes one record per department.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByDepartment extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[] {
                    "department",
                    "color-pages",
                    "grayscale-pages",
                    "total-pages",
                    "total-jobs",
                    "avg-pages",
                    "total-cost",
                    "avg-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {

                @SuppressWarnings("unchecked")
                final Iterator<Object[]> rows = ((List<Object[]>)data).iterator();
                while (rows.hasNext()) {
                    final Object[] row = rows.next();

                    // StringUtils.isNotBlank treats null and whitespace-only values as blank, so
                    // those rows also get the localized no-department label.
                    if (StringUtils.isNotBlank((String)row[0])) {  // note: a department field can be an empty string
                        w.write((String)row[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department"));
                    }

                    // output total color pages
                    w.writeInteger((Integer)row[7]);

                    // output total grayscale pages. Note can be null if user did not log to PaperCut
                    w.writeInteger(getGrayScalePagesForCSV((Integer)row[7], (Integer)row[1]));

                    // output total pages
                    w.writeInteger((Integer)row[1]);

                    //output total jobs
                    w.writeInteger((Integer)row[5]);
                    //output avg pages
                    Double avgPages = ((Number)row[1]).doubleValue() / ((Number)row[5]).doubleValue();
                    // Average pages are worked out here as total pages (row[1]) divided by job
                    // count (row[5]) in double arithmetic, rather than read from row[2]. For
                    // example, 30 pages over 4 jobs gives 7.5. A zero job count yields NaN or
                    // Infinity rather than an exception. Average cost, by contrast, is written as
                    // stored in row[4].
                    w.write(helper.formatDouble(avgPages, 1));

                    //output total cost
                    w.writeCost((Number)row[3]);
                    //output avg cost
                    w.writeCost((Number)row[4]);

                    w.newRecord();
                }
            }
        };
    }


    /**
     * The constants are declared in the same order as the row indexes read in convert. For
     * example, countOfLog is the sixth constant and row[5] is written as total jobs;
     * sumOfTotalColorPages is the eighth and row[7] is written as color pages.
     */
    enum Column {fieldValue, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalSheets, sumOfTotalColorPages }

    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {


                // The query uses the caller's sort column, sort direction and row limit, so each
                // result is one list of department rows.
                final PrinterUsageLogFilter filter = getPrintLogFilter(params);
                return   getUsageLogManager().getPrintUsageSummaryByDepartment(
                            filter, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            public Object combineData(List<Object> results) {

                final Iterable<Object[]> resultLists =
                    Iterables.concat(Lists.transform(results, castToList()));
                // Rows from all results are grouped by department string, and five count and total
                // columns are summed. Each Column[] passed to arrayAvgs lists an average column
                // followed by the sum and count columns it is paired with. The averages are
                // derived again from those sums because averages cannot simply be added: 10 pages
                // over 2 jobs and 30 pages over 3 jobs merge to 40 over 5, giving 8 rather than 5
                // plus 10.
                return applyAndTransform(
                    groupAndAggregate(
                        stringColumn(Column.fieldValue),
                        arraySums(
                                Column.sumOfTotalPages,
                                Column.sumOfUsageCost,
                                Column.countOfLog,
                                Column.sumOfTotalSheets,
                                Column.sumOfTotalColorPages)
                    ),
                    arrayAvgs(
                        new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                        new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                    )
                ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_department_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true) };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_DEPARTMENT;
    }

    /**
     * Returns true unconditionally, marking this report as capable of central reports.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }

}
