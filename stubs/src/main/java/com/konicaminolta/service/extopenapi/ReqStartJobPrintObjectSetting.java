// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqStartJobPrintObjectSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqStartJobPrintObjectSetting
{
    private com.konicaminolta.service.extopenapi.ReqStartJobPrintObjectList printObjectList;
    private short printObjectType;

    public ReqStartJobPrintObjectSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.ReqStartJobPrintObjectList getPrintObjectList()
    {
        return printObjectList;
    }

    public short getPrintObjectType()
    {
        return printObjectType;
    }
}
