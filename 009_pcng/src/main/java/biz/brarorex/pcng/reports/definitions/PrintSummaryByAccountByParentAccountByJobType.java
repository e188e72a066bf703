/*
 * Builds the shared-account print summary split by parent account, sub-account, paper size and
 * duplex. It follows the same flow as the plain parent-account report: the filter defaults to
 * invoiced jobs, partial row lists are merged in combineData, and each row becomes one CSV record.
 * Rows are Object arrays indexed by the Column enum's ordinals. The enum has no average columns,
 * so merging only sums counters.
 */
package biz.brarorex.pcng.reports.definitions;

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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByAccountByParentAccountByJobType
        extends BaseReportDefinition {

    public DataProvider getDataProvider() {
        return new DataProvider() {
            @SuppressWarnings({"unchecked"})
            public Object getData(DataParams params) {
                PrinterUsageLogFilter printLogFilter = getPrintLogFilterForSharedAccounts(params);
                // Only a null invoiced flag is replaced; an explicit true or false from the caller
                // reaches the query unchanged.
                if (printLogFilter.getInvoicedOnly() == null) {
                    // Default to invoiced jobs only when not set.
                    printLogFilter.setInvoicedOnly(true);
                }

                return getUsageLogManager().getPrintUsageSummaryByAccountByParentAccountByJobType(
                        printLogFilter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // The lazy Guava views cast each partial result only when the chained iterable is
                // consumed inside apply.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // There are four nested levels keyed on parent name, sub-account name, paper size
                // and then duplex. arraySums applies only at the innermost level, to the four
                // counters listed, and no arrayAvgs step follows because no avg columns exist.
                return groupAndTransform(
                        columnKey(Column.parentName),
                        groupAndTransform(
                                columnKey(Column.subName),
                                groupAndTransform(
                                        columnKey(Column.paperSize),
                                        groupAndAggregate(
                                                columnKey(Column.duplex),
                                                arraySums(new Column[]{
                                                        Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages})))))
                        .apply(resultLists);

            }
        };
    }

    /**
     * The ordinals are the row-array indexes used in combineData and convert, so this order must
     * match the query's column order; moving a constant shifts every read.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        paperSize,
        duplex,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // There are eleven headers in the order convert writes its values, with paper size
                // and duplex between the account codes and the page counts.
                return new String[]{
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "paper-size",
                        "duplex",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost",};
            }

            @SuppressWarnings({"unchecked"})
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
                while (iter.hasNext()) {

                    Object[] row = iter.next();

                    w.write((String) row[Column.parentName.ordinal()]);
                    // The empty string keeps the code column in place when PINs are hidden, so
                    // each record still has eleven fields.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");

                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");

                    // The paper size slot must hold a PaperSizeEnum, and its display name is
                    // written; a null here throws a NullPointerException on getName.
                    w.write(((PaperSizeEnum) row[Column.paperSize.ordinal()]).getName());
                    w.write((Boolean) row[Column.duplex.ordinal()]);

                    w.writeInteger((Integer) row[Column.sumOfTotalColorPages.ordinal()]);
                    // The grayscale figure is derived by the base helper from the color and total
                    // page sums, since no row slot holds it.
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
        return "print_account_summary_by_parent_account_by_job_type";
    }

    @Override
    public biz.brarorex.pcng.reports.ParamDefinition[] getParamDefinitions() {
        // This list matches the plain parent-account report except that it has no printer-group
        // entry.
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE;
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
