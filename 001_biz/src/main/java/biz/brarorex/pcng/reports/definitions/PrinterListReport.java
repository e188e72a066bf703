/*
 * Builds the printer list report. getData asks the printer manager for printers matching a filter
 * built from the report parameters. combineData merges several such result lists into one, joining
 * printers that share a display name. The CSV converter then writes one record per printer, with
 * columns in the same order as getFieldNames. The anonymous converter reads six custom printer
 * field labels once, when it is built, and uses them for the last six header names.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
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

import java.io.IOException;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class PrinterListReport extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            // Field initializers run once per converter instance, so each call to
            // getCsvDataConverter reads the six labels afresh. They stay fixed for every row that
            // instance writes.
            final String customPrinterFieldLabel1 = getPrinterManager().getCustomPrinterFieldName(1);
            final String customPrinterFieldLabel2 = getPrinterManager().getCustomPrinterFieldName(2);
            final String customPrinterFieldLabel3 = getPrinterManager().getCustomPrinterFieldName(3);
            final String customPrinterFieldLabel4 = getPrinterManager().getCustomPrinterFieldName(4);
            final String customPrinterFieldLabel5 = getPrinterManager().getCustomPrinterFieldName(5);
            final String customPrinterFieldLabel6 = getPrinterManager().getCustomPrinterFieldName(6);

            @Override
            public String[] getFieldNames() {
                // Positions here must match the order of writes in convert. The first 18 names map
                // to the explicit writes in convert. The six "!"-prefixed label columns line up
                // with whatever writeCSVPrinterAdhocFields writes after the last usage date.
                return new String[] { "printer-server",
                        "printer-name",
                        "physical-printer-id",
                        "printer-type",
                        "serial-number",
                        "alternate-id",
                        "total-pages",
                        "total-jobs",
                        "page-cost",
                        "charge-type",
                        "filters",
                        "location-department",
                        "printer-groups",
                        "toner-status",
                        "lowest-toner-value",
                        "toner-last-updated",
                        "email",
                        "last-usage-date",
                        "!" + customPrinterFieldLabel1,
                        "!" + customPrinterFieldLabel2,
                        "!" + customPrinterFieldLabel3,
                        "!" + customPrinterFieldLabel4,
                        "!" + customPrinterFieldLabel5,
                        "!" + customPrinterFieldLabel6
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<Printer> rows = (List<Printer>) data;
                for (Printer p : rows) {
                    w.write(p.getServerName());
                    w.write(p.getPrinterName());
                    w.write(p.getPhysicalPrinterId());
                    w.write(p.getPrinterType());
                    w.write(p.getSerialNumber());
                    // A printer without an "alternate-id" attribute gets an empty cell rather than
                    // a missing column.
                    w.write(p.getAttributes().getString("alternate-id").orElse(""));
                    w.write(p.getPrintStatistics().getTotalPages());
                    w.write(p.getPrintStatistics().getTotalJobs());
                    w.write(helper.printerPageCost(p));
                    w.write(helper.enumName(p.getChargeType()));
                    w.write(helper.printerFiltersText(p));
                    w.write(p.getLocation());

                    // Groups are not carried on Printer, so each row does its own lookup by id.
                    // For a merged printer this is the id of the first printer in its group.
                    List<PrinterGroup> pg = getPrinterManager().getPrinterGroups(p.getId());
                    w.write(helper.formatPrinterGroupNames(pg));

                    // Both branches write exactly three cells: toner status, lowest value and last
                    // update. This keeps email and the later columns aligned whether or not toner
                    // data exists.
                    if (p.getTonerInfo().hasTonerInfo()) {
                        w.write(p.getTonerInfo().getTonerLevelText(helper.getLocale()));
                        if (p.getTonerInfo().hasTonerLevelPercentages()) {
                            // The get() call relies on the hasTonerLevelPercentages check above.
                            // Without percentages, the lowest-value cell is written empty instead.
                            final double lowestTonerValue = p.getTonerInfo().getLowestTonerValue().get();
                            w.write(helper.formatTonerPercentage(lowestTonerValue));
                        } else {
                            w.write("");
                        }
                        w.writeDateTime(p.getTonerInfo().getLastUpdated());
                    } else {
                        w.write("");
                        w.write("");
                        w.write("");
                    }

                    w.write(p.getEmail().orElse(""));
                    w.writeDateTime(p.getLastUsageDate());

                    // The custom field cells go last, and then newRecord ends the row. Moving
                    // newRecord earlier would push these cells into the next printer's record.
                    writeCSVPrinterAdhocFields(helper, w, p, getPrinterManager());
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Filter, sort column, sort direction and the row limit all come from params. The
                // result is passed on as a plain Object for the converter to cast.
                return getPrinterManager().findPrinters(getPrinterListFilter(params), params.getSortCol(),
                        params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each element of results must be a List<Printer>; the cast happens here in the
                // map step. Iterables.concat joins the lists in the order they were given, without
                // sorting them.
                Iterable<Printer> resultLists = Iterables.concat(results.stream()
                        .map(result -> (List<Printer>) result)
                        .collect(Collectors.toList()));

                // Printers sharing a display name are merged, with their page and job totals summed
                BinaryOperator<Printer> mergeOp = (one, other) -> {
                    // Identity fields, attributes (with email and toner info), charge type,
                    // location and the custom fields come from the first printer. The page and job
                    // totals are summed: 100 and 250 pages give 350. The last usage date is the
                    // later of the two.
                    Printer newPrinter = new Printer();
                    newPrinter.setId(one.getId());
                    newPrinter.setDisplayName(one.getDisplayName());
                    newPrinter.setServerName(one.getServerName());
                    newPrinter.setPrinterName(one.getPrinterName());
                    newPrinter.setPhysicalPrinterId(one.getPhysicalPrinterId());
                    newPrinter.setPrinterType(one.getPrinterType());
                    newPrinter.setSerialNumber(one.getSerialNumber());
                    newPrinter.setAttributes(new Attributes<>(one.getAttributes()));
                    // A fresh PrintStatistics holds the sums, so neither input printer's totals
                    // are changed by the merge.
                    newPrinter.setPrintStatistics(new PrintStatistics());
                    newPrinter.getPrintStatistics().setTotalPages(one.getPrintStatistics().getTotalPages() +
                            other.getPrintStatistics().getTotalPages());
                    newPrinter.getPrintStatistics().setTotalJobs(one.getPrintStatistics().getTotalJobs() +
                            other.getPrintStatistics().getTotalJobs());
                    newPrinter.setChargeType(one.getChargeType());
                    newPrinter.setLocation(one.getLocation());
                    // ObjectUtils.max treats null as the smaller value. A null date on one side
                    // gives the other side's date, and only two nulls give null.
                    newPrinter.setLastUsageDate(ObjectUtils.max(one.getLastUsageDate(), other.getLastUsageDate()));

                    newPrinter.setCustomField1(one.getCustomField1());
                    newPrinter.setCustomField2(one.getCustomField2());
                    newPrinter.setCustomField3(one.getCustomField3());
                    newPrinter.setCustomField4(one.getCustomField4());
                    newPrinter.setCustomField5(one.getCustomField5());
                    newPrinter.setCustomField6(one.getCustomField6());

                    return newPrinter;
                };

                // The display name is the grouping key, and mergeOp is passed as the merge
                // function. The merged printer keeps the first printer's id, which later drives
                // the printer group lookup in convert.
                return this.<Printer, String>groupAndAggregate(Printer::getDisplayName, mergeOp::apply)
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "printer_list";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The filter and printer name come first, then server, location and group. Custom printer
        // field parameters are added after these five.
        ParamDefinition[] paramDefs = new ParamDefinition[] {
                new ParamDefinition("filter", PrinterFilter.class, false),
                new ParamDefinition("printer-name", String.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-location", String.class, true),
                new ParamDefinition("printer-group", String.class, true),
        };

        // Returns the five base definitions extended by appendCustomPrinterFieldPrams.
        return appendCustomPrinterFieldPrams(paramDefs);
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINTER_LIST;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
