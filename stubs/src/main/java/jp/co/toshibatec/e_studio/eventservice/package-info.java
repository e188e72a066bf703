// Stand-in XML binding for the vendor's jp.co.toshibatec.e_studio.eventservice types, which no
// package registry serves: each type's fields are its elements, in the event service's namespace.
@XmlSchema(namespace = "http://www.toshibatec.co.jp/e-STUDIO/EventService", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package jp.co.toshibatec.e_studio.eventservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
