// Stand-in for the vendor's com.konicaminolta.service.extopenapi type MsgTypeControl, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class MsgTypeControl extends com.konicaminolta.service.extopenapi.CmTypeControl
{
    private String iD;

    public MsgTypeControl()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
