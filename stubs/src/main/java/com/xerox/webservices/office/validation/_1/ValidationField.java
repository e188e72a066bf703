// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type ValidationField, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

public class ValidationField
{
    private java.lang.String name;
    @jakarta.xml.bind.annotation.XmlElementRef(name = "value", namespace = ObjectFactory.NAMESPACE, type = jakarta.xml.bind.JAXBElement.class)
    private jakarta.xml.bind.JAXBElement<?> value;

    public ValidationField()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }

    public jakarta.xml.bind.JAXBElement<?> getValue()
    {
        return value;
    }
}
