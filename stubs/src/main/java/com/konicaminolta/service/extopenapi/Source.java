// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Source, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Source
{
    private String iD;

    public Source()
    {
    }

    public String getID()
    {
        return iD;
    }
}
