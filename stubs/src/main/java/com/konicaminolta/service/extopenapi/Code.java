// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Code, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Code
{
    private java.lang.String localPart;

    public Code()
    {
    }

    public java.lang.String getLocalPart()
    {
        return localPart;
    }
}
