// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type EMailAuthenticationModeNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public enum EMailAuthenticationModeNameType
{
    DISABLE;

    public String value()
    {
        return name();
    }

    public static EMailAuthenticationModeNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
