// Stand-in XML binding for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 types, which no package registry serves:
// each type's fields are its elements, in the namespace the device services name for them.
@XmlSchema(namespace = "http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
