// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.counter._2007._12._18 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.counter._2007._12._18;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
