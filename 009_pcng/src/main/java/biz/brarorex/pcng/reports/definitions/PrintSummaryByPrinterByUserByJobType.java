/*
 * Defines a print usage report that breaks totals down by printer, user, paper size and duplex
 * setting. getData asks the usage log manager for summary rows, using a filter built from the
 * request parameters. combineData merges several such row lists through nested grouping, and the
 * innermost level sums pages, cost, job count and color pages. Each row is an Object array indexed
 * in Column enum order, and the CSV converter reads those same indexes to write one record per
 * row.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import java.util.List;

public class PrintSummaryByPrinterByUserByJobType extends BaseReportDefinition {

    /**
     * Returns true, whereas the plain printer group summary returns false.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Thirteen headers, in the same order as the thirteen writes per record in
                // convert; adding or moving a field needs a matching change in both places.
                return new String[] {
                        "printer-server",
                        "printer-name",
                        "physical-printer-id",
                        "printer-type",
                        "username",
                        "full-name",
                        "paper-size",
                        "duplex",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is an Object array whose slots follow the Column enum order, so
                // result[9] is serverName and result[1] is userName; slot 0, displayName, is never
                // written to the CSV.
                for (Object[] result : (List<Object[]>) data) {
                    w.write((String) result[9]); // printer server name
                    w.write((String) result[10]); // printer name
                    w.write((String) result[11]); // physical printer id
                    w.write((String) result[12]); // printer type
                    w.write((String) result[1]); // user name
                    w.write((String) result[2]); // full name
                    // getName is called directly on the value, so a row with a null paper size
                    // throws a NullPointerException here.
                    w.write(((PaperSizeEnum) result[3]).getName()); // paper size
                    w.write((Boolean) result[4]); // duplex
                    w.writeInteger((Integer) result[8]); // color pages
                    // Color pages go first and total pages second, both from the same row: a row
                    // with 4 color and 10 total pages calls getGrayScalePagesForCSV(4, 10).
                    w.writeInteger(getGrayScalePagesForCSV((Integer)result[8],(Integer)result[5])); //grayscale pages
                    w.writeInteger((Integer) result[5]); // total pages
                    w.writeInteger((Integer) result[7]); // total jobs
                    w.writeCost((Number) result[6]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Declaration order is the row layout: each constant's ordinal is the array index read in
     * convert and grouped on in combineData, so reordering or inserting constants shifts every
     * index.
     */
    enum Column {
        displayName,
        userName,
        fullName,
        paperSize,
        duplex,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages,
        serverName,
        printerName,
        physicalPrinterId,
        printerType
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            @SuppressWarnings("unchecked")
            public Object getData(DataParams params) {
                // The filter is derived from the request parameters by the inherited
                // getPrintLogFilter; sort column, sort direction and row cap are forwarded
                // unchanged, with a fixed -1 placed before the cap.
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                return getUsageLogManager().getPrintUsageSummaryByPrinterByUserByJobType(f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // Each element of results is cast to a list of rows, and the lists are chained
                // lazily into one iterable without copying, so rows from every source are grouped
                // together below.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Grouping nests from outer to inner: display name and user name are keyed through
                // columnLowerCase, then paper size and duplex through columnKey, and only the
                // innermost duplex level sums the four listed columns.
                return groupAndTransform(columnLowerCase(Column.displayName),
                                         groupAndTransform(columnLowerCase(Column.userName),
                                                           groupAndTransform(columnKey(Column.paperSize),
                                                                             groupAndAggregate(columnKey(Column.duplex),
                                                                                               arraySums(new Column[] {
                                                                                                       Column.sumOfTotalPages,
                                                                                                       Column.sumOfUsageCost,
                                                                                                       Column.countOfLog,
                                                                                                       Column.sumOfTotalColorPages
                                                                                               })))))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary_by_user_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Date bounds come from the shared factory methods; every other entry pairs a parameter
        // name with its value type, and the third argument is false only for filter.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE;
    }

}
