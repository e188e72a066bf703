// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqestCounterInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqestCounterInfo
{
    private int type;

    public ReqestCounterInfo()
    {
    }

    public int getType()
    {
        return type;
    }
}
