// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScreenParts, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScreenParts
{
    private com.konicaminolta.service.extopenapi.CancelButton cancelButton;
    private com.konicaminolta.service.extopenapi.ScreenPartsControlList controlList;
    private String iD;

    public ScreenParts()
    {
    }

    public void setCancelButton(com.konicaminolta.service.extopenapi.CancelButton value)
    {
        this.cancelButton = value;
    }

    public void setControlList(com.konicaminolta.service.extopenapi.ScreenPartsControlList value)
    {
        this.controlList = value;
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
