/*
 * Produces a shared-account print summary broken down further by paper size and duplex setting.
 * getData fetches rows with the shared-account log filter, combineData merges rows from several
 * sources through four nested groupings, and the CSV converter writes one record per merged row.
 * Row arrays are indexed by the Column enum's ordinals, so the query result, the grouping keys and
 * the CSV writer all rely on one column order. Unlike the plain account summary there are no
 * average columns, so merging only sums.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

public class PrintSummaryByAccountByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {

                return new String[] {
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
                        "total-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object row[] = rows.next();

                    w.write((String) row[Column.parentName.ordinal()]);
                    // An empty string replaces the code when PINs are hidden, which keeps the
                    // field count equal to the header.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");
                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");
                    // The paper-size cell must hold a non-null PaperSizeEnum in every row, because
                    // it is cast and its name is written rather than the enum itself.
                    PaperSizeEnum paperSize = (PaperSizeEnum) row[Column.paperSize.ordinal()];
                    w.write(paperSize.getName());
                    w.write((Boolean) row[Column.duplex.ordinal()]);
                    w.write(((Integer) row[Column.sumOfTotalColorPages.ordinal()]).intValue());
                    // Grayscale pages are derived from the color and total counts and then unboxed
                    // to int, like the neighbouring page columns.
                    w.write(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]).intValue());
                    w.write(((Integer) row[Column.sumOfTotalPages.ordinal()]).intValue());
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);
                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Ordinals are the row-array indexes, so this order must match the columns returned by
     * getPrintUsageSummaryByAccountByJobType.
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
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccountByJobType(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Grouping goes by parent name, then sub-account name, then paper size, then
                // duplex, and only at the innermost level are pages, cost, job count and color
                // pages summed. Two sources that each report the same account with A4 duplex, say
                // at 12 and 8 pages, merge into one row of 20 pages. The same account with a
                // different paper size or duplex flag stays a separate row.
                return groupAndTransform(
                        columnKey(Column.parentName),
                        groupAndTransform(
                                columnKey(Column.subName),
                                groupAndTransform(
                                        columnKey(Column.paperSize),
                                        groupAndAggregate(
                                                columnKey(Column.duplex),
                                                arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages))))
                ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {

        return "print_account_summary_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {

        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("include-user-accounts", Boolean.class, false),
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {

        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE;
    }

    public boolean isCentralReportsCapable() {

        return true;
    }
}
