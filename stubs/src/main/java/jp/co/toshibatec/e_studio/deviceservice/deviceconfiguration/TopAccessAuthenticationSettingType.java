// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type TopAccessAuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class TopAccessAuthenticationSettingType
{
    private String authenticationMode;

    public TopAccessAuthenticationSettingType()
    {
    }

    public void setAuthenticationMode(String value)
    {
        this.authenticationMode = value;
    }
}
