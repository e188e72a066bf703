/*
 * Builds a report of print log entries that were denied and produced no paper. Each data request
 * first lets the optional user-entered sort column and direction replace the sort settings carried
 * in the request. It then takes the filter built by the parent print log report from the same
 * parameters and forces the denied and no-paper conditions onto it. Rows come back as the iterator
 * returned by the usage log manager.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportSortDirection;

import java.util.ArrayList;

public class DeniedPrintLogsReport extends PrintLogsReport {

    /**
     * Returns a fresh anonymous provider whose getData changes the passed DataParams (sort column
     * and direction) before querying, so callers see those changes afterwards.
     */
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The parameter must hold a UserEnteredSortCol; any other type fails the cast with
                // a ClassCastException. When it is absent, the sort column already in params is
                // kept.
                if (params.getParam("user-entered-sort-col") != null) {
                    UserEnteredSortCol sortColParam = (UserEnteredSortCol) params.getParam("user-entered-sort-col");
                    params.setSortCol(sortColParam.getSortCol());
                }

                if (params.getParam("user-entered-sort-direction") != null) {
                    // Only DESCENDING turns on descending order; every other value, including the
                    // ASCENDING default, sets ascending. If the parameter is missing, the existing
                    // direction is left alone.
                    if ((ReportSortDirection) params.getParam("user-entered-sort-direction") == ReportSortDirection.DESCENDING) {
                        params.setSortDescending(true);
                    } else {
                        params.setSortDescending(false);
                    }
                }

                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // These two flags are set after the parent builds the filter, so they override
                // whatever the caller's "filter" parameter said about allowed or paper-producing
                // jobs.
                f.setAllowed(Boolean.FALSE);
                f.setProducedPaper(Boolean.FALSE);

                // The sort column and direction passed here already include any user-entered
                // override applied above.
                return getUsageLogManager().getPrintLogsAsIterator(f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    /**
     * Besides the date range, the last argument group gives defaults: web print ANY, sort column
     * USAGE_DATE_COLUMN, direction ASCENDING and show-filters-in-header true.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{ParamDefinition.newFromDate(), /*from date*/
            ParamDefinition.newToDate(), /*to date*/
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false), /*filter*/
            new ParamDefinition("server-name", String.class, true), /* server name*/
            new ParamDefinition("printer-name", String.class, true), /* one printer name to report on*/
            new ParamDefinition("printer-list", ArrayList.class, true), /* a list of printer names to report on*/
            new ParamDefinition("printer-group", String.class, true), /*printer group to report on*/
            new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), /*allocated account type - shared or personal*/
            new ParamDefinition("user-name", String.class, true), /*user name*/
            new ParamDefinition("group-name", String.class, true), /*group name*/
            new ParamDefinition("job-type", PrintJobType.class, true), /*job type*/
            new ParamDefinition("web-print", WebPrintEnum.class, true, WebPrintEnum.ANY, false), /*web print?*/
            new ParamDefinition("document-name", String.class, true), /*document-name*/
            new ParamDefinition("client-machine", String.class, true), /*client-machine*/
            new ParamDefinition("paper-size", PaperSizeEnum.class, true), /*paper-size*/
            new ParamDefinition("invoiced", InvoicedEnum.class, true), /*invoiced*/
            new ParamDefinition("duplex", DuplexEnum.class, true), /*duplex*/
            new ParamDefinition("grayscale", GrayScaleEnum.class, true), /*grayscale*/
            new ParamDefinition("user-entered-sort-col", UserEnteredSortCol.class, true, UserEnteredSortCol.USAGE_DATE_COLUMN, false), /*entered sort col*/
            new ParamDefinition("user-entered-sort-direction", ReportSortDirection.class, true, ReportSortDirection.ASCENDING, false), /* user entered sort direction*/
            ParamDefinition.newShowJobComments(), /* show job comments?*/
            new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)/* tells if filters should be shown in header*/
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_LOGS_DENIED;
    }
}
