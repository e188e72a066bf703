// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqGetControlDataObtainCondition, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqGetControlDataObtainCondition
{
    private com.konicaminolta.service.extopenapi.CmTypeControl control;
    private String keyword;
    private int length;
    private com.konicaminolta.service.extopenapi.Screen screen;
    private com.konicaminolta.service.extopenapi.Start start;

    public ReqGetControlDataObtainCondition()
    {
    }

    public com.konicaminolta.service.extopenapi.CmTypeControl getControl()
    {
        return control;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public int getLength()
    {
        return length;
    }

    public com.konicaminolta.service.extopenapi.Screen getScreen()
    {
        return screen;
    }

    public com.konicaminolta.service.extopenapi.Start getStart()
    {
        return start;
    }
}
