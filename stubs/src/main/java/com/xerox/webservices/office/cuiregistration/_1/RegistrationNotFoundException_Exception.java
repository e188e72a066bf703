// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type RegistrationNotFoundException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class RegistrationNotFoundException_Exception extends java.lang.Exception
{
    private java.lang.String message;

    public RegistrationNotFoundException_Exception()
    {
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
