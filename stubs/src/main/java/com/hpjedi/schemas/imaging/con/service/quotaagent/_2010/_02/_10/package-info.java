// Stand-in XML binding for the vendor's com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10 types, which no package registry serves:
// each type's fields are its elements, so that the values the callers set are sent.
@XmlAccessorType(XmlAccessType.FIELD)
package com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
