// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type NotifyUserCredentials, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class NotifyUserCredentials
{
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;
    private java.lang.String generic;
    private jp.sc.schemas.mfp.osa_1_1.UserInfo userInfo;

    public NotifyUserCredentials()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public java.lang.String getGeneric()
    {
        return generic;
    }

    public jp.sc.schemas.mfp.osa_1_1.UserInfo getUserInfo()
    {
        return userInfo;
    }
}
