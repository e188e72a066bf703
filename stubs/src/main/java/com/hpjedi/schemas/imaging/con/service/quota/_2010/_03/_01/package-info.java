// Stand-in XML binding for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 types, which no package registry serves:
// each type's fields are its elements, in the namespace the device services name for them.
@XmlSchema(namespace = "http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
