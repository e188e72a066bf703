// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type ListRegistrationsResponseElement, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class ListRegistrationsResponseElement
{
    private java.lang.String name;

    public ListRegistrationsResponseElement()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }
}
