/*
 * Declares the six report schedule periods as named LocalizedEnum constants, each built from its
 * own upper-case name, and exposes lookup by name and the full value list through the generic
 * LocalizedEnum helpers keyed on this class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Report schedule period enum.
 *
 */
public class ReportSchedulePeriod extends LocalizedEnum {

    private static final long serialVersionUID = 8933474008131357062L;

    public static final ReportSchedulePeriod DAILY = new ReportSchedulePeriod("DAILY");
    public static final ReportSchedulePeriod WEEKLY = new ReportSchedulePeriod("WEEKLY");
    public static final ReportSchedulePeriod FORTNIGHTLY = new ReportSchedulePeriod("FORTNIGHTLY");
    public static final ReportSchedulePeriod MONTHLY = new ReportSchedulePeriod("MONTHLY");
    public static final ReportSchedulePeriod QUARTERLY = new ReportSchedulePeriod("QUARTERLY");
    public static final ReportSchedulePeriod YEARLY = new ReportSchedulePeriod("YEARLY");
    

    protected ReportSchedulePeriod(String reportName) {
        super(reportName);
    }

    /**
     * Delegates to the class-keyed LocalizedEnum lookup and narrows the result with a cast, so
     * callers get a ReportSchedulePeriod without casting it themselves.
     */
    public static ReportSchedulePeriod getEnum(String reportSchedulePeriod) {
        return (ReportSchedulePeriod) getEnum(ReportSchedulePeriod.class, reportSchedulePeriod);
    }

    public static List<ReportSchedulePeriod> getEnumList() {
        return getEnumList(ReportSchedulePeriod.class);
    }
}
