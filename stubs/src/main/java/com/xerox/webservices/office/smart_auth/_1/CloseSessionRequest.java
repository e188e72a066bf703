// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type CloseSessionRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class CloseSessionRequest
{
    private Object reason;
    private java.lang.String sessionID;

    public CloseSessionRequest()
    {
    }

    public Object getReason()
    {
        return reason;
    }

    public java.lang.String getSessionID()
    {
        return sessionID;
    }
}
