/*
 * Defines the shared-account print summary broken down by parent account, sub account, printer,
 * paper size and duplex flag. getData runs one usage-log query with the filter as built from the
 * params, combineData merges several result lists through five nested grouping keys, and the CSV
 * converter writes twelve columns per row. Because paper size and duplex are grouping keys, rows
 * hold no duplex page or average columns, and getData applies no invoiced default.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByAccountByPrinterByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Twelve headers; printer, paper size and duplex sit between the account columns
                // and the page counts.
                return new String[] {
                        "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code", "printer-name",
                        "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Row positions follow the Column enum: printer name at 4, paper size at 5, duplex
                // at 6, total pages at 7, cost at 8, job count at 9 and colour pages at 10. Codes
                // are written as empty strings when PINs are hidden, so every record keeps twelve
                // fields.
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]); // parent account name
                    w.write(helper.isPinVisible() ? (String) row[2] : ""); // parent account pin
                    w.write((String) row[1]); // sub account name
                    w.write(helper.isPinVisible() ? (String) row[3] : ""); // sub account pin

                    w.write((String) row[4]); // printer
                    // The paper size is dereferenced directly, so a null in this position would
                    // throw a NullPointerException.
                    w.write(((PaperSizeEnum) row[5]).getName()); // paper size
                    w.write(((Boolean) row[6]));  // duplex
                    w.writeInteger((Long) row[10]);  // total color pages
                    // Grayscale comes from colour pages (index 10) and total pages (index 7); no
                    // simplex column is written because duplex is already a grouping key.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[10], (Long) row[7]));  // total grayscale pages
                    w.writeInteger((Long) row[7]);  // total pages
                    w.writeInteger((Long) row[9]); //  total count of jobs
                    w.writeCost((Number) row[8]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Index order of the row; each constant's position must match the number convert uses, for
     * example countOfLog is tenth, at index 9.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        displayName,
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
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccountByPrinterByJobType(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Flattens each source's list of rows into one lazy iterable.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Nesting order sets the group hierarchy: parentName, subName, displayName,
                // paperSize, and then duplex innermost. Rows that are equal on all five keys are
                // combined by arraySums over pages, cost, job count and colour pages. There is no
                // arrayAvgs step, since this layout has no average columns.
                return groupAndTransform(columnKey(Column.parentName),
                                groupAndTransform(columnKey(Column.subName),
                                        groupAndTransform(columnKey(Column.displayName),
                                                groupAndTransform(columnKey(Column.paperSize),
                                                groupAndAggregate(columnKey(Column.duplex),
                                                        arraySums(
                                                                Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, 
                                                                Column.sumOfTotalColorPages
                                                        )
                                                )))))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_printer_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Same parameters as the plain by-printer report, including invoiced and printer-group.
        return new ParamDefinition[] {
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
                new ParamDefinition("server-name",    String.class, true),
                new ParamDefinition("printer-name",   String.class, true),
                new ParamDefinition("printer-list",   ArrayList.class, true),
                new ParamDefinition("printer-group",  String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
