/*
 * Builds the print summary of usage per printer within each user group, with serial number,
 * colour, grayscale and total pages, jobs, cost and averages. getData fetches summary rows from
 * the usage log manager under the filter built from the request parameters. combineData merges
 * several row lists by group and printer display name, then recalculates the average columns. The
 * CSV converter writes one record per merged row in getFieldNames order. Row positions follow the
 * Column enum.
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

public class PrintSummaryByGroupByPrinter extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_printer";
    }

    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares parameter names with their expected types. Filter is the only one given false
        // as its third argument, and show-filters-in-header the only one built with five
        // arguments.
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
     * Ordinals match the indexes convert reads: groupName s[0], displayName s[1], sumOfTotalPages
     * s[2], sumOfUsageCost s[4], avgOfUsageCost s[5], countOfLog s[6], sumOfTotalColorPages s[7]
     * and serialNumber s[8]. avgOfTotalPages at s[3] is not read, because average pages is
     * recomputed.
     */
    enum Column {
        groupName, displayName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog,
        sumOfTotalColorPages, serialNumber
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Sort column, direction and maxRows are forwarded unchanged, so ordering and the
                // row cap are set by the manager query.
                return getUsageLogManager().getPrintUsageSummaryByGroupByPrinter(getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // castToList turns each results entry into a row list, and Iterables.concat chains
                // them lazily into one iterable.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Rows are grouped by groupName, then aggregated by displayName with arraySums
                // over pages, cost, job count and colour pages. serialNumber is not a grouping
                // key. Afterwards each arrayAvgs triple names an average column with its sum and
                // count sources. Averages must come from the merged totals: 10 pages over 2 jobs
                // plus 30 pages over 3 jobs gives 40/5 = 8, not 7.5 from averaging 5 and 10.
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.groupName),
                                groupAndAggregate(columnKey(Column.displayName),
                                        arraySums(
                                                Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                                                Column.sumOfTotalColorPages))),
                        arrayAvgs(
                                new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The header order must match convert's writes. Note that avg-pages sits between
                // total-jobs and total-cost here.
                return new String[] {
                        "group", "printer-name", "serial-number",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper reportHelper) throws IOException {
                // The unchecked cast expects a List of Object[] rows; any other data type fails
                // here with ClassCastException.
                final Iterator<Object[]> i = ((List<Object[]>) data).iterator();
                while (i.hasNext()) {
                    final Object[] s = i.next();
                    w.write(reportHelper.groupName((String) s[0]));
                    w.write((String) s[1]);
                    // The serial number is read from the last position, s[8], though it is written
                    // third to follow the header.
                    w.write((String) s[8]);
                    w.writeInteger((Integer) s[7]); // color page count
                    // Grayscale pages are derived by the inherited getGrayScalePagesForCSV from
                    // colour pages in s[7] and total pages in s[2].
                    w.writeInteger(getGrayScalePagesForCSV((Integer) s[7], (Integer) s[2])); // grayscale pages
                    w.writeInteger((Integer) s[2]); // total pages
                    w.writeInteger((Integer) s[6]); // total jobs
                    // Average pages is recomputed from total pages and jobs. For example, 45 pages
                    // over 6 jobs gives 7.5, written with one decimal place. Double division makes
                    // a zero job count produce NaN or Infinity rather than an exception.
                    final Double avgPages = ((Number) s[2]).doubleValue() / ((Number) s[6]).doubleValue();
                    w.write(reportHelper.formatDouble(avgPages, 1));
                    w.writeCost((Number) s[4]); // cost
                    // Average cost is taken as stored in s[5], unlike average pages.
                    w.writeCost((Number) s[5]); // avg cost
                    w.newRecord();
                }
            }
        };
    }

}
