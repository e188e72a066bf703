/*
 * Summarizes print and copy usage per shared account and job type, with color/grayscale and
 * duplex/simplex splits and cost. getData builds its filter through
 * getPrintLogFilterForSharedAccounts and asks for a per-account usage summary. combineData merges
 * lists from several sources by grouping on parent account name, then sub-account name, then job
 * type, summing four numeric columns. The Column enum ordinals give the row positions that both
 * the grouping and convert use.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PrintedEnum;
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
import java.util.Iterator;
import java.util.List;

public class PrintAndCopySummaryByAccount extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            // The two code columns carry the account PINs, written only when PINs are visible.
            public String[] getFieldNames() {
                return  new String[] {
                        "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", 
                        "shared-account-sub-code", "job-type", "color-pages", "grayscale-pages", "total-pages", "total-cost",
                        "duplex-pages", "simplex-pages"
                    };
            }

            // Row layout read here: [0] parent name, [1] sub name, [2] parent PIN, [3] sub PIN,
            // [4] job type, [5] total pages, [6] cost, [7] color pages, [8] duplex pages.
            public void convert(Object data, FieldWriter w, ReportHelper h) throws IOException {
                @SuppressWarnings("unchecked")
                Iterator<Object[]> results = ((List<Object[]>) data).iterator();
                while (results.hasNext()) {
                    Object[] row = results.next();
                    w.write ((String) row[0]);
                    // When PINs are hidden, an empty string is still written, so every record
                    // keeps eleven fields.
                    w.write (h.isPinVisible () ? (String) row[2] : "");
                    w.write ((String) row[1]);
                    w.write (h.isPinVisible () ? (String) row[3] : "");
                    w.write (((PrintJobType) row[4]).getName());
                    w.writeInteger ((Number) row[7]);
                    // Grayscale pages are derived from color pages and total pages by the base
                    // helper.
                    w.writeInteger (getGrayScalePagesForCSV ((Number) row[7], (Number) row[5]));
                    w.writeInteger ((Number) row[5]);
                    w.writeCost  ((Number) row[6]);
                    w.writeInteger ((Number) row[8]);
                    // Simplex pages are derived from duplex pages and total pages.
                    w.writeInteger (getSimplexPagesForCSV ((Number) row[8], (Number) row[5]));
                    w.newRecord ();
                }
            }
        };
    }

    /**
     * Ordinals 0 to 8 match the row indices convert reads. Reordering the constants would shift
     * the columns that combineData groups on and sums.
     */
    enum Column {
        parentName, subName, parentPin, subPin, jobType, 
        sumOfTotalPages, sumOfUsageCost, sumOfTotalColorPages, sumOfTotalDuplexPages
    };

    /**
     * Uses the shared-account variant of the filter builder instead of getPrintLogFilter.
     */
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                return getUsageLogManager().getPrintAndCopyUsageSummaryByAccount(
                        getPrintLogFilterForSharedAccounts (params)
                      , params.getSortCol()
                      , params.getSortDescending()
                      , -1
                      , params.getMaxRows());
            }

            // Flattens the per-source lists into one sequence of rows before grouping.
            @SuppressWarnings("unchecked")
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Grouping nests three levels: parent name, then sub-account name, then job type.
                // The names are keyed with columnKey, not the lower-casing used for device names.
                // For example, two rows for parent "Science", sub "Lab", job type print are
                // merged, and their total pages, cost, color pages and duplex pages are summed.
                return groupAndTransform(
                        columnKey(Column.parentName)
		              , groupAndTransform(
		                      columnKey(Column.subName)
		                    , groupAndAggregate(
		                              columnKey(Column.jobType)
		                            , arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.sumOfTotalColorPages,
		                            		Column.sumOfTotalDuplexPages)
		                            )
	                        )
                    ).apply(resultLists);
            }
        };
    }

    public String getJasperTemplateName() {
        return "print_copy_account_summary";
    }

    /**
     * The printed parameter carries PrintedEnum.ANY and produced-output carries Boolean.TRUE. The
     * include-user-accounts parameter is declared as a Boolean.
     */
    public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
                ParamDefinition.newFromDate()
              , ParamDefinition.newToDate()
              , new ParamDefinition("filter", PrinterUsageLogFilter.class, false)
              , new ParamDefinition("include-user-accounts", Boolean.class, false)
              , new ParamDefinition("account-name", String.class, true)
              , new ParamDefinition("full-account-code", String.class, true)
              , new ParamDefinition("parent-account-name", String.class, true)
              , new ParamDefinition("parent-account-code", String.class, true)              
              , new ParamDefinition("job-type-all", ArrayList.class, true)
              , new ParamDefinition("group-name", String.class, true)
              , new ParamDefinition("server-name", String.class, true)                  
              , new ParamDefinition("printer-name", String.class, true)                   
              , new ParamDefinition("printer-list", ArrayList.class, true)  
              , new ParamDefinition("printer-group", String.class, true)   
              , new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false)                
              , new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false)                
              , new ParamDefinition("invoiced", InvoicedEnum.class, true)  
          };
	}

    public ReportID getReportID() {
        return ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT;
    }

	/**
	 * Returns true; combineData above merges rows gathered from more than one source.
	 */
	public boolean isCentralReportsCapable() {
	    return true;
	}

}
