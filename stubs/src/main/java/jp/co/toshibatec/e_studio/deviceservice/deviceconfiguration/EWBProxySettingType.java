// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type EWBProxySettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class EWBProxySettingType implements java.io.Serializable
{
    private String hostName;

    public EWBProxySettingType()
    {
    }

    public String getHostName()
    {
        return hostName;
    }
}
