// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type EWBEnvironmentSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

/**
 * Holds one serializable set of browser environment settings. Each getter returns the stored
 * object itself, or null until it is set. The warning-screen flag can only be written, and it
 * starts false.
 */
public class EWBEnvironmentSettingType implements java.io.Serializable
{
    private String homePage;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBMDSSettingType mDS;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBProxySettingType proxy;
    private jp.co.toshibatec.e_studio.common.StringListType trustedServerList;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLListType uRLList;
    private boolean warningScreenAutoChange;

    public EWBEnvironmentSettingType()
    {
    }

    public String getHomePage()
    {
        return homePage;
    }

    public void setHomePage(String value)
    {
        this.homePage = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBMDSSettingType getMDS()
    {
        return mDS;
    }

    public void setMDS(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBMDSSettingType value)
    {
        this.mDS = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBProxySettingType getProxy()
    {
        return proxy;
    }

    public void setProxy(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBProxySettingType value)
    {
        this.proxy = value;
    }

    public jp.co.toshibatec.e_studio.common.StringListType getTrustedServerList()
    {
        return trustedServerList;
    }

    public void setTrustedServerList(jp.co.toshibatec.e_studio.common.StringListType value)
    {
        this.trustedServerList = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLListType getURLList()
    {
        return uRLList;
    }

    public void setURLList(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.URLListType value)
    {
        this.uRLList = value;
    }

    public void setWarningScreenAutoChange(boolean value)
    {
        this.warningScreenAutoChange = value;
    }
}
