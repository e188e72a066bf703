// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Control, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Control
{
    private String iD;

    public Control()
    {
    }

    public String getID()
    {
        return iD;
    }

    public int size()
    {
        return 0;
    }

    public void add(com.konicaminolta.service.extopenapi.CmTypeControl arg0)
    {
    }
}
