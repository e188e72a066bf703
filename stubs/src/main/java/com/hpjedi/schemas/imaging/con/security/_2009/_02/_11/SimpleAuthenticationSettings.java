// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.security._2009._02._11 type SimpleAuthenticationSettings, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.security._2009._02._11;

public class SimpleAuthenticationSettings
{
    private String password;
    private String userName;

    public SimpleAuthenticationSettings()
    {
    }

    public void setPassword(String value)
    {
        this.password = value;
    }

    public void setUserName(String value)
    {
        this.userName = value;
    }
}
