// Stand-in XML binding of the vendor's device service types: each field is an element of its type.
@XmlSchema(namespace = "http://www.toshibatec.co.jp/e-STUDIO/deviceservice/deviceconfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchema;
