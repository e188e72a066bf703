/*
 * Builds the shared-account print summary grouped by parent account, sub-account and printer
 * display name. Unlike the parent-account reports, getData applies no invoiced default; it offers
 * an "invoiced" parameter instead. combineData merges partial row lists, summing the counters and
 * filling average columns, and the CSV converter writes one record per row. The converter adds
 * average pages and average cost to the usual totals. The Column enum's ordinals fix each value's
 * slot in the Object array rows.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

public class PrintSummaryByAccountByPrinter extends BaseReportDefinition {


    public DataProvider getDataProvider() {
        return new DataProvider() {
            @SuppressWarnings({"unchecked"})
            public Object getData(DataParams params) {

                // The filter goes to the query exactly as the helper builds it; the invoiced flag
                // is not defaulted here.
                PrinterUsageLogFilter printLogFilter = getPrintLogFilterForSharedAccounts(params);

                return getUsageLogManager().getPrintUsageSummaryByAccountByPrinter(
                        printLogFilter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // The concatenated view is lazy, so each partial result is cast to a row list only
                // while apply iterates it.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are keyed on parent name, then on sub-account name, then on printer display
                // name, and the four counters are summed at that innermost level. arrayAvgs then
                // receives pairs of work in which each inner array is a target avg column followed
                // by its sum column and its count column.
                return applyAndTransform(
                        groupAndTransform(
                                columnKey(Column.parentName),
                                groupAndTransform(
                                        columnKey(Column.subName),
                                        groupAndAggregate(
                                                columnKey(Column.displayName),
                                                arraySums(new Column[]{
                                                        Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages})))),
                        arrayAvgs(
                                new Column[][]{
                                        {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                        {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}}))
                        .apply(resultLists);
            }
        };
    }

    /**
     * The ordinals index every row array, so this order must match the columns returned by the
     * usage log query. Moving a constant would make convert and combineData read the wrong slot.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        displayName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // There are twelve headers, matching the twelve writes per record in convert in
                // the same order.
                return new String[]{
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "printer-name",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost",};
            }

            @SuppressWarnings({"unchecked"})
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
                while (iter.hasNext()) {
                    Object[] row = iter.next();

                    w.write((String) row[Column.parentName.ordinal()]);
                    // The empty string written for hidden PINs keeps every later column aligned
                    // with its header.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");

                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");

                    w.write((String) row[Column.displayName.ordinal()]);

                    w.writeInteger((Integer) row[Column.sumOfTotalColorPages.ordinal()]);
                    // The grayscale pages are derived by the base helper from the color and total
                    // sums, since the row has no slot for them.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()],
                            (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);

                    // Average pages is computed here from the sum and the job count rather than
                    // read from the avgOfTotalPages slot. For example, 120 pages over 8 jobs gives
                    // 15.0, which is written to one decimal place. Because the division is in
                    // double, a job count of zero yields NaN or Infinity rather than an exception.
                    final Double avgPages = (((Number) row[Column.sumOfTotalPages.ordinal()]).doubleValue()) / ((Number) row[Column.countOfLog.ordinal()]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));

                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    // Average cost, unlike average pages, is read from its row slot, so it
                    // reflects whatever the query or arrayAvgs stored there.
                    w.writeCost((Number) row[Column.avgOfUsageCost.ordinal()]);
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_printer";
    }

    @Override
    public biz.brarorex.pcng.reports.ParamDefinition[] getParamDefinitions() {
        // Unlike the parent-account reports, this list offers account name, full account code,
        // invoiced state and group name as filter entries.
        return new biz.brarorex.pcng.reports.ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),

                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),

                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),

                new ParamDefinition("job-type", PrintJobType.class, true),

                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("group-name", String.class, true),

                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),

                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER;
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
