// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Fault, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Fault extends java.lang.Exception
{
    private com.konicaminolta.service.extopenapi.FaultInfo faultInfo;

    public Fault()
    {
    }

    public com.konicaminolta.service.extopenapi.FaultInfo getFaultInfo()
    {
        return faultInfo;
    }
}
