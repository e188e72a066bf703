// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type AbortException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

@jakarta.xml.ws.WebFault(name = "AbortException", targetNamespace = "http://www.xerox.com/webservices/office/smart_auth/1")
public class AbortException_Exception extends java.lang.Exception
{
    private com.xerox.webservices.office.smart_auth._1.AbortException faultInfo;


    public AbortException_Exception()
    {
    }

    public AbortException_Exception(String arg0, com.xerox.webservices.office.smart_auth._1.AbortException arg1)
    {
        super(arg0);
        faultInfo = arg1;
    }

    public com.xerox.webservices.office.smart_auth._1.AbortException getFaultInfo()
    {
        return faultInfo;
    }
}
