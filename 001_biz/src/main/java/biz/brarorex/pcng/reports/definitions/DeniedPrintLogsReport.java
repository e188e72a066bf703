/*
 * Lists print jobs that were denied and produced no paper. It reuses the print logs report and
 * replaces its data provider, parameter list and report ID. Before fetching, the provider lets the
 * optional user-entered sort column and direction replace the request's sort settings. It then
 * builds the inherited print log filter, adds the denied and no-paper conditions, and returns the
 * usage log manager's iterator over the matching logs.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportSortDirection;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;

public class DeniedPrintLogsReport extends PrintLogsReport {

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // See UserEnteredSortCol: user-selected sort settings override the defaults
                if (params.getParam("user-entered-sort-col") != null) {
                    UserEnteredSortCol sortColParam = (UserEnteredSortCol) params.getParam("user-entered-sort-col");
                    // Overwrites the request's sort column in place, so the fetch below reads the
                    // user's choice from params.
                    params.setSortCol(sortColParam.getSortCol());
                }
                if (params.getParam("user-entered-sort-direction") != null) {
                    // Compared by identity against the DESCENDING constant, so ASCENDING or any
                    // other object gives an ascending sort.
                    params.setSortDescending(params.getParam("user-entered-sort-direction") == ReportSortDirection.DESCENDING);
                }

                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // Both conditions are set after the filter is built from the parameters, so they
                // replace whatever allowed and produced-paper values it had.
                f.setAllowed(false);
                f.setProducedPaper(false);
                // Returns an iterator rather than a list, unlike the shared-account logs report,
                // which fetches a List.
                return getUsageLogManager().getPrintLogsAsIterator(f, params.getSortCol(), params.getSortDescending(), -1,
                        params.getMaxRows());
            }
        };
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The sort column and direction entries carry usage date and ascending as preset values,
        // and show-filters-in-header is a Boolean preset to true; web-print is the only entry
        // besides the filter object whose third argument is false.
        return new ParamDefinition[] { ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                // Allows filtering logs by server
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                // List of printers to report upon, typically associated with a printer-group selection
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
                new ParamDefinition("document-name", String.class, true),
                new ParamDefinition("client-machine", String.class, true),
                new ParamDefinition("paper-size", PaperSizeEnum.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("duplex", DuplexEnum.class, true),
                new ParamDefinition("grayscale", GrayScaleEnum.class, true),
                new ParamDefinition("offline-usage", YesNoEnum.class, true),
                new ParamDefinition("user-entered-sort-col", PrintLogsReport.UserEnteredSortCol.class, true,
                        PrintLogsReport.UserEnteredSortCol.USAGE_DATE_COLUMN, false),
                new ParamDefinition("user-entered-sort-direction", ReportSortDirection.class, true,
                        ReportSortDirection.ASCENDING, false), ParamDefinition.newShowJobComments(),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true) };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_LOGS_DENIED;
    }
}
