// Stand-in for the vendor's com.xerox.webservices.office.device_configuration._1 type VoidRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.device_configuration._1;

public class VoidRequestType
{

    public VoidRequestType()
    {
    }
}
