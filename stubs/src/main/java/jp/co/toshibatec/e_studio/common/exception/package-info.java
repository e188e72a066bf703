// Stand-in XML binding of the vendor's device service types: each field is an element of its type.
@XmlSchema(namespace = "http://www.toshibatec.co.jp/e-STUDIO/common/exception")
@XmlAccessorType(XmlAccessType.FIELD)
package jp.co.toshibatec.e_studio.common.exception;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchema;
