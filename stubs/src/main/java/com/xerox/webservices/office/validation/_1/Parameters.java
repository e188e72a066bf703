// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type Parameters, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class Parameters
{
    private java.util.List<com.xerox.webservices.office.validation._1.ValidationField> validationField = new java.util.ArrayList<>();

    public Parameters()
    {
    }

    public java.util.List<com.xerox.webservices.office.validation._1.ValidationField> getValidationField()
    {
        return validationField;
    }
}
