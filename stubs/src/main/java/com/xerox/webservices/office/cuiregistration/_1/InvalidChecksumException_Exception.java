// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type InvalidChecksumException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class InvalidChecksumException_Exception extends java.lang.Exception
{
    private java.lang.String message;

    public InvalidChecksumException_Exception()
    {
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
