// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Session, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Session
{
    private java.lang.String iD;

    public Session()
    {
    }

    public java.lang.String getID()
    {
        return iD;
    }
}
