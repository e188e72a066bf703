// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanDocumentChargeList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanDocumentChargeList
{
    private java.util.List<com.konicaminolta.service.extopenapi.TypeScanDocumentCharge> documentCharge = new java.util.ArrayList<>();

    public ScanDocumentChargeList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeScanDocumentCharge> getDocumentCharge()
    {
        return documentCharge;
    }
}
