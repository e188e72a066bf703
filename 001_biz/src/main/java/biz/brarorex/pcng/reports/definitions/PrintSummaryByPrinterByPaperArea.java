/*
 * Builds the "printer summary by paper area" report, which reports paper area, paper length, job
 * count and cost for each printer. getData returns individual usage rows, each an Object[] whose
 * index 0 is a PrinterUsageLog and index 1 is its Printer. combineData groups those rows by
 * printer display name and sorts each group by usage date. convert then walks the rows in order
 * and writes one CSV record per run of rows that share a Printer instance, totalling the values as
 * it goes.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.PrintJobType;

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
                // The unit headings follow the default length unit for the default locale. MM
                // gives square metres and metres, and any other unit gives square feet and feet.
                if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault()) == ServiceUtils.LengthUnitEnum.MM) {
                    return new String[]{
                            "printer-server",
                            "printer-name",
                            "physical-printer-id",
                            "printer-type",
                            "serial-number",
                            "paper-area-m2",
                            "paper-length-m",
                            "total-jobs",
                            "total-cost"
                    };

                } else {
                    return new String[]{
                            "printer-server",
                            "printer-name",
                            "physical-printer-id",
                            "printer-type",
                            "serial-number",
                            "paper-area-ft2",
                            "paper-length-ft",
                            "total-jobs",
                            "total-cost"
                    };
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // rows drives the main loop. rows2 is a second iterator over the same list, used
                // only to read the first row's printer.
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                Iterator<Object[]> rows2 = ((List<Object[]>) data).iterator(); // Separate iterator used to peek at the first row
                // Printers are compared with != (object identity), so rows for one printer must
                // arrive next to each other and share the same Printer instance, or the printer's
                // totals split into several records.
                Printer currentPrinter = null;
                double printerAreaSum = 0.0;
                double printerLengthSum = 0.0;
                double printerCostSum = 0.0;
                int numJobs = 0;

                // Set the current printer - this will be compared to the actual printer as we iterate through the results to detect changes
                if (rows2.hasNext()) {
                    Object[] row = rows2.next();
                    currentPrinter = (Printer) row[1];
                }

                // Trace for rows A, A, B: both A rows take the else branch, so numJobs goes 1 then
                // 2. The B row writes A's totals with 2 jobs and restarts the totals from B's row
                // with 1 job. The last-row check then writes B.
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    PrinterUsageLog log = (PrinterUsageLog) row[0];
                    Printer p = (Printer) row[1];
                    // When the printer changes, the totals gathered so far belong to
                    // currentPrinter and are written before the counters are reset.
                    if (currentPrinter != p) {
                        // New printer - write previous printer totals
                        writeCSVPrintLogPrinterFields(helper, w, currentPrinter);
                        w.write(helper.formatPaperArea(printerAreaSum));
                        w.write(helper.formatPaperLength(printerLengthSum));
                        w.write(numJobs);
                        w.writeCost(printerCostSum);

                        // Start the totals for the new printer with this row
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        Double cost = log.getUsageCost();
                        w.newRecord();
                        // The totals are reset to this row's values and not to zero, because this
                        // row is the first job of the new printer.
                        printerAreaSum = area;
                        printerLengthSum = length;
                        printerCostSum = cost;
                        numJobs = 1;
                        currentPrinter = p;
                    } else {
                        numJobs++;
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        printerAreaSum += area;
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        printerLengthSum += length;
                        Double cost = log.getUsageCost();
                        printerCostSum += cost;
                    }
                    // Totals are only written when the printer changes, so the last printer's
                    // totals have to be written explicitly after its final row.
                    if (rows.hasNext() == false) {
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

            @SuppressWarnings("unchecked")
            @Override
            public Object getData(DataParams params) {
                // This query returns one row per usage log, not pre-summed rows, because the
                // summing happens in convert.
                return getUsageLogManager().getPrintUsageSummaryByPrinterByPaperArea(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                // Flattens the result lists from each source into one iterable.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Grouping uses the printer's display name as the key, which keeps each printer's
                // rows together for the run detection in convert.
                return groupAndTransform(
                        row -> {
                            Object[] r = row;

                            Printer p = (Printer) (r[1]); // takes the printer object from the row

                            return p.getDisplayName();
                        },
                        // sort prints by usage date
                        sort(new Ordering<Object[]>() {
                            @Override
                            public int compare(Object[] left, Object[] right) {
                                PrinterUsageLog logLeft = (PrinterUsageLog) (left[0]);
                                PrinterUsageLog logRight = (PrinterUsageLog) (right[0]);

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
        return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }


}
