// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Account, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Account
{
    private com.konicaminolta.service.extopenapi.NotifyCounterAccountCopy copy;
    private com.konicaminolta.service.extopenapi.NotifyCounterAccountFax fax;
    private com.konicaminolta.service.extopenapi.NotifyCounterAccountPrint print;
    private com.konicaminolta.service.extopenapi.NotifyCounterAccountScan scan;

    public Account()
    {
    }

    public com.konicaminolta.service.extopenapi.NotifyCounterAccountCopy getCopy()
    {
        return copy;
    }

    public com.konicaminolta.service.extopenapi.NotifyCounterAccountFax getFax()
    {
        return fax;
    }

    public com.konicaminolta.service.extopenapi.NotifyCounterAccountPrint getPrint()
    {
        return print;
    }

    public com.konicaminolta.service.extopenapi.NotifyCounterAccountScan getScan()
    {
        return scan;
    }
}
