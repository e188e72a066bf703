// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type ODCAServiceType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

/** The device's network setting of its ODCA (device control) service. */
public class ODCAServiceType extends jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AbstractNetworkSettingType
{
    private String supportVersion;

    public ODCAServiceType()
    {
    }

    public String getSupportVersion()
    {
        return supportVersion;
    }

    public void setSupportVersion(String arg0)
    {
        this.supportVersion = arg0;
    }
}
