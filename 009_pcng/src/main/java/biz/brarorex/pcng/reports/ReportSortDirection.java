/*
 * Provides two sort directions, ASCENDING and DESCENDING, as LocalizedEnum constants that can be
 * retrieved by exact name through getEnum or all together through getEnumList.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReportSortDirection extends LocalizedEnum {
    public static final ReportSortDirection ASCENDING = new ReportSortDirection("ASCENDING");
    public static final ReportSortDirection DESCENDING = new ReportSortDirection("DESCENDING");
        
    /**
     * The constructor is public, so other code can create instances beyond the two constants
     * above.
     */
    public ReportSortDirection(String name) {
       super(name);
    }
    public static ReportSortDirection getEnum(String name) {
       return (ReportSortDirection) getEnum(ReportSortDirection.class, name);
    }
    public static List<ReportSortDirection> getEnumList() {
       return getEnumList(ReportSortDirection.class);
    }
}
