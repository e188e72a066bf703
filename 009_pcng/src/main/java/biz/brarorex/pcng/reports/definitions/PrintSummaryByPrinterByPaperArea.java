/*
 * Summarises paper area, paper length, job count and cost per printer from individual usage log
 * entries. Each row is an Object array holding a PrinterUsageLog at index 0 and its Printer at
 * index 1. combineData concatenates the row lists, groups them by printer display name and sorts
 * them by usage date. The CSV converter then walks the rows in order, accumulating totals until
 * the Printer changes. Headers switch between metric and imperial units according to the
 * configured default length unit for the default locale.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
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
import biz.brarorex.pcng.service.impl.ServiceUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrintSummaryByPrinterByPaperArea extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // Only MM selects the square-metre and metre headers; any other unit falls back to
                // square feet and feet. The values themselves arrive already formatted by
                // helper.formatPaperArea and formatPaperLength.
                if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault()) == ServiceUtils.LengthUnitEnum.MM) {
                    return new String[] {"printer-server", "printer-name", "physical-printer-id", "printer-type",
                        "serial-number", "paper-area-m2", "paper-length-m", "total-jobs", "total-cost"};
                } else {
                    return new String[] {"printer-server", "printer-name", "physical-printer-id", "printer-type",
                        "serial-number", "paper-area-ft2", "paper-length-ft", "total-jobs", "total-cost"};
                }
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws
                    IOException {

                Iterator<Object[]> it1 = ((List<Object[]>) data).iterator();
                // it2 is used only to peek at the first row. The running printer therefore starts
                // as the first row's printer, and the first iteration adds to its totals instead
                // of emitting an empty record.
                Iterator<Object[]> it2 = ((List<Object[]>) data).iterator();
                
                PrinterUsageLog log = null;
                Printer currentPrinter = null;
                Printer p = null;

                // Running totals for the printer currently being accumulated; they are reseeded
                // from the first log of each new printer.
                double printerAreaSum = 0.0;
                double printerLengthSum = 0.0;
                double printerCostSum = 0.0;
                int numJobs = 0;
                
                Double area = 0.0;
                Double length = 0.0;
                Double cost = 0.0;
                
                if (it2.hasNext()) {
                    Object[] row = it2.next();
                    currentPrinter = (Printer) row[1];
                }

                // Each printer's logs must arrive contiguously, or a printer seen again after
                // another one produces a second record. Example: rows for P1, P1, P2 write P1 with
                // 2 jobs when the third row is read, then write P2 with 1 job after the last row.
                while (it1.hasNext()) {

                    // Get the row
                    Object[] row = it1.next();
                    log = (PrinterUsageLog) row[0];
                    p = (Printer) row[1];

                    // Compares references, so the logs of one printer must carry the same Printer
                    // instance for their totals to be merged.
                    if (currentPrinter != p) {

                        // Emits the totals gathered for the previous printer before starting on
                        // the new one.
                        writeCSVPrintLogPrinterFields(helper, w, currentPrinter);
                        w.write(helper.formatPaperArea(printerAreaSum));
                        w.write(helper.formatPaperLength(printerLengthSum));
                        w.write(numJobs);
                        w.writeCost(printerCostSum);

                        // Area comes from the helper using paper height, width and page count;
                        // length uses only height and page count.
                        area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        cost = log.getUsageCost();
                        
                        w.newRecord();
                        
                        // Seeds the new printer's totals with this log's values, which is why the
                        // job count restarts at 1 rather than 0.
                        printerAreaSum = area;
                        printerLengthSum = length;
                        printerCostSum = cost;
                        
                        numJobs = 1;
                        currentPrinter = p;
                        
                    } else {
                        
                        numJobs++;
                        
                        area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        printerAreaSum += area;

                        length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        printerLengthSum += length;
                        
                        cost = log.getUsageCost();
                        printerCostSum += cost;
                    }

                    // Write the totals of the last printer
                    if (!it1.hasNext()) {    
                        
                        // Runs only on the last row, where no further printer change can trigger a
                        // write, so the totals still held are emitted here. An empty list reaches
                        // neither branch and writes nothing.
                        writeCSVPrintLogPrinterFields(helper, w, currentPrinter);
                        w.write(helper.formatPaperArea(printerAreaSum));
                        w.write(helper.formatPaperLength(printerLengthSum));
                        w.write(numJobs);
                        w.writeCost(printerCostSum);
                    }
                }
            }
        };
    }
    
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
            public Object getData(DataParams params) {
                // Passes the caller's sort column, direction and row limit through, with -1 as the
                // fourth argument.
                return getUsageLogManager().getPrintUsageSummaryByPrinterByPaperArea(
                        getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(), -1,
                        params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultLists =
                        Iterables.concat(Lists.transform(results,
                        castToList()));
                return
                        groupAndTransform(
                        new Function<Object[], String>() {
                            public String apply(Object[] input) {
                                Printer p = (Printer) input[1];
                                return p.getDisplayName();
                            }
                        },
                        sort(new Ordering<Object[]>() {
                            // Orders the rows by the usage date of their log, earliest first,
                            // using the date's natural ordering.
                            public int compare(Object[] left, Object[] right) {
                                PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                                PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                                
                                return logLeft.getUsageDate().compareTo(logRight.getUsageDate());
                            }
                        })).apply(resultLists);
            }
        };
    }
    
    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary_by_paper_area";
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
        return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA;
    }

    /**
     * Returns false, whereas the physical-printer and by-user summaries return true.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }
}
