// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type AbortException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class AbortException_Exception extends java.lang.Exception
{

    public AbortException_Exception()
    {
    }

    public AbortException_Exception(String arg0, com.xerox.webservices.office.smart_auth._1.AbortException arg1)
    {
        super(arg0);
    }
}
