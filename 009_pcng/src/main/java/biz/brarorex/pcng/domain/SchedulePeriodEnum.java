package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

/**
 * Type-safe enum defining the how often a job is to be run.
 * 
 */
public class SchedulePeriodEnum extends LocalizedEnum {

    public static final SchedulePeriodEnum NONE = new SchedulePeriodEnum("NONE");

    public static final SchedulePeriodEnum DAILY = new SchedulePeriodEnum("DAILY");

    public static final SchedulePeriodEnum WEEKLY = new SchedulePeriodEnum("WEEKLY");

    public static final SchedulePeriodEnum MONTHLY = new SchedulePeriodEnum("MONTHLY");

    public static final SchedulePeriodEnum CUSTOM = new SchedulePeriodEnum("CUSTOM");

    /**
     * @param scheduleCode The code of this object - must be unique.
     */
    protected SchedulePeriodEnum(final String scheduleCode) {
        super(scheduleCode);
    }

    /**
     * Returns the constant registered under the given code.
     */
    public static SchedulePeriodEnum getEnum(final String scheduleCode) {
        return (SchedulePeriodEnum) getEnum(SchedulePeriodEnum.class, scheduleCode);
    }

    /**
     * @return the list of enum items
     */
    public static List<SchedulePeriodEnum> getEnumList() {
        return getEnumList(SchedulePeriodEnum.class);
    }

    /**
     * Iterates over the same values that getEnumList returns, all registered for this class.
     */
    public static Iterator<SchedulePeriodEnum> iterator() {
        return iterator(SchedulePeriodEnum.class);
    }

}
