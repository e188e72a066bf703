/*
 * Declares three fixed report types, SUMMARY, BY_JOB and LOGS, as LocalizedEnum instances, and
 * hands lookup by name and listing of all types to LocalizedEnum, keyed on this class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Type reports of standard reports.
 */
@SuppressWarnings("javadoc")
public class ReportTypeEnum extends LocalizedEnum {
    public static final ReportTypeEnum SUMMARY = new ReportTypeEnum("SUMMARY");
    public static final ReportTypeEnum BY_JOB = new ReportTypeEnum("BY_JOB");
    public static final ReportTypeEnum LOGS = new ReportTypeEnum("LOGS");

    protected ReportTypeEnum(String name) {
        super(name);
    }

    public static ReportTypeEnum getEnum(String reportType) {
        // The cast relies on LocalizedEnum returning instances registered under
        // ReportTypeEnum.class for this key.
        return (ReportTypeEnum) LocalizedEnum.getEnum(ReportTypeEnum.class, reportType);
    }

    public static List<ReportTypeEnum> getEnumList() {
        return LocalizedEnum.getEnumList(ReportTypeEnum.class);
    }
}
