// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type PutRegistrationRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class PutRegistrationRequest
{
    private String browserType;
    private com.xerox.webservices.office.cuiregistration._1.Registration entry;

    public PutRegistrationRequest()
    {
    }

    public void setBrowserType(String value)
    {
        this.browserType = value;
    }

    public void setEntry(com.xerox.webservices.office.cuiregistration._1.Registration value)
    {
        this.entry = value;
    }
}
