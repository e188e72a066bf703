// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDestination, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDestination
{
    private String address;

    public TypeDestination()
    {
    }

    public String getAddress()
    {
        return address;
    }
}
