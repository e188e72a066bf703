// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanTypeAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanTypeAccount
{
    private String netWorkFax;
    private String pullScan;
    private String pushScan;

    public ScanTypeAccount()
    {
    }

    public void setNetWorkFax(String value)
    {
        this.netWorkFax = value;
    }

    public void setPullScan(String value)
    {
        this.pullScan = value;
    }

    public void setPushScan(String value)
    {
        this.pushScan = value;
    }
}
