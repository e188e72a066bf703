// Stand-in for the vendor's com.hp.www.oxpd.helpers type DiscoveryTreeTranslator, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.oxpd.helpers;

public class DiscoveryTreeTranslator
{

    public DiscoveryTreeTranslator()
    {
    }

    public static com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree GetOXPdDiscoveryTree(String arg0, short arg1, boolean arg2)
    {
        // the vendor helper reads the device's discovery tree; the stand-in has none
        throw new UnsupportedOperationException("OXPd discovery tree is not available (stand-in helper)");
    }
}
