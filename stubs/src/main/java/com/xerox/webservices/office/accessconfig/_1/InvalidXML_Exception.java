// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type InvalidXML_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class InvalidXML_Exception extends java.lang.Exception
{

    public InvalidXML_Exception()
    {
    }
}
