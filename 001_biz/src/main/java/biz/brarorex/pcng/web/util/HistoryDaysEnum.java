package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * How far back the usage history charts reach. YESTERDAY covers one day that ends at the end of
 * yesterday; the others end now.
 */
public class HistoryDaysEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    public static final HistoryDaysEnum YESTERDAY = new HistoryDaysEnum("YESTERDAY", 1);
    public static final HistoryDaysEnum LAST_7_DAYS = new HistoryDaysEnum("LAST_7_DAYS", 7);
    public static final HistoryDaysEnum LAST_30_DAYS = new HistoryDaysEnum("LAST_30_DAYS", 30);
    public static final HistoryDaysEnum LAST_90_DAYS = new HistoryDaysEnum("LAST_90_DAYS", 90);
    public static final HistoryDaysEnum LAST_365_DAYS = new HistoryDaysEnum("LAST_365_DAYS", 365);

    private final int days;

    protected HistoryDaysEnum(String name, int days) {
        super(name);
        this.days = days;
    }

    public static List<HistoryDaysEnum> getEnumList() {
        return getEnumList(HistoryDaysEnum.class);
    }

    /**
     * @return the number of days the period reaches back
     */
    public static int toDaysAsInt(HistoryDaysEnum period) {
        return period.days;
    }
}
