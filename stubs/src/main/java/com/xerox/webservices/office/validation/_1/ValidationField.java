// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type ValidationField, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class ValidationField
{
    private java.lang.String name;
    private java.util.List<String> value = new java.util.ArrayList<>();

    public ValidationField()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }

    public java.util.List<String> getValue()
    {
        return value;
    }
}
