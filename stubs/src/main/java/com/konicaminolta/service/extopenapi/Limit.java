// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Limit, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Limit
{

    public Limit()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
