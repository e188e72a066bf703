/*
 * Defines the shared-account print summary broken down by parent account, sub account and printer,
 * with per-group averages. getData runs one usage-log query, combineData nests three grouping
 * keys, sums the counts and then fills the average columns, and the CSV converter writes fourteen
 * columns per row, working out the average pages itself. Unlike the parent-account reports,
 * getData sets no invoiced default, so the filter from getPrintLogFilterForSharedAccounts is
 * passed on as returned, and the parameter list includes an invoiced choice.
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByAccountByPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Fourteen headers, including avg-pages and avg-cost, which the job-type variant
                // does not have.
                return new String[] {
                        "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code", "printer-name",
                        "color-pages", "grayscale-pages", "duplex-pages", "simplex-pages", "total-pages", "total-jobs", "avg-pages", "total-cost", "avg-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Indices follow the Column enum: printer name at 4, total pages at 5, cost at 7,
                // average cost at 8, job count at 9, colour pages at 10 and duplex pages at 11.
                // Codes are blanked when PINs are hidden, so the field count stays fixed.
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]); // parent account name
                    w.write(helper.isPinVisible() ? (String) row[2] : ""); // parent account pin
                    w.write((String) row[1]); // sub account name
                    w.write(helper.isPinVisible() ? (String) row[3] : ""); // sub account pin
                    w.write((String) row[4]); // printer
                    w.writeInteger((Long) row[10]); // total color pages
                    // Grayscale is derived from colour pages (index 10) and total pages (index 5);
                    // simplex is derived from duplex pages (index 11) and the same total.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[10], (Long) row[5])); // grayscale pages
                    w.writeInteger((Long) row[11]);  // total duplex pages
                    w.writeInteger(getSimplexPagesForCSV((Long) row[11], (Long) row[5]));  // total simplex pages
                    w.writeInteger((Long) row[5]); // total pages
                    w.writeInteger((Long) row[9]); // total count of jobs
                    // Computed on doubles as total pages over job count; for example, 25 pages in
                    // 4 jobs gives 6.25, which is passed to formatDouble with 1 as its second
                    // argument. A zero job count yields NaN or Infinity rather than an exception,
                    // because the division is done on doubles.
                    Double avgPages = ((Number) row[5]).doubleValue() / ((Number) row[9]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1)); // avg pages
                    w.writeCost((Number) row[7]); // total cost
                    // Average cost is taken from the row at index 8 as supplied, not recomputed
                    // here.
                    w.writeCost((Number) row[8]); // avg cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Row layout in index order, shared with the numeric indices in convert; displayName is the
     * column written under the printer-name header.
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
        sumOfTotalColorPages, 
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccountByPrinter(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Chains all result lists into one lazy iterable without copying the rows.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Keys nest parentName, then subName, then displayName, and rows that match on all
                // three are combined by arraySums over pages, cost, job count, colour pages and
                // duplex pages. arrayAvgs then runs over the grouped output; each array lists the
                // average column before the sum and count columns it is paired with.
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.parentName),
                                groupAndTransform(columnKey(Column.subName),
                                        groupAndAggregate(columnKey(Column.displayName),
                                                arraySums(
                                                        Column.sumOfTotalPages, 
                                                        Column.sumOfUsageCost, 
                                                        Column.countOfLog,
                                                        Column.sumOfTotalColorPages, 
                                                        Column.sumOfTotalDuplexPages
                                                )))),
                        arrayAvgs(
                                new Column[] { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                new Column[] { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_printer";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Adds account-name, full-account-code, invoiced and group-name filters on top of the ones
        // the parent-account reports take.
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
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
