// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type ListRegistrationsResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

@jakarta.xml.bind.annotation.XmlType(name = "ListRegistrationsResponse")
public class ListRegistrationsResponse
{
    private java.util.List<com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponseElement> element = new java.util.ArrayList<>();

    public ListRegistrationsResponse()
    {
    }

    public java.util.List<com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponseElement> getElement()
    {
        return element;
    }
}
