// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScreenPartsControl, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScreenPartsControl extends com.konicaminolta.service.extopenapi.CmTypeControl
{
    private String iD;

    public ScreenPartsControl()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
