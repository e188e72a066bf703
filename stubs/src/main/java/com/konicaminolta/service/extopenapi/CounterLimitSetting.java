// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CounterLimitSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Six setters store values in private fields that no method of this class reads back.
 */
public class CounterLimitSetting
{
    private com.konicaminolta.service.extopenapi.AccountMapNotifyTiming accountMapNotifyTiming;
    private short displayBalance;
    private short displayBalanceType;
    private com.konicaminolta.service.extopenapi.JobDelete jobDelete;
    private short limitType;
    private short offHookQuickSendType;

    public CounterLimitSetting()
    {
    }

    public void setAccountMapNotifyTiming(com.konicaminolta.service.extopenapi.AccountMapNotifyTiming value)
    {
        this.accountMapNotifyTiming = value;
    }

    public void setDisplayBalance(short value)
    {
        this.displayBalance = value;
    }

    public void setDisplayBalanceType(short value)
    {
        this.displayBalanceType = value;
    }

    public void setJobDelete(com.konicaminolta.service.extopenapi.JobDelete value)
    {
        this.jobDelete = value;
    }

    public void setLimitType(short value)
    {
        this.limitType = value;
    }

    public void setOffHookQuickSendType(short value)
    {
        this.offHookQuickSendType = value;
    }
}
