/*
 * Lists printers with their descriptive attributes. The data provider asks the printer manager for
 * printers that match the report's printer filter. The CSV converter writes six fixed columns per
 * printer, followed by custom printer field values. The headers for those custom columns are
 * fetched from the printer manager each time the field names are requested, so they follow the
 * current custom field names. The parameter list is four fixed definitions plus the custom-field
 * definitions that appendCustomPrinterFieldPrams adds.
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
import java.util.List;

public class PrinterAttributesReport extends BaseReportDefinition {

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {

			@Override
			public String[] getFieldNames() {
				// The six labels are looked up by field number 1 to 6 on every call rather than
				// cached.
				String customPrinterFieldLabel1 = getPrinterManager().getCustomPrinterFieldName(1);
				String customPrinterFieldLabel2 = getPrinterManager().getCustomPrinterFieldName(2);
				String customPrinterFieldLabel3 = getPrinterManager().getCustomPrinterFieldName(3);
				String customPrinterFieldLabel4 = getPrinterManager().getCustomPrinterFieldName(4);
				String customPrinterFieldLabel5 = getPrinterManager().getCustomPrinterFieldName(5);
				String customPrinterFieldLabel6 = getPrinterManager().getCustomPrinterFieldName(6);

				// The fixed columns use keyed names. Each custom column header is the configured
				// label with a "!" prefix, and headers seven onward pair with the values that
				// writeCSVPrinterAdhocFields writes.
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

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {
                // Writes one record per printer, in the order the data provider returned them.
                for (Printer p : (List<Printer>) data) {

                    w.write(p.getServerName());
                    w.write(p.getPrinterName());
                    w.write(p.getPrinterType());
                    w.write(p.getPhysicalPrinterId());
                    w.write(p.getSerialNumber());
                    w.write(p.getLocation());
 
                    // The custom field values go through the shared base-class helper, which is
                    // given the printer manager so it can resolve the printer's custom values.
                    writeCSVPrinterAdhocFields(helper, w, p, getPrinterManager());

                    w.newRecord();
                }
            }
		};
	}

	public DataProvider getDataProvider() {
		return new DataProvider() {
			public Object getData(DataParams params) {
				// Builds the filter from the report parameters with getPrinterListFilter. Passes
				// -1 as the start row, so only the sort settings and maxRows shape the result.
				return getPrinterManager().findPrinters(
						getPrinterListFilter(params),
						params.getSortCol(),
						params.getSortDescending(), -1,
						params.getMaxRows());
			}
		};
	}

	public String getJasperTemplateName() {
		return "printer_attributes";
	}

	public ParamDefinition[] getParamDefinitions() {
		ParamDefinition[] paramDefs = new ParamDefinition[] {
				new ParamDefinition("filter", PrinterFilter.class, false),
				new ParamDefinition("server-name", String.class, false),
				new ParamDefinition("printer-name", String.class, true),
				new ParamDefinition("printer-location", String.class, true), };

		// Appends the custom printer field parameter definitions after the four fixed ones.
		return appendCustomPrinterFieldPrams(paramDefs);
	}

	public ReportID getReportID() {
		return ReportID.PRINTER_ATTRIBUTES;
	}

    public boolean isCentralReportsCapable() {
        return false;
    }

}
