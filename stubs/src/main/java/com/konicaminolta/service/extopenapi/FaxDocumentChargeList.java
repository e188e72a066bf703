// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxDocumentChargeList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxDocumentChargeList
{
    private java.util.List<com.konicaminolta.service.extopenapi.TypeFaxDocument> faxDocument = new java.util.ArrayList<>();

    public FaxDocumentChargeList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeFaxDocument> getFaxDocument()
    {
        return faxDocument;
    }
}
