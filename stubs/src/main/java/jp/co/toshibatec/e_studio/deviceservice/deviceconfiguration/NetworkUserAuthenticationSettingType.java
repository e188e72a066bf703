// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type NetworkUserAuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

/**
 * Pairs the scan and web access authentication setting holders. Each stays null until its setter
 * runs or XML binding fills the field.
 */
public class NetworkUserAuthenticationSettingType
{
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.DPWSScanAuthenticationSettingType dPWSScanAuthentication;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.TopAccessAuthenticationSettingType topAccessAuthentication;

    public NetworkUserAuthenticationSettingType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.DPWSScanAuthenticationSettingType getDPWSScanAuthentication()
    {
        return dPWSScanAuthentication;
    }

    public void setDPWSScanAuthentication(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.DPWSScanAuthenticationSettingType value)
    {
        this.dPWSScanAuthentication = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.TopAccessAuthenticationSettingType getTopAccessAuthentication()
    {
        return topAccessAuthentication;
    }

    public void setTopAccessAuthentication(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.TopAccessAuthenticationSettingType value)
    {
        this.topAccessAuthentication = value;
    }
}
