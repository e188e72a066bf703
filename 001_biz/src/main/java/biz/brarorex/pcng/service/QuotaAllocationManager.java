package biz.brarorex.pcng.service;

/**
 * Scheduled allocation of quotas (credit top-ups) to user groups and shared accounts. Each method
 * is run by the task scheduler at the end of its period.
 */
public interface QuotaAllocationManager {

    void allocateHourlyQuotas();

    /**
     * Also allocates the quotas with a custom schedule that fall due today.
     */
    void allocateDailyQuotas();

    void allocateWeeklyQuotas();

    void allocateMonthlyQuotas();
}
