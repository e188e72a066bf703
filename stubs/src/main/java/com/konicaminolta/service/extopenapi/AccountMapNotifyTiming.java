// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AccountMapNotifyTiming, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AccountMapNotifyTiming
{
    private short faxAccountMapNotifyTiming;

    public AccountMapNotifyTiming()
    {
    }

    public void setFaxAccountMapNotifyTiming(short value)
    {
        this.faxAccountMapNotifyTiming = value;
    }
}
