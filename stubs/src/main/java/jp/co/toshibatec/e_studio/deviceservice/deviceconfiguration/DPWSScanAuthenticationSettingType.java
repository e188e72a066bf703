// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type DPWSScanAuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class DPWSScanAuthenticationSettingType
{
    private String authenticationMode;

    public DPWSScanAuthenticationSettingType()
    {
    }

    public void setAuthenticationMode(String value)
    {
        this.authenticationMode = value;
    }
}
