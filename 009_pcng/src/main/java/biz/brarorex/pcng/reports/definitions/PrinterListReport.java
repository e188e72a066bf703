/*
 * Builds the printer list report. The data provider fetches printers through the printer manager
 * using the request's printer filter, sort settings and row limit, and the CSV converter writes
 * one record per printer. Each record has sixteen fixed columns, then the custom printer field
 * columns written by writeCSVPrinterAdhocFields. When several printer lists are handed to
 * combineData, they are concatenated and folded into one list before conversion. The converter
 * calls the printer manager once per printer for group membership, and getFieldNames must list
 * headers in the same order that convert writes cells.
 */
package biz.brarorex.pcng.reports.definitions;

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
import biz.brarorex.pcng.util.Attributes;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class PrinterListReport extends BaseReportDefinition {

    public PrinterListReport() {
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            // Each label is looked up once, when the converter instance is created, and
            // getFieldNames then reuses it; a label changed later only shows up in a new
            // converter.
            final String customPrinterFieldLabel1 = getPrinterManager().getCustomPrinterFieldName(1);
            final String customPrinterFieldLabel2 = getPrinterManager().getCustomPrinterFieldName(2);
            final String customPrinterFieldLabel3 = getPrinterManager().getCustomPrinterFieldName(3);
            final String customPrinterFieldLabel4 = getPrinterManager().getCustomPrinterFieldName(4);
            final String customPrinterFieldLabel5 = getPrinterManager().getCustomPrinterFieldName(5);
            final String customPrinterFieldLabel6 = getPrinterManager().getCustomPrinterFieldName(6);

            @Override
            public String[] getFieldNames() {

                // The header order must match the order of writes in convert. Moving, adding or
                // removing a name without changing convert shifts every later cell under the wrong
                // header.
                return new String[]{
                        "printer-server",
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
                // The data is cast without a check, as it comes from getData or combineData. Input
                // that is not a List throws ClassCastException here, and a non-Printer element
                // fails at next().
                Iterator<Printer> printers = ((List<Printer>) data).iterator();
                while (printers.hasNext()) {
                    Printer p = printers.next();
                    w.write(p.getServerName());
                    w.write(p.getPrinterName());
                    w.write(p.getPhysicalPrinterId());
                    w.write(p.getPrinterType());
                    w.write(p.getSerialNumber());
                    // A printer without an alternate-id attribute gets an empty cell instead of a
                    // skipped one, so the following columns stay aligned.
                    w.write(p.getAttributes().getString("alternate-id", ""));
                    w.write(p.getPrintStatistics().getTotalPages());
                    w.write(p.getPrintStatistics().getTotalJobs());
                    w.write(helper.printerPageCost(p));
                    w.write(helper.enumName(p.getChargeType()));
                    w.write(helper.printerFiltersText(p));
                    w.write(p.getLocation());

                    // One manager call is made per printer, so a list of N printers makes N group
                    // lookups in addition to the query that produced the list.
                    List<PrinterGroup> pg = getPrinterManager().getPrinterGroups(p.getId());
                    w.write(helper.formatPrinterGroupNames(pg));

                    // Both branches write exactly three cells, matching the three toner headers,
                    // so the custom field columns that follow stay under their own headers.
                    if (p.getTonerInfo().hasTonerInfo()) {
                        w.write(p.getTonerInfo().getTonerLevelText(helper.getLocale()));
                        double lowestTonerValue = p.getTonerInfo().getLowestTonerValue();
                        w.write(helper.formatTonerPercentage(lowestTonerValue));
                        w.writeDateTime(p.getTonerInfo().getLastUpdated());
                    } else {
                        w.write(""); // toner-status
                        w.write(""); // lowest-toner-value
                        w.write(""); // toner-last-updated
                    }

                    // The custom field cells come last, after the sixteen fixed cells, matching
                    // the six "!" labels at the end of getFieldNames.
                    writeCSVPrinterAdhocFields(helper, w, p, getPrinterManager());

                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter comes from getPrinterListFilter. Sort column, direction and row limit
                // come straight from params, and -1 is passed in the slot before the row limit.
                return getPrinterManager().findPrinters(getPrinterListFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            // Each element of results must be a List of Printer. Lists.transform applies the cast
            // lazily, so a wrong element type only fails once the concatenated iterable is walked
            // inside groupAndAggregate.
            @Override
            public Object combineData(List<Object> results) {
                // Concatenate all result lists into a single iterable of printers
                Iterable<Printer> resultLists = Iterables.concat(
                        Lists.transform(results, new Function<Object, List<Printer>>() {
                            public List<Printer> apply(Object o) {
                                return (List<Printer>) o;
                            }
                        }));

                // Merge printers sharing a display name, summing their page and job counts
                return groupAndAggregate(new Function<Printer, String>() {
                    public String apply(Printer input) {
                        return input.getDisplayName();
                    }
                }, new Function2<Printer, Printer, Printer>() {
                    // Only pages and jobs are summed; the last usage date is the later of the two,
                    // and every other copied field comes from the first printer. For example, 120
                    // pages and 10 jobs plus 30 pages and 4 jobs gives 150 pages and 14 jobs.
                    public Printer apply(Printer first, Printer second) {
                        // A new Printer is built, so neither input object is modified by the
                        // merge. Fields not set here, such as toner info, keep whatever a new
                        // Printer starts with.
                        Printer result = new Printer();
                        result.setId(first.getId());
                        result.setDisplayName(first.getDisplayName());
                        result.setServerName(first.getServerName());
                        result.setPrinterName(first.getPrinterName());
                        result.setPhysicalPrinterId(first.getPhysicalPrinterId());
                        result.setPrinterType(first.getPrinterType());
                        result.setSerialNumber(first.getSerialNumber());
                        // The merged printer gets its own Attributes object, built from the first
                        // printer's map.
                        result.setAttributes(new Attributes(first.getAttributes().getMap()));

                        result.setPrintStatistics(new PrintStatistics());
                        result.getPrintStatistics().setTotalPages(
                                first.getPrintStatistics().getTotalPages() + second.getPrintStatistics().getTotalPages());
                        result.getPrintStatistics().setTotalJobs(
                                first.getPrintStatistics().getTotalJobs() + second.getPrintStatistics().getTotalJobs());
                        result.setChargeType(first.getChargeType());
                        result.setLocation(first.getLocation());
                        // ObjectUtils.max orders null below any value. If one side has no last
                        // usage date, the other side's date is kept, and if both are null the
                        // result is null.
                        result.setLastUsageDate(ObjectUtils.max(first.getLastUsageDate(), second.getLastUsageDate()));

                        result.setCustomField1(first.getCustomField1());
                        result.setCustomField2(first.getCustomField2());
                        result.setCustomField3(first.getCustomField3());
                        result.setCustomField4(first.getCustomField4());
                        result.setCustomField5(first.getCustomField5());
                        result.setCustomField6(first.getCustomField6());
                        return result;
                    }
                }).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "printer_list";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // filter and printer-name pass false as the third argument, while server-name and
        // printer-location pass true. The custom printer field parameters are appended after these
        // four.
        ParamDefinition[] paramDefs = new ParamDefinition[]{new ParamDefinition("filter", PrinterFilter.class, false),
                new ParamDefinition("printer-name", String.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-location", String.class, true)};

        return appendCustomPrinterFieldPrams(paramDefs);
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINTER_LIST;
    }

    /**
     * This report returns true here, unlike the other list reports in this package, and it is also
     * the only one shown that overrides combineData.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }

}
