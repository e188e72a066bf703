// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqOperatorInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqOperatorInfo
{
    private String authKey;
    private String userName;
    private String userPassword;

    public ReqOperatorInfo()
    {
    }

    public String getAuthKey()
    {
        return authKey;
    }

    public void setAuthKey(String value)
    {
        this.authKey = value;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String value)
    {
        this.userName = value;
    }

    public void setUserPassword(String value)
    {
        this.userPassword = value;
    }
}
