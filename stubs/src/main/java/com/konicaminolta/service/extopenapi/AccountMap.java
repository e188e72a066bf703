// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AccountMap, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AccountMap
{
    private com.konicaminolta.service.extopenapi.CopyMap copyMap;
    private com.konicaminolta.service.extopenapi.FaxMapList faxMapList;
    private com.konicaminolta.service.extopenapi.PrintMap printMap;
    private com.konicaminolta.service.extopenapi.ScanMap scanMap;

    public AccountMap()
    {
    }

    public void setCopyMap(com.konicaminolta.service.extopenapi.CopyMap value)
    {
        this.copyMap = value;
    }

    public void setFaxMapList(com.konicaminolta.service.extopenapi.FaxMapList value)
    {
        this.faxMapList = value;
    }

    public void setPrintMap(com.konicaminolta.service.extopenapi.PrintMap value)
    {
        this.printMap = value;
    }

    public void setScanMap(com.konicaminolta.service.extopenapi.ScanMap value)
    {
        this.scanMap = value;
    }
}
