// Stand-in for the vendor's com.hp.www.oxpd.helpers type DiscoveryTreeTranslator, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.oxpd.helpers;

public class DiscoveryTreeTranslator
{

    public DiscoveryTreeTranslator()
    {
    }

    public com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree GetOXPdDiscoveryTree(String arg0, short arg1, boolean arg2)
    {
        return null;
    }
}
