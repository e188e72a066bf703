// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqStartJobPrintObjectList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqStartJobPrintObjectList
{
    private java.util.List<com.konicaminolta.service.extopenapi.ReqStartJobPrintObject> printObject = new java.util.ArrayList<>();

    public ReqStartJobPrintObjectList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.ReqStartJobPrintObject> getPrintObject()
    {
        return printObject;
    }
}
