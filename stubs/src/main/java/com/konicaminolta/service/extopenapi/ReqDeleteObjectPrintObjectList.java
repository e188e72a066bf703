// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqDeleteObjectPrintObjectList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqDeleteObjectPrintObjectList
{
    private java.util.List<com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject> printObject = new java.util.ArrayList<>();

    public ReqDeleteObjectPrintObjectList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject> getPrintObject()
    {
        return printObject;
    }
}
