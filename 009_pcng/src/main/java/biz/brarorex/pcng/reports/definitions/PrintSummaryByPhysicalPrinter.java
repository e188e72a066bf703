/*
 * Builds the print summary grouped by physical printer. getData fetches per-printer summary rows
 * from the usage log manager, combineData merges the row lists from several results into one, and
 * the CSV converter writes one record per row. Rows are Object arrays whose positions are named by
 * the Column enum, so the query, the merge step and the converter all rely on the same column
 * order. The Jasper template name and the parameter list describe the same data for rendered
 * output.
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByPhysicalPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // Header order must match the order of the writes in convert, which emits eight
                // fields per record.
                return new String[] {"physical-printer-id", "printer-type", "serial-number", "color-pages",
                    "grayscale-pages", "total-pages", "total-jobs", "total-cost"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws
                    IOException {

                // data is the List of Object[] rows produced by getData or combineData; an empty
                // list writes no records.
                Iterator<Object[]> it = ((List<Object[]>) data).iterator();

                while (it.hasNext()) {
                    Object[] row = it.next();

                    // A null, empty or whitespace-only identifier is replaced by a localized
                    // placeholder, so the first field always has text.
                    if (StringUtils.isNotBlank((String) row[Column.physicalPrinterId.ordinal()])) {
                        w.write((String) row[Column.physicalPrinterId.ordinal()]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-physical-printer-identifier"));
                    }
                    w.write((String) row[Column.printerType.ordinal()]);
                    w.write((String) row[Column.serialNumber.ordinal()]);
                    w.write((Integer) row[Column.sumOfTotalColorPages.ordinal()]);
                    // The grayscale figure is not read from a column; the inherited helper derives
                    // it from this row's color page count and total page count.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Integer) row[Column.sumOfTotalPages.ordinal()]);
                    w.writeInteger((Integer) row[Column.countOfLog.ordinal()]);
                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Ordinals index directly into each row array, so the constants must stay in the order the
     * summary query returns its columns; reordering them shifts every read in convert and
     * combineData.
     */
    enum Column {
        physicalPrinterId,
        printerType,
        serialNumber,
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
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // Passes the caller's sort column, direction and row limit through, with -1 as the
                // fourth argument.
                return getUsageLogManager().getPrintUsageSummaryByPhysicalPrinterID(f,
                        params.getSortCol(), params.getSortDescending(), -1,
                        params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Flattens the lists from every result into one iterable of rows before grouping.
                Iterable<Object[]> resultLists = Iterables.concat(
                        Lists.transform(results, castToList()));
                // The outer key is the physical printer id and the inner key the printer type;
                // arraySums adds the page, cost, job-count and color-page columns of rows sharing
                // both keys. Example: two results each reporting printer X with type T, one with
                // 100 pages and one with 50, become a single row with 150 pages.
                return groupAndTransform(
                        columnKey(Column.physicalPrinterId),
                        groupAndAggregate(
                        columnKey(Column.printerType),
                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost,
                                Column.countOfLog, Column.sumOfTotalColorPages)
                        )
                        ).apply(resultLists);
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
            // Parameters with reserved names.
            ParamDefinition.newFromDate(),
            ParamDefinition.newToDate(),

            // Custom
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
            new ParamDefinition("server-name", String.class, true),
            new ParamDefinition("printer-name", String.class, true),
            new ParamDefinition("printer-list", ArrayList.class, true),
            new ParamDefinition("printer-group", String.class, true),
            new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
            new ParamDefinition("job-type", PrintJobType.class, true),

            new ParamDefinition("show-filters-in-header", Boolean.class, true,
            // Default value.
            Boolean.TRUE, true)
        };
    }
    
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PHYSICAL_PRINTER;
    }

    /**
     * Returns true; combineData above is the step that merges the rows when several result lists
     * are supplied.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }
}
