// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type InitAuthenticationSessionRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class InitAuthenticationSessionRequest
{
    private java.util.List<java.lang.String> authDetailXml = new java.util.ArrayList<>();

    public InitAuthenticationSessionRequest()
    {
    }

    public java.util.List<java.lang.String> getAuthDetailXml()
    {
        return authDetailXml;
    }
}
