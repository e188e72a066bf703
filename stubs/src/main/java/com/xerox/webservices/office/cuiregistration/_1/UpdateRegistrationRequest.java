// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type UpdateRegistrationRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class UpdateRegistrationRequest
{
    private String browserType;
    private int checksum;
    private com.xerox.webservices.office.cuiregistration._1.Registration entry;

    public UpdateRegistrationRequest()
    {
    }

    public void setBrowserType(String value)
    {
        this.browserType = value;
    }

    public void setChecksum(int value)
    {
        this.checksum = value;
    }

    public void setEntry(com.xerox.webservices.office.cuiregistration._1.Registration value)
    {
        this.entry = value;
    }
}
