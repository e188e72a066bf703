// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.bsi._2003._08._21 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.bsi._2003._08._21;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
