// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type ValidationFieldResponses, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class ValidationFieldResponses
{
    private java.util.List<com.xerox.webservices.office.validation._1.ValidationFieldResponse> validationFieldResponse = new java.util.ArrayList<>();

    public ValidationFieldResponses()
    {
    }

    public java.util.List<com.xerox.webservices.office.validation._1.ValidationFieldResponse> getValidationFieldResponse()
    {
        return validationFieldResponse;
    }
}
