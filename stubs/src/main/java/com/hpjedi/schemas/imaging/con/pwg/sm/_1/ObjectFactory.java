// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.pwg.sm._1 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.pwg.sm._1;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
