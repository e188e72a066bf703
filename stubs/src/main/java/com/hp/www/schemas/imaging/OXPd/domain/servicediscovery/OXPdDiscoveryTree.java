// Stand-in for the vendor's com.hp.www.schemas.imaging.OXPd.domain.servicediscovery type OXPdDiscoveryTree, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.schemas.imaging.OXPd.domain.servicediscovery;

public class OXPdDiscoveryTree
{

    public OXPdDiscoveryTree()
    {
    }
}
