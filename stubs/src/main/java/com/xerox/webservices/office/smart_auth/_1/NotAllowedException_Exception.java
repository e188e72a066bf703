// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type NotAllowedException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class NotAllowedException_Exception extends java.lang.Exception
{
    private com.xerox.webservices.office.smart_auth._1.NotAllowedException faultInfo;

    public NotAllowedException_Exception()
    {
    }

    public com.xerox.webservices.office.smart_auth._1.NotAllowedException getFaultInfo()
    {
        return faultInfo;
    }
}
