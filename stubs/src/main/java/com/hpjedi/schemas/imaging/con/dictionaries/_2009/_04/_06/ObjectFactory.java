// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.dictionaries._2009._04._06 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.dictionaries._2009._04._06;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
