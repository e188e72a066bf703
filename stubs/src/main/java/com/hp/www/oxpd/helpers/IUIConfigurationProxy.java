// Stand-in for the vendor's com.hp.www.oxpd.helpers type IUIConfigurationProxy, which no package registry serves.
// It holds only the members this project calls.

package com.hp.www.oxpd.helpers;

public class IUIConfigurationProxy
{

    public IUIConfigurationProxy()
    {
    }

    public com.hp.www.schemas.imaging.OXPd.common.KeyValuePair[] GetUIAttributes() throws com.hp.www.oxpd.helpers.OXPdFaultException
    {
        return null;
    }
}
