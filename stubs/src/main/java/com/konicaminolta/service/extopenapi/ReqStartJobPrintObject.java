// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqStartJobPrintObject, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqStartJobPrintObject
{
    private com.konicaminolta.service.extopenapi.ID iD;

    public ReqStartJobPrintObject()
    {
    }

    public com.konicaminolta.service.extopenapi.ID getID()
    {
        return iD;
    }
}
