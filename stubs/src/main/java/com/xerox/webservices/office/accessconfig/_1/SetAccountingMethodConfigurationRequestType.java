// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type SetAccountingMethodConfigurationRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class SetAccountingMethodConfigurationRequestType
{
    private String accessConfigAccountingMethodConfigurationPayload;

    public SetAccountingMethodConfigurationRequestType()
    {
    }

    public void setAccessConfigAccountingMethodConfigurationPayload(String value)
    {
        this.accessConfigAccountingMethodConfigurationPayload = value;
    }
}
