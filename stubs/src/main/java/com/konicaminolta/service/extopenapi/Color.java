// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Color, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Color
{
    private com.konicaminolta.service.extopenapi.Limit limit;

    public Color()
    {
    }

    public com.konicaminolta.service.extopenapi.Limit getLimit()
    {
        return limit;
    }
}
