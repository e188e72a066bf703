/*
 * Lists print log entries for jobs that produced no paper, inheriting the print log report's CSV
 * converter and getPrintLogFilter. Before querying, the optional user-entered sort column and
 * direction parameters overwrite the sort settings held in params. The filter is then forced to
 * unproduced jobs, with the allowed and refunded conditions cleared. Results are fetched through
 * the usage log manager's iterator query instead of a list query.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportSortDirection;

import java.util.ArrayList;

public class UnreleasedJobsPrintLogsReport extends PrintLogsReport {

    public UnreleasedJobsPrintLogsReport() {
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {

                // Handle user entered sort-col override
                if (params.getParam("user-entered-sort-col") != null) {
                    UserEnteredSortCol sortColParam = (UserEnteredSortCol) params
                            .getParam("user-entered-sort-col");
                    params.setSortCol(sortColParam.getSortCol());
                }

                if (params.getParam("user-entered-sort-direction") != null) {
                    // Any value other than DESCENDING, including ASCENDING, sets ascending order.
                    // If the parameter is absent, the direction already in params is kept.
                    if ((ReportSortDirection) params.getParam("user-entered-sort-direction")
                            == ReportSortDirection.DESCENDING)
                        params.setSortDescending(true);
                    else
                        params.setSortDescending(false);
                }

                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // These three settings are applied after getPrintLogFilter, so they replace any
                // produced-paper, allowed or refunded condition that came from the request's
                // filter or parameters.
                f.setProducedPaper(Boolean.FALSE);
                f.setAllowed(null);
                f.setRefunded(null);
                // This uses the iterator form of the print log query, and as in the printer query,
                // -1 comes before the row limit.
                return getUsageLogManager().getPrintLogsAsIterator(f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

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
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("document-name", String.class, true),
                new ParamDefinition("client-machine", String.class, true),
                new ParamDefinition("paper-size", PaperSizeEnum.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("duplex", DuplexEnum.class, true),
                new ParamDefinition("release-not-printed-reason",
                        ReleaseNotPrintedReasonEnum.class, true,
                        ReleaseNotPrintedReasonEnum.ANY, false),
                new ParamDefinition("grayscale", GrayScaleEnum.class, true),
                new ParamDefinition("user-entered-sort-col", UserEnteredSortCol.class, true,
                        UserEnteredSortCol.USAGE_DATE_COLUMN, false),
                new ParamDefinition("user-entered-sort-direction", ReportSortDirection.class, true,
                        ReportSortDirection.ASCENDING, false),
                ParamDefinition.newShowJobComments(),
                new ParamDefinition("show-filters-in-header",
                        Boolean.class, true,
                        Boolean.TRUE,
                        true)
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_LOGS_UNRELEASED_JOBS;
    }

}
