// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanMap, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanMap
{
    private com.konicaminolta.service.extopenapi.ScanDocumentAccountList scanDocumentAccountList;

    public ScanMap()
    {
    }

    public void setScanDocumentAccountList(com.konicaminolta.service.extopenapi.ScanDocumentAccountList value)
    {
        this.scanDocumentAccountList = value;
    }
}
