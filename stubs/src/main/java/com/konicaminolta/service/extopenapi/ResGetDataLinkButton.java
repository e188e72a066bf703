// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetDataLinkButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetDataLinkButton
{
    private String iD;
    private String name;

    public ResGetDataLinkButton()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
