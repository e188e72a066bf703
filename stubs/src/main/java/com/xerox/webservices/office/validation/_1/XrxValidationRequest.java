// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type XrxValidationRequest, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class XrxValidationRequest
{
    private com.xerox.webservices.office.validation._1.InterfaceVersion clientVersion;
    private com.xerox.webservices.office.validation._1.Parameters parameters;
    private com.xerox.webservices.office.validation._1.SystemParameters systemParameters;

    public XrxValidationRequest()
    {
    }

    public com.xerox.webservices.office.validation._1.InterfaceVersion getClientVersion()
    {
        return clientVersion;
    }

    public com.xerox.webservices.office.validation._1.Parameters getParameters()
    {
        return parameters;
    }

    public com.xerox.webservices.office.validation._1.SystemParameters getSystemParameters()
    {
        return systemParameters;
    }
}
