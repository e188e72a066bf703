/*
 * Defines a print usage report that totals pages, color pages, cost and job count per printer
 * group. The data provider asks the usage log manager for group summary rows, using a filter built
 * from the parameters. combineData merges several row lists into one grouping keyed on the group
 * display name. Rows are Object arrays laid out in Column enum order, which the CSV converter
 * reads by index.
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

public class PrintSummaryByPrinterGroup extends BaseReportDefinition {

    /**
     * Returns false, unlike the other summary definitions alongside it, which return true.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_group_summary";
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
                new ParamDefinition("printer-location", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    /**
     * Ordinals are the row indexes used in convert: displayName 0, sumOfTotalPages 1,
     * sumOfTotalColorPages 2, sumOfUsageCost 3, countOfLog 4; color pages and cost sit in a
     * different order here than in the by-job-type reports.
     */
    enum Column {
        displayName,
        sumOfTotalPages,
        sumOfTotalColorPages,
        sumOfUsageCost,
        countOfLog
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("unchecked")
            @Override
            public Object getData(DataParams params) {
                return getUsageLogManager().getPrintUsageSummaryByPrinterGroup(getPrintLogFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // Results are cast to row lists and concatenated lazily, so rows from all sources
                // reach the single grouping step.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // There is only one level: rows that share a columnLowerCase key on the group name
                // are merged by arraySums over the four numeric columns.
                return groupAndAggregate(columnLowerCase(Column.displayName),
                        arraySums(new Column[] {
                                Column.sumOfTotalPages,
                                Column.sumOfTotalColorPages,
                                Column.sumOfUsageCost,
                                Column.countOfLog
                        })).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Six headers, one per write in convert and in the same order.
                return new String[] {
                        "printer-group",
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
                // The group name is slot 0; the numeric slots are read out of declaration order so
                // that they match the header order.
                for (Object[] result : (List<Object[]>) data) {
                    w.write((String) result[0]); // printergroup name
                    w.writeInteger((Integer) result[2]); // color pages
                    // Color pages come first, then total pages: a group with 3 color and 12 total
                    // pages calls getGrayScalePagesForCSV(3, 12).
                    w.writeInteger(getGrayScalePagesForCSV((Integer)result[2],(Integer)result[1])); // grayscale pages
                    w.writeInteger((Integer) result[1]); // total pages
                    w.writeInteger((Integer) result[4]); // total jobs
                    // The cost must be a Double here; any other Number type in slot 3 fails the
                    // cast with a ClassCastException.
                    w.writeCost((Double) result[3]); // total cost
                    w.newRecord();
                }
            }
        };
    }

}
