// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AccountMapConfiguration, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AccountMapConfiguration
{
    private com.konicaminolta.service.extopenapi.PrintConfiguration printConfiguration;
    private com.konicaminolta.service.extopenapi.ScanConfiguration scanConfiguration;

    public AccountMapConfiguration()
    {
    }

    public void setPrintConfiguration(com.konicaminolta.service.extopenapi.PrintConfiguration value)
    {
        this.printConfiguration = value;
    }

    public void setScanConfiguration(com.konicaminolta.service.extopenapi.ScanConfiguration value)
    {
        this.scanConfiguration = value;
    }
}
