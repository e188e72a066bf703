// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Arg, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Arg
{
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;
    private jp.sc.schemas.mfp.osa_1_1.UserInfo userInfo;

    public Arg()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public jp.sc.schemas.mfp.osa_1_1.UserInfo getUserInfo()
    {
        return userInfo;
    }
}
