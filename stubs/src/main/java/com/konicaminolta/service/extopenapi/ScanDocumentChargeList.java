// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanDocumentChargeList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanDocumentChargeList
{
    private Object documentCharge;

    public ScanDocumentChargeList()
    {
    }

    public Object getDocumentCharge()
    {
        return documentCharge;
    }
}
