// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDocumentCharge, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDocumentCharge
{
    private short code;
    private short colorType;
    private Object documentCount;
    private short printSide;

    public TypeDocumentCharge()
    {
    }

    public short getCode()
    {
        return code;
    }

    public short getColorType()
    {
        return colorType;
    }

    public Object getDocumentCount()
    {
        return documentCount;
    }

    public short getPrintSide()
    {
        return printSide;
    }
}
