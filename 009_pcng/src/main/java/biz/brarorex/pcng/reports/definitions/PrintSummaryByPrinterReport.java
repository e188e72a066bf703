/*
 * Builds a per-printer usage summary for a single date range. getData returns the log manager's
 * summary rows unchanged, as Object[] arrays whose positions are named by the Column enum.
 * combineData concatenates several such lists and groups rows by lower-cased display name, summing
 * the page, cost, job, sheet and colour-page columns. It then fills the two average columns from
 * those sums. The CSV converter reads each row through Column ordinals and derives grayscale pages
 * and average pages per job.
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

public class PrintSummaryByPrinterReport extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        ParamDefinition[] paramDefs = {          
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
        return appendCustomPrinterFieldPrams(paramDefs);
    }

    /* Column indexes used in group and aggregate */
    enum Column {
        /**
         * The ordinals must match the positions in the query's result arrays. Reordering or
         * inserting constants shifts every index used in combineData and convert, and the trailing
         * numbers record each position.
         */
        displayName,            // 0
        sumOfTotalPages,        // 1
        avgOfTotalPages,        // 2
        sumOfUsageCost,         // 3
        avgOfUsageCost,         // 4
        countOfLog,             // 5
        serverName,             // 6
        printerName,            // 7
        physicalPrinterId,      // 8
        printerType,            // 9
        location,               // 10
        sumOfTotalSheets,       // 11
        sumOfTotalColorPages    // 12
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter, sort and row limit all come from params; the -1 argument is passed
                // as in the period comparison report.
                return getUsageLogManager().getPrintUsageSummaryByPrinter(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            /**
             * Combine data from sharded queries.<br>
             *
             * Total numerical fields such as number of pages etc and than figure out the average.
             */
            @Override
            public Object combineData(List<Object> results) {
                // Each element of results must be a list of Object[] rows, as getData returns.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, this.castToList()));

                // Summing happens before averaging, so averages come from combined totals rather
                // than from per-result averages. Each array names the average column, then the sum
                // and count it uses: 100 pages over 10 jobs plus 20 pages over 10 jobs give 120
                // over 20, an average of 6.
                return applyAndTransform(
                        groupAndAggregate(
                                this.columnLowerCase(Column.displayName),
                                this.arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalSheets, Column.sumOfTotalColorPages)
                        ),
                        this.arrayAvgs(
                            new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                            new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                        )
                ).apply(resultLists);

            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[] {
                       "printer-server",
                       "printer-name",
                       "physical-printer-id",
                       "printer-type",
                       "color-pages",
                       "grayscale-pages",
                       "total-pages",
                       "total-jobs",
                       "avg-pages",
                       "total-cost",
                       "avg-cost",
                       "location-department"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for(Iterator<Object[]> rows = ((List<Object[]>)data).iterator(); rows.hasNext();) {
                    Object[] row = rows.next();

                    w.write((String)row[Column.serverName.ordinal()]);
                    w.write((String)row[Column.printerName.ordinal()]);
                    w.write((String)row[Column.physicalPrinterId.ordinal()]);
                    w.write((String)row[Column.printerType.ordinal()]);

                    w.write(((Integer) row[Column.sumOfTotalColorPages.ordinal()]).intValue());
                    // Grayscale pages are derived by getGrayScalePagesForCSV from the summed
                    // colour pages and summed total pages, not read from a column.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer)row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer)row[Column.countOfLog.ordinal()]);

                    // Average pages is recomputed here from sums rather than read from
                    // avgOfTotalPages. For example, 120 pages and 20 jobs give 6.0, written with
                    // one decimal place. A zero job count gives NaN or Infinity under double
                    // division.
                    Double avgPages = ((Number)row[Column.sumOfTotalPages.ordinal()]).doubleValue() / ((Number)row[Column.countOfLog.ordinal()]).doubleValue();
                    w.write(helper.formatDouble((double)avgPages, 1));

                    w.writeCost((Double)row[Column.sumOfUsageCost.ordinal()]);
                    // Unlike average pages, average cost is read straight from its column, which
                    // combineData fills from the summed cost and job count.
                    w.writeCost((Double)row[Column.avgOfUsageCost.ordinal()]);
                    // The location column is written last, under the "location-department" header.
                    w.write((String)row[Column.location.ordinal()]);

                    w.newRecord();
                }
            }
        };
    }

    public boolean isCentralReportsCapable() {
        return true;
    }
}
