// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxMapRequest, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxMapRequest
{
    private short lineNumber;

    public FaxMapRequest()
    {
    }

    public short getLineNumber()
    {
        return lineNumber;
    }
}
