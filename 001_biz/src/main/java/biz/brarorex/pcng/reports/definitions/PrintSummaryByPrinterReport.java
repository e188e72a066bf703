/*
 * Builds the plain per-printer usage summary for one date range. getData passes the filter built
 * from the params straight to the printer summary query and returns its Object[] rows, whose
 * positions the Column enum names. combineData merges row lists from several results, grouping
 * through columnLowerCase on the display name, summing count and cost columns and then deriving
 * the two average columns. The CSV converter reads those positions, derives grayscale, simplex and
 * average-page figures, and looks up each printer to add its serial number and the fields
 * writeCSVPrinterAdhocFields writes.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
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

import org.apache.commons.lang.StringUtils;

/**
 * Generates the ReportDefinition for a Printer Usage Report
 * 
 */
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
        // The from/to dates come from the shared ParamDefinition factory methods, and the filter
        // params match those of the period comparison report.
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

    /**
     * Ordinals are the positions of values in each summary row, used by the combine helpers and by
     * convert through ordinal(). The literal indices in convert (6 to 9, 12, 13) and in
     * PrintSummaryByPrinterPeriodComparison assume this same order, so inserting or moving a
     * constant shifts every reader.
     */
    static enum Column {
        displayName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        serverName,
        printerName,
        physicalPrinterId,
        printerType,
        location,
        sumOfTotalSheets,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages,
    };

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Rows are returned unchanged, with the same -1 argument and max-rows limit that
                // the period comparison report passes.
                return getUsageLogManager().getPrintUsageSummaryByPrinter(getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {                
                @SuppressWarnings("unchecked")
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                
                // Only sums and counts are added across results; the average columns are left out
                // of arraySums and rebuilt by arrayAvgs from the sum and count columns named in
                // each inner array. For example, 100 pages over 10 jobs plus 50 pages over 40 jobs
                // give 150 over 50, an average of 3, not the mean of 10 and 1.25.
                return applyAndTransform(
                    groupAndAggregate(
                        columnLowerCase(Column.displayName),
                        arraySums(new Column[]{
                            Column.sumOfTotalPages,
                            Column.sumOfUsageCost,
                            Column.countOfLog,
                            Column.sumOfTotalSheets,
                            Column.sumOfTotalColorPages,
                            Column.sumOfTotalDuplexPages
                        })      
                    ),
                    arrayAvgs(new Column[][]{
                        {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                        {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                    })                                         
                ).apply(resultLists);
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            // The custom field labels are read once, when the converter is created, so the header
            // uses the names current at that moment.
            final String customPrinterFieldLabel1 = getPrinterManager().getCustomPrinterFieldName(1);
            final String customPrinterFieldLabel2 = getPrinterManager().getCustomPrinterFieldName(2);
            final String customPrinterFieldLabel3 = getPrinterManager().getCustomPrinterFieldName(3);
            final String customPrinterFieldLabel4 = getPrinterManager().getCustomPrinterFieldName(4);
            final String customPrinterFieldLabel5 = getPrinterManager().getCustomPrinterFieldName(5);
            final String customPrinterFieldLabel6 = getPrinterManager().getCustomPrinterFieldName(6);

            @Override
            public String[] getFieldNames() {
                // The last six headers carry the custom printer field labels with a "!" prefix,
                // unlike the fixed keys before them.
                return new String[] {
                    "printer-server",
                    "printer-name",
                    "physical-printer-id",
                    "printer-type",
                    "color-pages",
                    "grayscale-pages",
                    "duplex-pages",
                    "simplex-pages",
                    "total-pages",
                    "total-jobs",
                    "avg-pages",
                    "total-cost",
                    "avg-cost",
                    "location-department",
                    "serial-number",
                    "!" + customPrinterFieldLabel1,
                    "!" + customPrinterFieldLabel2,
                    "!" + customPrinterFieldLabel3,
                    "!" + customPrinterFieldLabel4,
                    "!" + customPrinterFieldLabel5,
                    "!" + customPrinterFieldLabel6,
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is read by position; the literal indices here match the Column
                // constants named in the trailing comments.
                for (Object[] row : (List<Object[]>) data) {

                    w.write((String) row[6]);  // serverName
                    w.write((String) row[7]);  // printerName
                    w.write((String) row[8]);  // physical printer id
                    w.write((String) row[9]);  // printerType

                    w.writeInteger((Long) row[12]);  // color pages
                    // Grayscale and simplex counts are derived by the base converter's helpers
                    // from the color or duplex count together with the summed total pages.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[12], (Long) row[Column.sumOfTotalPages.ordinal()]));  //Grayscale pages
                    w.writeInteger((Long) row[13]); // duplex pages
                    w.writeInteger(getSimplexPagesForCSV((Long) row[13], (Long) row[Column.sumOfTotalPages.ordinal()])); // Simplex pages
                    w.writeInteger((Long) row[Column.sumOfTotalPages.ordinal()]);  // total pages
                    w.writeInteger((Long) row[Column.countOfLog.ordinal()]); // count of log
                    // Average pages is recomputed as a double from the summed columns rather than
                    // read from avgOfTotalPages, so 150 pages over 50 jobs gives 3.0 formatted to
                    // one decimal; a zero count yields NaN or Infinity instead of an exception.
                    Double avgPages = ((Number) row[Column.sumOfTotalPages.ordinal()]).doubleValue() / ((Number) row[Column.countOfLog.ordinal()]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));  // average pages
                    w.writeCost((Double) row[Column.sumOfUsageCost.ordinal()]); // total cost
                    // Unlike average pages, average cost is read directly from the avgOfUsageCost
                    // column.
                    w.writeCost((Double) row[Column.avgOfUsageCost.ordinal()]); // average cost
                    w.write((String) row[Column.location.ordinal()]);

                    // The printer is looked up by server and printer name for every row; when none
                    // is found, neither the serial number nor the custom fields are written, so
                    // that record ends after the location.
                    Printer p = getPrinterManager().findPrinter((String)row[Column.serverName.ordinal()],
                            (String)row[Column.printerName.ordinal()]);
                    if (p != null) {
                        // A blank serial number is still written as an empty field, so the custom
                        // fields that follow keep their positions.
                        if(StringUtils.isNotBlank(p.getSerialNumber())) {
                            w.write(p.getSerialNumber());
                        } else {
                            w.write("");
                        }
                        writeCSVPrinterAdhocFields(helper, w, p, getPrinterManager());
                    }
                    w.newRecord();
                }
            }
        };
    }
}
