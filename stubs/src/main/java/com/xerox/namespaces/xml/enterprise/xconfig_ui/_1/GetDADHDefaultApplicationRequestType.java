// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type GetDADHDefaultApplicationRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class GetDADHDefaultApplicationRequestType
{

    public GetDADHDefaultApplicationRequestType()
    {
    }
}
