/*
 * Enumerates the six scheduling periods, DAILY through YEARLY, as LocalizedEnum constants that can
 * be looked up by name or listed. ReportManager.runScheduledReports takes one of these values.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReportSchedulePeriod extends LocalizedEnum{
    
    /**
     * The constructor is protected, so only this class and its subclasses can create periods. The
     * parameter is the period's name.
     */
    protected ReportSchedulePeriod(String reportName) {
        super(reportName);
    }
    
    /**
     * Unlike ReportID.getEnum, this passes the name through unchanged, so callers must supply the
     * exact constant name, such as MONTHLY.
     */
    public static ReportSchedulePeriod getEnum(String reportSchedulePeriod){
        return (ReportSchedulePeriod)getEnum(ReportSchedulePeriod.class, reportSchedulePeriod);
    }
    
    public static List<ReportSchedulePeriod> getEnumList() {
        return getEnumList(ReportSchedulePeriod.class);
    }
    
    public static final ReportSchedulePeriod DAILY = new ReportSchedulePeriod("DAILY");
    public static final ReportSchedulePeriod WEEKLY = new ReportSchedulePeriod("WEEKLY");
    public static final ReportSchedulePeriod FORTNIGHTLY = new ReportSchedulePeriod("FORTNIGHTLY");
    public static final ReportSchedulePeriod MONTHLY = new ReportSchedulePeriod("MONTHLY"); 
    public static final ReportSchedulePeriod QUARTERLY = new ReportSchedulePeriod("QUARTERLY");
    public static final ReportSchedulePeriod YEARLY = new ReportSchedulePeriod("YEARLY");
    
}
