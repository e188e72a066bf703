/*
 * Defines the hold/release paper-saving environmental impact summary report, built on
 * BaseReportDefinition. The data provider turns request parameters into a PrinterUsageLogFilter,
 * adjusts three of its criteria and asks the usage log manager for the hold/release paper-saving
 * totals. The CSV converter turns each returned row into one record of counts, the value saved and
 * three environmental figures. The template name, parameter list and report id complete the
 * definition, and the report declares itself not central-reports capable.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HoldReleasePaperSavingEnvironmentalImpactSummary extends BaseReportDefinition {

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // Set the produced-paper criterion to false and null the allowed and refunded
                // criteria, overriding whatever getPrintLogFilter built for them from the request.
                f.setProducedPaper(false);
                f.setAllowed(null);
                f.setRefunded(null);

                // Sort column, direction and row cap come from the request; the fourth argument is
                // passed as -1, in the same position the other report definitions use.
                return getUsageLogManager().getHoldReleasePaperSavingTotalSummary(
                        f 
                      , params.getSortCol()
                      , params.getSortDescending()
                      , -1
                      , params.getMaxRows());
            }
        };
    }

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            // Nine names for the nine values convert writes per record; the two lists must stay in
            // the same order.
            public String[] getFieldNames() {
                return new String[] {
                        "total-sheets", "total-pages",  "color-pages", "grayscale-pages"
                       , "value-saved", "total-jobs"
                       , "Environment.trees-saved"
                       , "Environment.co2-saved"
                       , "Environment.bulb-hours"
                };
            }
            
            // Row layout: [0] total sheets, [1] total pages, [2] value saved, [3] total jobs, [4]
            // color pages. A row whose sheet total is null writes no record at all.
            public void convert(Object data, FieldWriter w, ReportHelper h) throws IOException {
                @SuppressWarnings("unchecked")
                Iterator<Object[]> results = ((List<Object[]>) data).iterator();
                while (results.hasNext()) {
                    Object[] row = results.next();
                    if( row[0] != null ) {
                        w.writeInteger((Number) row[0]);
                        w.writeInteger((Number) row[1]);
                        w.writeInteger((Number) row[4]);
                        // Grayscale pages are not read from the row but derived from color pages
                        // and total pages by the base converter helper.
                        w.writeInteger (getGrayScalePagesForCSV((Number) row[4], (Number) row[1]));
                        w.writeCost((Number) row[2]);
                        w.writeInteger((Number) row[3]);
                        // All three environmental figures derive from total sheets (row[0]), not
                        // from pages, so duplex jobs count once per sheet here.
                        w.write (h.formatTreesConsumed((Number)row[0]));
                        w.write (h.formatC02Produced((Number)row[0]));
                        w.write (h.formatEquivalentBulbHours((Number) row[0]));
                        w.newRecord ();
                    }
                }
            }
        };
    }

    public String getJasperTemplateName() {
        return "hold_release_paper_saving_enviornmental_impact_summary";
    }

    /**
     * Each entry names a request parameter and its type. The release-not-printed-reason entry also
     * carries ReleaseNotPrintedReasonEnum.ANY, and show-filters-in-header carries extra true
     * values.
     */
    public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
		        ParamDefinition.newFromDate()
                , ParamDefinition.newToDate()
                , new ParamDefinition("filter", PrinterUsageLogFilter.class, false)
                , new ParamDefinition("server-name", String.class, true)
                , new ParamDefinition("printer-name", String.class, true)                   
                , new ParamDefinition("printer-list", ArrayList.class, true)  
                , new ParamDefinition("printer-group", String.class, true)  
                , new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true)  
                , new ParamDefinition("user-name", String.class, true)
                , new ParamDefinition("group-name", String.class, true)                    
                , new ParamDefinition("job-type", PrintJobType.class, true)
                , new ParamDefinition("document-name", String.class, true)
                , new ParamDefinition("client-machine", String.class, true)                    
                , new ParamDefinition("paper-size", PaperSizeEnum.class, true)
                , new ParamDefinition("invoiced", InvoicedEnum.class, true)
                , new ParamDefinition("duplex", DuplexEnum.class, true)
                , new ParamDefinition("release-not-printed-reason", ReleaseNotPrintedReasonEnum.class, true, ReleaseNotPrintedReasonEnum.ANY, false)
                , new ParamDefinition("grayscale", GrayScaleEnum.class, true)
                , new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
            };
	}

	public ReportID getReportID() {
		return ReportID.HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY;
	}

	/**
	 * Returns false, and no combineData is overridden here, unlike the device and account
	 * summaries.
	 */
	public boolean isCentralReportsCapable() {
	    return false;
	}
	
    
}
