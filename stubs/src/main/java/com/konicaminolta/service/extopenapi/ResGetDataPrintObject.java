// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetDataPrintObject, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetDataPrintObject
{
    private String iD;
    private com.konicaminolta.service.extopenapi.Msg1TypeIcon icon;
    private com.konicaminolta.service.extopenapi.ResGetDataLinkButton linkButton;
    private String name;

    public ResGetDataPrintObject()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setIcon(com.konicaminolta.service.extopenapi.Msg1TypeIcon value)
    {
        this.icon = value;
    }

    public void setLinkButton(com.konicaminolta.service.extopenapi.ResGetDataLinkButton value)
    {
        this.linkButton = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
