// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FunctionVersion, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FunctionVersion
{
    private Object applicationType;

    public FunctionVersion()
    {
    }

    public Object getApplicationType()
    {
        return applicationType;
    }
}
