// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type GetAccountingMethodConfigurationResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class GetAccountingMethodConfigurationResponseType
{
    private java.lang.String accessConfigSchemaAccountingMethodConfigurationPayload;

    public GetAccountingMethodConfigurationResponseType()
    {
    }

    public java.lang.String getAccessConfigSchemaAccountingMethodConfigurationPayload()
    {
        return accessConfigSchemaAccountingMethodConfigurationPayload;
    }
}
