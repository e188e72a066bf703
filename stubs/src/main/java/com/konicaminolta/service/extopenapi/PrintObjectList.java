// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintObjectList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintObjectList
{
    private java.util.List<com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject> printObject = new java.util.ArrayList<>();

    public PrintObjectList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject> getPrintObject()
    {
        return printObject;
    }
}
