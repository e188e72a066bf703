// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type IPLockoutException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class IPLockoutException_Exception extends java.lang.Exception
{

    public IPLockoutException_Exception()
    {
    }
}
