/*
 * Defines the printer attributes report, which lists printers with server, name, type, physical
 * id, serial number, location and six custom fields. The data provider returns printers from the
 * printer manager, filtered through getPrinterListFilter. The CSV converter writes one record per
 * printer. Custom field labels are read from the printer manager each time the header is built.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PrinterAttributesReport extends BaseReportDefinition {

  public PrinterAttributesReport() {
    super();
  }

  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {

      public String[] getFieldNames() {

        // Labels for custom fields 1 to 6 are fetched by number. Each header cell below is the
        // label with a "!" prefix, so a null label appears as "!null".
        String customPrinterFieldLabel1 = getPrinterManager().getCustomPrinterFieldName(1);
        String customPrinterFieldLabel2 = getPrinterManager().getCustomPrinterFieldName(2);
        String customPrinterFieldLabel3 = getPrinterManager().getCustomPrinterFieldName(3);
        String customPrinterFieldLabel4 = getPrinterManager().getCustomPrinterFieldName(4);
        String customPrinterFieldLabel5 = getPrinterManager().getCustomPrinterFieldName(5);
        String customPrinterFieldLabel6 = getPrinterManager().getCustomPrinterFieldName(6);

        return new String[] {
          "printer-server",
          "printer-name",
          "printer-type",
          "physical-printer-id",
          "serial-number",
          "location-department",
          "!" + customPrinterFieldLabel1,
          "!" + customPrinterFieldLabel2,
          "!" + customPrinterFieldLabel3,
          "!" + customPrinterFieldLabel4,
          "!" + customPrinterFieldLabel5,
          "!" + customPrinterFieldLabel6
        };
      }

      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        @SuppressWarnings("unchecked")
        Iterator<Printer> printers = ((List<Printer>) data).iterator();
        // Six fixed fields come first, then writeCSVPrinterAdhocFields writes the rest of the
        // record. It has to yield one field per "!" header entry for the columns to line up.
        while (printers.hasNext()) {
          Printer p = printers.next();
          w.write(p.getServerName());
          w.write(p.getPrinterName());
          w.write(p.getPrinterType());
          w.write(p.getPhysicalPrinterId());
          w.write(p.getSerialNumber());
          w.write(p.getLocation());
          writeCSVPrinterAdhocFields(helper, w, p, getPrinterManager());
          w.newRecord();
        }
      }
    };
  }

  public DataProvider getDataProvider() {
    return new DataProvider() {
      public Object getData(DataParams params) {
        // The filter, sort column, sort direction and row limit all come from the request params.
        return getPrinterManager()
            .findPrinters(
                getPrinterListFilter(params),
                params.getSortCol(),
                params.getSortDescending(),
                -1,
                params.getMaxRows());
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "printer_attributes";
  }

  /** Get the parameter definitions for this report. */
  public ParamDefinition[] getParamDefinitions() {
    // Only the filter and server-name definitions are built here; appendCustomPrinterFieldPrams
    // extends the array before it is returned.
    ParamDefinition[] paramDefs = {
      new ParamDefinition("filter", PrinterFilter.class, false),
      new ParamDefinition("server-name", String.class, false),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("printer-location", String.class, true)
    };

    return appendCustomPrinterFieldPrams(paramDefs);
  }

  public ReportID getReportID() {
    return ReportID.PRINTER_ATTRIBUTES;
  }

  /**
   * Get whether this report can be generated as a central report.
   *
   * @return true if this report is central reporting capable, false otherwise.
   */
  public boolean isCentralReportsCapable() {
    return false;
  }
}
