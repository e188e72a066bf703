// Stand-in for the vendor's com.xerox.webservices.joblimitsdeviceclient._1 type VoidResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.joblimitsdeviceclient._1;

public class VoidResponseType
{

    public VoidResponseType()
    {
    }
}
