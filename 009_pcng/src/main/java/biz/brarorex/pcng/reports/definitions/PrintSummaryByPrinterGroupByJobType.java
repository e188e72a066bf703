/*
 * Defines a print usage report that splits each printer group's totals by paper size and duplex
 * setting. getData requests group-by-job-type summary rows from the usage log manager, using a
 * filter built from the parameters. combineData merges several row lists through nested grouping
 * on group name, paper size and duplex, and sums pages, cost, jobs and color pages at the
 * innermost level. Rows are Object arrays in Column enum order, which the CSV converter reads by
 * index to write one record per row.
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

public class PrintSummaryByPrinterGroupByJobType extends BaseReportDefinition {

    /**
     * Returns true, the same as the printer-by-user and group-by-printer summaries.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Eight headers, matching in order the eight writes per record in convert.
                return new String[] {
                        "printer-group",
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
                // Slots follow Column ordinals: 0 group name, 1 paper size, 2 duplex, 3 total
                // pages, 4 cost, 5 jobs, 6 color pages.
                for (Object[] result : (List<Object[]>) data) {
                    w.write((String) result[0]); // printer group name
                    // getName is called directly on the paper size, so a row with null in that
                    // slot throws a NullPointerException.
                    w.write(((PaperSizeEnum) result[1]).getName()); // paper size
                    w.write((Boolean) result[2]); // duplex
                    w.writeInteger((Integer) result[6]); // color pages
                    // The same row's color pages go first and its total pages second: with 6 color
                    // and 20 total pages the call is getGrayScalePagesForCSV(6, 20).
                    w.writeInteger(getGrayScalePagesForCSV((Integer)result[6],(Integer)result[3])); //grayscale pages
                    w.writeInteger((Integer) result[3]); // total pages
                    w.writeInteger((Integer) result[5]); // total jobs
                    // Cost is cast to Number, so both Integer and Double sums pass the cast.
                    w.writeCost((Number) result[4]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Ordinal order is the row layout shared by convert and combineData; changing it moves every
     * index used there.
     */
    enum Column {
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
                // The filter comes from the inherited getPrintLogFilter; sort settings and the row
                // cap are passed through unchanged, with a fixed -1 between them.
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                return getUsageLogManager().getPrintUsageSummaryByPrinterGroupByJobType(f,
                                                                                       params.getSortCol(),
                                                                                       params.getSortDescending(),
                                                                                       -1,
                                                                                       params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // Each result is cast to a row list, and the lists are chained lazily into one
                // iterable before grouping.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // The outermost key is the group display name via columnLowerCase, then paper size
                // and duplex via columnKey; arraySums over the four numeric columns runs only at
                // the duplex level.
                return groupAndTransform(columnLowerCase(Column.displayName),
                                         groupAndTransform(columnKey(Column.paperSize),
                                                           groupAndAggregate(columnKey(Column.duplex),
                                                                             arraySums(new Column[] {
                                                                                     Column.sumOfTotalPages,
                                                                                     Column.sumOfUsageCost,
                                                                                     Column.countOfLog,
                                                                                     Column.sumOfTotalColorPages
                                                                             }))))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_group_summary_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE;
    }

}
