// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type InitiateLoginRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class InitiateLoginRequest
{
    private String sessionID;

    public InitiateLoginRequest()
    {
    }

    public void setSessionID(String value)
    {
        this.sessionID = value;
    }
}
