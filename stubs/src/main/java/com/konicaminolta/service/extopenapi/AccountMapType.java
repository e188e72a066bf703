// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AccountMapType, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AccountMapType
{
    private short copyMapType;
    private short faxMapType;
    private short printMapType;
    private short scanMapType;

    public AccountMapType()
    {
    }

    public void setCopyMapType(short value)
    {
        this.copyMapType = value;
    }

    public void setFaxMapType(short value)
    {
        this.faxMapType = value;
    }

    public void setPrintMapType(short value)
    {
        this.printMapType = value;
    }

    public void setScanMapType(short value)
    {
        this.scanMapType = value;
    }
}
