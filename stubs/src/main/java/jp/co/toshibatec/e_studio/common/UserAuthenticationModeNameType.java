// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type UserAuthenticationModeNameType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum UserAuthenticationModeNameType
{
    MFP_LOCAL_AUTHENTICATION;

    public String value()
    {
        return name();
    }

    public static UserAuthenticationModeNameType fromValue(String v)
    {
        return valueOf(v);
    }
}
