// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type InvalidStateException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class InvalidStateException_Exception extends java.lang.Exception
{

    public InvalidStateException_Exception()
    {
    }
}
