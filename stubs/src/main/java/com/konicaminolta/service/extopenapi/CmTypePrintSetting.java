// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypePrintSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypePrintSetting
{
    private short entry;

    public CmTypePrintSetting()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }
}
