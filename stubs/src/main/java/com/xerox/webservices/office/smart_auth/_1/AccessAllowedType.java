// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type AccessAllowedType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

/**
 * Unlike JAXB-generated classes, this stub has no getters for authenticationServer or
 * networkPassword, though field access still marshals both.
 */
public class AccessAllowedType
{
    private Object acctAcctID;
    private String acctUserID;
    private String authenticationServer;
    private com.xerox.webservices.office.smart_auth._1.AuthenticationType authenticationType;
    private String emailAddress;
    private String networkPassword;
    private String networkUserName;

    public AccessAllowedType()
    {
    }

    public Object getAcctAcctID()
    {
        return acctAcctID;
    }

    public void setAcctAcctID(Object value)
    {
        this.acctAcctID = value;
    }

    public String getAcctUserID()
    {
        return acctUserID;
    }

    public void setAcctUserID(String value)
    {
        this.acctUserID = value;
    }

    public void setAuthenticationServer(String value)
    {
        this.authenticationServer = value;
    }

    public com.xerox.webservices.office.smart_auth._1.AuthenticationType getAuthenticationType()
    {
        return authenticationType;
    }

    public void setAuthenticationType(com.xerox.webservices.office.smart_auth._1.AuthenticationType value)
    {
        this.authenticationType = value;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String value)
    {
        this.emailAddress = value;
    }

    public void setNetworkPassword(String value)
    {
        this.networkPassword = value;
    }

    public String getNetworkUserName()
    {
        return networkUserName;
    }

    public void setNetworkUserName(String value)
    {
        this.networkUserName = value;
    }
}
