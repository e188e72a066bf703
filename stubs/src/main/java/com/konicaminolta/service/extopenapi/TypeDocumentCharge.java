// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDocumentCharge, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDocumentCharge
{
    private com.konicaminolta.service.extopenapi.Code code;
    private Object colorType;
    private Object documentCount;
    private Object printSide;

    public TypeDocumentCharge()
    {
    }

    public com.konicaminolta.service.extopenapi.Code getCode()
    {
        return code;
    }

    public Object getColorType()
    {
        return colorType;
    }

    public Object getDocumentCount()
    {
        return documentCount;
    }

    public Object getPrintSide()
    {
        return printSide;
    }
}
