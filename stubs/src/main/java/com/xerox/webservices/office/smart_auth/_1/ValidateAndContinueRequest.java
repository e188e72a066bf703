// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type ValidateAndContinueRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class ValidateAndContinueRequest
{
    private String lastFieldID;
    private String lastFieldValue;
    private java.lang.String sessionID;

    public ValidateAndContinueRequest()
    {
    }

    public String getLastFieldID()
    {
        return lastFieldID;
    }

    public String getLastFieldValue()
    {
        return lastFieldValue;
    }

    public java.lang.String getSessionID()
    {
        return sessionID;
    }
}
