// Stand-in XML binding of the vendor's WS-Scan types: each field is an element of its type.
@XmlSchema(namespace = ScannerService.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
package com.microsoft.schemas.windows._2006._08.wdp.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSchema;
