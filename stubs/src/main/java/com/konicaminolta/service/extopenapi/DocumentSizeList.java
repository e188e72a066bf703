// Stand-in for the vendor's com.konicaminolta.service.extopenapi type DocumentSizeList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class DocumentSizeList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.DocumentSize> documentSize = new java.util.ArrayList<>();

    public DocumentSizeList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.DocumentSize> getDocumentSize()
    {
        return documentSize;
    }
}
