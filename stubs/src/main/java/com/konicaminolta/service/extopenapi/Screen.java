// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Screen, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Screen
{
    private java.lang.String iD;

    public Screen()
    {
    }

    public java.lang.String getID()
    {
        return iD;
    }
}
