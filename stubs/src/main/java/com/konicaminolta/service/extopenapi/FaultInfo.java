// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaultInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaultInfo
{
    private Object description;
    private Object deviceErrorCode;
    private Object faultType;
    private Object faultcode;
    private Object faultstring;

    public FaultInfo()
    {
    }

    public Object getDescription()
    {
        return description;
    }

    public Object getDeviceErrorCode()
    {
        return deviceErrorCode;
    }

    public Object getFaultType()
    {
        return faultType;
    }

    public Object getFaultcode()
    {
        return faultcode;
    }

    public Object getFaultstring()
    {
        return faultstring;
    }
}
