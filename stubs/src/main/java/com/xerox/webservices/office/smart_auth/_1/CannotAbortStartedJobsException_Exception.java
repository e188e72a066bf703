// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type CannotAbortStartedJobsException_Exception, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class CannotAbortStartedJobsException_Exception extends java.lang.Exception
{
    private java.lang.String message;

    public CannotAbortStartedJobsException_Exception()
    {
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
