/*
 * Builds the "print summary by physical printer" report, giving the report framework a CSV
 * converter, a data provider and the accepted parameters. getData asks the usage log manager for
 * rows already summed per physical printer. combineData concatenates result lists from several
 * sources and regroups them by physical printer identifier and printer type, summing the numeric
 * columns. convert then writes one CSV record per grouped row, reading each value by its index in
 * the row array.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Summary by physical printer, grouped on the physical printer identifier
 * and printer type.
 */
public class PrintSummaryByPhysicalPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        // The field names must stay in the same order as the writes in convert, because each write
        // fills the next CSV column.
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "physical-printer-id",
                        "printer-type",
                        "serial-number",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost"
                };
            }

            // CSV Headings done -- now write out the values
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<Object[]> results = (List<Object[]>) data;
                // Row indices follow the Column enum ordinals: 0 identifier, 1 type, 2 serial, 3
                // total pages, 4 cost, 5 job count, 6 color pages, 7 duplex pages.
                for (Object[] row : results) {
                    // A null, empty or whitespace-only identifier is replaced by a localized
                    // label, so the first column is never left blank.
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]); // Physical Printer Identifier
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-physical-printer-identifier"));
                    }
                    w.write((String) row[1]); // Printer Type
                    w.write((String) row[2]); // Printer Serial Number
                    // The CSV order (color, grayscale, duplex, simplex, total) differs from the
                    // row order, so the indices here jump around on purpose.
                    w.writeInteger((Long) row[6]);  // TotalColorPages
                    // Grayscale pages are not stored in the row; the inherited helper derives them
                    // from the color count (row[6]) and the total pages (row[3]).
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[6], (Long) row[3])); // Grayscale pages for CSV
                    w.writeInteger((Long) row[7]);  // TotalDuplexPages
                    // Simplex pages are derived the same way, from the duplex count (row[7]) and
                    // the total pages (row[3]).
                    w.writeInteger(getSimplexPagesForCSV((Long) row[7], (Long) row[3])); // Simplex pages for CSV
                    w.writeInteger((Long) row[3]);  // TotalPages
                    w.writeInteger((Long) row[5]);  // Number of jobs
                    w.writeCost((Number) row[4]);   // Cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The ordinals match the positions in each result row, as the indices read in convert show, so
     * inserting or reordering a constant shifts every column.
     */
    enum Column {
        physicalPrinterId,
        printerType,
        serialNumber,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("unchecked")
            @Override
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // The user's sort column, sort direction and row limit go straight to the query.
                return getUsageLogManager().getPrintUsageSummaryByPhysicalPrinterID(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            // results holds one list of Object[] rows for each source, and they are merged into a
            // single summary here.
            @Override
            public Object combineData(List<Object> results) {

                // Flattens the per-source lists into one iterable of rows without copying them
                // into a new list.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows with the same physical printer identifier and printer type collapse into
                // one row. The five count and cost columns are summed, so two sources reporting
                // 100 and 40 pages for the same printer give 140.
                return groupAndTransform(columnKey(Column.physicalPrinterId),
                        groupAndAggregate(columnKey(Column.printerType), arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages, Column.sumOfTotalDuplexPages)))
                        .apply(resultLists);

            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_physical_printer_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),

        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PHYSICAL_PRINTER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
