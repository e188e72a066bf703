/*
 * Holds the two sort directions for report fields as LocalizedEnum constants, and delegates lookup
 * by name and listing of values to the LocalizedEnum helpers keyed on this class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Report field sort direction
 *
 */
public class ReportSortDirection extends LocalizedEnum {

    private static final long serialVersionUID = -6649895150774494814L;

    public static final ReportSortDirection ASCENDING = new ReportSortDirection("ASCENDING");
    public static final ReportSortDirection DESCENDING = new ReportSortDirection("DESCENDING");

    public ReportSortDirection(String name) {
        super(name);
    }

    /**
     * Passes the given name to the class-keyed lookup and casts the result to this type.
     */
    public static ReportSortDirection getEnum(String s) {
        return (ReportSortDirection) getEnum(ReportSortDirection.class, s);
    }

    public static List<ReportSortDirection> getEnumList() {
        return getEnumList(ReportSortDirection.class);
    }
}
