// Stand-in XML binding for the vendor's jp.sc.schemas.mfp.osa_1_1 types, which no package registry
// serves: each type's fields are its elements, in the namespace of the MFPCoreWSSoap service.
@XmlSchema(namespace = "urn:schemas-sc-jp:mfp:osa-1-1", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
