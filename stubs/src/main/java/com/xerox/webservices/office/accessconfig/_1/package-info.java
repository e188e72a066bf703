// Stand-in XML binding for the vendor's com.xerox.webservices.office.accessconfig._1 types, which no package registry serves:
// each type's fields are its elements, in the namespace of the service that uses them.
@XmlSchema(namespace = "http://www.xerox.com/webservices/office/accessconfig/1", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.xerox.webservices.office.accessconfig._1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
