/*
 * Defines five schedule-period constants, NONE through CUSTOM, as LocalizedEnum instances keyed by
 * a code string. The static lookup, list and iterator methods pass SchedulePeriodEnum.class to
 * LocalizedEnum's class-keyed helpers, so they return only this type's constants.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class SchedulePeriodEnum extends LocalizedEnum {

    public static final SchedulePeriodEnum NONE = new SchedulePeriodEnum("NONE");
    public static final SchedulePeriodEnum DAILY = new SchedulePeriodEnum("DAILY");
    public static final SchedulePeriodEnum WEEKLY = new SchedulePeriodEnum("WEEKLY");
    public static final SchedulePeriodEnum MONTHLY = new SchedulePeriodEnum("MONTHLY");
    public static final SchedulePeriodEnum CUSTOM = new SchedulePeriodEnum("CUSTOM");
    
    private static final long serialVersionUID = 5032158230831533166L;
    
    /**
     * The constructor is protected, so new values can only come from this class or a subclass.
     */
    protected SchedulePeriodEnum(final String scheduleCode) {
        super(scheduleCode);
    }
    
    public static SchedulePeriodEnum getEnum(final String scheduleCode)  {
        // The cast is needed because the base-class lookup returns the general LocalizedEnum type.
        return (SchedulePeriodEnum)getEnum(SchedulePeriodEnum.class, scheduleCode);
    }

    public static List<SchedulePeriodEnum> getEnumList() {
        return getEnumList(SchedulePeriodEnum.class);
    }

    public static Iterator<SchedulePeriodEnum> iterator() {
        return iterator(SchedulePeriodEnum.class);
    }
}
