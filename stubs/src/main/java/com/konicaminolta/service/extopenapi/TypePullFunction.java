// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypePullFunction, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypePullFunction
{
    private String appNode;
    private short authenticationType;
    private com.konicaminolta.service.extopenapi.TypeJobNotifySetting jobNotifySetting;

    public TypePullFunction()
    {
    }

    public void setAppNode(String value)
    {
        this.appNode = value;
    }

    public void setAuthenticationType(short value)
    {
        this.authenticationType = value;
    }

    public void setJobNotifySetting(com.konicaminolta.service.extopenapi.TypeJobNotifySetting value)
    {
        this.jobNotifySetting = value;
    }
}
