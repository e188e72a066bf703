// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type SetAccessConfigurationRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class SetAccessConfigurationRequestType
{
    private String accessConfigAccessConfigurationPayload;

    public SetAccessConfigurationRequestType()
    {
    }

    public void setAccessConfigAccessConfigurationPayload(String value)
    {
        this.accessConfigAccessConfigurationPayload = value;
    }
}
