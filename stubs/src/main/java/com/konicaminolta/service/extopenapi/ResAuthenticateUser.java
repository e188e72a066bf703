// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResAuthenticateUser, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResAuthenticateUser
{
    private String iD;
    private String name;
    private String serverName;

    public ResAuthenticateUser()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public void setServerName(String value)
    {
        this.serverName = value;
    }
}
