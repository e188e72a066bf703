// Stand-in for the vendor's com.konicaminolta.header.extopenapi type TypeHeaderReq, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.header.extopenapi;

public class TypeHeaderReq
{
    private long applicationID;
    private String password;
    private String userName;
    private com.konicaminolta.header.extopenapi.Version version;

    public TypeHeaderReq()
    {
    }

    public void setApplicationID(long value)
    {
        this.applicationID = value;
    }

    public void setPassword(String value)
    {
        this.password = value;
    }

    public void setUserName(String value)
    {
        this.userName = value;
    }

    public void setVersion(com.konicaminolta.header.extopenapi.Version value)
    {
        this.version = value;
    }
}
