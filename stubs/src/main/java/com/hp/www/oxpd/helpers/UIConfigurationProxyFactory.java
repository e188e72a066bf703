// Stand-in for the vendor's com.hp.www.oxpd.helpers type UIConfigurationProxyFactory, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.oxpd.helpers;

public class UIConfigurationProxyFactory
{

    public UIConfigurationProxyFactory()
    {
    }

    public com.hp.www.oxpd.helpers.IUIConfigurationProxy CreateProxy(com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree arg0, String arg1, String arg2)
    {
        return null;
    }
}
