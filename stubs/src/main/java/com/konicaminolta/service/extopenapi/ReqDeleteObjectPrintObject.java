// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqDeleteObjectPrintObject, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqDeleteObjectPrintObject
{
    private String iD;

    public ReqDeleteObjectPrintObject()
    {
    }

    public String getID()
    {
        return iD;
    }
}
