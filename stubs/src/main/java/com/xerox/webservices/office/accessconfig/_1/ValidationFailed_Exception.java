// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type ValidationFailed_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class ValidationFailed_Exception extends java.lang.Exception
{

    public ValidationFailed_Exception()
    {
    }
}
