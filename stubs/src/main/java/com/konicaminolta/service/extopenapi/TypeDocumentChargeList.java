// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDocumentChargeList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDocumentChargeList
{
    private java.util.List<com.konicaminolta.service.extopenapi.TypeDocumentCharge> documentCharge = new java.util.ArrayList<>();

    public TypeDocumentChargeList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeDocumentCharge> getDocumentCharge()
    {
        return documentCharge;
    }
}
