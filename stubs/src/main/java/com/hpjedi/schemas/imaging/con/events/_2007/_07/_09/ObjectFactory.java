// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.events._2007._07._09 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.events._2007._07._09;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
