// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqDeleteObjectPrintObjectSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqDeleteObjectPrintObjectSetting
{
    private com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObjectList printObjectList;
    private short printObjectType;

    public ReqDeleteObjectPrintObjectSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObjectList getPrintObjectList()
    {
        return printObjectList;
    }

    public short getPrintObjectType()
    {
        return printObjectType;
    }
}
