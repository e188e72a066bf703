// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type AuthenticationSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

/**
 * Holds a device's authentication settings as five fields that start null. The email and user
 * authentication modes can only be written here, and card authentication can only be read. With no
 * setter for card authentication, it stays null unless field-based XML binding fills it.
 */
public class AuthenticationSettingType
{
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.CardAuthenticationSettingType cardAuthentication;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EMailAuthenticationModeNameType eMailAuthenticationMode;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.NetworkUserAuthenticationSettingType networkUserAuthentication;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.UserAuthenticationSettingType userAuthentication;
    private jp.co.toshibatec.e_studio.common.UserAuthenticationModeNameType userAuthenticationMode;

    public AuthenticationSettingType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.CardAuthenticationSettingType getCardAuthentication()
    {
        return cardAuthentication;
    }

    public void setEMailAuthenticationMode(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EMailAuthenticationModeNameType value)
    {
        this.eMailAuthenticationMode = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.NetworkUserAuthenticationSettingType getNetworkUserAuthentication()
    {
        return networkUserAuthentication;
    }

    public void setNetworkUserAuthentication(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.NetworkUserAuthenticationSettingType value)
    {
        this.networkUserAuthentication = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.UserAuthenticationSettingType getUserAuthentication()
    {
        return userAuthentication;
    }

    public void setUserAuthentication(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.UserAuthenticationSettingType value)
    {
        this.userAuthentication = value;
    }

    public void setUserAuthenticationMode(jp.co.toshibatec.e_studio.common.UserAuthenticationModeNameType value)
    {
        this.userAuthenticationMode = value;
    }
}
