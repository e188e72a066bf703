// Stand-in XML binding for the vendor's com.hpjedi.schemas.imaging.oxpd.common._2010._04._14 types, which no package registry serves:
// each type's fields are its elements, so that the values the callers set are sent.
@XmlAccessorType(XmlAccessType.FIELD)
package com.hpjedi.schemas.imaging.oxpd.common._2010._04._14;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
