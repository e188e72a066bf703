/*
 * Narrows the print logs report to jobs that produced no paper. The data provider first copies the
 * user-chosen sort column and direction into the params. It then builds the inherited print log
 * filter and forces the produced-paper, allowed and refunded settings. Finally it asks the usage
 * log manager for an iterator over the matching logs, using the adjusted sort. The parameter list
 * adds the release-not-printed reason and the user-entered sort choices to the usual print log
 * criteria.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportSortDirection;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;

public class UnreleasedJobsPrintLogsReport extends PrintLogsReport {

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(final DataParams params) {
                // The user-entered sort column overwrites the sort column already in params.
                // Because params is changed in place, the call at the end of this method reads the
                // overridden value.
                if (params.getParam("user-entered-sort-col") != null) {
                    final UserEnteredSortCol sortColParam = (UserEnteredSortCol) params.getParam("user-entered-sort-col");
                    params.setSortCol(sortColParam.getSortCol());
                }

                if (params.getParam("user-entered-sort-direction") != null) {
                    // Identity comparison is enough for enum constants. Any supplied direction
                    // other than DESCENDING, ASCENDING included, gives ascending order. With no
                    // direction supplied, params keeps its existing setting.
                    if (params.getParam("user-entered-sort-direction") == ReportSortDirection.DESCENDING) {
                        params.setSortDescending(true);
                    } else {
                        params.setSortDescending(false);
                    }
                }

                // The three setters below run after the filter is built, so they override whatever
                // the caller's filter or parameters held for those fields.
                final PrinterUsageLogFilter filter = getPrintLogFilter(params);
                // only jobs that produced no paper; the allowed and refunded
                // settings are not filtered on

                filter.setProducedPaper(Boolean.FALSE);
                filter.setAllowed(null);
                filter.setRefunded(null);
                // Unlike the other reports, this one returns an iterator rather than a list, with
                // the sort taken from params as adjusted above.
                return getUsageLogManager().getPrintLogsAsIterator(filter, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());
            }
        };
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The "user-entered-sort-col" and "user-entered-sort-direction" entries use the same keys
        // the data provider reads. They are declared with USAGE_DATE_COLUMN and ASCENDING, and the
        // release-not-printed reason is declared with ANY.
        return new ParamDefinition[] { ParamDefinition.newFromDate(),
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
                new ParamDefinition("release-not-printed-reason", ReleaseNotPrintedReasonEnum.class, true,
                        ReleaseNotPrintedReasonEnum.ANY, false),
                new ParamDefinition("grayscale", GrayScaleEnum.class, true),
                new ParamDefinition("user-entered-sort-col", UserEnteredSortCol.class, true,
                        UserEnteredSortCol.USAGE_DATE_COLUMN, false),
                new ParamDefinition("user-entered-sort-direction", ReportSortDirection.class, true,
                        ReportSortDirection.ASCENDING, false),
                ParamDefinition.newShowJobComments(),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
                new ParamDefinition("offline-usage", YesNoEnum.class, true), };
    }

    @Override
    public ReportID getReportID() {
        // A separate report ID keeps this report distinct from the parent print logs report, even
        // though it shares most of that report's behaviour.
        return ReportID.PRINT_LOGS_UNRELEASED_JOBS;
    }
}
