/*
 * Defines a print usage report that totals pages, color pages, cost and job count per printer
 * within each printer group. getData fetches group-by-printer summary rows from the usage log
 * manager, using a filter built from the parameters. combineData merges several row lists by
 * grouping on group name and then on printer name. Rows are Object arrays in Column enum order,
 * which the CSV converter reads by index.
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
import java.util.List;

public class PrintSummaryByPrinterGroupByPrinter extends BaseReportDefinition {

    /**
     * Returns true, unlike the plain printer group summary.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Seven headers, paired in order with the seven writes per record in convert.
                return new String[] {
                        "printer-group",
                        "printer-name",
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
                // Slots follow Column ordinals: 0 group, 1 printer, 2 total pages, 3 cost, 4 jobs,
                // 5 color pages.
                for (Object[] result : (List<Object[]>) data) {
                    w.write((String) result[0]); // printer group name
                    w.write((String) result[1]); // printer name
                    w.writeInteger((Integer) result[5]); // color pages
                    // Color pages from slot 5 go first and total pages from slot 2 second: 2 color
                    // and 9 total pages give getGrayScalePagesForCSV(2, 9).
                    w.writeInteger(getGrayScalePagesForCSV((Integer)result[5],(Integer)result[2])); // grayscale pages
                    w.writeInteger((Integer) result[2]); // total pages
                    w.writeInteger((Integer) result[4]); // total jobs
                    // Cost is cast to Number, so the cast holds whether the sum is integral or
                    // floating point.
                    w.writeCost((Number) result[3]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The two display names lead the layout, followed by the four numeric columns that arraySums
     * combines; reordering the constants shifts the indexes read in convert.
     */
    enum Column {
        groupDisplayName,
        printerDisplayName,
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
                // The filter is built from the parameters by the inherited getPrintLogFilter; sort
                // column, direction and row cap are forwarded, with a fixed -1 before the cap.
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                return getUsageLogManager().getPrintUsageSummaryByPrinterGroupByPrinter(f,
                                                                                        params.getSortCol(),
                                                                                        params.getSortDescending(),
                                                                                        -1,
                                                                                        params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // Each result is cast to a row list and the lists are chained lazily, so all rows
                // feed one grouping pass.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // There are two levels: rows are keyed on group display name, then on printer
                // display name, both through columnLowerCase, and rows sharing both keys are
                // merged by summing the four numeric columns.
                return groupAndTransform(columnLowerCase(Column.groupDisplayName),
                                         groupAndAggregate(columnLowerCase(Column.printerDisplayName),
                                                           arraySums(new Column[] {
                                                                   Column.sumOfTotalPages,
                                                                   Column.sumOfUsageCost,
                                                                   Column.countOfLog,
                                                                   Column.sumOfTotalColorPages
                                                           })))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_group_summary_by_printer";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Date bounds use the shared factory methods; the other entries name a parameter and its
        // value type, and the third argument is false only for filter.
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
        return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER;
    }

}
