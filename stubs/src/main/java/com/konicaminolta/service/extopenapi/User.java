// Stand-in for the vendor's com.konicaminolta.service.extopenapi type User, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class User
{
    private java.lang.String iD;

    public User()
    {
    }

    public java.lang.String getID()
    {
        return iD;
    }
}
