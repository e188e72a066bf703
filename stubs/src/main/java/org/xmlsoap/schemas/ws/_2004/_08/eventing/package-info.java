// Stand-in XML binding of the WS-Eventing types: each field is an element of its type.
@XmlSchema(namespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing")
@XmlAccessorType(XmlAccessType.FIELD)
package org.xmlsoap.schemas.ws._2004._08.eventing;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchema;
