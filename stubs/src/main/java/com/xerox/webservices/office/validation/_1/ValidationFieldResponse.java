// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type ValidationFieldResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class ValidationFieldResponse
{
    private String name;
    private boolean validated;

    public ValidationFieldResponse()
    {
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public void setValidated(boolean value)
    {
        this.validated = value;
    }
}
