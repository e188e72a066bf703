// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type ObjectFactory, which no package registry serves.
// It declares the value element of a ValidationField, which its callers read as text.

package com.xerox.webservices.office.validation._1;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/office/validation/1";

    @XmlElementDecl(namespace = NAMESPACE, name = "value", scope = ValidationField.class)
    public JAXBElement<String> createValidationFieldValue(String value)
    {
        return new JAXBElement<>(new QName(NAMESPACE, "value"), String.class, ValidationField.class, value);
    }
}
