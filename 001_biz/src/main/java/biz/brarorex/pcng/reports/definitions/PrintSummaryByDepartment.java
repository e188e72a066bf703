/*
 * Builds a report of print usage summed per department. getData returns the department summary
 * rows straight from the usage log query. combineData merges rows from several results by summing
 * them per department and recomputing the averages. The CSV converter turns each row into ten
 * fields, deriving the grayscale, simplex and average page values from the stored totals.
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Report definition for providing a summary of the print data grouped by
 * department.
 */
public class PrintSummaryByDepartment extends BaseReportDefinition {

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVDataConverter getCsvDataConverter() {
        // convert reads each row as an Object array whose indices follow the Column order; for
        // example, row[5] is countOfLog and is written out as total jobs.
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // These ten headers are in the same order as the ten values that convert writes
                // for each row.
                return new String[] {
                        "department",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<Object[]> dataList = (List<Object[]>) data;
                for (Object[] row : dataList) {
                    // isNotBlank treats null, empty and whitespace-only names alike, so all of
                    // them appear under the localized no-department label.
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department", new String[0]));
                    }
                    w.writeInteger((Long) row[7]);
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[7], (Long) row[1])); // for grayscale pages we need to subtract color pages from total pages.
                    w.writeInteger((Long) row[8]);
                    w.writeInteger(getSimplexPagesForCSV((Long) row[8], (Long) row[1])); // for simplex pages we need to subtract duplex pages from total pages.
                    w.writeInteger((Long) row[1]);
                    w.writeInteger((Long) row[5]);
                    // The average pages per job is recomputed from total pages and job count
                    // rather than read from row[2]. Dividing doubles means zero jobs gives NaN or
                    // Infinity instead of an exception. Example: 150 pages over 5 jobs gives 30.
                    Double avgPages = ((Number) row[1]).doubleValue() / ((Number) row[5]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));
                    // Total cost comes from row[3] and average cost from row[4], as supplied by
                    // the query or rebuilt by combineData.
                    w.writeCost((Number) row[3]);
                    w.writeCost((Number) row[4]);

                    w.newRecord();
                }
            }
        };
    }

    /**
     * The constants are declared in the row index order that convert reads, from fieldValue at 0
     * and sumOfTotalPages at 1 through to sumOfTotalDuplexPages at 8.
     */
    enum Column {
        fieldValue,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalSheets,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                PrinterUsageLogFilter filter = getPrintLogFilter(params);
                return getUsageLogManager().getPrintUsageSummaryByDepartment(
                        filter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            @SuppressWarnings({ "unchecked" })
            @Override
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultLists = Iterables.concat(results
                        .stream()
                        .map(castToList())
                        .collect(Collectors.toList()));

                // Only the six sum columns are added across results, because averages cannot
                // simply be added. Each triple names an average column followed by the sum and
                // count columns it is rebuilt from. Example: 'Sales' with 100 pages over 4 jobs
                // and 50 pages over 1 job becomes 150 pages over 5 jobs, an average of 30, not the
                // 37.5 a mean of the two averages would give.
                return applyAndTransform(
                        groupAndAggregate(
                                stringColumn(Column.fieldValue),
                                arraySums(new Column[] {
                                        Column.sumOfTotalPages,
                                        Column.sumOfUsageCost,
                                        Column.countOfLog,
                                        Column.sumOfTotalSheets,
                                        Column.sumOfTotalColorPages,
                                        Column.sumOfTotalDuplexPages })),
                        arrayAvgs(new Column[][] {
                                { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }
                        })).apply(resultLists);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJasperTemplateName() {
        return "print_department_summary";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParamDefinition[] getParamDefinitions() {
        //@formatter:off

        return new ParamDefinition[] {
                ParamDefinition.newFromDate(), 			// MANDATORY PARAM
                ParamDefinition.newToDate(), 			// MANDATORY PARAM
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_DEPARTMENT;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
