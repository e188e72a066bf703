// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.security._2009._02._11 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.security._2009._02._11;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
