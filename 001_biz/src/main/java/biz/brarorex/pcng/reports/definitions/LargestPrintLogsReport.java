/*
 * Lists the individual print logs with the most pages, extending PrintLogsReport. getData asks the
 * usage log manager for print logs filtered by the request, sorted on totalPages with the
 * descending flag set, and capped at the "reports.top-x-rows" configuration value. combineData
 * merges such lists from several sources, re-sorts them by total pages in descending order and
 * cuts the result to the same cap. Each row carries the usage log, its printer and its user, which
 * convert writes through the CSV helpers.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LargestPrintLogsReport extends PrintLogsReport {

	public ReportID getReportID() {
		return ReportID.PRINT_LOGS_SORT_BY_PAGES_TOP_X;
	}

	/**
	 * The field name order has to match the order of values written: the date first, then the
	 * user, account, printer and attribute helpers in that sequence.
	 */
	public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[] { 
                      "date", "username", "full-name"
                    , "user-office", "user-department", "email"
                    , "card-number", "charged-account", "shared-account-name"
                    , "shared-account-code", "shared-account-parent-name"
                    , "shared-account-parent-code", "shared-account-sub-name"
                    , "shared-account-sub-code", "printer-server"
                    , "printer-name", "physical-printer-id", "printer-type"
                    , "serial-number", "document", "use-type"
                    , "total-pages", "total-color-pages", "color-pages-estimated" , "copies"
                    , "usage-cost", "paper-size", "paper-width-mm", "paper-height-mm"
                    , "duplex", "gray-scale", "invoiced"
                    , "client-machine", "size-kb-heading", "printer-language", "comment"
                    , "printed", "cancelled", "refunded", "allowed", "denied-reason", "archived", "offline-usage" 
                    };
            }
            
            public void convert(Object data, FieldWriter w, ReportHelper h) throws  IOException {
                @SuppressWarnings("unchecked")
                Iterator<Object[]> logs = ((List<Object[]>) data).iterator();
                while (logs.hasNext()) {
                    Object[] row = logs.next();
                    // Each row holds three objects: [0] the usage log, [1] its printer, [2] its
                    // user.
                    PrinterUsageLog log = (PrinterUsageLog) row[0];
                    Printer p = (Printer) row[1];
                    User u = (User) row[2];
                    w.writeDateTime (log.getUsageDate());
                    writeCSVPrintLogUserFields (h, w, u);
                    writeCSVPrintLogAccountFields (h, w, log);
                    writeCSVPrintLogPrinterFields (h, w, p);
                    writeCSVPrintLogAttributeFields (w, log);
                    w.newRecord ();
                }
            }
        };
	}

    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("unchecked")
            public Object getData(DataParams params) {
                // The row cap comes from configuration, not from the request's max-rows value as
                // in the other report definitions.
                int maxRows =  getConfigManager().getInteger("reports.top-x-rows");
                return getUsageLogManager().getPrintLogs(
                        getPrintLogFilter(params)
                      , "totalPages"
                      , true
                      , -1
                      , maxRows);
            }

            // Merging is needed because each source returns its own top rows; the global top list
            // only emerges after sorting the combined set.
            @SuppressWarnings("unchecked")
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultLists = Iterables.concat(
                        Iterables.transform(results, castToList()));

                // The comparator compares right to left, which reverses the natural order. For
                // logs with 5 and 12 pages, compare(5-page log, 12-page log) is 12.compareTo(5),
                // which is positive, so the 12-page log comes first.
                List<Object[]> sorted = sort(new Ordering<Object[]>() {            
                    public int compare(Object[] left, Object right[]) {
                        PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                        PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                        return new Integer(logRight.getTotalPages()).compareTo(logLeft.getTotalPages()); // swap because we want descending order;
                    }}).apply(resultLists);
                // The cap is read again here. A value of zero or less skips the cut. Example:
                // three sources returning 10 rows each, with a cap of 10, give 30 sorted rows and
                // the first 10 are kept.
                int maxRows = getConfigManager().getInteger("reports.top-x-rows");
                if (maxRows > 0 && sorted.size() > maxRows) {
                    // subList returns a view of the sorted list, so the kept rows are copied into
                    // a new ArrayList.
                    return new ArrayList<Object[]>(sorted.subList(0, maxRows));
                }
                return sorted;
            }
        };
    }

	
	public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
		        ParamDefinition.newFromDate()
                , ParamDefinition.newToDate()
                , new ParamDefinition("filter", PrinterUsageLogFilter.class, false)
                , new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true)
                , new ParamDefinition("job-type", PrintJobType.class, true)
                , new ParamDefinition("server-name", String.class, true)
                , new ParamDefinition("printer-name", String.class, true)                   
                , new ParamDefinition("printer-list", ArrayList.class, true)  
                , new ParamDefinition("printer-group", String.class, true)                   
                , ParamDefinition.newShowJobComments ()
                , new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
            };
	}

}
