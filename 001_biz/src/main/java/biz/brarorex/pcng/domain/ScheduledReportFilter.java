/*
 * Holds two optional selection values for scheduled reports, a centralized flag and a schedule
 * period, either of which may be null.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.reports.ReportSchedulePeriod;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ScheduledReportFilter implements Serializable {

    private static final long serialVersionUID = -6967354283162943676L;

    private final Boolean centralizedReportsMode;
    private final ReportSchedulePeriod schedulePeriod;

    /**
     * Both values are kept as given, nulls included, and the final fields stop the filter from
     * changing after construction.
     */
    public ScheduledReportFilter(@Nullable Boolean centralizedReportsMode, @Nullable ReportSchedulePeriod schedulePeriod) {
        this.centralizedReportsMode = centralizedReportsMode;
        this.schedulePeriod = schedulePeriod;
    }

    @Nullable
    public Boolean isCentralizedReportsMode() {
        return centralizedReportsMode;
    }

    @Nullable
    public ReportSchedulePeriod getSchedulePeriod() {
        return schedulePeriod;
    }
}
