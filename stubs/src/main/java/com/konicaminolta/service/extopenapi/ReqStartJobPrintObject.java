// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqStartJobPrintObject, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqStartJobPrintObject
{
    private String iD;

    public ReqStartJobPrintObject()
    {
    }

    public String getID()
    {
        return iD;
    }
}
