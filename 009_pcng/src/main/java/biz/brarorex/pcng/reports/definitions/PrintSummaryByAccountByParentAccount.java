/*
 * Builds the shared-account print summary grouped by parent account and then sub-account. getData
 * fetches summary rows from the usage log manager under a filter that defaults to invoiced jobs.
 * combineData merges several such row lists into one, and the CSV converter writes each row as one
 * record. Rows are plain Object arrays whose slots are fixed by the order of the Column enum, so
 * the query, the merge and the converter all read the same positions.
 */
package biz.brarorex.pcng.reports.definitions;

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

public class PrintSummaryByAccountByParentAccount extends BaseReportDefinition {

    public DataProvider getDataProvider() {
        return new DataProvider() {
            @SuppressWarnings({"unchecked"})
            public Object getData(DataParams params) {
                // The invoiced flag is overwritten only when it is null, so a caller who
                // explicitly passes false still gets non-invoiced jobs.
                PrinterUsageLogFilter printLogFilter = getPrintLogFilterForSharedAccounts(params);
                if (printLogFilter.getInvoicedOnly() == null) {
                    // Default to invoiced jobs only when not set.
                    printLogFilter.setInvoicedOnly(true);
                }

                return getUsageLogManager().getPrintUsageSummaryByAccountByParentAccount(
                        printLogFilter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Lists.transform and Iterables.concat both return lazy views, so each partial
                // result is cast to a row list only as apply walks the chained iterable; no merged
                // copy is built first.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are keyed on parent name and then on sub-account name, and the four listed
                // counters go to arraySums. The avg columns are not among the summed ones; they
                // are left to arrayAvgs, where each inner array names the target column followed
                // by its sum column and its count column.
                return applyAndTransform(
                        groupAndTransform(
                                columnKey(Column.parentName),
                                groupAndAggregate(
                                        columnKey(Column.subName),
                                        arraySums(new Column[]{
                                                Column.sumOfTotalPages,
                                                Column.sumOfUsageCost,
                                                Column.countOfLog,
                                                Column.sumOfTotalColorPages}))),
                        arrayAvgs(
                                new Column[][]{
                                        {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                        {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}}))
                        .apply(resultLists);

            }
        };
    }

    /**
     * Each constant's ordinal is its index into a row array, so this order must match the column
     * order of the rows from the usage log query. Inserting or moving a constant shifts every read
     * in combineData and convert.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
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
                // There are nine headers, one for each value written per record in convert and in
                // the same order, so a new column needs a change in both places.
                return new String[]{
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost",};
            }

            @SuppressWarnings({"unchecked"})
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // data must be the List of Object arrays from getData or combineData; any other
                // type fails here with a ClassCastException.
                Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
                while (iter.hasNext()) {
                    Object[] row = iter.next();

                    w.write((String) row[Column.parentName.ordinal()]);
                    // When PINs are hidden an empty string is still written, so the code column
                    // keeps its place and every record has nine fields.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");

                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");

                    w.write(((Integer) row[Column.sumOfTotalColorPages.ordinal()]).intValue());
                    // The grayscale count is not stored in the row; the base helper derives it
                    // from the color and total page sums.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()],
                            (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);

                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_parent_account";
    }

    @Override
    public biz.brarorex.pcng.reports.ParamDefinition[] getParamDefinitions() {
        // The from and to dates and the filter come first, followed by the named filter values. No
        // account-name or invoiced entry is offered here, unlike the per-printer reports.
        return new biz.brarorex.pcng.reports.ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT;
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
