/*
 * Lists the two ways a scheduled report can be delivered, by email or by writing to a file, as
 * LocalizedEnum constants that can be looked up by name or listed together.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReportScheduleDeliveryMethodEnum extends LocalizedEnum {
    public static final ReportScheduleDeliveryMethodEnum EMAIL = new ReportScheduleDeliveryMethodEnum("EMAIL");
    public static final ReportScheduleDeliveryMethodEnum WRITE_TO_FILE = new ReportScheduleDeliveryMethodEnum("WRITE_TO_FILE");
   
    public ReportScheduleDeliveryMethodEnum(String name) {
       super(name);
    }
    /**
     * Looks up by exact registered name, EMAIL or WRITE_TO_FILE, and casts the result of the
     * inherited lookup to this type.
     */
    public static ReportScheduleDeliveryMethodEnum getEnum(String name) {
       return (ReportScheduleDeliveryMethodEnum) getEnum(ReportScheduleDeliveryMethodEnum.class, name);
    }
    public static List<ReportScheduleDeliveryMethodEnum> getEnumList() {
       return getEnumList(ReportScheduleDeliveryMethodEnum.class);
    }
}
