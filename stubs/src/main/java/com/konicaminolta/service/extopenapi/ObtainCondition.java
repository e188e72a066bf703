// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ObtainCondition, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ObtainCondition
{
    private com.konicaminolta.service.extopenapi.Length length;
    private com.konicaminolta.service.extopenapi.Start start;

    public ObtainCondition()
    {
    }

    public com.konicaminolta.service.extopenapi.Length getLength()
    {
        return length;
    }

    public com.konicaminolta.service.extopenapi.Start getStart()
    {
        return start;
    }
}
