// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CounterManagementSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CounterManagementSetting
{
    private short notifyTiming;

    public CounterManagementSetting()
    {
    }

    public void setNotifyTiming(short value)
    {
        this.notifyTiming = value;
    }
}
