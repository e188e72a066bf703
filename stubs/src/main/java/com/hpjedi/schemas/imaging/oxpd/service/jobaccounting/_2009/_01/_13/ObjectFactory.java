// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
