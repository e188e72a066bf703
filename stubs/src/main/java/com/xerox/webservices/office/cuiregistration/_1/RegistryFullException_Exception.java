// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type RegistryFullException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class RegistryFullException_Exception extends java.lang.Exception
{

    public RegistryFullException_Exception()
    {
    }
}
