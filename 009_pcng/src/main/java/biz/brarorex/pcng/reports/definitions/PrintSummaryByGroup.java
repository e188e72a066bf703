/*
 * Builds the print summary that reports colour pages, grayscale pages, total pages, jobs, cost and
 * averages for each user group. getData fetches summary rows from the usage log manager under the
 * filter built from the request parameters. combineData merges several row lists by group before
 * the average columns are recalculated. The CSV converter writes one record per group in the
 * column order of getFieldNames. Row positions follow the Column enum.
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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

    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares the accepted parameter names with their expected types. Filter is the only
        // entry passed false as its third argument, and show-filters-in-header is the only one
        // built with the five-argument constructor.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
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

    /**
     * Ordinals match the indexes convert reads: groupName s[0], sumOfUsageCost s[1],
     * sumOfTotalPages s[2], countOfLog s[3], avgOfUsageCost s[5] and sumOfTotalColorPages s[7].
     * avgOfTotalPages at s[4] is not read there, because the CSV recomputes average pages itself.
     */
    enum Column {
        groupName, sumOfUsageCost, sumOfTotalPages, countOfLog, avgOfTotalPages, avgOfUsageCost, sumOfTotalSheets,
        sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Sort column, direction and maxRows are forwarded unchanged, so ordering and the
                // row cap are decided by the manager query.
                return getUsageLogManager().getPrintUsageSummaryByGroup(getPrintLogFilter(params), params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // castToList turns each entry of results into a row list, and Iterables.concat
                // chains them lazily into a single iterable.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Group rows are keyed through columnLowerCase, whereas the other summaries here
                // use columnKey. applyAndTransform receives the grouping with its arraySums
                // columns first and the arrayAvgs triples second. Each triple names an average
                // column, then the sum and count it is built from. Averages have to come from
                // merged totals: rows of 10 pages over 2 jobs and 30 pages over 3 jobs give 40/5 =
                // 8, whereas averaging the two averages 5 and 10 would give 7.5.
                return applyAndTransform(
                        groupAndAggregate(columnLowerCase(Column.groupName),
                                arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalSheets,
                                        Column.sumOfTotalColorPages)),
                        arrayAvgs(
                                new Column[] { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                new Column[] { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The header order must match the write sequence in convert, including avg-pages
                // before avg-cost at the end.
                return new String[] {
                        "group",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost",
                        "avg-pages",
                        "avg-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper reportHelper) throws IOException {

                // The unchecked cast assumes a List of Object[] rows; a different data type fails
                // here with ClassCastException.
                final Iterator<Object[]> i = ((List<Object[]>) data).iterator();
                while (i.hasNext()) {
                    final Object[] s = i.next();
                    // The raw group value goes through reportHelper.groupName rather than being
                    // written directly.
                    w.write(reportHelper.groupName((String) s[0])); // group name
                    w.writeInteger((Integer) s[7]); // total color page count
                    // Grayscale is derived by the inherited getGrayScalePagesForCSV from the
                    // colour count in s[7] and the total pages in s[2].
                    w.writeInteger(getGrayScalePagesForCSV((Integer) s[7], (Integer) s[2])); // total grayscale pages
                    w.writeInteger((Integer) s[2]); // total pages
                    w.writeInteger((Integer) s[3]); // total jobs
                    w.writeCost((Number) s[1]); // cost
                    // Average pages is recomputed from total pages and job count instead of
                    // reading s[4]. For example, 25 pages over 10 jobs gives 2.5, which
                    // formatDouble writes with one decimal place. Because this is double division,
                    // a zero job count yields NaN or Infinity rather than an exception.
                    final Double avgPages = ((Number) s[2]).doubleValue() / ((Number) s[3]).doubleValue();
                    w.write(reportHelper.formatDouble(avgPages, 1)); // avg pages
                    // Average cost is taken as stored in s[5] and formatted as a cost, unlike
                    // average pages, which is computed here.
                    w.writeCost((Number) s[5]); // avg cost
                    w.newRecord();
                }
            }
        };
    }

}
