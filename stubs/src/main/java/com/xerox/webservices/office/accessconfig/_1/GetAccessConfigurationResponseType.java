// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type GetAccessConfigurationResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

public class GetAccessConfigurationResponseType
{
    private java.lang.String accessConfigSchemaAccessConfigurationPayload;

    public GetAccessConfigurationResponseType()
    {
    }

    public java.lang.String getAccessConfigSchemaAccessConfigurationPayload()
    {
        return accessConfigSchemaAccessConfigurationPayload;
    }
}
