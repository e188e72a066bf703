// Stand-in for the vendor's com.konicaminolta.header.extopenapi type DevReqObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.header.extopenapi;

public class DevReqObjectFactory
{

    public DevReqObjectFactory()
    {
    }
}
