// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type SystemParameters, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class SystemParameters
{
    private java.util.List<com.xerox.webservices.office.validation._1.ValidationField> systemField = new java.util.ArrayList<>();

    public SystemParameters()
    {
    }

    public java.util.List<com.xerox.webservices.office.validation._1.ValidationField> getSystemField()
    {
        return systemField;
    }
}
