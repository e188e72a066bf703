// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type FailedAuthentication_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class FailedAuthentication_Exception extends java.lang.Exception
{

    public FailedAuthentication_Exception()
    {
    }
}
