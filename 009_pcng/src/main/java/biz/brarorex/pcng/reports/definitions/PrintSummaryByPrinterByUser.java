/*
 * Summarises printing per printer and user, with totals and averages for pages, jobs and cost.
 * getData fetches summary rows from the usage log manager using the caller's filter, sort and
 * limit. combineData merges the row lists from several results into one row per printer and user,
 * and the CSV converter writes thirteen fields per row. Every step reads rows by the ordinals of
 * the Column enum, so all of them depend on its order.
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

public class PrintSummaryByPrinterByUser extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // Thirteen headers, in the same order in which convert writes its fields.
                return new String[] {"printer-server", "printer-name", "physical-printer-id", "printer-type", "username", "full-name",
                    "color-pages", "grayscale-pages", "total-pages", "total-jobs", "avg-pages", "total-cost", "avg-cost"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws
                    IOException {
                Iterator<Object[]> it = ((List<Object[]>) data).iterator();

                while (it.hasNext()) {

                    Object[] row = it.next();
                    
                    w.write((String) row[Column.serverName.ordinal()]);
                    w.write((String) row[Column.printerName.ordinal()]);
                    w.write((String) row[Column.physicalPrinterId.ordinal()]);
                    w.write((String) row[Column.printerType.ordinal()]);
                    w.write((String) row[Column.userName.ordinal()]);
                    w.write((String) row[Column.fullName.ordinal()]);
                    w.write((Integer) row[Column.sumOfTotalColorPages.ordinal()]);
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);

                    // Average pages is computed here from the summed pages and the job count
                    // rather than read from avgOfTotalPages. For example, 45 pages over 4 jobs
                    // gives 11.25, written to one decimal place. A job count of zero yields a
                    // non-finite double instead of an exception.
                    Double avgPages = ((Number) row[Column.sumOfTotalPages.ordinal()]).doubleValue() / ((Number) row[Column.countOfLog.ordinal()]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));
                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    // Average cost, unlike average pages, is taken from the avgOfUsageCost column,
                    // which the query or combineData fills in.
                    w.writeCost((Number) row[Column.avgOfUsageCost.ordinal()]);

                    w.newRecord();
                }
            }
        };
    }
    
    /**
     * Ordinals index each row array directly, so the order must stay in step with the columns the
     * query returns.
     */
    enum Column {
        displayName,
        userName,
        fullName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        serverName,
        printerName,
        physicalPrinterId,
        printerType,
        sumOfTotalColorPages
    }
    
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // Passes the caller's sort column, direction and row limit through, with -1 as the
                // fourth argument.
                return getUsageLogManager().getPrintUsageSummaryByPrinterByUser(f,
                        params.getSortCol(), params.getSortDescending(), -1,
                        params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultLists =
                        Iterables.concat(Lists.transform(results,
                        castToList()));
                // Groups case-insensitively by printer display name and then by user name, summing
                // pages, cost, job count and color pages, so 'Printer1' and 'printer1' merge.
                // arrayAvgs then recomputes each average column from the sum and count listed
                // after it. Example: one user reported with 10 pages over 2 jobs and with 30 pages
                // over 2 jobs becomes 40 pages over 4 jobs, an average of 10.
                return
                        applyAndTransform(
                        groupAndTransform(
                        columnLowerCase(Column.displayName),
                        groupAndAggregate(
                        columnLowerCase(Column.userName),
                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost,
                        Column.countOfLog, Column.sumOfTotalColorPages)
                        )),
                        arrayAvgs(
                        new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                        new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                        )).apply(resultLists);
            }
        };
    }
    
    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary_by_user";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
            // Parameters with reserved names.
            ParamDefinition.newFromDate(),
            ParamDefinition.newToDate(),

            // Custom
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
            new ParamDefinition("server-name", String.class, true),
            new ParamDefinition("printer-name", String.class, true),
            new ParamDefinition("printer-list", ArrayList.class, true),
            new ParamDefinition("printer-group", String.class, true),
            new ParamDefinition("user-name", String.class, true),
            new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
            new ParamDefinition("job-type", PrintJobType.class, true),

            new ParamDefinition("show-filters-in-header", Boolean.class, true,
            // Default value.
            Boolean.TRUE, true)
        };
    }
    
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER;
    }

    /**
     * Returns true; combineData above merges the summaries when several result lists are supplied.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }
}
