// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Monochrome, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Monochrome
{
    private com.konicaminolta.service.extopenapi.Limit limit;

    public Monochrome()
    {
    }

    public com.konicaminolta.service.extopenapi.Limit getLimit()
    {
        return limit;
    }
}
