// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintObjectSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintObjectSetting
{
    private com.konicaminolta.service.extopenapi.PrintObjectList printObjectList;
    private short printObjectType;

    public PrintObjectSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.PrintObjectList getPrintObjectList()
    {
        return printObjectList;
    }

    public short getPrintObjectType()
    {
        return printObjectType;
    }
}
