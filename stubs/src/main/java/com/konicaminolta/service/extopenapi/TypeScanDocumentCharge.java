// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeScanDocumentCharge, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeScanDocumentCharge
{
    private Object documentCount;

    public TypeScanDocumentCharge()
    {
    }

    public Object getDocumentCount()
    {
        return documentCount;
    }
}
