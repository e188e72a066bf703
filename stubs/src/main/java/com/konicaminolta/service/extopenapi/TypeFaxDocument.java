// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeFaxDocument, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeFaxDocument
{
    private Object documentCount;

    public TypeFaxDocument()
    {
    }

    public Object getDocumentCount()
    {
        return documentCount;
    }
}
