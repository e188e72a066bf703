// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type XrxValidationResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class XrxValidationResponse
{
    private long authorization;
    private String errorDescription;
    private com.xerox.webservices.office.validation._1.ValidationFieldResponses validationFieldResponses;

    public XrxValidationResponse()
    {
    }

    public void setAuthorization(long value)
    {
        this.authorization = value;
    }

    public void setErrorDescription(String value)
    {
        this.errorDescription = value;
    }

    public void setValidationFieldResponses(com.xerox.webservices.office.validation._1.ValidationFieldResponses value)
    {
        this.validationFieldResponses = value;
    }
}
