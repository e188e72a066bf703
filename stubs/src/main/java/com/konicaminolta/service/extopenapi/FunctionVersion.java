// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FunctionVersion, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FunctionVersion
{
    private short applicationType;

    public FunctionVersion()
    {
    }

    public short getApplicationType()
    {
        return applicationType;
    }
}
