/*
 * Lists the report types (summary, by job and logs) as LocalizedEnum constants named by their
 * upper-case identifiers, and looks them up by name or as a full list through the LocalizedEnum
 * helpers keyed on this class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Report type enum.
 *
 */
public class ReportTypeEnum extends LocalizedEnum {

    private static final long serialVersionUID = -7854533894491845521L;

    public static final ReportTypeEnum SUMMARY = new ReportTypeEnum("SUMMARY");
    public static final ReportTypeEnum BY_JOB = new ReportTypeEnum("BY_JOB");
    public static final ReportTypeEnum LOGS = new ReportTypeEnum("LOGS");
    

    protected ReportTypeEnum(String name) {
        super(name);
    }

    public static ReportTypeEnum getEnum(String reportType) {
        return (ReportTypeEnum) getEnum(ReportTypeEnum.class, reportType);
    }

    public static List<ReportTypeEnum> getEnumList() {
        return getEnumList(ReportTypeEnum.class);
    }
}
